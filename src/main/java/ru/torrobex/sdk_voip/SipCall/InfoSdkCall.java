/*
 * Holds the state of one SIP call as plain fields: identifiers, state and direction codes with
 * their text, codecs, URIs and display names, avatar data, timing, DTMF history and media flags.
 * Every field is read and written through getters and setters, and none of them checks or links
 * one value to another. Only the timing getters compute anything: they fall back to the current
 * clock for unset times, so getDuration grows while a call is live and stops once a disconnect
 * time is set. getDebugDescription writes most fields as text, one per line.
 */
package ru.torrobex.sdk_voip.SipCall;

import ru.torrobex.sdk_voip.ConfigurationNotifier.ConstantsSDK;

public class InfoSdkCall {
	/**
	 * The constructor does not set this and getDebugDescription does not print it, so it stays
	 * null until setCallUUID is called.
	 */
	private String callUUID;
	private String accountID; // идентификатор аккаунта Sip
	private String callID; // идентификатор звонка

	/**
	 * The state code starts at the SDK's null-state constant and the text at its matching name.
	 * Each is changed only by its own setter, so the two disagree if a caller updates just one.
	 */
	private int stateCode=ConstantsSDK.codeSipCallStateNULL; // код состояния звонка

	private String state="SipCallStateNull"; // описание состояния

	private int direction; // код направления
	private String directionDiscrip;

	private int activeType;
	private String activeTypeDescription;

	private String audioCadec; // аудиокодек
	private String videoCodec; // видеокодек

	private String localURI; // локальный URI: номер или sip:...
	private String remoteContactURI; // удаленный контакт: номер или sip:...
	private String localDisplayName;

	private String remoteDisplayName;
	private String avatarBitmapRef;
	private int avatarColor;

	private String note;

	private String options;
	/**
	 * Set to the clock in the constructor with no setter, so duration counts from when this object
	 * was made, not from connectTime.
	 */
	private long createTime; // Время создания звонка  используем для получения продолжительность звонка
	private long connectTime;
	private long disconnectTime;

	private String dtmfHistory;
	private boolean isVideoCall;
	private boolean isAllowShowSelfVideo; // Приватный признак отображения своего видео
	private boolean hasIncomingVideo; // приватный признак отображения видео контента собеседника

	private boolean isMuteState; // private признак mute
	private boolean isHoldState; // private признак холд

	/**
	 * note, options and dtmfHistory start as empty strings, so addToDtmfHistory and the debug text
	 * never meet null for them. String fields not named here stay null.
	 */
	public InfoSdkCall() {
		note="";
		options="";
		createTime=System.currentTimeMillis();
		connectTime=0;
		disconnectTime=0;
		dtmfHistory="";
		isVideoCall=false;
		isAllowShowSelfVideo=false;
		avatarColor=0;
	}

	public String getCallUUID() {
		return callUUID;
	}

	public void setCallUUID(String callUUID) {
		this.callUUID = callUUID;
	}

	public String getAccountID() {
		return accountID;
	}

	public void setAccountID(String accountID) {
		this.accountID = accountID;
	}

	public String getCallID() {
		return callID;
	}

	public void setCallID(String callID) {
		this.callID = callID;
	}

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getDirectionDiscrip() {
		return directionDiscrip;
	}

	public void setDirectionDiscrip(String directionDiscrip) {
		this.directionDiscrip = directionDiscrip;
	}

	public int getActiveType() {
		return activeType;
	}

	public void setActiveType(int activeType) {
		this.activeType = activeType;
	}

	public String getActiveTypeDescription() {
		return activeTypeDescription;
	}

