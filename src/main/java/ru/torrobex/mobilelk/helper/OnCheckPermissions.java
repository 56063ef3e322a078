/*
 * Callback interface with one method taking no arguments and returning nothing.
 */
package ru.torrobex.mobilelk.helper;

public interface OnCheckPermissions {

    public void endCheckPermissions();
}
