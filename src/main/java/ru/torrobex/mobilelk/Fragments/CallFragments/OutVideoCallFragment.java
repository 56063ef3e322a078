/*
 * Drives the screen of an outgoing video call: a local camera preview plus microphone, speaker,
 * camera-switch and hang-up buttons. A CameraController owns the preview; onCreateView registers
 * it as the SurfaceHolder callback and gives it the activity, context and surface. It is released
 * again in onPause or through the public releaseCamera. Button presses go to click, which forwards
 * each action to the EngineService singleton and then re-reads the engine's state to redraw the
 * toggle icons. handleCallDictionary supplies the call id used for hang-up and the remote URI
 * shown as the name.
 */
package ru.torrobex.mobilelk.Fragments.CallFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.helper.CameraController;
import ru.torrobex.sdk_voip.SipCall.InfoSdkCall;

public class OutVideoCallFragment extends Fragment {

    public static String TAG = "OutVideoCallFragment";
    private CameraController cameraController;
    private View rootView;
    // UI views
    private TextView displayNameText;
    private SurfaceView cameraSurface;
    private SurfaceHolder surfaceHolder;

    private ImageButton micBtn;
    private ImageButton spkBtn;
    private ImageButton changeCamBtn;
    private ImageButton hangupBtn;

    private String callId = "";

    // Listeners
    private View.OnClickListener onClickListener;

    private String displayName = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_out_video_call, container, false);
        // The controller must exist before initViewComponents registers it as the surface
        // callback. initCameraController runs afterwards so the surface and holder fields are
        // already set.
        cameraController = new CameraController();
        initViewComponents();
        initCameraController();

        // The speaker icon is synced with the engine only when isHeaderOn is false, otherwise it
        // keeps its layout default. The mic icon is always synced, with active meaning not muted.
        if(!EngineService.getInstance().isHeaderOn())
            setSpkButtonState(EngineService.getInstance().isSpeakerphoneOn());
        setMicButtonState(!EngineService.getInstance().isMicMute());

        if (EngineService.getInstance() != null) {
            // After the views and icons are set up, the engine is asked to stop its camera.
            EngineService.getInstance().stopPjsipCamera();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        checkIsAnswer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is freed whenever the fragment leaves the foreground.
        cameraController.releaseCamera();
    }

    // Init all views and hook up click listeners
    private void initViewComponents() {
        onClickListener = view -> click(view);

        cameraSurface = rootView.findViewById(R.id.cameraSurface);
        surfaceHolder = cameraSurface.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // As the registered callback, the controller is notified when the preview surface is
        // created, changed or destroyed.
        surfaceHolder.addCallback(cameraController);

        displayNameText = rootView.findViewById(R.id.displayNameText);

        micBtn = rootView.findViewById(R.id.microphoneBtn);
        spkBtn = rootView.findViewById(R.id.speakerphoneBtn);
        changeCamBtn = rootView.findViewById(R.id.changeCameraBtn);
        hangupBtn = rootView.findViewById(R.id.hangupBtn);

        micBtn.setOnClickListener(onClickListener);
        spkBtn.setOnClickListener(onClickListener);
        changeCamBtn.setOnClickListener(onClickListener);
        hangupBtn.setOnClickListener(onClickListener);
    }

    private void click(View view) {
        switch (view.getId()) {
            case R.id.changeCameraBtn :
                cameraController.changeCamera();
                break;
            case R.id.hangupBtn :
                EngineService.getInstance().hangupCall(callId);
                break;
            case R.id.microphoneBtn :
                // Toggles, then re-reads the engine: if the mic was muted, setMicMute(false) is
                // called and the icon becomes active, so the icon follows the engine's reported
                // state rather than the click.
                EngineService.getInstance().setMicMute(!EngineService.getInstance().isMicMute());
                setMicButtonState(!EngineService.getInstance().isMicMute());
                break;
            case R.id.speakerphoneBtn :
                // Same toggle-then-read pattern, applied to the speakerphone.
                EngineService.getInstance().setSpeakerphoneOn(!EngineService.getInstance().isSpeakerphoneOn());
                setSpkButtonState(EngineService.getInstance().isSpeakerphoneOn());
                break;
        }
    }

    private void setSpkButtonState(boolean isSpkEnable) {
        if (isSpkEnable) {
            spkBtn.setImageResource(R.drawable.ic_speaker_active);
        }
        else {
            spkBtn.setImageResource(R.drawable.ic_speaker_unactive);
        }
    }

    private void setMicButtonState(boolean isMicEnable) {
        if (isMicEnable) {
            micBtn.setImageResource(R.drawable.ic_mic_active);
        }
        else {
            micBtn.setImageResource(R.drawable.ic_mic_unactive);
        }
    }

    private void initCameraController() {
        cameraController.setActivity(getActivity());
        cameraController.setContext(getContext());
        cameraController.setCameraSurface(cameraSurface);
        cameraController.setSurfaceHolder(surfaceHolder);
    }

    private void checkIsAnswer() {
    }

    public void releaseCamera() {
        // Guards calls made before onCreateView has created the controller.
        if (cameraController == null)
            return;

        cameraController.releaseCamera();
    }

    // Fill labels with data from the current call
    private void fillInfoView() {
        displayNameText.setText(displayName);
    }

    public void handleCallDictionary(InfoSdkCall call) {

        if (call == null)
            return;

        callId = call.getCallID();
        // The label shows the remote contact URI, not a resolved contact name.
        displayName = call.getRemoteContactURI();


        // Without an activity the id and name are still kept, but the label is not refreshed.
        // fillInfoView touches a view, so it is posted to the UI thread.
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> fillInfoView());
        }
    }

}
