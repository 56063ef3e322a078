package ru.torrobex.sdk_voip;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ru.torrobex.sdk_voip.ConfigurationNotifier.ConstantsSDK;
import ru.torrobex.sdk_voip.ConfigurationNotifier.SdkPresence;
import ru.torrobex.sdk_voip.Interface.VoipSdkObserver;
import ru.torrobex.sdk_voip.SipAccound.InfoSdkAccount;
import ru.torrobex.sdk_voip.SipAccound.SdkAccount;
import ru.torrobex.sdk_voip.SipCall.InfoSdkCall;
import ru.torrobex.sdk_voip.SipCall.SdkCall;

/**
 * Turns core callbacks into Android Handler messages. Each notify method wraps a payload (account
 * info, presence, ContentValues or call info) in a Message with a ConstantsSDK code and sends it
 * to the handler given to setHandler, so setHandler must be called before events arrive.
 * Registration results are merged into the account of the SipSdkEvent singleton. Call changes also
 * produce a logged trace and a growing debug text that is sent as a message of its own.
 */
public class VoipSdkManager implements VoipSdkObserver {


    static final String TAG = "[VoipSdkManager]";

    /**
     * Target of every message sent from this class.
     */
    private Handler handler;
    /**
     * Holds only the latest message: each send overwrites it before posting.
     */
    private Message messageClient;

    /**
     * Gathers every string passed to debugShowTrace. Nothing here clears it, so each trace message
     * carries all earlier text.
     */
    private StringBuffer logDebugTrace;

    /**
     * Starts true, and changeSdkCall sets it to true again before each trace.
     */
    boolean isTraceCallInfo = true;

        /**
         * A registration result is sent only when an account exists; with no account,
         * parseSdkAccount returns null and the event is dropped.
         */
        @Override
        public void notifyRegState(String accountID, String tag_describe, int response_code, String response, Integer expiration) {

            Log.d(TAG, "notifyRegState");

            InfoSdkAccount infoSdkAccount = parseSdkAccount(accountID, tag_describe, response_code, response, expiration);

            //отправляем обновления главному потоку acc
            Log.d("TAG","parse sdk account");

            if (infoSdkAccount != null) {
                sendAccoundMessage(infoSdkAccount);
            }

        }

