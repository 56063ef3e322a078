// Stand-in for the cloud PBX's subscriber directory as its SIP side sees it (test-only stub).
package pbx.sip;

import java.util.List;

/** What the PBX's SIP side asks the user store. */
public interface SipDirectory {
    /** The logins a dialled number (a login, an extension or a group PIN) reaches; empty when none. */
    List<String> resolve(String number, String domain);

    /** The SIP password of login@domain; null when there is no such user. */
    String password(String login, String domain);

    /** Called once at each call's end; answeredMs is 0 when the call was never answered. */
    void callEnded(String fromLogin, String toNumber, String domain, long startMs, long answeredMs, long endMs);
}
