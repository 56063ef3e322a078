// Stand-in for the cloud PBX's SIP side (test-only): registrar with digest authentication, a proxy
// between registered users, and a presence server, on loopback UDP and TCP (same port number).
package pbx.sip;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import sipcore.SipMessage;
import sipcore.SipTransport;

/**
 * REGISTER: 401 challenge (realm = the domain), 200 when the digest matches, 401 again when it
 * does not, 404 for an unknown user. INVITE to a number: forwarded to the first registered login
 * that SipDirectory.resolve gives, other than the caller when there are several (480 when none of
 * them is registered, 404 when none exists);
 * ACK/BYE/CANCEL/INFO and all responses follow the call by its Call-ID. SUBSCRIBE (presence):
 * NOTIFY open/closed by whether the watched user is registered, again whenever that changes.
 * SipDirectory.callEnded is called once at each routed call's end.
 */
public class SipServer {

    private final SipDirectory dir;
    private final Map<String, Reg> regs = new ConcurrentHashMap<>();   // login@domain
    private final Map<String, Leg> calls = new ConcurrentHashMap<>();  // Call-ID
    private final Map<String, Watch> watches = new ConcurrentHashMap<>(); // Call-ID
    private ScheduledExecutorService exec;
    private SipTransport transport;
    private String host;
    private int port;

    private static final class Reg { String contact; SipTransport.Flow flow; long expiresAt; }

    private static final class Leg {
        String callerTag, callerLogin, number, domain; SipTransport.Flow caller, callee;
        long start, answered; boolean ended;
    }

    private static final class Watch {
        SipTransport.Flow flow; String target, watcherFrom, watchedTo, login, domain; int cseq, last = -1; long expiresAt;
    }

    public SipServer(SipDirectory dir) { this.dir = dir; }

