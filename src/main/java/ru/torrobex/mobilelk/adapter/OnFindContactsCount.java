/*
 * Callback receiving how many contacts matched the latest filter.
 */
package ru.torrobex.mobilelk.adapter;

public interface OnFindContactsCount {
    void findCount(int count);
}
