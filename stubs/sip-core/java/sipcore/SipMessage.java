// Part of the test stand-in for the native SIP core (library "sip_core_bindings"), which is not
// rebuilt: a plain SIP message (RFC 3261 text form) shared by the stand-in user agent and the PBX.
package sipcore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** One SIP request or response: start line, ordered headers, text body. */
public final class SipMessage {
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() & 0xffffff);

    public String method, uri;        // request
    public int status; public String reason; // response
    public final List<String[]> headers = new ArrayList<>();
    public String body = "";

    public boolean isRequest() { return method != null; }

    public static SipMessage request(String method, String uri) {
        SipMessage m = new SipMessage(); m.method = method; m.uri = uri; return m;
    }

    /** A response to this request with Via, From, To, Call-ID and CSeq copied; toTag added when To has none. */
    public SipMessage response(int code, String reason, String toTag) {
        SipMessage r = new SipMessage(); r.status = code; r.reason = reason;
        for (String v : all("Via")) r.add("Via", v);
        r.add("From", get("From"));
        String to = get("To");
        r.add("To", toTag != null && param(to, "tag") == null ? to + ";tag=" + toTag : to);
        r.add("Call-ID", get("Call-ID"));
        r.add("CSeq", get("CSeq"));
        return r;
    }

    public String get(String name) {
        for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
        return null;
    }

    public List<String> all(String name) {
        List<String> l = new ArrayList<>();
        for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) l.add(h[1]);
        return l;
    }

    public SipMessage add(String name, String value) { headers.add(new String[]{name, value}); return this; }

    public SipMessage set(String name, String value) { remove(name); return add(name, value); }

    public void remove(String name) { headers.removeIf(h -> h[0].equalsIgnoreCase(name)); }

    /** Adds a header in front of the others (a proxy's Via). */
    public void push(String name, String value) { headers.add(0, new String[]{name, value}); }

    /** Removes the first header of that name. */
    public void pop(String name) {
        for (int i = 0; i < headers.size(); i++) if (headers.get(i)[0].equalsIgnoreCase(name)) { headers.remove(i); return; }
    }

    public String callId() { return get("Call-ID"); }
    public String cseqMethod() { String c = get("CSeq"); return c == null ? "" : c.trim().split("\\s+")[1]; }
    public int cseq() { String c = get("CSeq"); return c == null ? 0 : Integer.parseInt(c.trim().split("\\s+")[0]); }
    public String fromTag() { return param(get("From"), "tag"); }
    public String toTag() { return param(get("To"), "tag"); }
    public String branch() { return param(get("Via"), "branch"); }

    public SipMessage body(String type, String text) {
        remove("Content-Type");
        if (type != null) add("Content-Type", type);
        body = text == null ? "" : text;
        return this;
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(isRequest() ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + status + " " + reason).append("\r\n");
        for (String[] h : headers) if (!h[0].equalsIgnoreCase("Content-Length")) b.append(h[0]).append(": ").append(h[1]).append("\r\n");
        b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
        return b.toString();
    }

    public byte[] bytes() { return toString().getBytes(StandardCharsets.UTF_8); }

    /** Parses the text of one whole message (headers and body); null when it is not SIP. */
    public static SipMessage parse(String text) {
        int end = text.indexOf("\r\n\r\n");
        String head = end < 0 ? text : text.substring(0, end);
        String[] lines = head.split("\r\n");
        SipMessage m = new SipMessage();
        String[] first = lines[0].split(" ", 3);
        if (first.length < 3) return null;
        if (first[0].startsWith("SIP/")) { m.status = Integer.parseInt(first[1]); m.reason = first[2]; }
        else if (first[2].startsWith("SIP/")) { m.method = first[0]; m.uri = first[1]; }
        else return null;
        for (int i = 1; i < lines.length; i++) {
            String l = lines[i];
            if ((l.startsWith(" ") || l.startsWith("\t")) && !m.headers.isEmpty()) {
                String[] h = m.headers.get(m.headers.size() - 1); h[1] = h[1] + " " + l.trim(); continue;
            }
            int c = l.indexOf(':');
            if (c <= 0) continue;
            String name = fullName(l.substring(0, c).trim());
            String value = l.substring(c + 1).trim();
            // Only these three headers are split at top-level commas. RFC 3261 also lets other
            // comma-list headers such as Route or Allow be combined into one line, and here those
            // keep the whole list as a single value.
            if (name.equalsIgnoreCase("Via") || name.equalsIgnoreCase("Contact") || name.equalsIgnoreCase("Record-Route")) {
                for (String part : splitComma(value)) m.add(name, part);
            } else m.add(name, value);
        }
        m.body = end < 0 ? "" : text.substring(end + 4);
        return m;
    }

    private static String fullName(String n) {
        // Only the listed compact names are expanded. The RFC 3261 compact forms e
        // (Content-Encoding) and s (Subject) are not mapped, so they stay as one-letter header
        // names.
        switch (n.length() == 1 ? Character.toLowerCase(n.charAt(0)) : ' ') {
            case 'v': return "Via"; case 'f': return "From"; case 't': return "To"; case 'i': return "Call-ID";
            case 'm': return "Contact"; case 'l': return "Content-Length"; case 'c': return "Content-Type";
            case 'o': return "Event"; case 'k': return "Supported";
            default: return n;
        }
    }

    private static List<String> splitComma(String v) {
        List<String> l = new ArrayList<>();
        int depth = 0, start = 0; boolean q = false;
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (ch == '"') q = !q;
            else if (!q && ch == '<') depth++;
            else if (!q && ch == '>') depth--;
            else if (!q && depth == 0 && ch == ',') { l.add(v.substring(start, i).trim()); start = i + 1; }
        }
        l.add(v.substring(start).trim());
        return l;
    }

    // ---- small helpers on header values and URIs ----

    /** A ";name=value" parameter of a header value (outside the <uri>); null when absent. */
    public static String param(String header, String name) {
        if (header == null) return null;
        int gt = header.lastIndexOf('>');
        for (String p : header.substring(gt + 1).split(";")) {
            String[] kv = p.trim().split("=", 2);
            if (kv[0].trim().equalsIgnoreCase(name)) return kv.length > 1 ? kv[1].trim().replace("\"", "") : "";
        }
        return null;
    }

    /** A parameter of a Digest challenge or credentials header (realm, nonce, response, ...). */
    public static String authParam(String header, String name) {
        if (header == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[\\s,])" + name + "\\s*=\\s*(\"([^\"]*)\"|[^\\s,]+)",
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(header.replaceFirst("(?i)^\\s*Digest\\s+", " "));
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    /** The URI of a name-addr ("Name" <sip:a@b>;tag=x → sip:a@b). */
    public static String uriOf(String nameAddr) {
        if (nameAddr == null) return null;
        int lt = nameAddr.indexOf('<');
        if (lt >= 0) return nameAddr.substring(lt + 1, nameAddr.indexOf('>', lt));
        int sc = nameAddr.indexOf(';');
        return (sc >= 0 ? nameAddr.substring(0, sc) : nameAddr).trim();
    }

    /** The display name of a name-addr, unquoted; "" when none. */
    public static String displayOf(String nameAddr) {
        int lt = nameAddr == null ? -1 : nameAddr.indexOf('<');
        return lt <= 0 ? "" : nameAddr.substring(0, lt).trim().replace("\"", "");
    }

    /** sip:user@host:port;x → user ("" when there is no user part). */
    public static String userOf(String uri) {
        String u = stripScheme(uri);
        int at = u.indexOf('@');
        return at < 0 ? "" : u.substring(0, at);
    }

    /** sip:user@host:port;x → host (no port). */
    public static String hostOf(String uri) {
        String u = stripScheme(uri);
        u = u.substring(u.indexOf('@') + 1);
        int sc = u.indexOf(';'); if (sc >= 0) u = u.substring(0, sc);
        if (u.startsWith("[")) return u.substring(0, u.indexOf(']') + 1);
        int c = u.indexOf(':');
        return c >= 0 ? u.substring(0, c) : u;
    }

    private static String stripScheme(String uri) {
        String u = uriOf(uri);
        if (u.startsWith("sip:")) u = u.substring(4); else if (u.startsWith("sips:")) u = u.substring(5); else if (u.startsWith("tel:")) u = u.substring(4);
        return u;
    }

    public static String newId(String prefix) {
        return prefix + Long.toHexString(SEQ.incrementAndGet()) + Long.toHexString(System.nanoTime() & 0xfffff);
    }

    public static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The digest response (RFC 2617) for a known HA1; qop null: the form without qop (nc and cnonce unused). */
    public static String digest(String ha1, String method, String uri, String nonce, String nc, String cnonce, String qop) {
        return md5(ha1 + ":" + nonce + ":" + (qop == null ? "" : nc + ":" + cnonce + ":" + qop + ":") + md5(method + ":" + uri));
    }
}
