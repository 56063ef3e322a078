/*
 * A call screen that can show over the lock screen and swaps fragments in contentLayout to match
 * call-state codes from EngineService and call-type codes from its fragments. The engine listeners
 * are registered in onResume and cleared in onPause, so only a resumed instance receives updates.
 * currentFragmentTag records which fragment was last put in place. It routes incoming call info to
 * the audio or video fragment, and it stops the video fragment from being replaced while it is
 * showing. A proximity-sensor listener dims the screen and hides the content while something is
 * near.
 */
package ru.torrobex.mobilelk.Activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.media.session.MediaButtonReceiver;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Engine.OnCallStateListener;
import ru.torrobex.mobilelk.Engine.OnCallTypeListener;
import ru.torrobex.mobilelk.Engine.OnCameraStateListener;
import ru.torrobex.mobilelk.Engine.OnInfoSdkCallListener;
import ru.torrobex.mobilelk.Fragments.CallFragments.CallFragment;
import ru.torrobex.mobilelk.Fragments.CallFragments.DtmfCallFragment;
import ru.torrobex.mobilelk.Fragments.CallFragments.IncomingCallFragment;
import ru.torrobex.mobilelk.Fragments.CallFragments.OutVideoCallFragment;
import ru.torrobex.mobilelk.Fragments.CallFragments.VideoCallFragment;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.AccessRequest;
import ru.torrobex.mobilelk.helper.SoundPlayer;
import ru.torrobex.sdk_voip.SipCall.InfoSdkCall;

public class CallActivity extends AppCompatActivity {
    private static final String TAG = "CallActivity";
    public static final  String CALL_STATE = "CallState";

    private OnCallStateListener onCallStateListener;
    private OnCallTypeListener onCallTypeListener;
    private OnInfoSdkCallListener onInfoSdkCallListener;
    private OnCameraStateListener onCameraStateListener;

    /**
     * Holds -1 while no state has been received.
     */
    private int callState = -1;

    private FrameLayout mFrameLayout;
    private FragmentTransaction fragmentTransaction;
    private IncomingCallFragment incomingCallFragment;
    private CallFragment callFragment;
    private VideoCallFragment videoCallFragment;
    private OutVideoCallFragment outVideoCallFragment;
    private DtmfCallFragment dtmfCallFragment;
    /**
     * Empty until the first fragment swap, so call info that arrives earlier is dropped by
     * updateCallDictionary.
     */
    private String currentFragmentTag = "";
    private MediaButtonReceiver mediaButtonReceiver;
    private AppSettings appSettings;
    private SoundPlayer soundPlayer;
    private AccessRequest accessRequest;

    /**
     * Non-null from startProximitySensor until stopProximitySensor, which keeps the listener from
     * being registered twice.
     */
    private SensorEventListener sProximitySensorListener = null;
    private boolean isAllowSelfVideo = false;
    /**
     * Passed to each new VideoCallFragment; setCameraId changes it only for fragments created
     * afterwards.
     */
    private int cameraId = 1;


    //Дает доступ к экрану при блокировке
    @Override

