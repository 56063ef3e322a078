/*
 * Configures the single SIP account in the core, registers it and tracks the calls bound to it.
 * configInfoAccount must run first: it creates the account info and the call list that
 * incomingCall and getActiveCall read without null checks. Calls enter the list through
 * addActiveCall, which incomingCall, addOutgoingCall and addIncomingCall all use, and leave
 * through remuveInactiveCall when CallerInfo sees a call end.
 */
package ru.torrobex.sdk_voip.SipAccound;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.torrobex.sdk_voip.SipCall.SdkCall;
import ru.torrobex.sdk_voip.SipSdkEvent;
import ru.torrobex.sip.core.bindings.CallController;
import ru.torrobex.sip.core.bindings.ConfigurationController;

public class SdkAccount {

    static final String TAG = "[SdkAccount]";
    private InfoSdkAccount info;
    public SdkAccountConfig sdkAccountConfig;
    /**
     * Created lazily on first need and kept across reconfiguration, so calls already listed
     * survive a new configInfoAccount.
     */
    private ArrayList<SdkCall> activeVoipSdkCall;
    public boolean isOutCall = false;

    public InfoSdkAccount getInfoSdkAccount() {
        return info;
    }

    public void setInfoSdkAccount(InfoSdkAccount infoSdkAccount) {
        this.info = infoSdkAccount;
    }

    /**
     * Reads login, password, host, hash, port, transport and expiry from the ContentValues; the
     * four strings and AccountTransport must be present, since a null string or unboxing a null
     * transport throws. Always returns true once past these reads.
     */
    public boolean configInfoAccount(ContentValues account) {

        // Spaces are removed from the login and host before they are used anywhere; the password
        // is used as stored.
        String accountSipUser = account.getAsString("AccountSipLogin").replaceAll(" ", "");
        String accountSipPassword = account.getAsString("AccountSipPassword");
        String accountSipHost = account.getAsString("AccountSipHost");
        accountSipHost = accountSipHost.replaceAll(" ", "");
        String accountSipHash = account.getAsString("AccountSipHash");
        String accountHostName = accountSipHost;
        int accountTransport = account.getAsInteger("AccountTransport");
        // A stored password of 0 means no password, so an empty one is sent.
        if(accountSipPassword.equals("0")){
            accountSipPassword = "";
        }
        sdkAccountConfig = new SdkAccountConfig();
        info = new InfoSdkAccount();
        String internalID = "AccSipID";
        info.setAccountID(internalID);
        info.setAccountSipUser(accountSipUser);
        info.setAccountSipPassword(accountSipPassword);
        info.setAccountHostName(accountHostName);
        info.setAccountPort(account.getAsInteger("AccountPort"));
        info.setAccountTransport(account.getAsInteger("AccountTransport"));
        info.setAccountExpires(account.getAsInteger("AccountExpires"));
        info.setAccountIsAuthorized(0);

        if (activeVoipSdkCall == null) {
            activeVoipSdkCall = new ArrayList<>();
        }

        final Map<String, String> accountTemplate = ConfigurationController.getAccountTemplate("SIP");
        accountTemplate.put("Account.username", accountSipUser);
        // The core host name carries the port: host h and port 5060 give h:5060.
        accountTemplate.put("Account.hostname", accountHostName+":"+info.getAccountPort());
        accountTemplate.put("Account.password", accountSipPassword);
        accountTemplate.put("Account.registrationExpire", String.valueOf(info.getAccountExpires()));
        // The hash key is written only when the stored hash is non-empty.
        if(!accountSipHash.equals("")){
            accountTemplate.put("Account.hash", accountSipHash);
        }
        accountTemplate.put("Account.localPort", "0");
        accountTemplate.put("Account.keepAliveInterval", "15");
        accountTemplate.put("Account.presencePublishSupported", "true");
        accountTemplate.put("Account.presenceSubscribeSupported", "true");
        accountTemplate.put("Account.presenceEnabled", "true");

        // Transport 0 maps to udp; every other value, such as 1 or 2, maps to tcp.
        if (accountTransport == 0) {
            accountTemplate.put("Account.transport", "udp");
        } else {
            accountTemplate.put("Account.transport", "tcp");
        }
        accountTemplate.put("Account.allowIPAutoRewrite", "false");
        accountTemplate.put("SRTP.keyExchange", "");
        // The account is added under the ID first, then given three codec IDs in the listed order,
        // then registered.
        ConfigurationController.addAccount(accountTemplate,internalID);
        List<Long> codecs = (Arrays.asList(86076L, 65543L, 65542L));
        ConfigurationController.setActiveCodecList(internalID, codecs);
        ConfigurationController.sendRegister(internalID,true);

        // Reports the running state with code 3203 to the listener held by the SipSdkEvent
        // singleton.
        SipSdkEvent.instance().getSdklistener().notifySdkEventsListener("[PJSUA_STATE_RUNNING]", "Переход в состояние PJSUA_STATE_RUNNING", 3203);
        return true;
    }

