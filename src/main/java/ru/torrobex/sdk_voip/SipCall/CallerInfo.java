/*
 * Fills a call's InfoSdkCall from the core's call-detail map. The constructor parses PEER_NUMBER
 * and stores the local URI, remote display name and remote contact; updateCall then refetches the
 * details and maps CALL_TYPE, VIDEO_MUTED and CALL_STATE onto direction, video, state text and
 * state codes. When the state is OVER it also notifies the SDK listener and removes the call from
 * the account held by SipSdkEvent.
 */
package ru.torrobex.sdk_voip.SipCall;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torrobex.sdk_voip.ConfigurationNotifier.ConstantsSDK;
import ru.torrobex.sdk_voip.SipAccound.SdkAccount;
import ru.torrobex.sdk_voip.SipSdkEvent;
import ru.torrobex.sip.core.bindings.CallController;

public class CallerInfo {
    private static final String TAG = "[CallerInfo]";
    /**
     * Matches a quoted name followed by a sip: URI that ends in >: "Desk" <sip:101@h> gives name
     * Desk and URI 101@h.
     */
    private final Pattern displayNameAndRemoteUriPattern = Pattern.compile("^\"([^\"]+).*?sip:(.*?)>$");
    /**
     * Matches any text with sip: and a closing >: <sip:101@h> gives 101@h.
     */
    private final Pattern remoteUriPattern = Pattern.compile("^.*?sip:(.*?)>$");
    private Map<String, String> callDetails;
    private String remoteUri;
    private String displayName;
    private InfoSdkCall infoSdkCall;

    /**
     * PEER_NUMBER must be present, since parsePhone splits it directly.
     */
    public CallerInfo(Map<String, String> callDetails, SdkCall call) throws Exception {
        this.callDetails = callDetails;
        this.infoSdkCall = call.getInfoCallSdk();
        String localSipUri = call.account.getInfoSdkAccount().getUri();
        String peerNumber = parsePhone(callDetails.get("PEER_NUMBER"));

        // Both helpers always return true and are called for their side effects, so this body
        // always runs. The local URI from getUri has no closing > and the peer number has already
        // lost sip: and > in parsePhone, so neither pattern matches either: the local URI is
        // stored whole, and the remote URI becomes the bare number with display name unknown.
        if (isLocalUri(localSipUri) && isCallerRemoteUri(peerNumber)) {

            this.infoSdkCall.setRemoteDisplayName(this.displayName);
            // Parsing an already bare number such as 101 returns it unchanged.
            final String remoteContactURI = parsePhone(remoteUri);
            this.infoSdkCall.setRemoteContactURI(remoteContactURI);
        }
    }

    private boolean isLocalUri(String localContactURI) {

        // A null or empty local URI is stored as unknown.
        if (localContactURI == null || localContactURI.isEmpty()) {
            localContactURI = "unknown";
        }
        else{

            Matcher completeInfo = displayNameAndRemoteUriPattern.matcher(localContactURI);
            Matcher remoteUriInfo = remoteUriPattern.matcher(localContactURI);

            if (completeInfo.matches()) {
                localContactURI = completeInfo.group(2);
            } else if (remoteUriInfo.matches()) {
                localContactURI =remoteUriInfo.group(1);
            } else {
                Log.d(TAG, "UNKNOWN");
            }
        }
        this.infoSdkCall.setLocalURI(localContactURI);

        return true;
    }

    private boolean isCallerRemoteUri(String peerNumber) {

        if (peerNumber == null || peerNumber.isEmpty()) {
            remoteUri = "unknown";
            displayName = "unknown";
        }else{

            Matcher completeInfo = displayNameAndRemoteUriPattern.matcher(peerNumber);
            Matcher remoteUriInfo = remoteUriPattern.matcher(peerNumber);

            if (completeInfo.matches()) {
                displayName = completeInfo.group(1);
                remoteUri = completeInfo.group(2);
            } else if (remoteUriInfo.matches()) {
                remoteUri = displayName =remoteUriInfo.group(1);
            } else {
                remoteUri = peerNumber;
                displayName = "unknown";
            }
        }
        return true;
    }

    public String parsePhone(String aphone ){

        String[] phone = aphone.split(" <");
        int posi = 0;
        if(phone.length > 1) {posi = 1;}
        phone[posi] = phone[posi].replaceAll("sip:","");
        phone[posi] = phone[posi].replaceAll("tel:","");
        phone[posi] = phone[posi].replaceAll(">","");
        phone[posi] = phone[posi].replaceAll("<","");
        int posIndex = phone[posi].indexOf("@");
        if(posIndex > 0){
            return  phone[posi].substring(0, posIndex);
        }else {
            return phone[posi];
        }
    }

