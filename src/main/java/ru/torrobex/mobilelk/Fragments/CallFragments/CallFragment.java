/*
 * Drives the in-call screen for an audio call: it inflates fragment_call, wires every control
 * button to one click dispatcher, and mirrors the engine's current call into CallInfoView and a
 * duration chronometer. onCreateView must run first because the click handlers and fillInfoView
 * use the view fields it fills. Each onResume pulls the current InfoSdkCall from the EngineService
 * singleton through handleCallDictionary, which resolves a display name from local contacts and
 * then updates the views on the UI thread. Audio routing is state shared between the speaker
 * button's tag and the Bluetooth headset proxy that mProfileListener sets up, while DTMF and video
 * switches are handed to the host through OnCallTypeListener.
 */
package ru.torrobex.mobilelk.Fragments.CallFragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

import ru.torrobex.mobilelk.Activity.CallActivity;
import ru.torrobex.mobilelk.Activity.InCallActionViewActivity;
import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Engine.OnCallTypeListener;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.CallInfoView;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.helper.AccessRequest;
import ru.torrobex.mobilelk.helper.SignalQualityParser;
import ru.torrobex.sdk_voip.SipCall.InfoSdkCall;

public class CallFragment extends Fragment {

    public static final String TAG = "CallFragment";
    private ImageView micBtn, spkBtn;
    private ImageButton hangupBtn, videoBtn, dtmfNumPadBtn, contactBtn, messageBtn;
    private View.OnClickListener onClickListener;
    private Chronometer callDuratation;
    private CallInfoView callInfoView;
    private String callId = "", contactName, phoneDetails, uri;
    private long callConnetionTime;
    /**
     * Starts at -1 and is overwritten in handleCallDictionary; it is passed unchanged to
     * CallInfoView.setCallState.
     */
    private int callState = -1;
    private int callDirection;
    private int callOptions;
    private int callHoldState;
    /**
     * Active type copied from the last InfoSdkCall; fillInfoView compares it with 5230 to decide
     * whether to hand over to the video view.
     */
    private int callType = 0;
    private Chronometer.OnChronometerTickListener onChronometerTickListener;
    private View rootView;
    private SignalQualityParser signalQualityParser;
    private InfoSdkCall infoSdkCall;
    /**
     * Headset proxy held from onServiceConnected until onDestroy or a service disconnect, and null
     * whenever no proxy is bound. When device is non-null, the speaker button cycles through three
     * audio routes instead of toggling.
     */
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothAdapter bluetooth;
    private BluetoothDevice device;

    private OnCallTypeListener onCallTypeListener; //Интерфейс взаимодейсмтвия фрагмента и CallActivity

