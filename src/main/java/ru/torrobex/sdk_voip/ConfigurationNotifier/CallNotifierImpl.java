/*
 * Receives call events from the SIP core through the CallNotifier callback interface and routes
 * them to the SdkAccount given to setAccount. callStateChanged looks the call up by ID among the
 * account's active calls and takes one of three paths: it forwards the state to an existing
 * SdkCall, it creates and registers an SdkCall for a new outgoing call, or, when more than one
 * call is already active, it refuses and hangs up an unknown call. incomingCallWithMedia applies
 * the same limit before it hands a new call to the account. setAccount must run before either of
 * these callbacks, because both dereference the account field. The other callbacks only log or do
 * nothing.
 */
package ru.torrobex.sdk_voip.ConfigurationNotifier;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.torrobex.sdk_voip.SipAccound.SdkAccount;
import ru.torrobex.sdk_voip.SipCall.SdkCall;
import ru.torrobex.sip.core.bindings.CallController;
import ru.torrobex.sip.core.bindings.CallNotifier;

public class CallNotifierImpl implements CallNotifier {

    static final String TAG = "[CallNotifierImpl]";

    /**
     * Account that owns the calls. It stays null until setAccount is called, and both call-routing
     * callbacks read it.
     */
    private SdkAccount account;

    public void setAccount(SdkAccount account){
        this.account = account;
    }

    @Override
    public void callStateChanged(String accountID, String callID, String state, int detailCode) {
        Log.d(TAG, "callStateChanged  " + accountID + " callId "+ callID + " state "+ state + " detailCode " + detailCode);
        // Details are fetched from the core on every event. The CALL_TYPE entry must be present
        // and numeric; otherwise Integer.parseInt throws NumberFormatException before any routing
        // happens.
        Map<String,String> callDetails = CallController.getCallDetails(accountID, callID);

        int call_type_integer = Integer.parseInt(callDetails.get("CALL_TYPE"));

            // A non-null result means the call is already tracked, so the event is simply
            // forwarded to that call.
            SdkCall call = account.getActiveCallFromID(callID);

           if(call == null) {
               // CALL_TYPE 1 from the core marks an outgoing call
               if (call_type_integer == 1){
                   // The new SdkCall is added to the account before it receives this first state,
                   // so later events for the same callID find it through getActiveCallFromID
                   // instead of creating a second object.
                   call = new SdkCall(account, callID);
                   account.addOutgoingCall(call);
                   call.callStateChanged(accountID, callID, state, detailCode);
                   Log.d(TAG,"\n Call add account \n");
               } else {
                   Log.d(TAG,"\n Call not add account \n");
                   // Untracked calls of any other type are only logged. The core is told to refuse
                   // and hang up this callID only if the account already holds more than one
                   // active call. For example, with 2 active calls size() is 2 > 1 and both
                   // commands are sent; with 0 or 1 active calls nothing is sent.
                   ArrayList<SdkCall> list = account.getActiveVoipSdkCall();
                   if(list.size() > 1){
                      CallController.refuse(accountID, callID);
                      CallController.hangUp(accountID, callID);
                   }

               }
           } else {
               call.callStateChanged(accountID, callID, state, detailCode);
           }

        Log.d(TAG, "callStateChanged details " + state + "\n callDetails values \n" + callDetails.values());
    }

    @Override
    public void transferFailed() {
        Log.d(TAG, "transferFailed");
    }

    @Override
    public void transferSucceeded() {
        Log.d(TAG, "transferSucceeded");
    }

    @Override
    public void recordPlaybackStopped(String file) {
        Log.d(TAG, "recordPlaybackStopped " + file);
    }

    @Override
    public void videoSenderNatResolved(String callId) {
        Log.d(TAG, "videoSenderNatResolved callId -> " + callId);
    }

    @Override
    public void voiceMailNotify(String accountID, int newCount,int oldCount, int urgentCount) {
        Log.d(TAG, "voiceMailNotify accountId-> " + accountID + " newCount " + newCount + " oldCount " + oldCount + " urgentCount " + urgentCount);
    }

    @Override
    public void incomingMessage(String accountID, String callID, String from,Map<String,String> message)  {
        Log.d(TAG, "incomingMessage accountId " + accountID + " callID " + callID + " from "+ from );
    }

    @Override
    public void incomingCall(String accountID, String callID, String from){
        Log.d(TAG, "incomingCall" + accountID + " callID " + callID + " from "+ from );
    }

    @Override
    public void incomingCallWithMedia(String accountID, String callID, String from, List<Map<String,String>> listMedia) {
        Log.d(TAG, "incomingCallWithMedia" + listMedia.toString());
        Log.d(TAG,"incomingCallWithMedia "+  from);

        // Admits at most a second concurrent call. With one active call, size() is 1, so the new
        // call goes to account.incomingCall. With two or more, the core refuses and hangs up the
        // new callID and the account never sees it.
        ArrayList<SdkCall> list = account.getActiveVoipSdkCall();
        if(list.size() > 1){
            CallController.refuse(accountID, callID);
            CallController.hangUp(accountID, callID);
            Log.d(TAG,"incomingCallWithMedia "+  from);
        } else {
            account.incomingCall(accountID, callID, from, listMedia);
        }



    }

    @Override
    public void mediaChangeRequested(String accountID, String callID, List<Map<String,String>> listMedia) {
        Log.d(TAG, "mediaChangeRequested" + accountID + " callID " + callID + " "+ listMedia );
    }

    @Override
    public void recordPlaybackFilepath(String id, String filename) {
        Log.d(TAG, "recordPlaybackFilepath id " + id + " filename " + filename);
    }

    @Override
    public void conferenceCreated(String accountID, String confID) {
    }

    @Override
    public void conferenceChanged(String accountID, String confID, String state) {
    }

    @Override
    public void conferenceRemoved(String accountID, String confID) {
    }

    @Override
    public void updatePlaybackScale(String path, int position, int scale) {
    }

    @Override
    public void newCall(String accountID, String callID, String to) {
        Log.d(TAG, "newCall" + accountID + " "+ callID + " "+ to );
    }

    @Override
    public void recordingStateChanged(String callID, int code) {
    }

    @Override
    public void recordStateChange(String callID, int state) {
    }

    @Override
    public void onRtcpReportReceived(String callId, Map<String, Integer> stats) {
    }

    @Override
    public void onConferenceInfosUpdated(String confId, List<Map<String, String>> listInfoMap) {
    }

    @Override
    public void peerHold(String callID, boolean holding) {
    }

    @Override
    public void audioMuted(String callID, boolean muted) {
    }

    @Override
    public void videoMuted(String callID, boolean muted) {
    }

    @Override
    public void connectionUpdate(String id, int state) {
    }

    @Override
    public void remoteRecordingChanged(String callId, String peerNumber, boolean state) {
    }

    @Override
    public void mediaNegotiationStatus(String callId, String event, List<Map<String, String>> listMediaNegotiation) {
    }

}
