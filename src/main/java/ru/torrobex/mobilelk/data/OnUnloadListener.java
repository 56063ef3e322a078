/*
 * Callback with a single onUnload method, typed as a BaseManagerInterface.
 */
package ru.torrobex.mobilelk.data;

public interface OnUnloadListener extends BaseManagerInterface {

    public void onUnload();

}
