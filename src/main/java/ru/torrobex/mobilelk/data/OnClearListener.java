/*
 * Callback with a single onClear method, typed as a BaseManagerInterface.
 */
package ru.torrobex.mobilelk.data;

public interface OnClearListener extends BaseManagerInterface {

    public void onClear();
}
