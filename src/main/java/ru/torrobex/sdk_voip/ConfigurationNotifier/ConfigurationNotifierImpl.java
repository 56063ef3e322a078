/*
 * Receives configuration and account events from the SIP core through the ConfigurationNotifier
 * interface. Registration results become SDK notifications: the shared SdkAccount from the
 * SipSdkEvent singleton is marked authorized or not, and the SDK listener receives an event code
 * plus the registration state. getHardwareAudioFormat answers the core's query for output audio
 * parameters, using the AudioManager passed to the constructor. Every other callback only writes
 * its arguments to the log.
 */
package ru.torrobex.sdk_voip.ConfigurationNotifier;

import android.media.AudioManager;
import android.util.Log;

import java.util.List;
import java.util.Map;

import ru.torrobex.sdk_voip.SipAccound.SdkAccount;
import ru.torrobex.sdk_voip.SipSdkEvent;
import ru.torrobex.sip.core.bindings.ConfigurationNotifier;
import ru.torrobex.sip.core.bindings.HardwareAudioFormat;

public class ConfigurationNotifierImpl implements ConfigurationNotifier {

    static final String TAG = "[ConfigurationNI]";
    /**
     * May be null, in which case getHardwareAudioFormat keeps its built-in defaults.
     */
    private AudioManager audioManager;

