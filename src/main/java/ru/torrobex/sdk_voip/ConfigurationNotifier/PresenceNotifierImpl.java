/*
 * Receives presence events from the SIP core and forwards buddy status to the SDK listener held by
 * the SipSdkEvent singleton. newBuddyNotification turns each notification into an SdkPresence
 * through parserBuddyNotification. Server errors are forwarded only for 403 Forbidden.
 */
package ru.torrobex.sdk_voip.ConfigurationNotifier;

import android.util.Log;

import ru.torrobex.sdk_voip.SipSdkEvent;
import ru.torrobex.sip.core.bindings.PresenceNotifier;

public class PresenceNotifierImpl implements PresenceNotifier {

    static final String TAG = "[PresenceNotifierImpl]";

    @Override
    public void serverError(String accountID, String error, String msg) {
        Log.d(TAG, "serverError ->  "   + accountID + " " + msg + " error " +  error);
        // Only the exact string "403/Forbidden" triggers the listener event; every other error is
        // only logged.
        if(error.equals("403/Forbidden")){
            SipSdkEvent.instance().getSdklistener().notifyOnSipEvent("[FAKE]", "200 OK fake", 2305);
        }
    }

    @Override
    public void newBuddyNotification(String accountID, String from, int status, String lineStatus) {
        Log.d(TAG, "newBuddyNotification -> " + accountID + " " + from + " " + status + " " + lineStatus);
        parserBuddyNotification(accountID, from, status, lineStatus);
    }

    /**
     * Builds a fresh SdkPresence on each call, always with subscription flag 1. For example,
     * status 1 gives statusID 1 and "Online", while status 2 or -5 gives -1 and "Unknown".
     * lineStatus is only logged.
     */
    public void parserBuddyNotification(String accountID, String from, int status, String lineStatus){
        Log.d(TAG, "parserBuddyNotification -> " + accountID + " " + from + " " + status + " " + lineStatus);

        SdkPresence sdkPresence = new SdkPresence();
        sdkPresence.setSip_uri(from);
        sdkPresence.setAccountID(accountID);
        sdkPresence.setSubscribtionFlag(1);

        if(status == 0){
            sdkPresence.setStatusID(ConstantsSDK.PresenceStatusOffline);
            sdkPresence.setStatus("Offline");
        } else if(status == 1) {
            sdkPresence.setStatusID(ConstantsSDK.PresenceStatusOnline);
            sdkPresence.setStatus("Online");
        }else {
            sdkPresence.setStatusID(ConstantsSDK.PresenceStatusUnknown);
            sdkPresence.setStatus("Unknown");
        }

        SipSdkEvent.instance().getSdklistener().notifyBuddyState(sdkPresence);
    }

    @Override
    public void subscriptionStateChanged(String accountID, String from, int status) {
        Log.d(TAG, "subscriptionStateChanged -> "   + accountID + " " + from + " " + status);
    }
}
