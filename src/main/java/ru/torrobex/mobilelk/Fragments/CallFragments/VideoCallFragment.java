/*
 * Runs the screen of an active video call: a full-size remote video surface, a small self-preview
 * surface driven by a shared VideoPreviewHandler, a call timer and buttons for mic, speaker,
 * hangup, camera switch and stopping video, all sent to the EngineService singleton. onCreateView
 * builds the views and handler, and onResume starts the camera once and registers the
 * accelerometer. onPause stops the sensor, the timer and the pending timers, and onStop may hand
 * the self view to the engine's floating preview widget. Call data comes in through
 * handleCallDictionary, which stores id, connect time and type, then refreshes the timer on the UI
 * thread. Accelerometer readings pick one of four screen rotations, and the engine is told when
 * that rotation changes.
 */
package ru.torrobex.mobilelk.Fragments.CallFragments;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import ru.torrobex.mobilelk.Activity.CallActivity;
import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Engine.OnCallTypeListener;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.SignalQualityParser;
import ru.torrobex.mobilelk.helper.VideoPreviewHandler;
import ru.torrobex.sdk_voip.SipCall.InfoSdkCall;

public class VideoCallFragment extends Fragment implements SurfaceHolder.Callback, SensorEventListener, View.OnClickListener {
    public static final String TAG="VideoCallFragment";

    private View rootView;
    private SurfaceView mainSurface, previewSurface;
    private FrameLayout previewLayout;
    private LinearLayout bottomPanelLayout;
    private ImageButton micBtn, spkBtn, hangupBtn, changeCamBtn, stopVideoBtn;
    private ImageView progressBar;
    private ImageView signalQualityView;
    private Chronometer callDuration;
    private Chronometer.OnChronometerTickListener onChronometerTickListener;

    /**
     * Static, so it is shared by every instance; each onCreateView replaces it with a new handler,
     * and checkOrientation reads its videoPreviewActive flag.
     */
    public static VideoPreviewHandler previewHandler;
    private OnCallTypeListener onCallTypeListener;
    private View.OnClickListener onClickListener;
    private SignalQualityParser signalQualityParser;

    /**
     * Starts as front; changeCamera flips it between front and back, and setCameraId can overwrite
     * it before the camera starts.
     */
    private int cameraType = EngineCodes.CAMERA_TYPE_FRONT;
    private String callId = "";
    /**
     * Set by handleCallDictionary and subtracted from System.currentTimeMillis, so it is treated
     * as wall-clock milliseconds of the moment the call connected.
     */
    private long callConnetionTime = 0;
    private int videoCallStreamId = -1;
    private int callType = 0;

    // OrientationChange
    private SensorManager mSensorManager;
    private Sensor mOrientation;
    /**
     * Last accelerometer x and y, cut to whole numbers; the start value of -10000 makes the first
     * real reading always count as new.
     */
    private int value_0 = -10000;
    private int value_1 = -10000;
    /**
     * Last clear rotation as a Surface.ROTATION_* value; it starts at 0, the value of ROTATION_0.
     */
    private int orientation = 0;

    /**
     * While true, showHidePreview does nothing; stopVideo sets it and checkIsSwitchToAudio clears
     * it.
     */
    private boolean isTurnOffVideo = false;
    private boolean isSwitchToAudio = false;
    /**
     * The user's choice to see the self view, flipped by taps on the preview; onStop shows the
     * floating widget only when it is true.
     */
    private boolean isShowSelfVideo = false;
    private boolean isShowControlBtns=true;
    private Timer closeControlBtnsTimer =null;
    private Timer changeCameraBtnTimer=null;
    /**
     * Controls hide on their own 5000 ms after they are shown; the camera switch button stays
     * locked for 2000 ms after each use.
     */
    private final long closeControlBtnsTime = 5000;
    private final long changeCameraBtnTime = 2000;
    private boolean isFirstStartCamera =true;

    private InfoSdkCall infoSdkCall;