    /** Listens on host (e.g. "127.0.0.1") UDP and TCP at port (0: a free port); returns the port. */
    public int start(String host, int port) {
        try {
            this.host = host;
            exec = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "pbx-sip"); t.setDaemon(true); return t; });
            transport = new SipTransport(new SipTransport.Receiver() {
                @Override public void onMessage(SipMessage m, SipTransport.Flow f) { submit(() -> handle(m, f)); }
                @Override public void onClosed(SipTransport.Flow f) { submit(() -> flowClosed(f)); }
            }, "pbx-sip");
            InetAddress addr = InetAddress.getByName(host);
            this.port = transport.openUdp(addr, port);
            transport.listenTcp(addr, this.port);
            exec.scheduleWithFixedDelay(() -> { try { expire(); } catch (RuntimeException e) { e.printStackTrace(); } }, 1, 1, TimeUnit.SECONDS);
            return this.port;
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("SIP server cannot listen on " + host + ":" + port, e);
        }
    }

    public void stop() {
        if (exec != null) exec.shutdownNow();
        if (transport != null) transport.close();
        regs.clear(); calls.clear(); watches.clear();
    }

    public boolean isRegistered(String login, String domain) {
        Reg r = regs.get(login + "@" + domain);
        return r != null && r.expiresAt > System.currentTimeMillis();
    }

    private void submit(Runnable r) {
        try {
            exec.execute(() -> { try { r.run(); } catch (RuntimeException e) { e.printStackTrace(); } });
        } catch (RuntimeException stopped) { }
    }

    private void send(SipTransport.Flow f, SipMessage m) {
        try { if (f != null) f.send(m); } catch (IOException ignored) { }
    }

    private void handle(SipMessage m, SipTransport.Flow f) {
        if (!m.isRequest()) { response(m); return; }
        switch (m.method) {
            case "REGISTER": register(m, f); return;
            case "INVITE": if (m.toTag() == null && !calls.containsKey(m.callId())) { invite(m, f); return; } break;
            case "SUBSCRIBE": subscribe(m, f); return;
            case "OPTIONS": send(f, m.response(200, "OK", null)); return;
            default:
        }
        Leg c = calls.get(m.callId());
        if (c == null) {
            if (!m.method.equals("ACK")) send(f, m.response(481, "Call/Transaction Does Not Exist", null));
            return;
        }
        boolean fromCaller = c.callerTag.equals(m.fromTag());
        if (m.method.equals("BYE")) end(c);
        forward(m, fromCaller ? c.callee : c.caller);
    }

    // ---- registrar

    private void register(SipMessage m, SipTransport.Flow f) {
        String aor = m.get("To"), login = SipMessage.userOf(aor), domain = SipMessage.hostOf(aor);
        String pw = dir.password(login, domain);
        if (pw == null) { send(f, m.response(404, "Not Found", tag())); return; }
        if (!authorized(m, login, domain, pw)) { send(f, challenge(m, domain)); return; }
        String contact = m.get("Contact");
        String e = contact == null ? null : SipMessage.param(contact, "expires");
        if (e == null) e = m.get("Expires");
        int exp = contact == null ? -1 : e == null ? 3600 : Math.min(Integer.parseInt(e.trim()), 7200);
        String key = login + "@" + domain;
        SipMessage ok = m.response(200, "OK", tag());
        if (exp == 0 || "*".equals(contact)) regs.remove(key);
        else if (exp > 0) {
            Reg r = new Reg();
            r.contact = SipMessage.uriOf(contact); r.flow = f; r.expiresAt = System.currentTimeMillis() + exp * 1000L;
            regs.put(key, r);
            ok.add("Contact", "<" + r.contact + ">;expires=" + exp).add("Expires", String.valueOf(exp));
        }
        send(f, ok);
        presenceChanged();
    }

    private boolean authorized(SipMessage m, String login, String domain, String pw) {
        String a = m.get("Authorization");
        if (a == null || !login.equals(SipMessage.authParam(a, "username"))) return false;
        String nonce = SipMessage.authParam(a, "nonce"), uri = SipMessage.authParam(a, "uri");
        String ha1 = SipMessage.md5(login + ":" + domain + ":" + pw);
        String want = SipMessage.digest(ha1, m.method, uri, nonce, SipMessage.authParam(a, "nc"), SipMessage.authParam(a, "cnonce"),
                SipMessage.authParam(a, "qop"));
        return want.equals(SipMessage.authParam(a, "response"));
    }

    private SipMessage challenge(SipMessage m, String domain) {
        return m.response(401, "Unauthorized", tag())
                .add("WWW-Authenticate", "Digest realm=\"" + domain + "\", nonce=\"" + SipMessage.newId("") + "\", algorithm=MD5");
    }

    private void expire() {
        long now = System.currentTimeMillis();
        boolean changed = regs.values().removeIf(r -> r.expiresAt <= now);
        watches.values().removeIf(w -> w.expiresAt <= now);
        calls.values().removeIf(c -> c.ended && now - c.start > 60_000);
        if (changed) presenceChanged();
    }

    /** A closed TCP connection takes the registrations made over it away. */
    private void flowClosed(SipTransport.Flow f) {
        if (regs.values().removeIf(r -> r.flow == f)) presenceChanged();
        watches.values().removeIf(w -> w.flow == f);
    }

    // ---- proxy

    private void invite(SipMessage m, SipTransport.Flow f) {
        String number = SipMessage.userOf(m.uri), domain = SipMessage.hostOf(m.uri);
        List<String> logins = dir.resolve(number, domain);
        if (logins.isEmpty()) { send(f, m.response(404, "Not Found", tag())); return; }
        Leg c = new Leg();
        c.callerTag = m.fromTag(); c.callerLogin = SipMessage.userOf(m.get("From")); c.number = number; c.domain = domain;
        c.caller = f; c.start = System.currentTimeMillis();
        Reg target = null;
        for (String l : logins) if (isRegistered(l, domain) && (logins.size() == 1 || !l.equals(c.callerLogin))) { target = regs.get(l + "@" + domain); break; }
        if (target == null) {
            send(f, m.response(480, "Temporarily Unavailable", tag()));
            end(c);
            return;
        }
        c.callee = target.flow;
        calls.put(m.callId(), c);
        send(f, m.response(100, "Trying", null));
        m.uri = target.contact;
        forward(m, c.callee);
    }

    /** Passes a request on with the proxy's Via on top. */
    private void forward(SipMessage m, SipTransport.Flow to) {
        String mf = m.get("Max-Forwards");
        int hops = mf == null ? 70 : Integer.parseInt(mf.trim()) - 1;
        if (hops < 0) return;
        m.set("Max-Forwards", String.valueOf(hops));
        // derived from the sender's branch, so a CANCEL (or an error's ACK) keeps its INVITE's branch
        m.push("Via", "SIP/2.0/" + to.transport() + " " + host + ":" + port + ";branch=z9hG4bKpbx" + SipMessage.md5(m.branch()).substring(0, 16));
        send(to, m);
    }

    /** A response: our own Via is taken off and it goes back to the side that sent the request. */
    private void response(SipMessage m) {
        String top = m.get("Via");
        if (top == null || SipMessage.param(top, "branch") == null || !SipMessage.param(top, "branch").startsWith("z9hG4bKpbx")) {
            if (m.status == 481) watches.remove(m.callId());
            return; // a response to our own NOTIFY
        }
        m.pop("Via");
        Leg c = calls.get(m.callId());
        if (c == null) return;
        boolean toCaller = c.callerTag.equals(m.fromTag());
        if (m.cseqMethod().equals("INVITE") && toCaller) {
            if (m.status / 100 == 2 && c.answered == 0) c.answered = System.currentTimeMillis();
            else if (m.status >= 300) end(c);
        }
        send(toCaller ? c.caller : c.callee, m);
    }

    private void end(Leg c) {
        if (c.ended) return;
        c.ended = true;
        try { dir.callEnded(c.callerLogin, c.number, c.domain, c.start, c.answered, System.currentTimeMillis()); }
        catch (RuntimeException e) { e.printStackTrace(); }
    }

    // ---- presence

    private void subscribe(SipMessage m, SipTransport.Flow f) {
        String e = m.get("Expires");
        int exp = e == null ? 3600 : Math.min(Integer.parseInt(e.trim()), 3600);
        Watch w = watches.get(m.callId());
        if (w == null) {
            String event = m.get("Event");
            if (event == null || !event.trim().startsWith("presence")) { send(f, m.response(489, "Bad Event", tag())); return; }
            String login = SipMessage.userOf(m.uri), domain = SipMessage.hostOf(m.uri);
            if (dir.resolve(login, domain).isEmpty()) { send(f, m.response(404, "Not Found", tag())); return; }
            w = new Watch();
            w.login = login; w.domain = domain; w.watcherFrom = m.get("From");
            w.watchedTo = m.toTag() == null ? m.get("To") + ";tag=" + tag() : m.get("To");
        }
        w.flow = f;
        w.target = m.all("Contact").isEmpty() ? SipMessage.uriOf(m.get("From")) : SipMessage.uriOf(m.get("Contact"));
        w.expiresAt = System.currentTimeMillis() + exp * 1000L;
        SipMessage ok = m.response(200, "OK", null);
        ok.set("To", w.watchedTo);
        ok.add("Expires", String.valueOf(exp)).add("Contact", "<sip:" + host + ":" + port + ">");
        send(f, ok);
        if (exp == 0) watches.remove(m.callId()); else watches.put(m.callId(), w);
        notify(m.callId(), w, exp == 0);
    }

    /** 1 when the watched number reaches a registered user (a login reaches itself), else 0. */
    private int status(Watch w) {
        for (String l : dir.resolve(w.login, w.domain)) if (isRegistered(l, w.domain)) return 1;
        return 0;
    }

    private void presenceChanged() {
        for (Map.Entry<String, Watch> e : new ArrayList<>(watches.entrySet()))
            if (status(e.getValue()) != e.getValue().last) notify(e.getKey(), e.getValue(), false);
    }

    private void notify(String callId, Watch w, boolean terminated) {
        int st = status(w);
        w.last = st;
        long left = Math.max(0, (w.expiresAt - System.currentTimeMillis()) / 1000);
        String entity = "sip:" + w.login + "@" + w.domain;
        SipMessage n = SipMessage.request("NOTIFY", w.target)
                .add("Via", "SIP/2.0/" + w.flow.transport() + " " + host + ":" + port + ";branch=" + SipMessage.newId("z9hG4bKn"))
                .add("Max-Forwards", "70").add("From", w.watchedTo).add("To", w.watcherFrom).add("Call-ID", callId)
                .add("CSeq", ++w.cseq + " NOTIFY").add("Contact", "<sip:" + host + ":" + port + ">").add("Event", "presence")
                .add("Subscription-State", terminated ? "terminated;reason=timeout" : "active;expires=" + left)
                .body("application/pidf+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                        + "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + entity + "\">\r\n"
                        + "<tuple id=\"t1\"><status><basic>" + (st == 1 ? "open" : "closed") + "</basic></status></tuple>\r\n</presence>\r\n");
        send(w.flow, n);
    }

    private static String tag() { return SipMessage.newId("pbx"); }
}
