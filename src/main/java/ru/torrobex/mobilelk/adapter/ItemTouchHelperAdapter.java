/*
 * Callbacks for moving a list item between positions or dismissing it.
 */
package ru.torrobex.mobilelk.adapter;

public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