    public VideoCallFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_video_call, container, false);

        // Must be made before initViewComponents, which adds this handler as the preview surface's
        // callback, and before initVideoHandler configures it.
        previewHandler = new VideoPreviewHandler();
        signalQualityParser = new SignalQualityParser();

        initViewComponents();
        initVideoHandler();

        // The speaker icon is synced only when isHeaderOn is false; otherwise it keeps its look
        // from the layout.
        if (!EngineService.getInstance().isHeaderOn()) {
            setSpkButtonState(EngineService.getInstance().isSpeakerphoneOn());
        }
        setMicButtonState(!EngineService.getInstance().isMicMute());

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without an accelerometer; onResume and onPause check for that
        // before touching the listener.
        mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Log.d(TAG, "OnCreate");

        // Reset for each new view, so firstStartCamera runs once per created view and not once per
        // resume.
        isFirstStartCamera =true;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the floating preview that onStop may have shown, because the fragment shows its
        // own preview again.
        closeVideoPreviewWidget();

        firstStartCamera();

        // The self view is hidden on every resume whatever the earlier choice, so the user must
        // tap to bring it back.
        isShowSelfVideo = false;
        showHidePreview(isShowSelfVideo);

        if (mOrientation != null) mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_GAME);
        // onPause stopped the call timer; its base is unchanged, so it goes on from the call's time.
        callDuration.start();

        showControlBtns();
        // The camera button stays locked for the first 2 s after each resume.
        disableCameraChangeBtn();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mOrientation != null) mSensorManager.unregisterListener(this);
        callDuration.stop();

        // Cancelled here so no hide or enable task posts to the views while the fragment is
        // paused; onResume starts both again.
        stopControlBtnsTimer();
        stopChangeCameraBtnTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without overlay permission the in-screen preview is turned off when the screen goes to
        // the background.
        if (EngineService.getInstance() != null && !EngineService.getInstance().isOverlayPermission()) {
            showHidePreview(false);
        }
        // Must run before showVideoPreviewWidget; after a switch to audio, isShowSelfVideo is
        // false, so no widget appears.
        checkIsSwitchToAudio();

        showVideoPreviewWidget();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        updateVideoWindow(true);
        // Fixes the buffer to the size the surface just reported and asks for a new layout.
        mainSurface.getHolder().setFixedSize(width, height);
        mainSurface.requestLayout();
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        updateVideoWindow(false);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        checkOrientation(sensorEvent);
    }

    private void closeVideoPreviewWidget() {
        if (EngineService.getInstance() == null) return;

        EngineService.getInstance().closeVideoPreview();
    }

    private void showVideoPreviewWidget() {
        if (EngineService.getInstance() == null) return;
        if (getActivity() == null) return;
        if (!isShowSelfVideo) return;

        EngineService.getInstance().setVideoPreviewCallIntent(getActivity().getIntent());
        EngineService.getInstance().showVideoPreview();
    }

    /**
     * Only ROTATION_0 passes true; the three other rotations pass false, and any other value does
     * nothing.
     */
    private void rotateMirror(int orientation) {
        switch (orientation) {
            case Surface.ROTATION_0:
                changeMirrorOrientation(true);
                break;
            case Surface.ROTATION_90:
                changeMirrorOrientation(false);
                break;
            case Surface.ROTATION_180:
                changeMirrorOrientation(false);
                break;
            case Surface.ROTATION_270:
                changeMirrorOrientation(false);
                break;
        }
    }

    private void changeMirrorOrientation(boolean isPortrait) {
        // Copies the preview surface's layout width and height onto its container, so the
        // clickable frame matches the preview's size.
        int width = previewSurface.getLayoutParams().width;
        int height = previewSurface.getLayoutParams().height;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)previewLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        previewLayout.setLayoutParams(params);
    }

    private void initViewComponents() {
        signalQualityView=rootView.findViewById(R.id.signalQualityImg);

        mainSurface = rootView.findViewById(R.id.mainSurface);
        mainSurface.getHolder().addCallback(this);
        previewLayout = rootView.findViewById(R.id.previewLayout);
        previewSurface = rootView.findViewById(R.id.previewSurface);
        previewSurface.getHolder().addCallback(previewHandler);

        bottomPanelLayout=rootView.findViewById(R.id.bottomPanelLayout);

        stopVideoBtn = rootView.findViewById(R.id.stopVideoBtn);
        progressBar = rootView.findViewById(R.id.progressBarImg);
        micBtn = rootView.findViewById(R.id.microphoneBtn);
        spkBtn = rootView.findViewById(R.id.speakerPhoneBtnID);
        callDuration = rootView.findViewById(R.id.callDurationChronometer);
        changeCamBtn = rootView.findViewById(R.id.changeCameraBtn);
        hangupBtn = rootView.findViewById(R.id.hangupBtn);

        // Puts the preview surface above the main surface, so both drawn surfaces show the small
        // self view over the remote video.
        previewSurface.setZOrderOnTop(true);

        //setListeners
        mainSurface.setOnClickListener(this);
        stopVideoBtn.setOnClickListener(this);
        micBtn.setOnClickListener(this);
        spkBtn.setOnClickListener(this);
        changeCamBtn.setOnClickListener(this);
        hangupBtn.setOnClickListener(this);
        previewLayout.setOnClickListener(this);

        callDuration.setOnChronometerTickListener(onChronometerTickListener);

        // Puts the chronometer base back by the time already spent in the call: if the call
        // connected 90,000 ms ago, the base is 90 s before now and the display starts at 01:30.
        long difference = System.currentTimeMillis() - callConnetionTime;
        callDuration.setBase(SystemClock.elapsedRealtime() - difference);
        callDuration.start();
    }

    private void showHideControlBtns(){
        // Each tap on the main video flips the controls between shown and hidden.
        if(isShowControlBtns) hideControlBtns();
        else showControlBtns();
    }


    private void showControlBtns(){
        isShowControlBtns=true;
        stopVideoBtn.setVisibility(View.VISIBLE);
        signalQualityView.setVisibility(View.VISIBLE);
        bottomPanelLayout.setVisibility(View.VISIBLE);

        stopVideoBtn.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.appear_video_control_items));
        signalQualityView.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.appear_video_control_items));
        bottomPanelLayout.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.appear_video_control_items));

        startControlBtnsTimer();
    }

    private void hideControlBtns(){
        isShowControlBtns=false;
        // The fade-out plays first; the views are hidden 500 ms later, once it has had time to
        // run.
        stopVideoBtn.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.dissapear_video_control_items));
        signalQualityView.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.dissapear_video_control_items));
        bottomPanelLayout.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.dissapear_video_control_items));

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    stopVideoBtn.setVisibility(View.GONE);
                    signalQualityView.setVisibility(View.GONE);
                    // The bottom panel is made INVISIBLE rather than GONE, so it keeps its space
                    // in the layout.
                    bottomPanelLayout.setVisibility(View.INVISIBLE);
                });
            }
        },500);

        // The auto-hide timer is no longer needed, since the controls are already going away.
        stopControlBtnsTimer();
    }

    private void stopControlBtnsTimer(){
        // A null field means nothing is pending; cancel and purge drop the task, and a new Timer
        // is made for each start.
        if(closeControlBtnsTimer==null) return;
        closeControlBtnsTimer.cancel();
        closeControlBtnsTimer.purge();
        closeControlBtnsTimer=null;
    }

    private void startControlBtnsTimer(){
        // Any earlier pending hide is cancelled first, so each show starts a fresh 5 s count and
        // only one hide waits at a time.
        stopControlBtnsTimer();
        closeControlBtnsTimer=new Timer();
        closeControlBtnsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's thread, so it checks the fragment is still attached
                // and posts UI work to the main thread.
                if(getActivity()==null) return;
                getActivity().runOnUiThread(()->{
                    hideControlBtns();
                });
            }
        },closeControlBtnsTime);
    }

    private void disableCameraChangeBtn(){
        // Locked at once and unlocked by startChangeCameraBtnTimer after 2000 ms, which spaces out
        // camera switches.
        changeCamBtn.setEnabled(false);
        changeCamBtn.setImageResource(R.drawable.video_camera_change);
        startChangeCameraBtnTimer();
    }

    private void stopChangeCameraBtnTimer(){
        if(changeCameraBtnTimer==null) return;
        changeCameraBtnTimer.cancel();
        changeCameraBtnTimer.purge();
        changeCameraBtnTimer=null;
    }

    private void startChangeCameraBtnTimer(){
        stopChangeCameraBtnTimer();
        changeCameraBtnTimer=new Timer();
        changeCameraBtnTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(getActivity()==null) return;
                getActivity().runOnUiThread(()->{
                    changeCamBtn.setEnabled(true);
                    changeCamBtn.setImageResource(R.drawable.video_camera_change);
                });
            }
        },changeCameraBtnTime);
    }

    private void initVideoHandler() {
        AppSettings settings = new AppSettings(getContext());

        previewHandler.setActivity(getActivity());
        previewHandler.setContext(getContext());

        previewHandler.setCameraSurface(previewSurface);

        // The preview size comes from dimension resources in pixels, cut to whole numbers; the
        // camera capture sizes come from saved settings.
        previewHandler.setPreviewSize(
                (int) getResources().getDimension(R.dimen.videoCallMirrorWidth),
                (int) getResources().getDimension(R.dimen.videoCallMirrorHeight));

        previewHandler.setFrontCameraSize(settings.getFrontCameraWidth(), settings.getFrontCameraHeight());
        previewHandler.setBackCameraSize(settings.getBackCameraWidth(), settings.getBackCameraHeight());
    }

    public void updateVideoWindow(boolean show) {
    }

    public void showHidePreview(boolean isShow) {
        // While video is stopped, both taps and lifecycle calls leave the preview as it is.
        if (isTurnOffVideo) return;
        previewHandler.videoPreviewActive = isShow;
        previewHandler.updateVideoPreview(previewSurface.getHolder());

        // Visibility follows the handler's flag after updateVideoPreview has run.
        previewSurface.setVisibility(previewHandler.videoPreviewActive ? View.VISIBLE : View.INVISIBLE);
    }

    public void allowShowSelfVideo(){
        isShowSelfVideo=true;
    }

    public void disAllowShowSelfVideo(){
        isShowSelfVideo=false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hangupBtn:
                EngineService.getInstance().hangupCall(callId);
                break;
            case R.id.microphoneBtn:
                // Flips the engine state and reads it back, so the icon shows what the engine
                // reports and not what was asked for.
                EngineService.getInstance().setMicMute(!EngineService.getInstance().isMicMute());
                setMicButtonState(!EngineService.getInstance().isMicMute());
                break;
            case R.id.speakerPhoneBtnID:
                EngineService.getInstance().setSpeakerphoneOn(!EngineService.getInstance().isSpeakerphoneOn());
                setSpkButtonState(EngineService.getInstance().isSpeakerphoneOn());
                break;
            case R.id.changeCameraBtn:
                // The button is locked before changeCamera runs, so a second tap can't switch
                // again during the 2 s lock.
                changeCamBtn.setEnabled(false);
                disableCameraChangeBtn();
                changeCamera();
                break;
            case R.id.previewLayout:
                // Taps on the preview frame flip the self view; the flag also decides whether
                // onStop shows the floating widget.
                isShowSelfVideo=!isShowSelfVideo;
                showHidePreview(isShowSelfVideo);
                break;
            case R.id.mainSurface:
                showHideControlBtns();
                break;
            case R.id.stopVideoBtn:
                stopVideo();
                break;
        }
    }

    // starts the camera only once, after a short delay
    private void firstStartCamera(){
        if(!isFirstStartCamera) return;

        // The camera starts 400 ms later on the Timer's thread and not on the UI thread, and only
        // if the engine instance exists then.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if(EngineService.getInstance()!=null) EngineService.getInstance().startPjsipCamera(cameraType);
            }
        },400);

        // Cleared right after scheduling, so later resumes of the same view skip the start.
        isFirstStartCamera=false;
    }

    public void turnOffVideo(){

    }

    private void stopVideo() {
        turnOffVideo();

        stopVideoBtn.setVisibility(View.GONE);
        // A turning progress image replaces the stop button, and the flag set after it freezes the
        // preview in its current state.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_rotate));

        isTurnOffVideo = true;
    }

    private void checkIsSwitchToAudio() {
        if (!isSwitchToAudio) return;

        // Both flags are reset once the fragment goes to the background after a switch to audio,
        // so a later video screen starts clear.
        isTurnOffVideo = false;
        isSwitchToAudio = false;
    }

    private void switchToAudio() {
        // Without a listener nothing happens, so the engine is never told to keep the camera off.
        if (onCallTypeListener == null) return;

        // Tells the engine not to start the camera and clears the self view flag before the
        // listener moves the call to audio.
        EngineService.getInstance().setIsCanStartCamera(false);
        isSwitchToAudio = true;
        isShowSelfVideo=false;
        onCallTypeListener.callType(EngineCodes.CALL_TYPE_AUDIO);
    }

    private void changeCamera() {
        // Flips only the two known values; any other value set through setCameraId is sent to the
        // engine unchanged.
        switch (cameraType) {
            case EngineCodes.CAMERA_TYPE_FRONT:
                cameraType = EngineCodes.CAMERA_TYPE_BACK;
                break;
            case EngineCodes.CAMERA_TYPE_BACK:
                cameraType = EngineCodes.CAMERA_TYPE_FRONT;
                break;
        }
        EngineService.getInstance().changeCamera(cameraType);
    }

    public void setCameraId(int id) {
        cameraType = id;
    }

    private boolean getIsFrontCamera() {
        return cameraType == EngineCodes.CAMERA_TYPE_FRONT;
    }

    private void setSpkButtonState(boolean isSpkEnable) {
        if (isSpkEnable) {
            spkBtn.setImageResource(R.drawable.video_saund_enable);
        } else {
            spkBtn.setImageResource(R.drawable.video_saund_disable);
        }
    }

    public void setOnCallTypeListener(OnCallTypeListener onCallTypeListener) {
        this.onCallTypeListener = onCallTypeListener;
    }

    private void setMicButtonState(boolean isMicEnable) {
        if (isMicEnable) {
            micBtn.setImageResource(R.drawable.video_mic_enable);
        } else {
            micBtn.setImageResource(R.drawable.video_mic_disable);
        }
    }

    private void fillInfoView(){
        // May run before onCreateView has found the views; the stored fields are used later when
        // initViewComponents sets the base.
        if(callDuration==null) return;

        long difference = System.currentTimeMillis() - callConnetionTime;
        callDuration.setBase(SystemClock.elapsedRealtime() - difference);
        callDuration.start();

        Log.d("CallType", callType + " - calltype in video fragment");

        // A call type of 5220 hands the call over to audio through switchToAudio.
        if (callType == 5220) switchToAudio();
    }

    public void handleCallDictionary(InfoSdkCall infoSdkCall){
        if(infoSdkCall==null) return;

        // The fields are stored at once on the caller's thread, and only the view update is posted
        // to the UI thread; with no activity attached, just the fields change.
        this.callId = infoSdkCall.getCallID();
        this.callConnetionTime = infoSdkCall.getConnectTime();
        this.callType = infoSdkCall.getActiveType();

        if(getActivity()!=null) getActivity().runOnUiThread(()-> {
            fillInfoView();
        });
    }

    private void checkOrientation(SensorEvent event) {
        // Sensor readings are ignored while the self preview is not active.
        if (!previewHandler.videoPreviewActive) return;

        int newOrientation = -1;
        int oldOrientation = orientation;

        // Cutting to int turns any axis value between -1 and 1 into 0, so the checks below mean
        // that axis is near level: x 0.4 and y 9.7 become 0 and 9, giving ROTATION_0.
        int newValue_0 = (int) event.values[0];
        int newValue_1 = (int) event.values[1];

        // Readings the same as the last whole-number pair are dropped, so small jitter causes no
        // work.
        if (value_0 == newValue_0 && value_1 == newValue_1) return;

        value_0 = newValue_0;
        value_1 = newValue_1;

        // Only one axis may be zero for a branch to match; a tilted reading such as x 5 and y 8
        // matches none and keeps the last rotation.
        if ((value_1 > 0) && (value_0 == 0)) {
            newOrientation = Surface.ROTATION_0;
            if(orientation != newOrientation) orientation = newOrientation;
        }

        if ((value_1 < 0) && (value_0 == 0)) {
            newOrientation = Surface.ROTATION_180;
            if(orientation != newOrientation) orientation = newOrientation;
        }

        // x 9.6 and y 0.3 become 9 and 0, giving ROTATION_90; a negative x with y 0 gives
        // ROTATION_270.
        if ((value_0 > 0) && (value_1 == 0)) {
            newOrientation = Surface.ROTATION_90;
            if(orientation != newOrientation) orientation = newOrientation;
        }

        if ((value_0 < 0) && (value_1 == 0)) {
            newOrientation = Surface.ROTATION_270;

            if(orientation != newOrientation) orientation = newOrientation;
        }

        // The engine is told only when a clear position differs from the last one.
        if (orientation != oldOrientation) {
            EngineService.getInstance().changeCameraOrientation(orientation);
        }
        // The mirror layout is refreshed on each changed reading, even when the rotation is
        // unchanged.
        rotateMirror(orientation);
    }

    private void stopProximitySensor() {
        // Needs the host activity to be a CallActivity; any other host makes the cast below throw.
        if (getActivity() == null) return;
        ((CallActivity)getActivity()).stopProximitySensor();
    }
}
