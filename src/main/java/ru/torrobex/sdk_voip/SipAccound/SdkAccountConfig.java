/*
 * Subscribes and unsubscribes presence for an account's sip:user@host URI; subscribing passes the
 * account ID, unsubscribing passes 0.
 */
package ru.torrobex.sdk_voip.SipAccound;

import ru.torrobex.sip.core.bindings.PresenceController;

public class SdkAccountConfig {

    public void addSubscribeBuddy(InfoSdkAccount account) {
        PresenceController.subscribeBuddy(account.getAccountID(),  account.getUri(), true);
    }

    public void remuveSubscribeBuddye(InfoSdkAccount account) {
        PresenceController.subscribeBuddy("0",  account.getUri(), false);
    }
}