    public void onAttachedToWindow() {
        // Also adds FLAG_FULLSCREEN, which onCreate does not set.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // From API 27 these activity methods replace the lock-screen window flags, so both are
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        appSettings = new AppSettings(this);
        accessRequest = new AccessRequest(this, null);
        soundPlayer = new SoundPlayer(this);

        // Fragments must exist before initListeners attaches the call-type listener to them.
        initFragments();
        initViewComponents();
        initListeners();
        callState = getIntent().getIntExtra(CALL_STATE, -1);
        // An answer (5) or hang-up (6) is taken once, so onResume does not apply it a second time.
        if (callState == EngineCodes.CALL_STATE_SHOULD_BE_ANSWER || callState == EngineCodes.CALL_STATE_SHOULD_BE_HANGUP) getIntent().removeExtra(CALL_STATE);

        // Applies the state passed in the intent right away; with no extra, the screen waits for
        // the engine or onResume.
        if(callState != -1){
            updateCallState(callState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.setSleep(false);
        checkMicPermission();

        // The engine's info, state and camera listeners are attached only while this screen is
        // resumed.
        if(EngineService.getInstance() != null){
            EngineService.getInstance().setOnInfoSdkCallListener(onInfoSdkCallListener);
        }

        if(EngineService.getInstance() != null){
            EngineService.getInstance().setOnCallStateListener(onCallStateListener);
        }

        if(EngineService.getInstance() != null){
            EngineService.getInstance().setOnCameraStateListener(onCameraStateListener);
        }

        // onCreate removes a 5 or 6 from the intent when it applies it, so it is not applied
        // again on resume.
        int callShouldBeAnswered = getIntent().getIntExtra(CALL_STATE, -1);
        Log.d(TAG, "+ 1R + CALL_STATE_SHOULD_BE_ANSWER "+callShouldBeAnswered);
        if (callShouldBeAnswered == EngineCodes.CALL_STATE_SHOULD_BE_ANSWER ||
                callShouldBeAnswered == EngineCodes.CALL_STATE_SHOULD_BE_HANGUP){
            callState = callShouldBeAnswered;
            updateCallState(callShouldBeAnswered);
        }

        // A transaction with no operations means the last state applied put no fragment in place,
        // so the engine's current state is fetched and applied. If updateCallState has not run
        // yet, the field is null and this step is skipped.
        if (fragmentTransaction != null && fragmentTransaction.isEmpty()){
            Log.d(TAG, "fragmentTransaction.isEmpty");
            callState = EngineService.getInstance().getEngineStateCode();
            if(callState != -1){
                updateCallState(callState);
            }
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.setSleep(true);

        // Clearing the listeners stops engine callbacks from reaching a paused screen.
        if (EngineService.getInstance() != null) {
            EngineService.getInstance().setOnInfoSdkCallListener(null);
        }

        if (EngineService.getInstance() != null) {
            EngineService.getInstance().setOnCallStateListener(null);
        }

        if (EngineService.getInstance() != null) {
            EngineService.getInstance().setOnCameraStateListener(null);
        }

        stopProximitySensor();
        soundPlayer.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPlayer.stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the fragment back stack is never popped. Headset-hook and media
        // play, pause and play-pause keys end every call.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
              return true; //не выходим из фрагмента при нажатии кнопки Назад и не чистим стек фрагментов
            case KeyEvent.KEYCODE_HEADSETHOOK: EngineService.getInstance().hangupAllCalls(); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: EngineService.getInstance().hangupAllCalls(); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY: EngineService.getInstance().hangupAllCalls(); return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: EngineService.getInstance().hangupAllCalls(); return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result from any launched activity ends all calls, whatever its code.
        EngineService.getInstance().hangupAllCalls();
    }

    private void initViewComponents() {
        mFrameLayout = findViewById(R.id.contentLayout);
    }

    private void initListeners() {
        // These lambdas forward engine and fragment events into the update methods; the parameter
        // shadows the callState field.
        onCallStateListener = callState -> updateCallState(callState);
        onCallTypeListener = callType -> updateCallType(callType);
        onInfoSdkCallListener = data -> updateCallDictionary(data);


        // The video fragment gets this listener when initVideoCallFragment creates it; the
        // outgoing-video fragment is given none here.
        incomingCallFragment.setOnCallTypeListener(onCallTypeListener);
        callFragment.setOnCallTypeListener(onCallTypeListener);
        dtmfCallFragment.setOnCallTypeListener(onCallTypeListener);

        // Registered here as well so that a state change before onResume is not lost.
        if(EngineService.getInstance() != null){
            EngineService.getInstance().setOnCallStateListener(onCallStateListener);
        }
    }

    private void initFragments() {
        incomingCallFragment = new IncomingCallFragment();
        callFragment = new CallFragment();
        outVideoCallFragment = new OutVideoCallFragment();
        dtmfCallFragment = new DtmfCallFragment();
    }

    private void updateCallState(int callState) {
        Log.d("UpdateCallState", callState+" *** ");
        // Stored in the field so onResume can tell whether this call added any fragment operation.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (callState) {
            case EngineCodes.CALL_STATE_OUT_VIDEO_CALLING:
                // The replace is skipped while the video fragment is shown, and so is the tag, which
                // keeps naming the shown fragment. The self-video flag is still set and is applied
                // by the next initVideoCallFragment.
                if (!currentFragmentTag.equals("VideoCallFragment")) {
                    // Shown while an outgoing video call is ringing.
                    fragmentTransaction.replace(
                            R.id.contentLayout,
                            outVideoCallFragment,
                            OutVideoCallFragment.TAG);
                    currentFragmentTag = OutVideoCallFragment.TAG;
                }

                allowShowSelfVideo();

                break;

            case EngineCodes.CALL_STATE_SHOULD_BE_ANSWER:

                    // Answering puts in the audio fragment, disables self video for later, answers
                    // as audio, and silences both the engine's call sound and the local player.
                    fragmentTransaction.replace(
                            R.id.contentLayout,
                            callFragment,
                            "CallFragment");
                    isAllowSelfVideo = false;
                    currentFragmentTag = "CallFragment";

                    EngineService.getInstance().answerAudioCall();
                    Application.getInstance().removeCallNotification();
                    EngineService.getInstance().controlCallSoundNotification(false);
                    soundPlayer.stop();

                break;

            //звонок завершается
            case EngineCodes.CALL_STATE_SHOULD_BE_HANGUP:
                // Ends the calls and closes the screen; the empty transaction below is still
                // committed.
                EngineService.getInstance().hangupAllCalls();
                soundPlayer.stop();
                finish();
                Application.getInstance().removeCallNotification();
                break;

            case EngineCodes.SIP_CALL_STATE_CALLING:
            case EngineCodes.SIP_CALL_STATE_CONNECTING:
            case EngineCodes.SIP_CALL_STATE_CONNECTED:
                fragmentTransaction.replace(
                        R.id.contentLayout,
                        callFragment,
                        "CallFragment");
                currentFragmentTag = "CallFragment";
                break;

            case EngineCodes.SIP_CALL_STATE_INCOMING:
                // The incoming call is now shown on screen, so the call notification is removed.
                fragmentTransaction.replace(
                        R.id.contentLayout,
                        incomingCallFragment,
                        "IncomingCallFragment");
                currentFragmentTag = "IncomingCallFragment";
                Application.getInstance().removeCallNotification();
                break;

            case EngineCodes.SIP_CALL_STATE_DISCONNECTED:
            case EngineCodes.SIP_CALL_STATE_DISCONNECTED_FAIL:
                // The call is over: stops the ringtone and closes the screen.
                soundPlayer.stop();
                finish();
                break;
        }
        // Every transaction goes on the back stack, including empty ones from the hang-up and
        // disconnect cases.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void updateCallType(int callType) {
        Log.d("UpdateCallType", ""+callType);
        // Uses a local transaction, so onResume's emptiness check only ever sees the one from
        // updateCallState.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (callType){
            case EngineCodes.CALL_TYPE_AUDIO:
                    fragmentTransaction.replace(
                            R.id.contentLayout,
                            callFragment,
                            "CallFragment");
                    isAllowSelfVideo = false;
                    currentFragmentTag = "CallFragment";
                break;
            case EngineCodes.CALL_TYPE_VIDEO:
                // Switching to video builds a new fragment each time, and initVideoCallFragment
                // sets the tag. If video is already showing, nothing is replaced.
                if (!currentFragmentTag.equals("VideoCallFragment")) {
                    initVideoCallFragment();
                    fragmentTransaction.replace(
                            R.id.contentLayout,
                            videoCallFragment,
                            "VideoCallFragment");
                }
                break;
            case EngineCodes.CALL_TYPE_DTMF:
            fragmentTransaction.replace(
                    R.id.contentLayout,
                    dtmfCallFragment,
                    "DtmfCallFragment");
            // Call info is not forwarded while this fragment is shown.
            currentFragmentTag = "DtmfCallFragment";
            break;
        }
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void updateCallDictionary(InfoSdkCall infoSdkCall) {
        Log.d("updateCallDictionary", currentFragmentTag);
        // Only the audio and video fragments receive call info. Under any other tag, such as
        // incoming, DTMF or outgoing video, the data is dropped.
        switch (currentFragmentTag){
            case "CallFragment":
                if(callFragment != null) {
                    callFragment.handleCallDictionary(infoSdkCall);
                }
                break;
            case "VideoCallFragment":
                if(videoCallFragment != null) {
                    videoCallFragment.handleCallDictionary(infoSdkCall);
                }
                break;
        }
    }

    public void updateFreezeCallState() {}

    /**
     * Runs on every resume: without microphone permission, all calls are ended.
     */
    private void checkMicPermission() {
        if (!accessRequest.isMicPermission()) {
            EngineService.getInstance().hangupAllCalls();
        }
    }

    /**
     * The threshold is 4.001 cm, or the sensor's maximum range if that is smaller. With a maximum
     * of 5, a reading of 0 is near and 5 is far. With a maximum of 1, the threshold drops to 1, so
     * 0 is near and 1 is far.
     */
    public Boolean isProximitySensorNearby(SensorEvent event) {
        float threshold = 4.001f;

        float distanceInCm = event.values[0];
        float maxDistance = event.sensor.getMaximumRange();

        if (maxDistance <= threshold) {
            threshold = maxDistance;
        }

        return distanceInCm < threshold;
    }

    public void startProximitySensor() {
        // Does nothing if a listener is already set or the setting is off.
        if (sProximitySensorListener != null || !appSettings.getIsProximitySensorOn()) {
            return;
        }

        SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        Sensor proximitySensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        sProximitySensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                CallActivity.this.simulateProximitySensorNearby(isProximitySensorNearby(event));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // On a device without a proximity sensor the listener is kept but never registered, so
        // later start calls return early.
        if (proximitySensor != null) sm.registerListener(sProximitySensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stopProximitySensor() {
        if (sProximitySensorListener == null) {
            return;
        }
        SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(sProximitySensorListener);
        // Restores normal brightness and visible content before the listener reference is dropped.
        simulateProximitySensorNearby(false);
        sProximitySensorListener = null;
    }

    private void simulateProximitySensorNearby(boolean nearby) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (nearby) {
            // Near: brightness is forced almost to zero, the content is hidden, and the system
            // bars are hidden in immersive mode.
            params.screenBrightness = 0.01f;
            int visibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            visibilityFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            visibilityFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            mFrameLayout.setVisibility(View.INVISIBLE);
            getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
        } else {
            // A value of -1 removes the brightness override and returns control to the system
            // setting.
            params.screenBrightness = -1.0f;
            mFrameLayout.setVisibility(View.VISIBLE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        window.setAttributes(params);
    }

    /**
     * Plays the incoming-call sound through the shared player. It is stopped on answer, hang-up,
     * disconnect, pause and destroy.
     */
    public void playRingtone(){
        soundPlayer.Play(SoundPlayer.SoundType.IncomingCall);
    }

    /**
     * Creates a new video fragment and sets the tag to it; the caller must place the fragment with
     * a transaction.
     */
    public void initVideoCallFragment() {
        videoCallFragment = new VideoCallFragment();
        videoCallFragment.setOnCallTypeListener(onCallTypeListener);

        if (isAllowSelfVideo) videoCallFragment.allowShowSelfVideo();
        videoCallFragment.setCameraId(cameraId);
        currentFragmentTag = "VideoCallFragment";
    }

    /**
     * The flag takes effect at the next initVideoCallFragment; answering or switching to audio
     * clears it.
     */
    public void allowShowSelfVideo () {
        isAllowSelfVideo = true;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }
    /**
     * Opens the launcher with CLEAR_TOP and does not finish this screen.
     */
    private  void openLauncherActivity (){
        Intent intentDest = new Intent(this, LauncherActivity.class);
        intentDest.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentDest);
    }
}
