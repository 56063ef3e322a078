/*
 * Holds one call history row for Realm. The no-argument constructor gives every field a default,
 * so a record is complete before any setter runs. Two getters derive display data instead of
 * storing it: getStatusIconResId maps callType to a drawable, and getParseTime turns startTime
 * into text against the current clock.
 */
package ru.torrobex.mobilelk.data.history;

import io.realm.RealmObject;

import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.helper.TimeUtils;

/**
 * Realm-stored call history entry. callType: 0 outgoing, 1 incoming, 2 missed, 3 failed outgoing,
 * 4 conference. startTime is epoch ms, duration is ms. serverCallID is "0" for calls saved locally
 * at call end. recordCallType is "record", "voice" or anything else for no recording.
 */
public class CallHistoryRecord extends RealmObject {
    private String historyUid;
    private String serverCallID;
    private String phone;
    private String userName;
    private String hostUid;
    private String contactType;
    private String bitmapRef;
    private int avatarColor;
    private int callType;
    private long startTime;
    private long duration;
    private String recordCallType;
    private String hostSipUri;

    public CallHistoryRecord() {
        // historyUid alone starts as null. The other strings start as "" or a constant, so a
        // caller reading them before a setter gets empty text rather than null.
        this.historyUid = null;
        this.serverCallID = "";
        this.phone = "";
        this.userName = "";
        this.hostUid = "";
        this.contactType = Constants.unknowContactsType;
        this.bitmapRef = null;
        // avatarColor defaults to a color resource id, not a resolved color value, so a reader
        // must resolve it through the resources before painting with it.
        this.avatarColor = R.color.colorPrimary;
        // Defaults to incoming, the same case that getStatusIconResId uses for any value it does
        // not list.
        this.callType = EngineCodes.CALL_DIRRECTION_IN;
        this.startTime = 0;
        this.duration = 0;
        this.recordCallType = "";
        this.hostSipUri = "";
    }

    public String getHistoryUid() {
        return historyUid;
    }

    public void setHistoryUid(String historyUid) {
        this.historyUid = historyUid;
    }

    public String getServerCallID() {
        return serverCallID;
    }

    public void setServerCallID(String serverCallID) {
        this.serverCallID = serverCallID;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getHostUid() {
        return hostUid;
    }

    public void setHostUid(String hostUid) {
        this.hostUid = hostUid;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getBitmapRef() {
        return bitmapRef;
    }

    public void setBitmapRef(String bitmapRef) {
        this.bitmapRef = bitmapRef;
    }

    public int getAvatarColor() {
        return avatarColor;
    }

    public void setAvatarColor(int avatarColor) {
        this.avatarColor = avatarColor;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Never null: a null value is stored as "".
     */
    public String getRecordCallType() {
        // The setter accepts null, so the check lives here. Callers can then compare the result
        // with "record" or "voice" without a null test.
        return recordCallType == null ? "" : recordCallType;
    }

    public void setRecordCallType(String recordCallType) {
        this.recordCallType = recordCallType;
    }

    public String getHostSipUri() {
        return hostSipUri;
    }

    public void setHostSipUri(String hostSipUri) {
        this.hostSipUri = hostSipUri;
    }

    /**
     * Icon of the call type; an unknown type shows as incoming.
     */
    public int getStatusIconResId() {
        // Incoming has no case of its own. It reaches default along with any value outside the
        // four listed constants.
        switch (callType) {
            case EngineCodes.CALL_DIRRECTION_OUT: return R.drawable.ic_history_out;
            case EngineCodes.CALL_DIRRECTION_IN_MISS: return R.drawable.ic_history_miss;
            case EngineCodes.CALL_DIRRECTION_OUT_MISS: return R.drawable.ic_history_fail;
            case EngineCodes.CALL_DIRRECTION_CONFERENCE: return R.drawable.ic_history_conference;
            default: return R.drawable.ic_history_in;
        }
    }

    /**
     * Start time as the history lists show it: "today", "yesterday" or the full date.
     */
    public String getParseTime() {
        // The current time is read on every call, so the same record can change from "today" to
        // "yesterday" after midnight. A cached result goes stale.
        return TimeUtils.getFormatedTime(System.currentTimeMillis(), startTime);
    }
}
