/*
 * Mutable holder for one SIP account's settings and its last registration result, filled by
 * SdkAccount.configInfoAccount and read back when building the account template, presence
 * subscriptions and the local URI of calls. All fields start as null until a setter runs.
 */
package ru.torrobex.sdk_voip.SipAccound;

public class InfoSdkAccount {

    /**
     * SdkAccount always sets this to the fixed ID AccSipID, which is also the ID the core account
     * is added under.
     */
    private String accountID;
    private String accountSipUser;
    private String accountSipPassword;
    private String accountHostName;
    /**
     * Set to 0 by SdkAccount when the account is configured.
     */
    private Integer accountIsAuthorized;
    /**
     * 0 selects UDP in the account template; any other value selects TCP.
     */
    private Integer accountTransport;
    /**
     * Appended to the host name as host:port in the core account template, but not part of getUri.
     */
    private Integer accountPort;
    private Integer accountExpires;
    private Boolean isDefault;
    private Integer responseCode;
    private String reason;
    private Integer expiration ;

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getAccountSipUser() {
        return accountSipUser;
    }

    public void setAccountSipUser(String accountSipUser) {
        this.accountSipUser = accountSipUser;
    }

    public String getAccountSipPassword() {
        return accountSipPassword;
    }

    public void setAccountSipPassword(String accountSipPassword) {
        this.accountSipPassword = accountSipPassword;
    }

    public String getAccountHostName() {
        return accountHostName;
    }

    public void setAccountHostName(String accountHostName) {
        this.accountHostName = accountHostName;
    }

    public Integer getAccountIsAuthorized() {
        return accountIsAuthorized;
    }

    public void setAccountIsAuthorized(Integer accountIsAuthorized) {
        this.accountIsAuthorized = accountIsAuthorized;
    }

    public Integer getAccountTransport() {
        return accountTransport;
    }

    public void setAccountTransport(Integer accountTransport) {
        this.accountTransport = accountTransport;
    }

    public Integer getAccountPort() {
        return accountPort;
    }

    public void setAccountPort(Integer accountPort) {
        this.accountPort = accountPort;
    }

    public Integer getAccountExpires() {
        return accountExpires;
    }

    public void setAccountExpires(Integer accountExpires) {
        this.accountExpires = accountExpires;
    }

    public Boolean getDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Integer getExpiration() {
        return expiration;
    }

    public void setExpiration(Integer expiration) {
        this.expiration = expiration;
    }

    /**
     * Builds a SIP URI from the user and host only, without port or brackets: user 101 on host h
     * gives sip:101@h, and an unset field appears as the text null.
     */
    public String getUri(){
        return "sip:" + getAccountSipUser() +"@"+getAccountHostName() ;
    }
}
