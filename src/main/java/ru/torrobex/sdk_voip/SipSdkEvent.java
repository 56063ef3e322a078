/*
 * Lazily created singleton that drives the native SIP core. loadLibraries must run first: it
 * stores the context, creates the VoipSdkManager listener, loads the native library and starts the
 * client. createNewAccount then builds the SdkAccount and attaches it to the call notifier. The
 * call methods look a call up in that account by its ID and hand the work to CallController.
 * Presence subscriptions are counted in a static counter that caps new subscriptions, and
 * stopClient resets that counter.
 */
package ru.torrobex.sdk_voip;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torrobex.sdk_voip.ConfigurationNotifier.CallNotifierImpl;
import ru.torrobex.sdk_voip.ConfigurationNotifier.ConfigurationNotifierImpl;
import ru.torrobex.sdk_voip.ConfigurationNotifier.PresenceNotifierImpl;
import ru.torrobex.sdk_voip.ConfigurationNotifier.VideoNotifierImpl;
import ru.torrobex.sdk_voip.SipAccound.SdkAccount;
import ru.torrobex.sdk_voip.SipCall.SdkCall;
import ru.torrobex.sip.core.bindings.CallController;
import ru.torrobex.sip.core.bindings.Client;
import ru.torrobex.sip.core.bindings.ConfigurationController;
import ru.torrobex.sip.core.bindings.PresenceController;

public class SipSdkEvent {

    /**
     * Shared native client, replaced with a new object on every startClient call.
     */
    public static Client client;


    static final String TAG = "[SipSdkEvent]";

    private Context context;

    /**
     * Account ID used twice: to remove a leftover account at startup and as the target of
     * setupCodecs.
     */
    public static final String mainAccount = "AccSipID";

    // Singleton instance
    private static SipSdkEvent instance;

    public VoipSdkManager sdklistener;
    private CallNotifierImpl callNotifier;


    private static boolean isFirstTime=true;

    /**
     * Creates the instance on the first call, and later calls return that same object.
     */
    public static SipSdkEvent instance() {
        if (instance == null) {
            instance = new SipSdkEvent();
        }
        return instance;
    }

    /**
     * Number of live presence subscriptions. addPresenceWatching raises it, delPresenceWatching
     * lowers it and stopClient sets it back to 0.
     */
    private static Integer indexPresence=0;

    public SdkAccount sdkAccount;
    public VoipSdkManager getSdklistener() {
        return sdklistener;
    }

    private void loadNativeLibraries() {

            System.loadLibrary("sip_core_bindings");

    }

    /**
     * The context is stored before startClient because startClient reads the cache directory and
     * the audio service from it. The listener is created before the client starts so that core
     * events have a target.
     */
    public void loadLibraries(Context context) {

        this.context = context;

        sdklistener = new VoipSdkManager();



        loadNativeLibraries();

        // Finally start client
        // PJSUA start
        startClient();

    }



    /**
     * callNotifier is kept in a field rather than passed inline so that createNewAccount can later
     * attach the account to it.
     */
    private void startClient() {
        //создаем класс отвечающий за подписку на события(АНАЛОГ БРОАДКАСТ)
        callNotifier = new CallNotifierImpl();

        //Initial object for  sign with  core PJSUA2 lib
        client = new Client(); //создаем объект для дальнейшей работы с ним

        // The library is initialised, then started with the cache directory path, and only then
        // are the notifiers registered.
        client.initLibrary(3);
        client.startLibrary(context.getCacheDir().getAbsolutePath(), "");
        // Four notifiers are registered; the configuration notifier receives the system
        // AudioManager.
        client.loadSignals(
                callNotifier, //обработчик событий вызовов
                new ConfigurationNotifierImpl((AudioManager) (context.getSystemService(Context.AUDIO_SERVICE))),//обработчик конфигурации
                new PresenceNotifierImpl(),
                new VideoNotifierImpl()
        );



        //параметры для нашего голоса
        ConfigurationController.setAgcState(true);
        // Noise suppression and echo cancelling both use the same processor setting, while voice
        // activity detection stays off.
        ConfigurationController.setNoiseSuppressState("audioProcessor");
        ConfigurationController.setEchoCancellerState("audioProcessor");
        ConfigurationController.setVADState(false);
        //CHECK IF Already account exists exists in core
        if (ConfigurationController.getAccountList().contains(mainAccount)) {
            //reomve by accountID
            ConfigurationController.removeAccount(mainAccount);
        }
    }


    public void stopClient() {


        // The closing event, code 3204, goes to the listener before the client exits.
        sdklistener.notifySdkEventsListener("[PJSUA_STATE_CLOSING]", "Переход в состояние PJSUA_STATE_CLOSING", 3204);

        client.exit();
        // Resetting the counter lets a restarted client subscribe up to the limit again.
        indexPresence=0;


    }



    /**
     * Replaces any earlier account object. callNotifier must already exist, so loadLibraries has
     * to run first.
     */
    public void createNewAccount(ContentValues account) {

        sdkAccount = new SdkAccount();

        sdkAccount.configInfoAccount(account);

        callNotifier.setAccount(sdkAccount);

    }

