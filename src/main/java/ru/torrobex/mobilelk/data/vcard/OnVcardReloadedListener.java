/*
 * Callback with no arguments for the vCard reload event, typed as a manager interface.
 */
package ru.torrobex.mobilelk.data.vcard;

import ru.torrobex.mobilelk.data.BaseManagerInterface;

public interface OnVcardReloadedListener  extends BaseManagerInterface{
    void OnVcardReloaded();
}
