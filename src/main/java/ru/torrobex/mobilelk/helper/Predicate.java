/*
 * Generic single-method test that gives a boolean result for one item of type T.
 */
package ru.torrobex.mobilelk.helper;

public interface Predicate<T> {

    public boolean compare(T item);

}