    /**
     * Passes the flag straight to the core's sendRegister for the fixed ID; configInfoAccount uses
     * true. Always returns true.
     */
    public boolean sendRegisterAccount(Boolean isRegisterOrUnregister) {
        String internalID = "AccSipID";
        ConfigurationController.sendRegister(internalID,isRegisterOrUnregister);
        return true;
    }

    public void addOutgoingCall(SdkCall voipcall) {
        List<String> callList = CallController.getCallList(info.getAccountID());
        // The core call list is read only for this log line; an empty list makes get(0) throw
        // before the call is stored.
        Log.d(TAG, "New outgoing call with ID : " + callList.get(0));
        addActiveCall(voipcall);
    }

    /**
     * Accepts an incoming call only when it targets this account's ID and no call is listed;
     * otherwise the call is ignored here, though isOutCall is still cleared.
     */
    public void incomingCall( String AccSipID , String callID, String name, List<Map<String, String>> streams) {
        isOutCall = false;
        final boolean isThisAccount = info.getAccountID().equals(AccSipID);
        final boolean isEmptyActiveCall = activeVoipSdkCall.size() == 0;
        if(isThisAccount && isEmptyActiveCall) {
            SdkCall voipcall = new SdkCall(this,callID,streams);
            voipcall.setOutCall(false);
            addActiveCall(voipcall);
        }
    }

    public void addIncomingCall(SdkCall voipcall) {
        addActiveCall(voipcall);
    }

    /**
     * Returns the first listed call, or null when the list is empty.
     */
    public SdkCall getActiveCall() {
        for (SdkCall call: activeVoipSdkCall){
            return call;
        }
        return null;
    }

    public SdkCall getActiveCallFromID(String callID) {
        if (activeVoipSdkCall == null) {
            activeVoipSdkCall = new ArrayList<>();
        }
        for (SdkCall call: activeVoipSdkCall){
            if(call.callID.equals(callID)){
                return call;
            }
        }
        return null;
    }

    /**
     * When a call is already listed, the new call is hung up through hangUpCall and still
     * appended, so the list then holds both.
     */
    public void addActiveCall(SdkCall call) {
        if (activeVoipSdkCall == null) {
            activeVoipSdkCall = new ArrayList<>();
        }

        if(activeVoipSdkCall.size() > 0 ){
            call.hangUpCall();
        }
        activeVoipSdkCall.add(call);
    }

    public void remuveInactiveCall(SdkCall call) {
        if (activeVoipSdkCall != null) {
            activeVoipSdkCall.remove(call);
        }
    }

    /**
     * Returns the live list, not a copy, and null if it was never created.
     */
    public ArrayList<SdkCall> getActiveVoipSdkCall() {
        return activeVoipSdkCall;
    }

}
