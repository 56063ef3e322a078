/*
 * Empty marker interface with no methods, extended by the On…Listener callback interfaces in this
 * package.
 */
package ru.torrobex.mobilelk.data;

public interface BaseManagerInterface {
}