    public boolean updateCall(SdkCall voipcall) throws Exception {
        // Details are refetched from the core for the call's account and call IDs on every update.
        this.callDetails = CallController.getCallDetails(voipcall.accountID, voipcall.callID);
        this.infoSdkCall.setRemoteDisplayName(this.callDetails.get("DISPLAY_NAME"));
        String remoteContactURI = parsePhone(this.callDetails.get("PEER_NUMBER"));
        this.infoSdkCall.setRemoteContactURI(remoteContactURI);
        // CALL_TYPE 1 means outgoing and any other number incoming; a missing or non-numeric value
        // throws NumberFormatException.
        int call_type = Integer.parseInt(this.callDetails.get("CALL_TYPE"));
        if (call_type == 1) {
            this.infoSdkCall.setDirectionDiscrip("OUTGOING");
            this.infoSdkCall.setDirection(ConstantsSDK.CALL_DIRECTION_OUTGOING);   //исходящие
        } else {
            this.infoSdkCall.setDirectionDiscrip("INCOMING");
            this.infoSdkCall.setDirection(ConstantsSDK.CALL_DIRECTION_INCOMING);  //входящие
        }

        // Only the text true, in any case, counts as muted; a missing value means not muted, so
        // incoming video is reported.
        boolean videoMuted = Boolean.valueOf(this.callDetails.get("VIDEO_MUTED")).booleanValue();

        if (videoMuted == false) {
            this.infoSdkCall.setHasIncomingVideo(true);
        } else {
            this.infoSdkCall.setHasIncomingVideo(false);
        }

        this.infoSdkCall.setCallID(voipcall.callID);

        // A missing CALL_STATE throws on equals; an unlisted state leaves the state fields as they
        // were.
        String callState = this.callDetails.get("CALL_STATE");
        if (callState.equals("CONNECTING")) {
            Log.d(TAG, "STATE_CONNECTING");
            this.infoSdkCall.setState("SipCallStateConnecting ");
            this.infoSdkCall.setStateCode(ConstantsSDK.codeSipCallStateConnecting);

            // Only outgoing calls get an active type description here; the direction repeats the
            // mapping above.
            if(call_type == 1){
                this.infoSdkCall.setActiveTypeDescription("OUTGOING_CALL");
                this.infoSdkCall.setDirectionDiscrip("OUTGOING");
                this.infoSdkCall.setDirection(ConstantsSDK.CALL_DIRECTION_OUTGOING);   //исходящие
            }else {
                this.infoSdkCall.setDirectionDiscrip("INCOMING");
                this.infoSdkCall.setDirection(ConstantsSDK.CALL_DIRECTION_INCOMING);  //входящие
            }

        } else if (callState.equals("INCOMING")) {
            Log.d(TAG, "STATE_INCOMING");
            this.infoSdkCall.setActiveType(ConstantsSDK.INCOMING_CALL);
            this.infoSdkCall.setActiveTypeDescription("INCOMING_CALL");
            this.infoSdkCall.setStateCode(ConstantsSDK.codeSipCallStateIncoming);
            this.infoSdkCall.setState("SipCallStateIncoming");
            this.infoSdkCall.setDirectionDiscrip("INCOMING");
            this.infoSdkCall.setDirection(ConstantsSDK.CALL_DIRECTION_INCOMING);  //входящие
            this.infoSdkCall.setRemoteDisplayName(this.callDetails.get("DISPLAY_NAME"));

        } else if (callState.equals("RINGING")) {

            Log.d(TAG, "STATE_CALLING");
            this.infoSdkCall.setStateCode(ConstantsSDK.codeSipCallStateCalling);
            this.infoSdkCall.setDirectionDiscrip("OUTGOING");
            this.infoSdkCall.setDirection(ConstantsSDK.CALL_DIRECTION_OUTGOING);   //исходящие
            this.infoSdkCall.setActiveType(ConstantsSDK.AUDIO_CALL);
            this.infoSdkCall.setActiveTypeDescription("AUDIO_CALL");
            this.infoSdkCall.setState("SipCallStateCalling");

        } else if (callState.equals("CURRENT")) { //Установить соединение

            Log.d(TAG, "STATE_CONFIRMED");
            this.infoSdkCall.setStateCode(ConstantsSDK.codeSipCallStateConnected);
            this.infoSdkCall.setState("SipCallStateConnected");

            // Connect time is taken only on the first CURRENT update, as milliseconds since boot;
            // 0 means not yet connected.
            if (this.infoSdkCall.getConnectTime() == 0L) {
                this.infoSdkCall.setConnectTime(SystemClock.elapsedRealtime());
            }

             if (this.infoSdkCall.isVideo()) {
                 this.infoSdkCall.setActiveType(ConstantsSDK.VIDEO_CALL);
                 this.infoSdkCall.setActiveTypeDescription("VIDEO_CALL");
            } else {
                 this.infoSdkCall.setActiveType(ConstantsSDK.AUDIO_CALL);
                 this.infoSdkCall.setActiveTypeDescription("AUDIO_CALL");
            }
        }else if (callState.equals("INACTIVE")) {
            // nothing to update for an inactive call
        }else if (callState.equals("OVER")) { //Завершить соединение

            Log.d(TAG, "STATE_DISCONNECTED");
            this.infoSdkCall.setActiveType(ConstantsSDK.IDLE_CALL);
            this.infoSdkCall.setActiveTypeDescription("IDLE_CALL");
            this.infoSdkCall.setRemoteDisplayName(this.callDetails.get("DISPLAY_NAME"));
            // The end state depends on the code stored by earlier updates: only a call still
            // holding the connected code set under CURRENT ends as Disconnected, any other stored
            // code gives DisconnectedFaild.
            if (this.infoSdkCall.getStateCode() == ConstantsSDK.codeSipCallStateConnected) {
                this.infoSdkCall.setState("SipCallStateDisconnected");
                this.infoSdkCall.setStateCode(ConstantsSDK.codeSipCallStateDisconnected);
            } else {
                this.infoSdkCall.setState("SipCallStateDisconnectedFaild");
                this.infoSdkCall.setStateCode(ConstantsSDK.codeSipCallStateDisconnectedFaild);
            }

            // The listener hears of the end before the call is removed, and removal goes through
            // the singleton's account rather than voipcall.account.
            SipSdkEvent.instance().getSdklistener().notifyEndCall(voipcall);
            final SdkAccount sdkAccount = SipSdkEvent.instance().sdkAccount;
            if (sdkAccount != null) {
                sdkAccount.remuveInactiveCall(voipcall);
            }
        }
        // Always returns true; failures surface only as exceptions.
        Log.d(TAG, this.infoSdkCall.getDebugDescription());

        return true;
    }

    public InfoSdkCall getInfoSdkCall() {
        return infoSdkCall;
    }
}
