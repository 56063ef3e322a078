/*
 * Callback with a single onClose method, typed as a BaseManagerInterface.
 */
package ru.torrobex.mobilelk.data;

public interface OnCloseListener extends BaseManagerInterface {

    public void onClose();
}
