/*
 * Listener for SDK events: call lifecycle and media changes, presence, registration results,
 * network changes, raw SIP events and camera on/off; CallerInfo and SdkAccount fetch it from
 * SipSdkEvent and push updates through it.
 */
package ru.torrobex.sdk_voip.Interface;

import ru.torrobex.sdk_voip.ConfigurationNotifier.SdkPresence;
import ru.torrobex.sdk_voip.SipCall.SdkCall;

public interface VoipSdkObserver {

    void notifyEndCall(SdkCall call);

    void notifyOutcomingCall(SdkCall call);

    void notifyIncomingCall(SdkCall call);

    void notifySendBusyToIncomingCall(SdkCall call);

    void notifyCallState(SdkCall call);

    void notifyCallMediaState(SdkCall call);

    void notifyBuddyState(SdkPresence sdkPresence);

    void notifyRegState(String accountID, String status, int statusCode, String reason, Integer expiration);

    /**
     * SdkAccount.configInfoAccount calls this with a bracketed state tag, a text description and
     * code 3203.
     */
    void notifySdkEventsListener(String status, String statusDescription, int statusCode);

    void notifyChangeNetwork();

    void notifyOnSipEvent(String name, String message, int code);

    void notifyOnOnCamera();

    void notifyOnOffCamera();
}