    public ConfigurationNotifierImpl(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /**
     * Logs under the class's simple name rather than TAG, at the given android.util.Log priority.
     */
    private void log(int level, String msg) {
        android.util.Log.println(level, this.getClass().getSimpleName(), msg);
    }

    @Override
    public void volumeChanged(String device, double value) {
        Log.d(TAG, "volumeChanged -> " + device + " " + value);
    }

    @Override
    public void accountsChanged() {
        Log.d(TAG, "accountsChanged");
    }

    @Override
    public void historyChanged() {
        Log.d(TAG, "historyChanged");
    }

    /**
     * Состояние регистрации аккаунта изменилось
     *
     * @param accountID    - id аккаута(sip_id)
     * @param state        - REGISTERED/UNREGISTERED
     * @param code         - 200/401/404
     * @param detailString - 200/401/404 descr
     */
    @Override
    public void registrationStateChanged(String accountID, String state, int code, String detailString) {
        Log.d(TAG, "registrationStateChanged -> " + accountID + " " + state + " " + detailString + " " + code);
        // Read from the SipSdkEvent singleton on each event rather than kept in a field, so it is
        // whichever account the singleton holds at that moment.
        SdkAccount sdkAccount = SipSdkEvent.instance().sdkAccount;

        // Success is recognised only for the account ID "AccSipID" with state REGISTERED, whatever
        // the code. A REGISTERED event for any other ID falls through to the code checks, so with
        // code 200 nothing happens beyond the log line.
        if (accountID.equals("AccSipID") && state.equals("REGISTERED")) {
            // On success the account's own info is added as a subscribed buddy and the authorized
            // flag is set to 1 before listeners are told, so a listener that reads the flag sees
            // the new value.
            sdkAccount.sdkAccountConfig.addSubscribeBuddy(sdkAccount.getInfoSdkAccount());
            sdkAccount.getInfoSdkAccount().setAccountIsAuthorized(1);
            SipSdkEvent.instance().getSdklistener().notifySdkEventsListener("[REG SUCCESS]", "Успешная регистрация/перерегистрация", 2300);
            SipSdkEvent.instance().getSdklistener().notifyRegState(accountID, state, code, detailString, sdkAccount.getInfoSdkAccount().getExpiration());
        } else if (code == 401) {
            // This branch, like the 404 branch below, applies to any account ID and state. Both
            // reset the authorized flag to 0, report through notifyOnSipEvent rather than
            // notifySdkEventsListener, and then pass on the raw registration state. Codes other
            // than 401 and 404 are only logged.
            Log.d(TAG, "Ошибка пароля");
            sdkAccount.getInfoSdkAccount().setAccountIsAuthorized(0);
            SipSdkEvent.instance().getSdklistener().notifyOnSipEvent("[WRONG PASS]", "Ошибка пароля", 2303);
            SipSdkEvent.instance().getSdklistener().notifyRegState(accountID, state, code, detailString, sdkAccount.getInfoSdkAccount().getExpiration());
        } else if (code == 404) {
            Log.d(TAG, "Ошибка домена");
            sdkAccount.getInfoSdkAccount().setAccountIsAuthorized(0);
            SipSdkEvent.instance().getSdklistener().notifyOnSipEvent("[CALLER NOT REGISTERED]", "Ошибка домена", 2302);
            SipSdkEvent.instance().getSdklistener().notifyRegState(accountID, state, code, detailString, sdkAccount.getInfoSdkAccount().getExpiration());
        }
    }

    @Override
    public void accountDetailsChanged(String accountID, Map<String, String> details) {
        Log.d(TAG, "accountDetailsChanged -> " + accountID + " " + details);
    }

    @Override
    public void volatileAccountDetailsChanged(String accountID, Map<String, String> details) {
        Log.d(TAG, "volatileAccountDetailsChanged -> " + accountID + " " + details);
    }

    @Override
    public void incomingAccountMessage(String accountID, String from, String messageID, Map<String, String> message) {
        Log.d(TAG, "incomingAccountMessage -> " + accountID + " " + from + " " + messageID + " " + message);
    }

    @Override
    public void accountMessageStatusChanged(String accountID, String conversationID, String peer, String messageID, int status) {
        Log.d(TAG, "accountMessageStatusChanged -> " + accountID + " " + conversationID + " " + peer + " " + messageID + " " + status);
    }

    @Override
    public void activeCallsChanged(String accountID, String conversationID, List<Map<String, String>> calls) {
        Log.d(TAG, " activeCallsChanged -> " + accountID + " " + conversationID + " " + calls);
    }

    @Override
    public void getAppDataPath(String name, List<String> path) {
        Log.d(TAG, "getAppDataPath -> " + name + " " + path);
    }

    @Override
    public void getDeviceName(List<String> name) {
        Log.d(TAG, "getDeviceName -> " + name);
    }

    @Override
    public HardwareAudioFormat getHardwareAudioFormat() {
        // Defaults used for any property the AudioManager cannot supply.
        final int kSampleRate = 44100;
        final int kFrameSize = 64;

        HardwareAudioFormat hardwareAudioFormat = new HardwareAudioFormat(kSampleRate, kFrameSize);

        String sampleRate = null;
        String framesPerBuffer = null;

        if (audioManager != null) {
            // getProperty returns a decimal string or null. For example, "48000" replaces the
            // 44100 default, while null leaves the default in place. A non-numeric string would
            // make Integer.parseInt throw.
            sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (sampleRate != null) {
                hardwareAudioFormat.sampleRate = Integer.parseInt(sampleRate);
            }
            // Read independently of the sample rate, so a device can supply one value and keep the
            // default for the other, for example 48000 with buffer size 64.
            framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (framesPerBuffer != null) {
                hardwareAudioFormat.bufferSize = Integer.parseInt(framesPerBuffer);
            }
        }
        this.log(Log.INFO, String.format("Sample rate: %d, Buffer size: %d", hardwareAudioFormat.sampleRate, hardwareAudioFormat.bufferSize));

        return hardwareAudioFormat;
    }

    @Override
    public void hardwareDecodingChanged(boolean state) {
        Log.d(TAG, " hardwareDecodingChanged -> " + state);
    }

    @Override
    public void hardwareEncodingChanged(boolean state) {
        Log.d(TAG, "hardwareEncodingChanged -> " + state);
    }

    @Override
    public void audioMeter(String audioID, float value) {
        Log.d(TAG, "audioMeter -> " + audioID + " " + value);

    }

    @Override
    public void messageSend(String message) {
        Log.d(TAG, " messageSend -> " + message);

    }

    @Override
    public void mediaParametersChanged(String accountID) {
        Log.d(TAG, "mediaParametersChanged -> " + accountID);

    }
}