	public void setActiveTypeDescription(String activeTypeDescription) {
		this.activeTypeDescription = activeTypeDescription;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public String getLocalURI() {
		return localURI;
	}

	public void setLocalURI(String localURI) {
		this.localURI = localURI;
	}

	public String getRemoteContactURI() {
		return remoteContactURI;
	}

	public void setRemoteContactURI(String remoteContactURI) {
		this.remoteContactURI = remoteContactURI;
	}

	public void setLocalDisplayName(String localDisplayName) {
		this.localDisplayName = localDisplayName;
	}

	public String getLocalDisplayName() {
		return localDisplayName;
	}

	public String getRemoteDisplayName() {
		return remoteDisplayName;
	}

	public void setRemoteDisplayName(String remoteDisplayName) {
		this.remoteDisplayName = remoteDisplayName;
	}

	public void setAvatarBitmapRef(String avatarBitmapRef) {
		this.avatarBitmapRef = avatarBitmapRef;
	}

	public String getAvatarBitmapRef() {
		return avatarBitmapRef;
	}

	public void setAvatarColor(int avatarColor) {
		this.avatarColor = avatarColor;
	}

	public int getAvatarColor() {
		return avatarColor;
	}

	public long getCreateTime() {
		// A zero creation time is replaced by the current time on first read. Later reads return
		// that same stamp.
		if (this.createTime==0) this.createTime=System.currentTimeMillis();
		return this.createTime;
	}

	public long getConnectTime() {
		return this.connectTime;
	}

	public void setConnectTime(long connectTime) {
		this.connectTime=connectTime;
	}

	public void setDisconnectTime(long disconnectTime) {
		this.disconnectTime=disconnectTime;
	}

	public long getDisconnectTime() {
		// пока звонок не завершён, считаем до текущего момента
		return this.disconnectTime==0 ? System.currentTimeMillis() : this.disconnectTime;
	}

	public long getDuration() {
		// Example: created at 10000 with no disconnect time and the clock at 25000 gives 15000 ms.
		// After setDisconnectTime(40000) it stays at 30000. Ringing time before connectTime is
		// counted.
		return getDisconnectTime()-getCreateTime();
	}

	public String getAudioCadec() {
		return this.audioCadec;
	}

	public void setAudioCadec(String code) {
		this.audioCadec=code;
	}

	public String getVideoCodec() {
		return this.videoCodec;
	}

	public void setVideoCodec(String code) {
		this.videoCodec=code;
	}

	public void addToDtmfHistory(String cmd) {
		// Appends with no separator, so "1", "2" and "#" give "12#". A null argument adds the text
		// "null".
		this.dtmfHistory+=cmd;
	}

	public String getDtmfHistory() {
		return this.dtmfHistory;
	}

	public boolean isVideo() {
		return isVideoCall;
	}

	public void setVideo(boolean isVideo) {
		this.isVideoCall=isVideo;
	}

	public void setIsAllowShowSelfVideo(boolean allowShowSelfVideo) {
		isAllowShowSelfVideo=allowShowSelfVideo;
	}

	public boolean getIsAllowShowSelfVideo() {
		return isAllowShowSelfVideo;
	}

	public boolean isHasIncomingVideo() {
		return hasIncomingVideo;
	}
	public void setHasIncomingVideo(boolean videoState) {
		hasIncomingVideo=videoState;
	}

	public boolean isMuteState() {
		return isMuteState;
	}
	public void setMuteState(boolean mute) {
		isMuteState=mute;
	}

	public boolean isHoldState() {
		return isHoldState;
	}

	public void setHoldState(boolean hold) {
		isHoldState=hold;
	}

	public String getDebugDescription () {
		// Each line is "name -> value" and null fields print as "null". callUUID, display name,
		// avatar, create and disconnect times and the self-video flag are left out.
		StringBuffer dd=new StringBuffer();

		dd.append("activeType  -> "+activeTypeDescription+"\n");
		dd.append("activeType code -> "+activeType+"\n");
		dd.append("state code -> "+stateCode+"\n");
		dd.append("direction code-> "+direction+"\n");
		dd.append("direction -> "+directionDiscrip+"\n");
		dd.append("state -> "+state+"\n");

		dd.append("videoCodec -> "+videoCodec+"\n");
		dd.append("audioCadec -> "+audioCadec+"\n");
		dd.append("connectTime -> "+connectTime+"\n");

		dd.append("remoteDisplayName -> "+remoteDisplayName+"\n");
		dd.append("remoteContactURI -> "+remoteContactURI+"\n");
		dd.append("localURI -> "+localURI+"\n");
		dd.append("accountID -> "+accountID+"\n");
		dd.append("callID -> "+callID+"\n");

		dd.append("dtmfHistory -> "+dtmfHistory+"\n");

		dd.append("isVideoCall -> "+isVideoCall+"\n");
		dd.append("isHoldState -> "+isHoldState+"\n");
		dd.append("isMuteState -> "+isMuteState+"\n");
		dd.append("hasIncomingVideo -> "+hasIncomingVideo+"\n");

		dd.append("options -> "+options+"\n");
		dd.append("note -> "+note+"\n");

		return dd.toString();
	}


}
