/*
 * Single callback with no arguments and no result.
 */
package ru.torrobex.mobilelk.data.Contacts;

public interface OnLongPressContact {
    void longPress();
}