    public void makeCall(String accountID, String uriCall, boolean isVideo) {

        Log.d(TAG, "accountID " +accountID+ "Making call to " + uriCall+" hasVideo "+ isVideo);

        // The target is normalised to a full URI: "sip:100@h" stays as it is, "sip:100" becomes
        // "sip:100@<account host>", "100@h" becomes "sip:100@h" and "100" becomes
        // "sip:100@<account host>". The accountID parameter is only logged.
        String sip_uri="";

        if (uriCall.startsWith("sip:") && uriCall.contains("@")){
            sip_uri = uriCall;
        }else if (uriCall.startsWith("sip:") && !uriCall.contains("@")){
            sip_uri = uriCall+"@"+sdkAccount.getInfoSdkAccount().getAccountHostName();
        }else if (!uriCall.startsWith("sip:") && uriCall.contains("@")){
            sip_uri = "sip:"+uriCall;
        }else{
            sip_uri = "sip:"+uriCall+"@"+sdkAccount.getInfoSdkAccount().getAccountHostName();
        }

            // The account is flagged as having an outgoing call before the call is placed.
            sdkAccount.isOutCall=true;

            Log.d(TAG, "New outgoing call with : " + sip_uri+" isVideo "+isVideo);
            Map<String, String> media_call = new HashMap<>();
            // The call is offered with an audio media entry labelled audio_0, and for a video call
            // a video entry labelled video_0 as well.
            media_call.put("MEDIA_TYPE", "MEDIA_TYPE_AUDIO"); // MEDIA_TYPE_AUDIO/MEDIA_TYPE_VIDEO
            media_call.put("ENABLED", "true"); // true/false
            media_call.put("MUTED", "false");
            media_call.put("SOURCE", ""); // INCOMING/OUTGOING/FILE/CAMERA/RESOURCE/AUX
            media_call.put("LABEL", "audio_0"); // unique media label within a call
            List<Map<String, String>> calls = new ArrayList<>();

           calls.add(media_call);
           if (isVideo) {
               // Copying the audio map keeps ENABLED, MUTED and SOURCE the same, so only the type
               // and label change.
               Map<String, String> video_call = new HashMap<>(media_call);
               video_call.put("MEDIA_TYPE", "MEDIA_TYPE_VIDEO");
               video_call.put("LABEL", "video_0");
               calls.add(video_call);
           }

            // The call is placed with the ID held in sdkAccount, and the media list holds audio
            // first, then video if requested.
            CallController.placeCallWithMedia(sdkAccount.getInfoSdkAccount().getAccountID(), sip_uri, calls);

    }

    /**
     * A callID not found in the current account is only logged and nothing is accepted.
     */
    public void answerCall(String accountID, String callID) {

        SdkCall currentCall = sdkAccount.getActiveCallFromID(callID);
        if (currentCall!=null) {
            currentCall.acceptCall();
        } else {
            Log.d(TAG, "Error: No call ??? " + accountID);
        }
    }

    public void answerVideoCall(String accountID, String callID) {

        SdkCall currentCall = sdkAccount.getActiveCallFromID(callID);
        if (currentCall!=null) {

            currentCall.acceptVideoCall();
        } else {
            Log.d(TAG, "Error: No call ??? ");
        }
    }

    public void hangupCall(String accountID, String callID) {


        SdkCall currentCall = sdkAccount.getActiveCallFromID(callID);
        if (currentCall!=null) {

            currentCall.hangUpCall();

        } else {
            Log.d(TAG, "Error: No call ??? " + accountID);
        }
    }

    public void hangupCallBusy(String callId) {

    }

    public void hangupAllCall() {

    }



    /**
     * playDTMF receives no call ID. The call ID only decides whether the tones are played at all.
     */
    public void onSendDTMF(String callId, String message) {

        SdkCall currentCall = sdkAccount.getActiveCallFromID(callId);
        if (currentCall!=null) {
            CallController.playDTMF(message);
        }

    }

    public void addPresenceWatching(ContentValues contentValues) {
        //если выше 30  то не подписываемся
        if(indexPresence>=31) {
            instance().getSdklistener().notifyOnSipEvent("[SUBSCRIBE_LIMIT_REACHED] ",  "Превышен лимит подписок на пользователей",2500);
        }else {
            String presenceAccountID = contentValues.getAsString("PresenceAccountID");
            String presenceUri = contentValues.getAsString("PresenceUri");
            PresenceController.subscribeBuddy(presenceAccountID, presenceUri, true);
            indexPresence++;
        }
    }

    /**
     * Sends the same subscription call with the flag set to false. Each call lowers the counter by
     * one.
     */
    public void delPresenceWatching(ContentValues contentValues) {
        String presenceAccountID = contentValues.getAsString("PresenceAccountID");
        String presenceUri = contentValues.getAsString("PresenceUri");
        PresenceController.subscribeBuddy(presenceAccountID, presenceUri, false);
        indexPresence--;
    }

    public void setupCodecs(ArrayList codecs) {
        ConfigurationController.setActiveCodecList(SipSdkEvent.mainAccount, codecs);
    }
}
