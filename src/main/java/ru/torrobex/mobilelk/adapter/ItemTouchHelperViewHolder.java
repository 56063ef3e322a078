/*
 * Callbacks telling a row holder it has been selected and later cleared.
 */
package ru.torrobex.mobilelk.adapter;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
