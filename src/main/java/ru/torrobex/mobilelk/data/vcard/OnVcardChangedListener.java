/*
 * UI callback that receives a flag telling whether the vCard data changed.
 */
package ru.torrobex.mobilelk.data.vcard;

import ru.torrobex.mobilelk.data.BaseUIListener;

public interface OnVcardChangedListener extends BaseUIListener {
    public void onVcardChanged(boolean isChanged);
}
