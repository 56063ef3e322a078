// Part of the test stand-in for the native SIP core (library "sip_core_bindings"), which is not
// rebuilt: a SIP user agent without media. The Robolectric shadows of the core's bindings drive
// one per account; tests use it directly as the far party (register, call, answer, DTMF, presence).
package sipcore;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A SIP user agent of one account: REGISTER with digest authentication, INVITE/ACK/BYE/CANCEL,
 * INFO DTMF (application/dtmf-relay), SUBSCRIBE/NOTIFY presence; SDP offer/answer without media.
 * All protocol work and every Listener call run on the agent's own thread, in order; the public
 * methods may be called from any thread, including from inside a Listener call.
 * Call states: CONNECTING, RINGING, INCOMING, CURRENT, OVER.
 */
public class SipUa {

    /** What the agent reports; every call comes on the agent's thread. */
    public interface Listener {
        default void registration(String state, int code, String reason) {}
        default void incomingCall(String callId, String from, List<Map<String, String>> media) {}
        default void callState(String callId, String state, int code) {}
        default void buddy(String uri, int status, String note) {}
        default void serverError(String error, String message) {}
    }

    private static final Listener NONE = new Listener() { };

    private final String user, password, hash, host, domain;
    private final int port;
    private final boolean tcp;
    private String displayName = "";
    private int expires = 300;
    private volatile Listener listener = NONE;

    private final ScheduledExecutorService exec;
    private volatile Thread uaThread;
    private SipTransport transport;
    private SipTransport.Flow flow;
    private InetSocketAddress server;
    private String localHost;
    private int localPort;
    private boolean closing;

    private final Map<String, Consumer<SipMessage>> pending = new HashMap<>();
    private final Map<String, ScheduledFuture<?>> timeouts = new HashMap<>();

    // registration
    private final String regCallId = SipMessage.newId("r"), regTag = SipMessage.newId("t");
    private int regCseq, regGen;
    private boolean registered, reportNext;
    private volatile boolean wantRegistered;
    private ScheduledFuture<?> regTimer;
    private CompletableFuture<Void> unregDone;

    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, Sub> subs = new LinkedHashMap<>();

    private final List<String> events = new ArrayList<>();

    private static final class Call {
        final String id; final boolean out;
        String state = "", shown = "", localFrom, remoteTo, remoteTarget, peer, display = "unknown";
        int cseq, code; boolean removed;
        SipMessage invite;
        List<Map<String, String>> media;
        final StringBuilder dtmf = new StringBuilder();
        Call(String id, boolean out) { this.id = id; this.out = out; }
    }

    private static final class Sub {
        final String uri, callId = SipMessage.newId("s"), tag = SipMessage.newId("t");
        String remoteTo; int cseq; ScheduledFuture<?> refresh;
        Sub(String uri) { this.uri = uri; remoteTo = "<" + uri + ">"; }
    }

    /**
     * @param hostPort  the PBX as "host:port" (the host is also the SIP domain and digest realm)
     * @param transport "udp" or "tcp"
     */
    public SipUa(String user, String password, String hostPort, String transport) {
        this(user, password, null, hostPort, transport);
    }

