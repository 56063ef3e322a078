/*
 * Empty marker interface with no methods, so implementers take on no obligations.
 */
package ru.torrobex.mobilelk.data;

public interface BaseUIListener {
}
