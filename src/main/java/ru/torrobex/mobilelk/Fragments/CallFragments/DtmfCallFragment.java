/*
 * Shows an in-call DTMF keypad. Each key press appends its symbol to the dtmfCommandText view,
 * plays a matching tone through SoundPlayer and sends the symbol to the current call through
 * EngineService. onCreateView inflates fragment_call_numpad and wires all fourteen buttons to one
 * click handler, and onResume refreshes the call header from the engine and switches off the
 * proximity sensor. The back button asks the host, through OnCallTypeListener, to return to the
 * audio view, and hangup ends the call by the callId from the last refresh.
 */
package ru.torrobex.mobilelk.Fragments.CallFragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.torrobex.mobilelk.Activity.CallActivity;
import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Engine.OnCallTypeListener;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.CallInfoView;
import ru.torrobex.mobilelk.helper.SignalQualityParser;
import ru.torrobex.mobilelk.helper.SoundPlayer;
import ru.torrobex.sdk_voip.SipCall.InfoSdkCall;

public class DtmfCallFragment extends Fragment {

    public static final String TAG = "DtmfCallFragment";
    /**
     * callId starts empty and is filled by handleCallDictionary; both DTMF sending and hangup use
     * it.
     */
    private String callId = "", contactName, phoneDetails, uri;
    private long callConnetionTime;
    private int callDirection;
    private int callOptions;
    private int callHoldState;
    private int callState;
    private CallInfoView callInfoView;
    private TextView addressView;
    private ImageButton backBtn;
    private ImageButton hangupBtn;
    private Button button0;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;
    private Button button7;
    private Button button8;
    private Button button9;
    private Button buttonStar;
    private Button buttonGrid;
    private View.OnClickListener onClickListener;
    private Chronometer.OnChronometerTickListener onChronometerTickListener;
    private View rootView;
    private SignalQualityParser signalQualityParser;
    private InfoSdkCall infoSdkCall;
    private OnCallTypeListener onCallTypeListener;
    /**
     * Created in onCreateView with the fragment's context and used to play the key tones.
     */
    private SoundPlayer soundPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_call_numpad, container, false);
        signalQualityParser = new SignalQualityParser();
        soundPlayer = new SoundPlayer(getContext());
        initViewComponents();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pulls the current call on each resume, and is skipped when the engine singleton does not
        // exist.
        if (EngineService.getInstance() != null)
            handleCallDictionary(EngineService.getInstance().getInfoSdlCall());

        // Stops the proximity sensor that CallFragment starts, so the screen stays on while keys
        // are pressed.
        stopProximitySensor();
    }


    /**
     * Needs rootView already inflated; the keys, back and hangup all share one listener.
     */
    private void initViewComponents() {
        onClickListener = view -> click(view);

        callInfoView = rootView.findViewById(R.id.callInfoView);
        addressView = rootView.findViewById(R.id.dtmfCommandText);
        button0 = rootView.findViewById(R.id.button0);
        button1 = rootView.findViewById(R.id.button1);
        button2 = rootView.findViewById(R.id.button2);
        button3 = rootView.findViewById(R.id.button3);
        button4 = rootView.findViewById(R.id.button4);
        button5 = rootView.findViewById(R.id.button5);
        button6 = rootView.findViewById(R.id.button6);
        button7 = rootView.findViewById(R.id.button7);
        button8 = rootView.findViewById(R.id.button8);
        button9 = rootView.findViewById(R.id.button9);
        buttonStar = rootView.findViewById(R.id.buttonStar);
        buttonGrid = rootView.findViewById(R.id.buttonGrid);
        hangupBtn = rootView.findViewById(R.id.hangupBtn);
        backBtn = rootView.findViewById(R.id.backBtn);
        button0.setOnClickListener(onClickListener);
        button1.setOnClickListener(onClickListener);
        button2.setOnClickListener(onClickListener);
        button3.setOnClickListener(onClickListener);
        button4.setOnClickListener(onClickListener);
        button5.setOnClickListener(onClickListener);
        button6.setOnClickListener(onClickListener);
        button7.setOnClickListener(onClickListener);
        button8.setOnClickListener(onClickListener);
        button9.setOnClickListener(onClickListener);
        buttonGrid.setOnClickListener(onClickListener);
        buttonStar.setOnClickListener(onClickListener);

        backBtn.setOnClickListener(onClickListener);
        hangupBtn.setOnClickListener(onClickListener);
    }

    /**
     * command stays null for back and hangup, so the sendDtmfCommand call after the switch sends
     * nothing for them. For a key, the symbol is appended to the visible line first, then its tone
     * is played by key name, then it is sent. Example: button5 appends "5", plays "DtmfButton5"
     * and sends "5" for callId.
     */
    private void click(View v) {
        String command = null;
        switch (v.getId()) {
            case R.id.backBtn:
                // The listener is used without a null check here, so the host must set it before
                // back can be pressed.
                onCallTypeListener.callType(EngineCodes.CALL_TYPE_AUDIO);
                break;
            case R.id.button0:
                command = "0";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButton0");
                break;
            case R.id.button1:
                command = "1";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButton1");
                break;
            case R.id.button2:
                command = "2";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButton2");
                break;
            case R.id.button3:
                command = "3";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButton3");
                break;
            case R.id.button4:
                command = "4";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButton4");
                break;
            case R.id.button5:
                command = "5";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButton5");
                break;
            case R.id.button6:
                command = "6";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButton6");
                break;
            case R.id.button7:
                command = "7";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButton7");
                break;
            case R.id.button8:
                command = "8";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButton8");
                break;
            case R.id.button9:
                command = "9";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButton9");
                break;
            case R.id.buttonGrid:
                // The grid key sends "#", and its tone is looked up by the name DtmfButtonGrid
                // rather than by the symbol.
                command = "#";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButtonGrid");
                break;
            case R.id.buttonStar:
                command = "*";
                addressView.append(command);
                soundPlayer.playDtmfSound("DtmfButtonStar");
                break;
            case R.id.hangupBtn:
                // Ends the call but leaves the activity open; command stays null, so no DTMF is
                // sent.
                EngineService.getInstance().hangupCall(callId);
                break;
        }
        sendDtmfCommand(command);
    }

    private void sendDtmfCommand(String command) {
        // Skips a null or empty command and a missing engine; otherwise it sends the single symbol
        // for the current callId.
        if (TextUtils.isEmpty(command) || EngineService.getInstance() == null) {
            return;
        }
        EngineService.getInstance().sendDtmfCommands(callId,command);
    }


    /**
     * Must be set before the back button is used.
     */
    public void setOnCallTypeListener(OnCallTypeListener onCallTypeListener) {
        this.onCallTypeListener = onCallTypeListener;

    }

    /**
     * Updates only the header; this keypad view has no chronometer and no video switch.
     */
    private void fillInfoView(String name, String phone) {
        callInfoView.setName(name);
        callInfoView.setPhone(phone);
        callInfoView.setCallState(callState, infoSdkCall, callConnetionTime);
    }

    /**
     * As in CallFragment, a null call (none current, e.g. after it ended) is ignored. EngineService
     * must exist. The name comes from the engine's display name rather than a contact lookup, and
     * the URI keeps its "sip:" prefix.
     */
    private void handleCallDictionary(InfoSdkCall infoSdlCall) {
        if (infoSdlCall == null) {
            return;
        }
        infoSdkCall = infoSdlCall;

        contactName = EngineService.getInstance().getCallDisplayName();
        uri = infoSdkCall.getRemoteContactURI();
        callId = infoSdkCall.getCallID();
        callDirection = infoSdkCall.getDirection();
        callConnetionTime = infoSdkCall.getConnectTime();

        // Drawing is posted to the UI thread; when the fragment is detached the fields are still
        // updated but nothing is drawn.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                fillInfoView(contactName, uri);
            });
    }


    /**
     * The cast requires the host to be CallActivity; the method returns when the fragment is not
     * attached.
     */
    private void stopProximitySensor() {
        if (getActivity() == null) {
            return;
        }
        ((CallActivity)getActivity()).stopProximitySensor();
    }

}
