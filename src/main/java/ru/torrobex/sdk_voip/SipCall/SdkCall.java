/*
 * Wraps one native call, known by account ID and call ID, around an InfoSdkCall. Both constructors
 * build the info, fill it from the native call details through CallerInfo, then report the call to
 * the SDK listener as incoming or outgoing. callStateChanged sets the direction from the CALL_TYPE
 * detail, refills the info and sends a state event. The accept and hang-up methods pass straight
 * to CallController with the stored IDs.
 */
package ru.torrobex.sdk_voip.SipCall;

import android.util.Log;

import java.util.List;
import java.util.Map;

import ru.torrobex.sdk_voip.SipAccound.SdkAccount;
import ru.torrobex.sdk_voip.SipSdkEvent;
import ru.torrobex.sip.core.bindings.CallController;

public class SdkCall {
	// ID аккаунта и звонка

    public String callID;
    public SdkAccount account;
	public String accountID;
	private InfoSdkCall info;

	public boolean isOutCall() {
		return isOutCall;
	}

	public void setOutCall(boolean outCall) {
		isOutCall = outCall;
	}

	/**
	 * Starts false. callStateChanged sets it from CALL_TYPE.
	 */
	private boolean isOutCall = false;



    /**
     * Only the three-argument constructor sets this. Otherwise it stays null and goes to
     * acceptWithMedia as it is.
     */
    private List<Map<String, String>> mediaList;

    static final String TAG="[SdkCall]";

	public SdkCall(SdkAccount account, String callID){
        this.callID=callID;
        this.account=account;
        this.accountID=account.getInfoSdkAccount().getAccountID();

		// The info must exist before parseSdkCall, because CallerInfo receives this call and
		// updateCall works on it.
		this.info = new InfoSdkCall();
		this.info.setCallID(callID);
		this.info.setAccountID(accountID);
        this.setInfoCallSdk(this.parseSdkCall());

        // The field starts false, so this reports an incoming call unless parseSdkCall has changed
        // isOutCall.
        if(isOutCall){
			SipSdkEvent.instance().getSdklistener().notifyOutcomingCall( this);
		}
		else {
			SipSdkEvent.instance().getSdklistener().notifyIncomingCall(this);
		}
	}

	public SdkCall(SdkAccount account, String callID, List<Map<String, String>> mediaList){
		this.callID=callID;
		this.account=account;
		this.accountID=account.getInfoSdkAccount().getAccountID();
        this.mediaList = mediaList;

		this.info = new InfoSdkCall();
        this.info.setCallID(callID);
        this.info.setAccountID(accountID);
        this.setInfoCallSdk(this.parseSdkCall());

		if(isOutCall){
			SipSdkEvent.instance().getSdklistener().notifyOutcomingCall( this);
		} else {
			SipSdkEvent.instance().getSdklistener().notifyIncomingCall(this);
		}
	}

	public InfoSdkCall getInfoCallSdk() {
		return info;
	}

	public void setInfoCallSdk(InfoSdkCall infoCallSdk) {
		this.info = infoCallSdk;
	}

    /**
     * Any exception from CallerInfo is printed and swallowed. The current info is returned anyway,
     * possibly only partly updated.
     */
    public InfoSdkCall parseSdkCall() {
        Map<String,String> callDetails = CallController.getCallDetails(accountID, callID);
        CallerInfo callerInfo;
        try {
             callerInfo  = new CallerInfo(callDetails, this);
            callerInfo.updateCall(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        return this.info;
	}

	public String state;
	public void callStateChanged(String accountID, String callID, String state, int details_code){
		Log.d("[SdkCall]","callStateChanged "+accountID +" callId "+callID+" state "+state + " detailCode " + details_code);
		this.state = state;
		Map<String,String> callDetails = CallController.getCallDetails(accountID, callID);
		// без CALL_TYPE состояние звонка не обновляется и не рассылается
		if(callDetails.get("CALL_TYPE") != null){
			int callType = Integer.parseInt(callDetails.get("CALL_TYPE"));
			// Type 0 means incoming and any other number means outgoing, so "1" marks the call
			// outgoing before the info is refilled and the state is sent.
			if (callType==0){
			    setOutCall(false);
            } else {
			    setOutCall(true);
            }

			this.setInfoCallSdk(this.parseSdkCall());
			SipSdkEvent.instance().getSdklistener().notifyCallState(this);
		}

	}

	public void acceptCall() {
		info.setVideo(false);
		CallController.acceptWithMedia(this.accountID, this.callID, mediaList);

	}

	public void acceptVideoCall() {
		// Differs from acceptCall only in the video flag on the info. The same mediaList is sent
		// in both cases.
		info.setVideo(true);
		CallController.acceptWithMedia(this.accountID, this.callID, this.mediaList);

	}

	public void hangUpCall() {
		CallController.hangUp(this.accountID,this.callID);
   	}

}
