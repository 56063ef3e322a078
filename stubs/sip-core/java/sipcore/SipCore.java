// Part of the test stand-in for the native SIP core (library "sip_core_bindings"), which is not
// rebuilt: the core's process-wide state (the notifiers given to Client.loadSignals and one SipUa
// per account) behind the Robolectric shadows of ru.torrobex.sip.core.bindings.
package sipcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import ru.torrobex.sip.core.bindings.CallNotifier;
import ru.torrobex.sip.core.bindings.ConfigurationNotifier;
import ru.torrobex.sip.core.bindings.PresenceNotifier;

/** What the native library keeps between calls; exit() (or reset()) clears all of it. */
public final class SipCore {
    private static final AtomicLong HANDLES = new AtomicLong();
    private static volatile CallNotifier calls;
    private static volatile ConfigurationNotifier config;
    private static volatile PresenceNotifier presence;
    private static final Map<String, SipUa> accounts = new ConcurrentHashMap<>();
    private static final Map<String, List<Long>> codecs = new ConcurrentHashMap<>();

    private SipCore() { }

    /** Client.make(): a new library instance; whatever an earlier one left is closed first. */
    public static long make() { reset(); return HANDLES.incrementAndGet(); }

    /** Client.loadSignals: the core calls back into these objects from its own threads. */
    public static void loadSignals(CallNotifier c, ConfigurationNotifier cfg, PresenceNotifier p) {
        calls = c; config = cfg; presence = p;
    }

    /** Client.exit(): un-registers and closes every account, forgets the notifiers. Safe to repeat. */
    public static int exit() { reset(); return 0; }

    /** Clears all state (tests may call it between runs). */
    public static void reset() {
        calls = null; config = null; presence = null;
        List<SipUa> uas = new ArrayList<>(accounts.values());
        for (SipUa ua : uas) ua.close(); // after a report in progress, which may still ask for call details
        accounts.clear();
        codecs.clear();
    }

    /** The user agent of an account id (the first account for an unknown id, as "0"); null when none. */
    public static SipUa ua(String accountId) {
        SipUa ua = accountId == null ? null : accounts.get(accountId);
        if (ua == null && !accounts.isEmpty()) ua = accounts.values().iterator().next();
        return ua;
    }

    public static List<String> accountList() { return new ArrayList<>(accounts.keySet()); }

    public static List<Long> activeCodecs(String accountId) { return codecs.get(accountId); }

    public static void setActiveCodecs(String accountId, List<Long> list) {
        codecs.put(accountId, list == null ? new ArrayList<>() : new ArrayList<>(list));
    }

    /** A fresh, mutable account template (the app puts its values into it). */
    public static Map<String, String> template(String type) {
        Map<String, String> t = new HashMap<>();
        t.put("Account.type", type);
        t.put("Account.username", "");
        t.put("Account.hostname", "");
        t.put("Account.password", "");
        t.put("Account.displayName", "");
        t.put("Account.registrationExpire", "300");
        t.put("Account.transport", "udp");
        t.put("Account.localPort", "0");
        return t;
    }

    /** ConfigurationController.addAccount(details, id): an account with that id (an existing one is replaced). */
    public static String addAccount(Map<String, String> d, String id) {
        removeAccount(id);
        String expire = d.get("Account.registrationExpire");
        SipUa ua = new SipUa(d.get("Account.username"), d.get("Account.password"), d.get("Account.hash"),
                d.get("Account.hostname"), d.get("Account.transport"))
                .displayName(d.get("Account.displayName"))
                .expires(expire == null || expire.isEmpty() ? 300 : Integer.parseInt(expire));
        ua.listener(new Bridge(id));
        accounts.put(id, ua);
        return id;
    }

    public static void removeAccount(String id) {
        SipUa ua = accounts.remove(id);
        if (ua != null) ua.close();
    }

    /** Turns the agent's reports into the notifier callbacks the app registered. */
    private static final class Bridge implements SipUa.Listener {
        final String acc;
        Bridge(String acc) { this.acc = acc; }

        @Override public void registration(String state, int code, String reason) {
            ConfigurationNotifier n = config;
            if (n != null) n.registrationStateChanged(acc, state, code, reason);
        }

        @Override public void incomingCall(String callId, String from, List<Map<String, String>> media) {
            CallNotifier n = calls;
            if (n != null) { n.incomingCall(acc, callId, from); n.incomingCallWithMedia(acc, callId, from, media); }
        }

        @Override public void callState(String callId, String state, int code) {
            CallNotifier n = calls;
            if (n != null) n.callStateChanged(acc, callId, state, code);
        }

        @Override public void buddy(String uri, int status, String note) {
            PresenceNotifier n = presence;
            if (n != null) n.newBuddyNotification(acc, uri, status, note);
        }

        @Override public void serverError(String error, String message) {
            PresenceNotifier n = presence;
            if (n != null) n.serverError(acc, error, message);
        }
    }
}
