/*
 * Single-method callback that receives an InfoSdkCall object through update.
 */
package ru.torrobex.mobilelk.Engine;

import ru.torrobex.sdk_voip.SipCall.InfoSdkCall;

public interface OnInfoSdkCallListener {
    public void update(InfoSdkCall infoSdkCall);
}
