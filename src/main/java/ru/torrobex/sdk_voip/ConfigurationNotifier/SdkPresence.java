/*
 * Mutable holder for one buddy's presence, as built by PresenceNotifierImpl and passed to the SDK
 * listener. It holds the account ID, the SIP URI, the numeric and text status, and a subscription
 * flag. The numeric fields are boxed Integers, so they stay null until set, and unboxing one that
 * was never set throws NullPointerException.
 */
package ru.torrobex.sdk_voip.ConfigurationNotifier;

public class SdkPresence {

    private String accountID;
    private Integer statusID;
    private String status;
    private String sip_uri;
    private Integer subscribtionFlag;

    public Integer getSubscribtionFlag() {
        return subscribtionFlag;
    }

    public void setSubscribtionFlag(Integer subscribtionFlag) {
        this.subscribtionFlag = subscribtionFlag;
    }

    public String getSip_uri() {
        return sip_uri;
    }

    public void setSip_uri(String sip_uri) {
        this.sip_uri = sip_uri;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public Integer getStatusID() {
        return statusID;
    }

    public void setStatusID(Integer statusID) {
        this.statusID = statusID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


}