    /**
     * Asks for BLUETOOTH_CONNECT (request code 2) on Android 12 and later when it is not granted.
     * If the phone has a Bluetooth adapter, it then binds the headset profile asynchronously, and
     * the result arrives in mProfileListener. The permission request is not awaited, so binding
     * goes ahead in the same call whatever the user answers.
     */
    private void checkAndConnnectBluetoot() {

        //Запрос
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
        }
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth != null) {
            bluetooth.getProfileProxy(getActivity(), mProfileListener, BluetoothProfile.HEADSET);
            Toast.makeText(getActivity()," bluetooth Connnect ",Toast.LENGTH_LONG).show();
        }
    }

  //  #Подключение к гарнитуре Bluetooth
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Only the HEADSET profile is handled, and the proxy is kept for later start and stop
            // voice-recognition calls. If a headset is already connected, the first one is chosen
            // and its voice-recognition audio is started. The speaker button then gets the
            // Bluetooth icon and tag 0, which is where the click cycle starts.
            if (profile == BluetoothProfile.HEADSET) {
                Log.d(TAG, "Connecting HeadsetService...");
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                if(mBluetoothHeadset.getConnectedDevices()!= null && !mBluetoothHeadset.getConnectedDevices().isEmpty()){
                    device = mBluetoothHeadset.getConnectedDevices().get(0);
                    mBluetoothHeadset.startVoiceRecognition(device);
                    spkBtn.setImageResource(R.drawable.bluetooth_ico);
                    spkBtn.setTag(0);
                } // 0 - bluetoth type
            }
        }

        //  #Отключение от гарнитуры Bluetooth
        @Override
        public void onServiceDisconnected(int profile) {
            // Clearing the proxy makes onDestroy skip closing it.
            if (profile == BluetoothProfile.HEADSET) {
                Log.d(TAG, "Unexpected Disconnect of HeadsetService...");
                mBluetoothHeadset = null;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_call, container, false);
        signalQualityParser = new SignalQualityParser();

        initViewComponents();

        // Without the telephony feature the speaker button is drawn through
        // setSpkButtonState(true) and disabled. Otherwise it reflects the engine's current
        // speakerphone flag and stays enabled.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            setSpkButtonState(true);
            spkBtn.setEnabled(false);
        }
        else{
            setSpkButtonState(EngineService.getInstance().isSpeakerphoneOn());
            spkBtn.setEnabled(true);
        }
        // Each new call view starts on the earpiece, with the mic live and the call sound
        // notification stopped. The two icon calls that follow match that: setMicButtonState(true)
        // means unmuted and setSpkButtonState(false) means speaker off.
        EngineService.getInstance().setSpeakerphoneOn(false);
        EngineService.getInstance().setMicMute(false);
        EngineService.getInstance().controlCallSoundNotification(false);
        setMicButtonState(true);
        setSpkButtonState(false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Video is re-enabled here because turnOnVideo disables the button after it is used.
        videoBtn.setEnabled(true);

        // Refreshes the view from the engine's current call each time the fragment resumes;
        // handleCallDictionary ignores a null call.
        if (EngineService.getInstance() != null)
            handleCallDictionary(EngineService.getInstance().getInfoSdlCall());

        startProximitySensor(); // Включает датчик дистанции, выключающий экран при приближении уха
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Закрытие профиля подключения к гарнитуре Bluetooth
        if (bluetooth != null && mBluetoothHeadset != null) {
            mBluetoothHeadset.stopVoiceRecognition(device);
            bluetooth.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            bluetooth = null;
            mBluetoothHeadset = null;
        }
    }


    /**
     * Single dispatcher, keyed by view id, for every button wired in initViewComponents.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.contactsBtn:
                Intent intent = new Intent(getActivity(), InCallActionViewActivity.class);
                getActivity().startActivity(intent);
                break;
            // Ends the call identified by the callId from the last handleCallDictionary and closes
            // the hosting activity.
            case R.id.hangupID:
                EngineService.getInstance().hangupCall(callId);
                getActivity().finish();
                break;
            case R.id.microphoneBtn:
                // Toggles mute in the engine and then reads the flag back, so the icon shows the
                // engine's actual state; when unmuted it passes true, which shows
                // call_mic_disable.
                EngineService.getInstance().setMicMute(!EngineService.getInstance().isMicMute()); // Меняем микрофон
                setMicButtonState(!EngineService.getInstance().isMicMute());
                break;
            case R.id.videoCallBtn:
                turnOnVideo();
                break;
            case R.id.dtmfBtn:
                // The host decides how to show the keypad; without a listener the press does
                // nothing.
                if (onCallTypeListener != null) {
                    onCallTypeListener.callType(EngineCodes.CALL_TYPE_DTMF);
                }
                break;
            case R.id.speakerphoneBtn:
                // С гарнитурой переключение по кругу: bluetooth (0) -> 1 -> 2 -> bluetooth
                if(device != null){
                    // The tag is written only by this cycle and by onServiceConnected, which sets
                    // 0 before device can be non-null. Example: from tag 0 a press stops headset
                    // audio, turns the speaker off and stores 1; the next press turns the speaker
                    // on and stores 2; the third restores the Bluetooth icon, stores 0 and
                    // restarts headset audio.
                    int audioRoute = (int)spkBtn.getTag();
                    if(audioRoute == 0){
                        mBluetoothHeadset.stopVoiceRecognition(device);
                        EngineService.getInstance().setSpeakerphoneOn(false);
                        spkBtn.setImageResource(R.drawable.call_speaker_disable);
                        spkBtn.setTag(1);
                    }
                    else if(audioRoute == 1){
                        EngineService.getInstance().setSpeakerphoneOn(true);
                        spkBtn.setImageResource(R.drawable.call_speaker_enable);
                        spkBtn.setTag(2);
                    }
                    else if(audioRoute == 2){
                        spkBtn.setImageResource(R.drawable.bluetooth_ico);
                        spkBtn.setTag(0);
                        mBluetoothHeadset.startVoiceRecognition(device);
                    }
                }
                else{
                    // Without a headset the button just toggles the speakerphone and redraws from
                    // the flag read back from the engine.
                    EngineService.getInstance().setSpeakerphoneOn(!EngineService.getInstance().isSpeakerphoneOn()); // Меняем звук
                    setSpkButtonState(EngineService.getInstance().isSpeakerphoneOn());
                }
                break;
        }
    }
    private void initViewComponents() {
        // Needs rootView already inflated; every button shares this one listener, so click must
        // handle each id.
        onClickListener = view -> click(view); // Нажатия
        callInfoView = rootView.findViewById(R.id.callInfoView);
        callDuratation = rootView.findViewById(R.id.call_chronometer);
        micBtn = rootView.findViewById(R.id.microphoneBtn);
        spkBtn = rootView.findViewById(R.id.speakerphoneBtn); // аудиопотос выбор
        hangupBtn = rootView.findViewById(R.id.hangupID);
        dtmfNumPadBtn = rootView.findViewById(R.id.dtmfBtn);
        contactBtn = rootView.findViewById(R.id.contactsBtn);

        videoBtn = rootView.findViewById(R.id.videoCallBtn);

        hangupBtn.setOnClickListener(onClickListener);
        micBtn.setOnClickListener(onClickListener);
        spkBtn.setOnClickListener(onClickListener);
        videoBtn.setOnClickListener(onClickListener);
        contactBtn.setOnClickListener(onClickListener);
        dtmfNumPadBtn.setOnClickListener(onClickListener);

        AppSettings appSettings = new AppSettings(getContext());
        // The video button and its label are shown only when the app setting allows video;
        // INVISIBLE keeps their layout space.
        if(!appSettings.getIsShowVideo()){
            videoBtn.setVisibility(View.INVISIBLE);
        }else{
            videoBtn.setVisibility(View.VISIBLE); // Показать видеозвонок
        }
        rootView.findViewById(R.id.videoCallLabel).setVisibility(videoBtn.getVisibility());
    }


    public void setOnCallTypeListener(OnCallTypeListener onCallTypeListener) {
        this.onCallTypeListener = onCallTypeListener;

    }

    /**
     * With camera permission, the button is disabled so a second press cannot repeat the request,
     * the host CallActivity is told to show the local video, and the engine starts video. Without
     * it, permission is requested and a toast says the camera is blocked, so the user must press
     * again after granting. The cast requires the host to be CallActivity.
     */
    private void turnOnVideo() {
        AccessRequest accessRequest = new AccessRequest(getActivity(), null);
        if(accessRequest.isCameraPermission()){
            videoBtn.setEnabled(false);
            if(getActivity() != null){
                ((CallActivity)getActivity()).allowShowSelfVideo(); // Разрешить видеть собственный видеосигнал
            }
            EngineService.getInstance().turnOnVideo();
        }else{
            accessRequest.videoPermission();
            Toast.makeText(getActivity().getApplicationContext(),"Использование камеры запрещено в настройках телефона.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the host to switch to the video layout, and does nothing when no listener is set.
     */
    private void switchToVideo() {
        if(onCallTypeListener == null){
            return;
        }
        onCallTypeListener.callType(EngineCodes.CALL_TYPE_VIDEO);
    }


    /**
     * Passing true draws call_speaker_disable, and false draws call_speaker_enable.
     */
    private void setSpkButtonState(boolean isSpkEnable) {
        if(isSpkEnable){
            spkBtn.setImageResource(R.drawable.call_speaker_disable);
        }else {
            spkBtn.setImageResource(R.drawable.call_speaker_enable);
        }
    }

    /**
     * Passing true draws call_mic_disable, and false draws call_mic_enable.
     */
    private void setMicButtonState(boolean isMicEnable) {
        if(isMicEnable){
            micBtn.setImageResource(R.drawable.call_mic_disable);
        }else{
            micBtn.setImageResource(R.drawable.call_mic_enable);
        }
    }

    /**
     * Runs on the UI thread from handleCallDictionary and needs infoSdkCall already set, because
     * it reads its state code.
     */
    private void fillInfoView(String name, String phone) {
        callInfoView.setName(name);
        callInfoView.setPhone(phone);
        callInfoView.setCallState(callState, infoSdkCall, callConnetionTime);
        Log.d("CallType", callType + " - calltype in audio fragment");
        // A callType of 5230 hands control to the video view through the listener.
        if(callType == 5230){
            switchToVideo();
        }

        // Таймер разговора
        if (callConnetionTime != -1 && infoSdkCall.getStateCode() == EngineCodes.SIP_CALL_STATE_CONNECTED) {
            if (callDuratation.isActivated()) {
                Log.d("Timer call","Activated timer");
            } else {
                callDuratation.setVisibility(View.VISIBLE);
                callDuratation.stop();
                callDuratation.setBase(callConnetionTime);
                callDuratation.start();
            }
        } else {
            // While the call is not connected, the timer is hidden but keeps its layout space.
            callDuratation.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The cast requires the host to be CallActivity; the method returns quietly when the fragment
     * is detached.
     */
    private void startProximitySensor() {
        if (getActivity() == null) {
            return;
        }
        ((CallActivity)getActivity()).startProximitySensor(); // Включает датчик дистанции, выключающий экран при приближении уха
    }


    /**
     * Public so the host can push call updates, and a null call is ignored. It copies the call's
     * fields and strips every "sip:" from the remote URI and display name, then searches local
     * contacts by that URI. A contact name replaces the display name only when one of its phones
     * equals the URI exactly, and with several matches the last one in list order wins. Example:
     * "sip:100" becomes "100", and a contact with phone "100" supplies the shown name.
     */
    public void handleCallDictionary(InfoSdkCall infoSdkCall) {
        if (infoSdkCall == null) {
            return;
        }
        this.infoSdkCall = infoSdkCall;
        uri = infoSdkCall.getRemoteContactURI().replaceAll("sip:", "");
        callId = infoSdkCall.getCallID();
        callState = infoSdkCall.getDirection();
        callDirection = infoSdkCall.getDirection();
        contactName = infoSdkCall.getRemoteDisplayName().replaceAll("sip:", "");
        callConnetionTime = infoSdkCall.getConnectTime();
        callType = infoSdkCall.getActiveType();
        
        DbController db = new DbController();

        List<ContactRecord> contacts =db.searchPhoneNuber(uri);
        for (ContactRecord contact : contacts){
            Log.d("contact", "contact name - " + contact.getName());
            for (String contactPhone : contact.getPhones()){
                Log.d("contact", "contact phone - " + contactPhone);
                if (contactPhone.equals(uri)){
                    contactName = contact.getName();
                }
            }

        }


        // The view update is posted to the UI thread because this public method may be called from
        // outside it; when the fragment is detached the fields are kept but nothing is drawn.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                fillInfoView(contactName, uri);
            });
    }
}