        public void sendAccoundMessage(InfoSdkAccount infoSdkAccount) {

            // sendToTarget posts the message to the handler given to Message.obtain, with the
            // account info as its object.
            messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_ACCOUNT_CHANGE, infoSdkAccount);
            Log.d(TAG, "send account message");
            messageClient.sendToTarget();

        }


        @Override
        public void notifyBuddyState(SdkPresence activeBuddyPresence) {
            Log.d(TAG, "notifyBuddyState");
            SdkAccount account  = SipSdkEvent.instance().sdkAccount;

        // own account presence and other buddies go to different message codes
        if (account!=null && account.getInfoSdkAccount().getUri()!=null && account.getInfoSdkAccount().getUri().equals(activeBuddyPresence.getSip_uri())) {
            messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_ACCOUNT_PRESENCE, activeBuddyPresence);
        }else{
            messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_PRESENCE, activeBuddyPresence);
        }

            messageClient.sendToTarget();

        }



    @Override
    public void notifySdkEventsListener(String message,String tag_describe, int number_event) {

        Log.d(TAG,"notifySdkEvents:"+number_event+" tagEvent -> "+message+" event "+ tag_describe);

        ContentValues cv = new ContentValues();
        cv.put("SDK_TAG_EVENT", message);
        cv.put("SDK_EVENT", tag_describe);
        cv.put("SDK_EVENT_CODE", number_event);
        messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_EVENT, cv);

        messageClient.sendToTarget();


    }

    @Override
    public void notifyOnSipEvent(String msg,String tag_describe, int responce) {

        ContentValues cv = new ContentValues();
        cv.put("SDK_TAG_EVENT", msg);
        cv.put("SIP_EVENT", tag_describe);
        cv.put("SDK_EVENT_CODE", responce);

        messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_SIP_EVENT, cv);
        messageClient.sendToTarget();
    }

    @Override
    public void notifyOnOnCamera() {

    }

    @Override
    public void notifyOnOffCamera() {

    }

    /**
     * Reuses the account's existing info object, so its fields change in place. Example: a 200
     * reply with expiration 300 gives authorised 1 and expiration 300. A later 401 reply gives
     * authorised 0 and leaves expiration at 300.
     */
    private InfoSdkAccount parseSdkAccount(String accountID, String statusText,
                                           int status_code, String reason, Integer expiration) {

        Log.d("VoipSdkManager","start patse sdk account");
        Log.d("VoipSdkManager","get account");
        SdkAccount sdkAccount = SipSdkEvent.instance().sdkAccount;

        if(sdkAccount==null){
            return null;
        }

        Log.d("VoipSdkManager","get info sdk account");

        InfoSdkAccount infoSdkAccount = sdkAccount.getInfoSdkAccount();

        // A new object is made only when the account has none. A non-200 result then never reaches
        // the account, but it is still returned.
        if (infoSdkAccount == null)
            infoSdkAccount = new InfoSdkAccount();

        infoSdkAccount.setAccountID(accountID);

        // Every response records its code and reason. Only a 200 response updates expiration and
        // sets the authorised flag, and only then is the object stored in the account. Any other
        // code sets authorised to 0 and is still returned and sent.
        if(status_code==200) {

            infoSdkAccount.setResponseCode(status_code);
            infoSdkAccount.setReason(reason);
            infoSdkAccount.setAccountIsAuthorized(1);

            infoSdkAccount.setExpiration(expiration);

            sdkAccount.setInfoSdkAccount(infoSdkAccount);

        }else{

            infoSdkAccount.setResponseCode(status_code);
            infoSdkAccount.setReason(reason);
            infoSdkAccount.setAccountIsAuthorized(0);

        }


        return infoSdkAccount;
    }


    /**
     * Incoming calls send only START_CALL. Outgoing calls add an update and a trace, and ended
     * calls send INACTIVE_CALL and then an update.
     */
    @Override
    public void notifyIncomingCall(SdkCall sdkCallInfo) {

        Log.d(TAG, "Incoming Call");
            messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_START_CALL, sdkCallInfo.getInfoCallSdk());
            messageClient.sendToTarget();
    }

    @Override
    public void notifyOutcomingCall(SdkCall sdkCallInfo) {

        Log.d(TAG, "Outcoming Call");
        messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_START_CALL, sdkCallInfo.getInfoCallSdk());
        messageClient.sendToTarget();
        changeSdkCall(sdkCallInfo);

    }

    @Override
    public void notifyCallState(SdkCall sdkCallInfo) {
        Log.d(TAG, "Call State");

        changeSdkCall(sdkCallInfo);

    }


    @Override
    public void notifyEndCall(SdkCall sdkCallInfo) {

        Log.d(TAG, "End Call");

        messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_INACTIVE_CALL, sdkCallInfo.getInfoCallSdk());
        messageClient.sendToTarget();

        changeSdkCall(sdkCallInfo);


    }

    @Override
    public void notifyCallMediaState(SdkCall callSdkAudio) {

        Log.d(TAG, "notifyCallMediaState");
        messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_UPDATE_CALL, callSdkAudio.getInfoCallSdk());
        messageClient.sendToTarget();

    }

    @Override
    public void notifySendBusyToIncomingCall(SdkCall sdkCallInfo) {
        Log.d(TAG, "notifySendBusyToIncomingCall");

    }


    /**
     * The configuration text is sent as the message object.
     */
    public void updateSdkConfig(String msg) {

        messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_UPDATE_CONFIG, msg);
        messageClient.sendToTarget();

    }

    /**
     * Each call change sends UPDATE_CALL, switches tracing on, logs the trace and appends "call"
     * to the debug text.
     */
    private void changeSdkCall(SdkCall sdkCall) {

        messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_UPDATE_CALL, sdkCall.getInfoCallSdk());
        messageClient.sendToTarget();

        //Trace call state to debug
        setTraceCallInfo(true);
        traceCallInfo("[VoipSdkManager]", sdkCall.getInfoCallSdk());
        debugShowTrace("call");

    }


    /**
     * Example: after three call changes the buffer holds "callcallcall", and the whole text is
     * sent each time.
     */
    public void debugShowTrace(String msg) {

        if (logDebugTrace==null)
            logDebugTrace = new StringBuffer();

        logDebugTrace.append(msg);

        messageClient = Message.obtain(handler, ConstantsSDK.VOIP_SDK_DEBUG_TRACE_LOG, logDebugTrace.toString());
        messageClient.sendToTarget();

    }



    public void addFile() {

    }



    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    @Override
    public void notifyChangeNetwork() {
        Log.d(TAG, "notifyChangeNetwork");
    }


    //------------------- trace call state -----------




    public void setTraceCallInfo(boolean isTraceCallInfo) {
        this.isTraceCallInfo = isTraceCallInfo;
    }

    /**
     * Builds one multi-line log entry. Connect time, the flags and codecs appear only for state
     * codes of 5 and above, and the video codec appears only for video calls.
     */
    public void traceCallInfo(String tag, InfoSdkCall infoCall) {

        if (isTraceCallInfo){
            StringBuffer stringTrace = new StringBuffer();
            String traceTemp = ">------------ TARCE ----------------->";
                stringTrace.append(traceTemp+" \n");
            traceTemp= tag + ": Direction code  -> " + infoCall.getDirection() ;
                stringTrace.append(traceTemp +"\n");
            traceTemp= tag + ": Direction  -> " + infoCall.getDirectionDiscrip() ;
                stringTrace.append(traceTemp +"\n");
            traceTemp= tag + ": type  -> " +infoCall.getActiveTypeDescription() ;
                stringTrace.append(traceTemp +"\n");
            traceTemp= tag + ": type code -> " + infoCall.getActiveType() ;
                stringTrace.append(traceTemp +"\n");
            traceTemp= tag + ": State  -> " + infoCall.getState() ;
                stringTrace.append(traceTemp +"\n");
            traceTemp=tag + ": State code -> " + infoCall.getStateCode() ;
                stringTrace.append(traceTemp +"\n");
            traceTemp=tag + ": AccountID -> " + infoCall.getAccountID() ;
                stringTrace.append(traceTemp +"\n");
            traceTemp=tag + ": callID -> " + infoCall.getCallID() ;
                stringTrace.append(traceTemp +"\n");
            traceTemp=tag + ": LocalURI -> " + infoCall.getLocalURI() ;
                stringTrace.append(traceTemp +"\n");
            traceTemp=tag + ": RemoteContactURI -> " + infoCall.getRemoteContactURI() ;
                stringTrace.append(traceTemp +"\n");
            traceTemp=tag + ": RemoteDesplayName  -> " + infoCall.getRemoteDisplayName() ;
                stringTrace.append(traceTemp +"\n");

            if (infoCall.getStateCode()>=5){
                traceTemp=tag + ": ConnectTime -> " + infoCall.getConnectTime() ;
                    stringTrace.append(traceTemp +"\n");
                traceTemp=tag + ": IsVideoCall " + infoCall.isVideo() ;
                    stringTrace.append(traceTemp +"\n");
                traceTemp=tag + ": IsHoldState " + infoCall.isHoldState() ;
                    stringTrace.append(traceTemp +"\n");
                traceTemp=tag + ": IsMuteState " + infoCall.isMuteState() ;
                    stringTrace.append(traceTemp +"\n");
                traceTemp=tag + ": HasIncomingVideo " + infoCall.isHasIncomingVideo() ;
                    stringTrace.append(traceTemp +"\n");

                traceTemp=tag + ": AudioCadec  -> " + infoCall.getAudioCadec() ;
                    stringTrace.append(traceTemp +"\n");

                if (infoCall.isVideo()) {
                    traceTemp= tag + ": VideoCadec  -> " + infoCall.getVideoCodec();
                        stringTrace.append(traceTemp + "\n");
                }
            }

            traceTemp=tag;
            // The trace body is logged under the tag, and the end marker follows as a separate log
            // line.
            Log.d(traceTemp,stringTrace.toString());

            traceTemp = ">------------ END TARCE ----------------->";
            Log.d(tag,traceTemp + " \n");

        }


    }
}
