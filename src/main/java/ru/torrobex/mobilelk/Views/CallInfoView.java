/*
 * Shows one call's peer name, number and a state label with icons. It inflates call_info_view into
 * itself. setCallState maps a numeric state code to a label and an icon. It then overrides that
 * result with "connected" whenever the stored InfoSdkCall reports the connected state. The last
 * non-null InfoSdkCall is kept between calls, so that check still works when later calls pass
 * null.
 */
package ru.torrobex.mobilelk.Views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.helper.SignalQuality;
import ru.torrobex.sdk_voip.SipCall.InfoSdkCall;

public class CallInfoView extends LinearLayout {

    private TextView phoneText, nameText, callState;
    private ImageView signalQualityImg, callStateImg;

    private SignalQuality signalQuality = new SignalQuality();
    private InfoSdkCall infoSdkCall;
    private Context context;

    /**
     * Both constructors go through init, so a view built in code and one inflated from XML end up
     * the same.
     */
    public CallInfoView(Context context) {
        super(context);
        init(context);
    }

    public CallInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as root attaches the layout's children directly, and the
        // findViewById calls below depend on that.
        LayoutInflater.from(context).inflate(R.layout.call_info_view, this);
        this.context = context;
        signalQualityImg = findViewById(R.id.signalQuality);
        nameText = findViewById(R.id.name);
        phoneText = findViewById(R.id.phone);
        callState = findViewById(R.id.callState);
        callStateImg = findViewById(R.id.in_call_image);
    }

    public void setOnChronometerTickListener(Chronometer.OnChronometerTickListener chronometerTickListener) {
    }


    public void setCallState(int callState, InfoSdkCall infoSdkCall, long callTime) {
        Resources mResources = context.getResources();
        // A null argument keeps the previously stored call rather than clearing it.
        if (infoSdkCall != null) {
            this.infoSdkCall = infoSdkCall;
        }
        Log.d("CallState", callState + "");
        // Codes 0 and 5005 show "calling" with the outgoing icon, 1 and 5002 show "ringing" with
        // the incoming icon, and 3 shows "connected". Any other code leaves the views as they
        // were.
        switch (callState) {
            case 0:
            case 5005:
                signalQualityImg.setVisibility(GONE);
                callStateImg.setImageResource(R.drawable.ic_call_out);
                this.callState.setText(mResources.getString(R.string.calling));
                break;
            case 1:
            case 5002:
                signalQualityImg.setVisibility(GONE);
                callStateImg.setImageResource(R.drawable.ic_call_in);
                this.callState.setText(mResources.getString(R.string.ringing));
                break;
            case 3:
                signalQualityImg.setVisibility(GONE);
                callStateImg.setVisibility(VISIBLE);
                this.callState.setText(mResources.getString(R.string.connected));
                break;
        }

        // Runs after the switch and can overwrite it. For example, code 1 with a stored call in
        // the connected state ends up showing "connected" rather than "ringing".
        if (this.infoSdkCall != null && this.infoSdkCall.getStateCode() == EngineCodes.SIP_CALL_STATE_CONNECTED) {
            signalQualityImg.setVisibility(GONE);
            callStateImg.setVisibility(VISIBLE);
            this.callState.setText(mResources.getString(R.string.connected));
        }
    }

    /**
     * The argument is a drawable resource id, not a quality level.
     */
    public void setSignalQualityImg(int signalQuality) {
        signalQualityImg.setImageResource(signalQuality);
    }

    public void setPhone(String phone) {
        phoneText.setText(phone);
    }

    public void setName(String name) {
        // A null, empty or literal "unknown" name hides the field. Any other name makes it visible
        // again, so a reused view recovers after being hidden.
        if (TextUtils.isEmpty(name) || name.equals("unknown")) {
            nameText.setVisibility(GONE);
        } else {
            nameText.setVisibility(VISIBLE);
            nameText.setText(name);
        }
    }
}
