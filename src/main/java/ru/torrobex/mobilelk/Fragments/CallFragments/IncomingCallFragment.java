/*
 * Shows the screen for a ringing incoming call and lets the user answer with audio, answer with
 * video or reject it. Each time the fragment resumes, it pulls the current call from the
 * EngineService singleton and passes it to handleCallDictionary. That method stores the call's id,
 * state and video flag, resolves a display name from the local contact database and redraws the
 * view on the UI thread through fillView. The button handler later hands that stored call id to
 * the engine, so answering or hanging up acts on the call last passed in.
 */
package ru.torrobex.mobilelk.Fragments.CallFragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.util.List;

import ru.torrobex.mobilelk.Activity.CallActivity;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Engine.OnCallTypeListener;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.CallInfoView;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.sdk_voip.SipCall.InfoSdkCall;

public class IncomingCallFragment extends Fragment {

    public static final String TAG = "IncomingCallFragment";

    private View rootView;
    private ImageButton videoAcceptBtn;
    private ImageButton audioAcceptBtn;
    private ImageButton hangupBtn;
    private CallInfoView callInfoView;

    // Listeners
    private OnCallTypeListener onCallTypeListener;
    private View.OnClickListener onClickListener;

    /**
     * Starts empty and is replaced by each handleCallDictionary call; click sends whatever value
     * it holds at that moment to the engine.
     */
    private String callId = "";
    private String contactName;
    private String uri;
    private String phoneDetails;
    private Integer callState;
    private Integer callOptions;
    private InfoSdkCall infoSdkCall;
    private boolean isVideoCall = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_incoming_call, container, false);
        initViewComponents();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no engine instance the screen keeps its previous content; a null call returned by
        // the engine is also ignored by handleCallDictionary.
        if (EngineService.getInstance() != null) {
            handleCallDictionary(EngineService.getInstance().getInfoSdlCall());
        }
    }

    private void initViewComponents() {
        onClickListener = view -> click(view);
        videoAcceptBtn = rootView.findViewById(R.id.videoCallBtn);
        audioAcceptBtn = rootView.findViewById(R.id.audioCallBtn);
        hangupBtn = rootView.findViewById(R.id.hangupBtnID);

        callInfoView = rootView.findViewById(R.id.callInfoView);

        videoAcceptBtn.setOnClickListener(onClickListener);
        audioAcceptBtn.setOnClickListener(onClickListener);
        hangupBtn.setOnClickListener(onClickListener);

        AppSettings appSettings = new AppSettings(getContext());
        // When video is disabled in the app settings, the video button is removed and its label
        // gets the same visibility, so the two always match.
        if (!appSettings.getIsShowVideo()) {
            videoAcceptBtn.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.videoCallLabel).setVisibility(videoAcceptBtn.getVisibility());
    }

    public void setOnCallTypeListener(OnCallTypeListener onCallTypeListener) {
        this.onCallTypeListener = onCallTypeListener;
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.audioCallBtn :
                EngineService.getInstance().answerAudioCall(callId);
                break;
            case R.id.hangupBtnID:
                EngineService.getInstance().hangupCall(callId);
                // Hanging up closes the whole host activity, not just this fragment.
                getActivity().finish();
                break;
            case R.id.videoCallBtn :
                // The host activity is told it may show the local camera before the engine answers
                // with video.
                if (getActivity() != null) {
                    ((CallActivity)getActivity()).allowShowSelfVideo();
                }
                EngineService.getInstance().answerVideoCall(callId);
                break;
        }
    }

    private void fillView(String contactName, String phone, String phoneDetails) {
        callInfoView.setName(contactName);
        callInfoView.setPhone(phone);
        callInfoView.setCallState(callState, infoSdkCall, -1L);
        // This only hides the button and never shows it. Once it is GONE, whether by settings or
        // by an audio-only call, no later call in this fragment instance brings it back.
        if (!isVideoCall) {
            videoAcceptBtn.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.videoCallLabel).setVisibility(videoAcceptBtn.getVisibility());
    }

    public void handleCallDictionary(InfoSdkCall call) {
        if(call == null)
            return;

        this.infoSdkCall = call;
        // Every "sip:" occurrence is stripped from the remote display name, so "sip:101" becomes
        // "101". This is only the fallback when no contact matches.
        contactName = call.getRemoteDisplayName().replaceAll("sip:", "");
        uri = call.getRemoteContactURI();
        callId = call.getCallID();
        isVideoCall = call.isHasIncomingVideo();

        DbController db = new DbController();
        // The contact table is searched by the remote URI. When several records match, the loop
        // leaves the last one's name; with no match the stripped display name stays.
        List<ContactRecord> contactRecords = db.searchPhoneNuber(uri);
        for (ContactRecord record : contactRecords) {
            Log.d("contact", "contact name - " + record.getName());
            contactName = record.getName();
        }

        callState = call.getStateCode();
        // Without an attached activity the fields are still stored but the view is not redrawn.
        // fillView touches views, so it is posted to the UI thread, which lets this method be
        // called from any thread.
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> fillView(contactName, uri, phoneDetails));
        }

    }


}