    /** hash: HA1 = hex MD5(user:realm:password), used when password is "" or "0". */
    public SipUa(String user, String password, String hash, String hostPort, String transport) {
        this.user = user;
        this.password = password == null ? "" : password;
        this.hash = hash;
        int c = hostPort.lastIndexOf(':');
        boolean hasPort = c > 0 && hostPort.indexOf(':') == c;
        this.host = hasPort ? hostPort.substring(0, c) : hostPort;
        this.port = hasPort ? Integer.parseInt(hostPort.substring(c + 1)) : 5060;
        this.domain = host;
        this.tcp = "tcp".equalsIgnoreCase(transport);
        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sip-ua-" + user);
            t.setDaemon(true);
            uaThread = t;
            return t;
        });
    }

    public SipUa listener(Listener l) { listener = l == null ? NONE : l; return this; }
    public SipUa displayName(String name) { displayName = name == null ? "" : name; return this; }
    public SipUa expires(int seconds) { expires = seconds; return this; }
    /** sip:user@domain */
    public String uri() { return "sip:" + user + "@" + domain; }

    // ---------------------------------------------------------------- public operations

    /** REGISTER (true) or un-REGISTER (false); the result comes as Listener.registration. */
    public void register(boolean on) {
        run(() -> { start(); wantRegistered = on; reportNext = true; regGen++; sendRegister(on, null, regGen); return null; });
    }

    public boolean isRegistered() { return run(() -> registered); }

    /** Calls a number, user@host or sip: URI; returns the call id (the SIP Call-ID). */
    public String call(String target) {
        return run(() -> {
            start();
            String uri = target.startsWith("sip:") ? (target.contains("@") ? target : target + "@" + domain)
                    : target.contains("@") ? "sip:" + target : "sip:" + target + "@" + domain;
            Call c = new Call(SipMessage.newId("c") + "@" + localHost, true);
            c.localFrom = nameAddr(displayName, uri()) + ";tag=" + SipMessage.newId("t");
            c.remoteTo = "<" + uri + ">";
            c.remoteTarget = uri;
            c.peer = uri;
            SipMessage inv = request("INVITE", uri, c.localFrom, c.remoteTo, c.id, ++c.cseq).body("application/sdp", sdp());
            c.invite = inv;
            calls.put(c.id, c);
            setState(c, "CONNECTING", 0);
            sendRequest(inv, r -> onInviteResponse(c, r));
            return c.id;
        });
    }

    /** Answers an incoming call (200 OK with an SDP answer). */
    public boolean answer(String callId) {
        return run(() -> {
            Call c = calls.get(callId);
            if (c == null || c.out || !c.state.equals("INCOMING")) return false;
            SipMessage ok = c.invite.response(200, "OK", SipMessage.param(c.localFrom, "tag"));
            ok.add("Contact", contact()).body("application/sdp", sdp());
            send(ok);
            setState(c, "CONNECTING", 200);
            return true;
        });
    }

    /** Ends a call: BYE when established, CANCEL while calling out, 603 to a ringing incoming call. */
    public boolean hangUp(String callId) { return end(callId, 603, "Decline"); }

    /** Refuses an incoming call with 486 Busy Here; on any other call it is hangUp. */
    public boolean refuse(String callId) { return end(callId, 486, "Busy Here"); }

    /** Sends each digit of digits as SIP INFO (application/dtmf-relay) on the established call. */
    public void sendDtmf(String digits) {
        run(() -> {
            Call c = null;
            for (Call x : calls.values()) // established, or answered here and waiting for the ACK
                if (x.state.equals("CURRENT") || !x.out && x.state.equals("CONNECTING")) { c = x; break; }
            if (c != null) for (char d : digits.toCharArray()) {
                SipMessage info = request("INFO", c.remoteTarget, c.localFrom, c.remoteTo, c.id, ++c.cseq)
                        .body("application/dtmf-relay", "Signal=" + d + "\r\nDuration=160\r\n");
                sendRequest(info, r -> { });
            }
            return null;
        });
    }

    /** SUBSCRIBE to (true) or unsubscribe from (false) the presence of a URI. */
    public void subscribe(String uri, boolean on) {
        run(() -> {
            start();
            Sub s = subs.get(uri);
            if (on) {
                if (s == null) subs.put(uri, s = new Sub(uri));
                sendSubscribe(s, 600);
            } else if (s != null) {
                subs.remove(uri);
                if (s.refresh != null) s.refresh.cancel(false);
                sendSubscribe(s, 0);
            }
            return null;
        });
    }

    /** The call's details as the native core gives them (CALL_TYPE, CALL_STATE, PEER_NUMBER, DISPLAY_NAME, VIDEO_MUTED). */
    public Map<String, String> details(String callId) {
        return run(() -> {
            Map<String, String> d = new HashMap<>();
            Call c = calls.get(callId);
            if (c == null) return d;
            d.put("CALL_TYPE", c.out ? "1" : "0");
            d.put("CALL_STATE", c.shown.isEmpty() ? c.state : c.shown); // the state last reported
            d.put("PEER_NUMBER", c.peer);
            d.put("DISPLAY_NAME", c.display);
            d.put("VIDEO_MUTED", "true");
            d.put("AUDIO_MUTED", "false");
            d.put("LAST_CODE", String.valueOf(c.code));
            return d;
        });
    }

    /** The ids of the calls not yet over (a call stays listed until its OVER has been reported). */
    public List<String> calls() {
        return run(() -> {
            List<String> l = new ArrayList<>();
            for (Call c : calls.values()) if (!c.removed) l.add(c.id);
            return l;
        });
    }

    /** The DTMF digits received by INFO on a call so far. */
    public String receivedDtmf(String callId) {
        return run(() -> { Call c = calls.get(callId); return c == null ? "" : c.dtmf.toString(); });
    }

    // ---------------------------------------------------------------- test helpers

    /**
     * Everything reported so far, in order, as text: "REG <state> <code>", "INCOMING <callId> <from>",
     * "STATE <callId> <state> <code>", "BUDDY <uri> <status>", "ERROR <error> <msg>".
     */
    public List<String> events() { synchronized (events) { return new ArrayList<>(events); } }

    /** Waits for a reported event that starts with prefix; returns it, or null after ms. */
    public String awaitEvent(String prefix, long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (events) {
            while (true) {
                for (String e : events) if (e.startsWith(prefix)) return e;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try { events.wait(left); } catch (InterruptedException e) { return null; }
            }
        }
    }

    public boolean awaitRegistered(long ms) { return awaitEvent("REG REGISTERED", ms) != null; }

    /** Waits for an incoming call; returns its id or null. */
    public String awaitIncomingCall(long ms) {
        String e = awaitEvent("INCOMING ", ms);
        return e == null ? null : e.split(" ")[1];
    }

    /** Waits until the call has reached state (CONNECTING, RINGING, INCOMING, CURRENT, OVER). */
    public boolean awaitState(String callId, String state, long ms) { return awaitEvent("STATE " + callId + " " + state, ms) != null; }

    /** Waits until these digits have been received on the call. */
    public boolean awaitDtmf(String callId, String digits, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!receivedDtmf(callId).contains(digits)) {
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return true;
    }

    public void clearEvents() { synchronized (events) { events.clear(); } }

    /** Un-registers (waiting up to 2 s for the PBX), ends the calls without reports, closes the sockets. */
    public void close() {
        CompletableFuture<Void> done;
        try {
            done = run(() -> {
                closing = true;
                listener = NONE;
                for (Call c : new ArrayList<>(calls.values())) if (!c.state.equals("OVER")) end(c.id, 603, "Decline");
                for (Sub s : subs.values()) if (s.refresh != null) s.refresh.cancel(false);
                if (regTimer != null) regTimer.cancel(false);
                if (!registered || transport == null) return CompletableFuture.completedFuture(null);
                unregDone = new CompletableFuture<>();
                wantRegistered = false; regGen++;
                sendRegister(false, null, regGen);
                return unregDone;
            });
            if (Thread.currentThread() != uaThread) done.get(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
        exec.shutdownNow();
        if (transport != null) transport.close();
    }

    // ---------------------------------------------------------------- machinery

    private <T> T run(Callable<T> task) {
        try {
            if (Thread.currentThread() == uaThread) return task.call();
            return exec.submit(task).get(10, TimeUnit.SECONDS);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a Listener call later on the agent's thread (never nested inside another one). */
    private void fire(String event, Runnable r) {
        exec.execute(() -> {
            synchronized (events) { events.add(event); events.notifyAll(); }
            try { r.run(); } catch (Throwable t) { t.printStackTrace(); }
        });
    }

    /** Opens the socket (UDP) or the connection (TCP) to the PBX when there is none. */
    private void start() {
        if (transport == null) transport = new SipTransport(this::receive, "sip-ua-" + user);
        try {
            if (server == null) server = new InetSocketAddress(InetAddress.getByName(host), port);
            InetAddress addr = server.getAddress();
            if (tcp && (flow == null || !transport.isOpen(flow))) {
                flow = transport.connectTcp(server);
                localHost = flow.local().getAddress().getHostAddress();
                localPort = flow.local().getPort();
            } else if (!tcp && flow == null) {
                localPort = transport.openUdp(addr.isLoopbackAddress() ? addr : null, 0);
                try (DatagramSocket probe = new DatagramSocket()) {
                    probe.connect(server);
                    localHost = addr.isLoopbackAddress() ? addr.getHostAddress() : probe.getLocalAddress().getHostAddress();
                }
                flow = transport.udpFlow(server);
            }
        } catch (IOException e) {
            if (localHost == null) localHost = "127.0.0.1";
        }
    }

    private void receive(SipMessage m, SipTransport.Flow f) {
        try { exec.execute(() -> handle(m)); } catch (RuntimeException ignored) { } // closed
    }

    private void send(SipMessage m) {
        try {
            start();
            if (flow == null || !transport.isOpen(flow)) throw new IOException("no connection to the PBX");
            flow.send(m);
        } catch (IOException e) {
            if (m.isRequest() && !m.method.equals("ACK")) {
                SipMessage r = m.response(503, "Service Unavailable", null);
                exec.execute(() -> handle(r));
            }
        }
    }

    /** Sends a request; every response (and a 408 when none comes in time) goes to onResponse. */
    private void sendRequest(SipMessage m, Consumer<SipMessage> onResponse) {
        String b = m.branch() + " " + m.method;
        pending.put(b, onResponse);
        // This one 5 s timer is the only expiry, and send never re-sends the request. RFC 3261
        // instead retransmits over UDP, starting at T1 (500 ms) and doubling, and ends a
        // transaction only after 64*T1 (32 s).
        timeouts.put(b, exec.schedule(() -> {
            timeouts.remove(b);
            Consumer<SipMessage> h = pending.remove(b);
            if (h != null) h.accept(m.response(408, "Request Timeout", null));
        }, 5, TimeUnit.SECONDS));
        send(m);
    }

    private SipMessage request(String method, String ruri, String from, String to, String callId, int cseq) {
        return SipMessage.request(method, ruri)
                .add("Via", "SIP/2.0/" + (tcp ? "TCP " : "UDP ") + localHost + ":" + localPort + ";branch=" + SipMessage.newId("z9hG4bK") + ";rport")
                .add("Max-Forwards", "70").add("From", from).add("To", to).add("Call-ID", callId)
                .add("CSeq", cseq + " " + method).add("Contact", contact()).add("User-Agent", "sipcore-stand-in");
    }

    private String contact() { return "<sip:" + user + "@" + localHost + ":" + localPort + (tcp ? ";transport=tcp" : "") + ">"; }

    private static String nameAddr(String name, String uri) { return (name.isEmpty() ? "" : "\"" + name + "\" ") + "<" + uri + ">"; }

    private String sdp() {
        String ip = localHost.contains(":") ? "IP6 " + localHost : "IP4 " + localHost;
        return "v=0\r\no=- " + (System.currentTimeMillis() / 1000) + " 1 IN " + ip + "\r\ns=-\r\nc=IN " + ip + "\r\nt=0 0\r\n"
                + "m=audio 9 RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n";
    }

    private void handle(SipMessage m) {
        if (!m.isRequest()) {
            String b = m.branch() + " " + m.cseqMethod();
            Consumer<SipMessage> h = m.status >= 200 || m.cseqMethod().equals("INVITE") ? pending.get(b) : null;
            if (h == null) return;
            if (m.status >= 200) pending.remove(b);
            ScheduledFuture<?> t = timeouts.remove(b);
            if (t != null) t.cancel(false);
            h.accept(m);
            return;
        }
        if (closing && !m.method.equals("ACK")) { send(m.response(503, "Service Unavailable", null)); return; }
        Call c = calls.get(m.callId());
        switch (m.method) {
            case "INVITE":
                if (c == null) incomingInvite(m);
                else if (m.toTag() != null) send(m.response(200, "OK", null).add("Contact", contact()).body("application/sdp", sdp()));
                return;
            case "ACK":
                if (c != null && !c.out && c.state.equals("CONNECTING")) setState(c, "CURRENT", 200);
                return;
            case "CANCEL":
                replyInCall(m, c);
                if (c != null && c.state.equals("INCOMING")) {
                    send(c.invite.response(487, "Request Terminated", SipMessage.param(c.localFrom, "tag")));
                    setState(c, "OVER", 487);
                }
                return;
            case "BYE":
                replyInCall(m, c);
                if (c != null) setState(c, "OVER", 200);
                return;
            case "INFO":
                replyInCall(m, c);
                String sig = c == null ? null : signal(m.body);
                if (sig != null) c.dtmf.append(sig);
                return;
            case "NOTIFY":
                notifyReceived(m);
                return;
            case "OPTIONS":
                send(m.response(200, "OK", null));
                return;
            default:
                send(m.response(501, "Not Implemented", null));
        }
    }

    /** 200 to a request within a known call, 481 otherwise. */
    private void replyInCall(SipMessage m, Call c) {
        send(c == null ? m.response(481, "Call Does Not Exist", null) : m.response(200, "OK", null));
    }

    private static String signal(String body) {
        for (String line : body.split("\r?\n")) {
            String[] kv = line.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("Signal")) return kv[1].trim();
        }
        return null;
    }

    // ---- registration

    private void sendRegister(boolean on, SipMessage challenge, int gen) {
        String aor = "<sip:" + user + "@" + domain + ">";
        SipMessage m = request("REGISTER", "sip:" + domain, aor + ";tag=" + regTag, aor, regCallId, ++regCseq);
        m.set("Contact", contact() + ";expires=" + (on ? expires : 0)).add("Expires", String.valueOf(on ? expires : 0));
        if (challenge != null) authorize(m, challenge);
        sendRequest(m, r -> onRegisterResponse(r, on, challenge != null, gen));
    }

    private void onRegisterResponse(SipMessage r, boolean on, boolean authorized, int gen) {
        if (r.status < 200 || gen != regGen) return;
        if ((r.status == 401 || r.status == 407) && !authorized) { sendRegister(on, r, gen); return; }
        if (regTimer != null) { regTimer.cancel(false); regTimer = null; }
        boolean was = registered;
        if (r.status / 100 == 2) {
            registered = on;
            if (on) {
                int exp = grantedExpires(r);
                reRegisterIn(Math.max(1, exp / 2), gen);
                if (reportNext || !was) report("REGISTERED", r.status, r.reason);
            } else report("UNREGISTERED", r.status, r.reason);
            reportNext = false;
        } else {
            registered = false;
            reportNext = false;
            report(r.status == 401 || r.status == 407 || r.status == 403 ? "ERROR_AUTH" : r.status == 404 ? "ERROR_HOST"
                    : r.status == 408 || r.status == 503 ? "ERROR_NETWORK" : "ERROR_GENERIC", r.status, r.reason);
            if (on && (r.status == 408 || r.status == 503)) reRegisterIn(30, gen);
        }
        if (!on && unregDone != null) unregDone.complete(null);
    }

    /** REGISTER again after seconds, unless un-registered or registered anew meanwhile. */
    private void reRegisterIn(int seconds, int gen) {
        regTimer = exec.schedule(() -> { if (wantRegistered && gen == regGen) sendRegister(true, null, gen); }, seconds, TimeUnit.SECONDS);
    }

    private int grantedExpires(SipMessage r) {
        for (String ct : r.all("Contact")) {
            String e = SipMessage.param(ct, "expires");
            if (e != null && ct.contains(localHost + ":" + localPort)) return Integer.parseInt(e);
        }
        String e = r.get("Expires");
        return e != null ? Integer.parseInt(e.trim()) : expires;
    }

    private void report(String state, int code, String reason) {
        fire("REG " + state + " " + code, () -> listener.registration(state, code, reason));
    }

    private void authorize(SipMessage m, SipMessage challenge) {
        boolean proxy = challenge.status == 407;
        String ch = challenge.get(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
        String realm = SipMessage.authParam(ch, "realm"), nonce = SipMessage.authParam(ch, "nonce");
        String opaque = SipMessage.authParam(ch, "opaque"), qop = SipMessage.authParam(ch, "qop");
        String ha1 = hash != null && !hash.isEmpty() && (password.isEmpty() || password.equals("0")) ? hash
                : SipMessage.md5(user + ":" + realm + ":" + password);
        // The challenge's algorithm parameter is never read, so the credentials always say MD5 and
        // HA1 is always the plain MD5 form. An MD5-sess (RFC 2617) or SHA-256 (RFC 8760) challenge
        // is therefore answered as if it were MD5.
        String a = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + m.uri + "\", algorithm=MD5";
        if (qop != null && qop.contains("auth")) {
            String cnonce = SipMessage.newId("n");
            String resp = SipMessage.digest(ha1, m.method, m.uri, nonce, "00000001", cnonce, "auth");
            a += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\"" + resp + "\"";
        } else a += ", response=\"" + SipMessage.digest(ha1, m.method, m.uri, nonce, null, null, null) + "\"";
        if (opaque != null) a += ", opaque=\"" + opaque + "\"";
        m.add(proxy ? "Proxy-Authorization" : "Authorization", a);
    }

    // ---- calls

    private void setState(Call c, String state, int code) {
        if (c.state.equals("OVER")) return;
        c.state = state;
        c.code = code;
        fire("STATE " + c.id + " " + state + " " + code, () -> {
            c.shown = state;
            listener.callState(c.id, state, code);
            if (state.equals("OVER")) c.removed = true;
        });
    }

    private void incomingInvite(SipMessage m) {
        Call c = new Call(m.callId(), false);
        c.invite = m;
        c.localFrom = m.get("To") + ";tag=" + SipMessage.newId("t");
        c.remoteTo = m.get("From");
        c.remoteTarget = SipMessage.uriOf(m.all("Contact").isEmpty() ? m.get("From") : m.get("Contact"));
        String from = SipMessage.uriOf(m.get("From")), name = SipMessage.displayOf(m.get("From"));
        c.peer = name.isEmpty() ? from : name + " <" + from + ">";
        c.display = name.isEmpty() ? "unknown" : name;
        Map<String, String> audio = new HashMap<>();
        audio.put("MEDIA_TYPE", "MEDIA_TYPE_AUDIO");
        audio.put("ENABLED", "true");
        audio.put("MUTED", "false");
        audio.put("SOURCE", "");
        audio.put("LABEL", "audio_0");
        c.media = new ArrayList<>(Collections.singletonList(audio));
        calls.put(c.id, c);
        send(m.response(180, "Ringing", SipMessage.param(c.localFrom, "tag")).add("Contact", contact()));
        c.state = "INCOMING";
        String fromHeader = m.get("From");
        fire("INCOMING " + c.id + " " + from, () -> {
            c.shown = "INCOMING";
            listener.incomingCall(c.id, fromHeader, c.media);
        });
    }

    private void onInviteResponse(Call c, SipMessage r) {
        if (c.state.equals("OVER")) {
            if (r.status / 100 == 2) { // answered while we were cancelling: confirm and end it
                c.remoteTo = r.get("To");
                c.remoteTarget = r.all("Contact").isEmpty() ? c.remoteTarget : SipMessage.uriOf(r.get("Contact"));
                sendAck(c, r);
                sendRequest(request("BYE", c.remoteTarget, c.localFrom, c.remoteTo, c.id, ++c.cseq), x -> { });
            } else if (r.status >= 300) sendAck(c, r);
            return;
        }
        if (r.status < 200) {
            if (r.status >= 180 && !c.state.equals("RINGING")) setState(c, "RINGING", r.status);
            return;
        }
        c.remoteTo = r.get("To");
        if (r.status < 300) {
            if (!r.all("Contact").isEmpty()) c.remoteTarget = SipMessage.uriOf(r.get("Contact"));
            String name = SipMessage.displayOf(c.remoteTo);
            if (!name.isEmpty()) c.display = name;
            sendAck(c, r);
            setState(c, "CURRENT", r.status);
        } else {
            sendAck(c, r);
            setState(c, "OVER", r.status);
        }
    }

    private void sendAck(Call c, SipMessage r) {
        boolean ok = r.status / 100 == 2;
        SipMessage ack = request("ACK", ok ? c.remoteTarget : c.invite.uri, c.localFrom, r.get("To"), c.id, c.invite.cseq());
        if (!ok) ack.set("Via", c.invite.get("Via"));
        ack.remove("Contact");
        send(ack);
    }

    private boolean end(String callId, int declineCode, String declineReason) {
        return run(() -> {
            Call c = calls.get(callId);
            if (c == null || c.state.equals("OVER")) return false;
            int code = 200;
            if (c.out && !c.state.equals("CURRENT")) {
                SipMessage cancel = SipMessage.request("CANCEL", c.invite.uri);
                cancel.add("Via", c.invite.get("Via")).add("Max-Forwards", "70").add("From", c.invite.get("From"))
                        .add("To", c.invite.get("To")).add("Call-ID", c.id).add("CSeq", c.invite.cseq() + " CANCEL");
                sendRequest(cancel, r -> { }); // shares the INVITE's branch; told apart by CSeq
                code = 487;
            } else if (!c.out && c.state.equals("INCOMING")) {
                send(c.invite.response(declineCode, declineReason, SipMessage.param(c.localFrom, "tag")));
                code = declineCode;
            } else {
                sendRequest(request("BYE", c.remoteTarget, c.localFrom, c.remoteTo, c.id, ++c.cseq), r -> { });
            }
            setState(c, "OVER", code);
            return true;
        });
    }

    // ---- presence

    private void sendSubscribe(Sub s, int exp) {
        String aor = "<" + uri() + ">";
        SipMessage m = request("SUBSCRIBE", s.uri, aor + ";tag=" + s.tag, s.remoteTo, s.callId, ++s.cseq)
                .add("Event", "presence").add("Accept", "application/pidf+xml").add("Expires", String.valueOf(exp));
        sendRequest(m, r -> {
            if (r.status < 200) return;
            if (r.status < 300) {
                if (r.toTag() != null) s.remoteTo = r.get("To");
                String e = r.get("Expires");
                int granted = e == null ? exp : Integer.parseInt(e.trim());
                if (exp > 0 && granted > 0 && subs.get(s.uri) == s)
                    s.refresh = exec.schedule(() -> { if (subs.get(s.uri) == s) sendSubscribe(s, exp); }, Math.max(1, granted / 2), TimeUnit.SECONDS);
            } else if (exp > 0) {
                if (subs.get(s.uri) == s) subs.remove(s.uri);
                String err = r.status + "/" + r.reason;
                fire("ERROR " + err + " " + s.uri, () -> listener.serverError(err, s.uri));
            }
        });
    }

    private void notifyReceived(SipMessage m) {
        Sub s = null;
        for (Sub x : subs.values()) if (x.callId.equals(m.callId())) s = x;
        send(m.response(s == null ? 481 : 200, s == null ? "Subscription Does Not Exist" : "OK", null));
        if (s == null) return;
        String state = m.get("Subscription-State");
        if (state != null && state.trim().startsWith("terminated")) { subs.remove(s.uri); return; }
        String body = m.body.replaceAll("\\s", "");
        // Presence is found by plain text search on the body with all whitespace removed, so only
        // an unprefixed basic element counts. A PIDF (RFC 3863) body whose basic element carries a
        // namespace prefix gives -1, "Unknown", even though an XML reader would find its status.
        int status = body.contains("<basic>open</basic>") ? 1 : body.contains("<basic>closed</basic>") ? 0 : -1;
        String uri = s.uri, note = status == 1 ? "Online" : status == 0 ? "Offline" : "Unknown";
        fire("BUDDY " + uri + " " + status, () -> listener.buddy(uri, status, note));
    }
}
