// Stand-in for the cloud PBX's web API (personal account), test-only: HTTPS on loopback, base path /webapi,
// serving the requests the app's helper/http classes make, from the Store. A small HTTP/1.1 server of its own
// (one request per connection) so that header names go out exactly as written (Set-Cookie).
package pbx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import pbx.Store.Call;
import pbx.Store.ContactGroup;
import pbx.Store.Contact;
import pbx.Store.Group;
import pbx.Store.MediaFile;
import pbx.Store.Phone;
import pbx.Store.User;
import sipcore.SipMessage;

public class WebApiServer {
    /** Lifetime of an access token (JWT exp). */
    private static final int TOKEN_LIFETIME_SEC = 3600;
    /** Failed logins of one login@domain after which a captcha is asked. */
    public static final int CAPTCHA_AFTER = 3;

    private final Store store;
    private SSLServerSocket server;
    private ExecutorService pool;
    private int port;
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();

    public WebApiServer(Store store) { this.store = store; }

    public int start(String host, int port, SSLContext ssl) throws IOException {
        server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
        this.port = server.getLocalPort();
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "pbx-webapi"); t.setDaemon(true); return t; });
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    try {
                        pool.execute(() -> serve(s));
                    } catch (java.util.concurrent.RejectedExecutionException stopped) {
                        s.close();
                    }
                } catch (IOException e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
        }, "pbx-webapi-accept");
        accept.start();
        return this.port;
    }

    public void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        if (pool != null) pool.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP/1.1

    static final class Req {
        String method, path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];
        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    static final class Res {
        int code = 200;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        Res json(int code, Object json) {
            this.code = code;
            headers.put("Content-Type", "application/json; charset=utf-8");
            body = json.toString().getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    /** A refused request: {"errors":{field: message, ...}}. */
    static final class Fail extends RuntimeException {
        final int code;
        final JsonObject errors = new JsonObject();
        Fail(int code, String field, String message) { super(message); this.code = code; errors.addProperty(field, message); }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            Req r = new Req();
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] rl = line.split(" ");
            r.method = rl[0];
            String target = rl[1];
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) r.query = form(target.substring(q + 1));
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) r.headers.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(r.headers.get("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            r.body = readBody(in, r.headers);
            Res res = new Res();
            try {
                handle(r, res);
            } catch (Fail f) {
                res = failure(f);
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = failure(new Fail(500, "server", String.valueOf(e)));
            }
            StringBuilder h = new StringBuilder("HTTP/1.1 " + res.code + " " + reason(res.code) + "\r\n");
            for (Map.Entry<String, String> e : res.headers.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            h.append("Content-Length: ").append(res.body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(h.toString().getBytes(StandardCharsets.UTF_8));
            if (!"HEAD".equals(r.method)) out.write(res.body);
            out.flush();
        } catch (IOException e) {
            // client went away or TLS handshake refused
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            int n;
            while ((n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                b.write(in.readNBytes(n));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) { }
        } else if (headers.containsKey("Content-Length")) {
            b.write(in.readNBytes(Integer.parseInt(headers.get("Content-Length"))));
        }
        return b.toByteArray();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Error";
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8),
                    e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Res failure(Fail f) {
        JsonObject o = new JsonObject();
        o.add("errors", f.errors);
        return new Res().json(f.code, o);
    }

    private static JsonObject jsonBody(Req r) {
        try {
            JsonElement e = new JsonParser().parse(r.text());
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) { }
        throw new Fail(400, "body", "Ожидается объект JSON");
    }

    // ---------------------------------------------------------------- routes

    private static final Pattern USER = Pattern.compile("/user/([^/]+)(/.*)");
    private static final Pattern MEDIA = Pattern.compile("/mediafiles/([^/]+)");
    private static final Pattern RECORD = Pattern.compile("/call_history/([^/]+)/record");
    private static final Pattern RULE = Pattern.compile("/redirection/([^/]+)");

    private void handle(Req r, Res res) {
        if (!r.path.startsWith("/webapi")) throw new Fail(404, "path", "Нет такого адреса");
        String p = r.path.substring("/webapi".length());
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        String m = r.method;
        Matcher x;
        if (p.equals("/auth") && m.equals("POST")) auth(r, res);
        else if (p.equals("/auth/refresh_token") && m.equals("POST")) refresh(r, res);
        else if (p.equals("/auth/by_hash_key") && m.equals("POST")) byHashKey(r, res);
        else if (p.equals("/domain/contacts/users") && m.equals("GET")) res.json(200, domainUsers(authed(r)));
        else if (p.equals("/domain/contacts") && m.equals("GET")) res.json(200, contactGroups(store.domainContacts(authed(r).domain)));
        else if (p.equals("/mediafiles") && m.equals("POST")) uploadMedia(r, res);
        else if (p.equals("/device") && m.equals("POST")) device(r, res);
        else if (p.isEmpty() && m.equals("POST")) contactsGate(r, res);
        else if ((x = MEDIA.matcher(p)).matches() && (m.equals("GET") || m.equals("DELETE"))) media(r, res, x.group(1));
        else if ((x = USER.matcher(p)).matches()) {
            User u = authed(r);
            if (!u.id.equals(x.group(1))) throw new Fail(403, "user", "Нет доступа к чужому пользователю");
            userRoute(r, res, u, x.group(2));
        } else throw new Fail(404, "path", "Нет такого адреса");
    }

    private void userRoute(Req r, Res res, User u, String p) {
        String m = r.method;
        Matcher x;
        if (p.equals("/settings") && m.equals("GET")) res.json(200, settings(u));
        else if (p.equals("/settings") && m.equals("PUT")) res.json(200, putSettings(u, jsonBody(r)));
        else if (p.equals("/settings/login_password") && m.equals("PATCH")) res.json(200, loginPassword(u, form(r.text())));
        else if (p.equals("/contacts") && m.equals("GET")) res.json(200, contactGroups(u.contacts));
        else if (p.equals("/call_history") && m.equals("GET")) res.json(200, history(u, r.query));
        else if ((x = RECORD.matcher(p)).matches() && m.equals("GET")) record(r, res, u, x.group(1));
        else if (p.equals("/redirection") && m.equals("GET")) res.json(200, rules(u));
        else if (p.equals("/redirection") && m.equals("POST")) res.json(200, newRule(u, jsonBody(r)));
        else if ((x = RULE.matcher(p)).matches() && m.equals("PUT")) res.json(200, editRule(u, x.group(1), jsonBody(r)));
        else if ((x = RULE.matcher(p)).matches() && m.equals("DELETE")) res.json(200, deleteRule(u, x.group(1)));
        else throw new Fail(404, "path", "Нет такого адреса");
    }

    // ---------------------------------------------------------------- auth

    private void auth(Req r, Res res) {
        Map<String, String> f = form(r.text());
        String login = f.getOrDefault("username", ""), password = f.getOrDefault("password", ""),
                domain = f.getOrDefault("domain", "");
        String key = login.toLowerCase() + "@" + domain.toLowerCase();
        synchronized (captchas) {
            String expected = captchas.get(key);
            if (expected != null && !expected.equals(f.get("captcha")))
                throw captchaFail(key, "captcha", "Неверный код с картинки");
            User u = store.user(login, domain);
            if (u == null || !u.password.equals(password)) {
                int n = failures.merge(key, 1, Integer::sum);
                if (n >= CAPTCHA_AFTER) throw captchaFail(key, "password", "Неверный логин или пароль");
                captchas.remove(key);
                throw new Fail(401, "password", "Неверный логин или пароль");
            }
            failures.remove(key);
            captchas.remove(key);
            res.json(200, loginReply(r, res, u));
        }
    }

    private Fail captchaFail(String key, String field, String message) {
        String text = String.valueOf(10000 + new java.util.Random().nextInt(90000));
        captchas.put(key, text);
        Fail f = new Fail(401, field, message);
        f.errors.addProperty("captcha_image", "data:image/png;base64," + Base64.getEncoder().encodeToString(captchaPng(text)));
        return f;
    }

    /** The text the server now expects as captcha for login@domain, or null (for tests: a human reads the image). */
    public String expectedCaptcha(String login, String domain) {
        synchronized (captchas) { return captchas.get(login.toLowerCase() + "@" + domain.toLowerCase()); }
    }

    private JsonObject loginReply(Req r, Res res, User u) {
        res.headers.put("Set-Cookie", "PBXADMIN=" + store.newSession(u) + "; Path=/; Secure; HttpOnly");
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("token", jwt(r, u));
        o.addProperty("refresh_token", store.newRefreshToken(u));
        return o;
    }

    private void refresh(Req r, Res res) {
        User u = store.takeRefreshToken(form(r.text()).getOrDefault("refresh_token", ""));
        if (u == null) throw new Fail(401, "refresh_token", "Токен обновления недействителен");
        res.json(200, loginReply(r, res, u));
    }

    private void byHashKey(Req r, Res res) {
        JsonObject b = jsonBody(r);
        User u = b.has("hash_key") ? store.takeQrKey(b.get("hash_key").getAsString()) : null;
        if (u == null) throw new Fail(401, "hash_key", "Ключ недействителен");
        JsonObject o = loginReply(r, res, u);
        o.addProperty("hash", Store.ha1(u));
        res.json(200, o);
    }

    /** JWT (HS256). Its payload is kept to ASCII without '>', '?', '~' and padded to whole Base64 groups,
     *  so the base64url text is also plain Base64 ('-', '_' and '=' never appear). */
    private String jwt(Req r, User u) {
        String host = r.headers.getOrDefault("Host", "localhost:" + port);
        long now = System.currentTimeMillis() / 1000;
        JsonObject p = new JsonObject();
        p.addProperty("iss", "https://" + host + "/webapi");
        p.addProperty("sub", u.id);
        p.addProperty("iat", now);
        p.addProperty("exp", now + TOKEN_LIFETIME_SEC);
        p.addProperty("user_id", u.id);
        p.addProperty("domain_name", u.domain);
        p.addProperty("user_name", u.login);
        p.addProperty("user_display_name", u.displayName == null ? u.login : u.displayName);
        StringBuilder json = new StringBuilder();
        for (char c : p.toString().toCharArray())
            json.append(c > 0x7d || c == '>' || c == '?' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        while (json.length() % 3 != 0) json.append(' ');
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(json.toString().getBytes(StandardCharsets.US_ASCII));
        return head + "." + body + "." + b64.encodeToString(hmac(head + "." + body));
    }

    private byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(store.secret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(s.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The user a request comes from: the PBXADMIN cookie, else a valid Bearer token. */
    private User authed(Req r) {
        String cookie = r.headers.get("Cookie");
        if (cookie != null)
            for (String c : cookie.split(";")) {
                c = c.trim();
                if (c.startsWith("PBXADMIN=")) {
                    User u = store.sessionUser(c.substring("PBXADMIN=".length()));
                    if (u != null) return u;
                }
            }
        String a = r.headers.get("Authorization");
        if (a != null && a.startsWith("Bearer ")) {
            String[] t = a.substring(7).trim().split("\\.");
            if (t.length == 3 && Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(t[0] + "." + t[1])).equals(t[2])) {
                JsonObject p = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(t[1]), StandardCharsets.US_ASCII)).getAsJsonObject();
                User u = store.userById(p.get("sub").getAsString());
                if (u != null && p.get("exp").getAsLong() > System.currentTimeMillis() / 1000) return u;
            }
        }
        throw new Fail(401, "auth", "Требуется авторизация");
    }

    // ---------------------------------------------------------------- settings

    private JsonObject settings(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("login", u.login);
        o.addProperty("pin", u.pin);
        o.addProperty("displayName", u.displayName);
        o.addProperty("position", u.position);
        o.addProperty("numberExt", u.numberExt);
        o.addProperty("email", u.email);
        o.addProperty("sendType", u.sendType);
        o.addProperty("callRestrictions", u.callRestrictions);
        o.addProperty("recording", u.recording);
        o.addProperty("isOperator", u.isOperator);
        o.addProperty("voicemailEnabled", u.voicemailEnabled);
        o.add("voicemailPrompt", mediaSlot(u, "u_v"));
        o.add("greeting", mediaSlot(u, "u_g"));
        o.add("ringtone", mediaSlot(u, "u_r"));
        return o;
    }

    private JsonObject mediaSlot(User u, String type) {
        JsonObject o = new JsonObject();
        MediaFile f = store.mediaFile(u.media.get(type));
        if (f != null) {
            o.addProperty("mediaType", type);
            o.addProperty("name", f.name);
            o.addProperty("hash", f.hash);
        }
        return o;
    }

    /** Only what a user may change: displayName, position, email, sendType, voicemailEnabled. */
    private JsonObject putSettings(User u, JsonObject b) {
        synchronized (store) {
            String email = b.has("email") && !b.get("email").isJsonNull() ? b.get("email").getAsString() : u.email;
            if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+"))
                throw new Fail(400, "email", "Неверный адрес почты");
            String sendType = b.has("sendType") ? b.get("sendType").getAsString() : u.sendType;
            if (!sendType.equals("no") && !sendType.equals("link")) throw new Fail(400, "sendType", "Неверный способ отправки");
            int vm = b.has("voicemailEnabled") ? b.get("voicemailEnabled").getAsInt() : u.voicemailEnabled;
            if (vm != 0 && vm != 1) throw new Fail(400, "voicemailEnabled", "Допустимо 0 или 1");
            if (b.has("displayName") && !b.get("displayName").isJsonNull()) u.displayName = b.get("displayName").getAsString();
            if (b.has("position")) u.position = b.get("position").isJsonNull() ? null : b.get("position").getAsString();
            u.email = email;
            u.sendType = sendType;
            u.voicemailEnabled = vm;
            store.save();
            return settings(u);
        }
    }

    private JsonObject loginPassword(User u, Map<String, String> f) {
        synchronized (store) {
            String name = f.getOrDefault("name", u.login), password = f.getOrDefault("password", "");
            if (!u.password.equals(f.get("password_current"))) throw new Fail(400, "password_current", "Неверный текущий пароль");
            if (password.isEmpty()) throw new Fail(400, "password", "Пароль не может быть пустым");
            if (!password.equals(f.get("password_confirm"))) throw new Fail(400, "password_confirm", "Пароли не совпадают");
            if (name.isEmpty() || (!name.equals(u.login) && store.user(name, u.domain) != null))
                throw new Fail(400, "name", "Логин занят");
            u.login = name;
            u.password = password;
            store.save();
            return settings(u);
        }
    }

    // ---------------------------------------------------------------- contacts

    private JsonArray domainUsers(User me) {
        JsonArray a = new JsonArray();
        for (Group g : store.groups(me.domain)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", g.id);
            o.addProperty("name", g.name);
            o.addProperty("pin", g.pin);
            JsonArray users = new JsonArray();
            for (String id : g.members) {
                User u = store.userById(id);
                if (u == null) continue;
                JsonObject j = new JsonObject();
                j.addProperty("id", u.id);
                j.addProperty("name", u.login);
                j.addProperty("pin", u.pin);
                j.addProperty("displayName", u.displayName);
                JsonArray numbers = new JsonArray();
                for (String n : u.numbers) numbers.add(n);
                j.add("numbers", numbers);
                users.add(j);
            }
            o.add("users", users);
            a.add(o);
        }
        return a;
    }

    private static JsonArray contactGroups(List<ContactGroup> groups) {
        JsonArray a = new JsonArray();
        for (ContactGroup g : groups) {
            JsonObject o = new JsonObject();
            o.addProperty("id", g.id);
            o.addProperty("name", g.name);
            JsonArray cs = new JsonArray();
            for (Contact c : g.contacts) {
                JsonObject j = new JsonObject();
                j.addProperty("id", c.id);
                j.addProperty("name", c.name);
                JsonArray ns = new JsonArray();
                for (Phone p : c.numbers) {
                    JsonObject n = new JsonObject();
                    n.addProperty("number", p.number);
                    n.addProperty("numberType", p.numberType);
                    ns.add(n);
                }
                j.add("numbers", ns);
                cs.add(j);
            }
            o.add("contacts", cs);
            a.add(o);
        }
        return a;
    }

    // ---------------------------------------------------------------- call history

    /** direction: 0 all, 1 incoming (answered and missed), 2 outgoing, 3 missed; dateStart..dateEnd (yyyy-MM-dd,
     *  whole days, local time); search: part of the number ("0" or empty = none); offset, pageSize. Newest first. */
    private JsonObject history(User u, Map<String, String> q) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long from, to;
        try {
            from = q.containsKey("dateStart") ? day.parse(q.get("dateStart")).getTime() : 0;
            to = q.containsKey("dateEnd") ? day.parse(q.get("dateEnd")).getTime() + 86400000L : Long.MAX_VALUE;
        } catch (ParseException e) {
            throw new Fail(400, "date", "Дата в виде ГГГГ-ММ-ДД");
        }
        int dir = Integer.parseInt(q.getOrDefault("direction", "0"));
        String search = q.getOrDefault("search", "0");
        int offset = Integer.parseInt(q.getOrDefault("offset", "0")), size = Integer.parseInt(q.getOrDefault("pageSize", "10"));
        List<Call> found = new ArrayList<>();
        synchronized (store) {
            for (Call c : u.history) {
                boolean in = c.direction.startsWith(Store.IN), missed = c.direction.equals(Store.MISSED);
                if (c.startMs < from || c.startMs >= to) continue;
                if ((dir == 1 && !in) || (dir == 2 && (in || c.direction.equals(Store.CONFERENCE))) || (dir == 3 && !missed)) continue;
                if (!search.equals("0") && !search.isEmpty() && !c.callerNumber.contains(search)) continue;
                found.add(c);
            }
        }
        found.sort(Comparator.comparingLong((Call c) -> c.startMs).reversed());
        JsonArray data = new JsonArray();
        for (int i = offset; i < found.size() && i < offset + size; i++) {
            Call c = found.get(i);
            JsonObject o = new JsonObject(), d = new JsonObject(), ab = new JsonObject();
            o.addProperty("id", c.id);
            JsonArray da = new JsonArray();
            d.addProperty("title", c.direction);
            da.add(d);
            o.add("direction", da);
            o.addProperty("dateTime", full.format(c.startMs));
            ab.addProperty("callerNumber", c.callerNumber);
            o.add("abonent", ab);
            long s = c.durationSec;
            o.addProperty("duration", s >= 3600 ? s / 3600 + " ч " + s % 3600 / 60 + " мин " + s % 60 + " сек"
                    : s >= 60 ? s / 60 + " мин " + s % 60 + " сек" : s + " сек");
            if (c.recordId != null) {
                JsonObject rec = new JsonObject();
                rec.addProperty("id", c.recordId);
                o.add("record", rec);
            }
            data.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.addProperty("total", found.size());
        return o;
    }

    private void record(Req r, Res res, User u, String callId) {
        Call call = null;
        synchronized (store) { for (Call c : u.history) if (c.id.equals(callId)) call = c; }
        if (call == null || call.record == null) throw new Fail(404, "record", "Записи нет");
        if ("json".equals(r.query.get("format"))) {
            JsonObject o = new JsonObject();
            o.addProperty("data", call.record);
            res.json(200, o);
        } else {
            res.headers.put("Content-Type", "audio/wav");
            res.body = Base64.getMimeDecoder().decode(call.record);
        }
    }

    // ---------------------------------------------------------------- media files

    private static final Map<String, String> SLOTS = Map.of("u_g", "greeting", "u_v", "voicemailPrompt", "u_r", "ringtone");

    private void uploadMedia(Req r, Res res) {
        User u = authed(r);
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.headers.getOrDefault("Content-Type", ""));
        if (!b.find()) throw new Fail(400, "body", "Ожидается multipart/form-data");
        Map<String, Part> parts = multipart(r.body, b.group(1));
        String type = parts.containsKey("media_type") ? parts.get("media_type").text() : "";
        if (!SLOTS.containsKey(type)) throw new Fail(400, "media_type", "Неизвестный тип файла");
        if (parts.containsKey("object_id") && !parts.get("object_id").text().equals(u.id))
            throw new Fail(403, "object_id", "Нет доступа к чужому пользователю");
        Part file = parts.get("file");
        if (file == null || file.filename == null || file.data.length == 0) throw new Fail(400, "file", "Нет файла");
        MediaFile f = new MediaFile();
        f.hash = SipMessage.md5(Store.randomHex(8) + file.filename);
        f.mediaType = type;
        f.objectId = u.id;
        f.name = file.filename;
        f.contentType = file.contentType;
        f.data = Base64.getEncoder().encodeToString(file.data);
        synchronized (store) {
            String old = u.media.get(type);
            if (old != null) store.removeMedia(old);
            u.media.put(type, f.hash);
            store.putMedia(f);
        }
        JsonObject o = new JsonObject();
        o.addProperty("hash", f.hash);
        o.addProperty("name", f.name);
        o.addProperty("mediaType", type);
        res.json(200, o);
    }

    private void media(Req r, Res res, String hash) {
        User u = authed(r);
        MediaFile f = store.mediaFile(hash);
        if (f == null) throw new Fail(404, "hash", "Файл не найден");
        if (!f.objectId.equals(u.id)) throw new Fail(403, "hash", "Нет доступа к чужому файлу");
        if (r.method.equals("DELETE")) {
            store.removeMedia(hash);
            res.json(200, new JsonObject());
        } else if ("json".equals(r.query.get("format"))) {
            JsonObject o = new JsonObject();
            o.addProperty("data", f.data);
            o.addProperty("name", f.name);
            o.addProperty("mediaType", f.mediaType);
            res.json(200, o);
        } else {
            res.headers.put("Content-Type", f.contentType == null ? "application/octet-stream" : f.contentType);
            res.body = Base64.getDecoder().decode(f.data);
        }
    }

    static final class Part {
        String filename, contentType;
        byte[] data;
        String text() { return new String(data, StandardCharsets.UTF_8).trim(); }
    }

    /** multipart/form-data: each part's content ends right before CRLF "--boundary". */
    static Map<String, Part> multipart(byte[] body, String boundary) {
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int at = indexOf(all, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') break;
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(all, delim, headEnd < 0 ? start : headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.data = java.util.Arrays.copyOfRange(all, headEnd + 4, next);
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
            if (fn.find()) p.filename = fn.group(1);
            if (ct.find()) p.contentType = ct.group(1).trim();
            if (n.find()) parts.put(n.group(1), p);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- call forwarding rules

    private JsonArray rules(User u) {
        JsonArray a = new JsonArray();
        synchronized (store) {
            List<JsonObject> list = new ArrayList<>(u.redirection);
            list.sort(Comparator.comparingInt(o -> o.get("priority").getAsInt()));
            for (JsonObject o : list) a.add(o.deepCopy());
        }
        return a;
    }

    private JsonObject findRule(User u, String id) {
        for (JsonObject o : u.redirection) if (o.get("id").getAsString().equals(id)) return o;
        throw new Fail(404, "id", "Правило не найдено");
    }

    /** A rule as stored, from what the app sends; its id and isDefault come from the server. */
    private JsonObject rule(JsonObject b, int id, boolean isDefault, JsonObject old) {
        JsonObject o = new JsonObject();
        try {
            String number = b.get("number").getAsString().trim();
            String type = b.get("contactType").getAsString();
            int priority = b.get("priority").getAsInt(), duration = b.get("duration").getAsInt(), active = b.get("active").getAsInt();
            if (number.isEmpty()) throw new Fail(400, "number", "Номер не может быть пустым");
            if (!type.equals("ip") && !type.equals("mobile") && !type.equals("other")) throw new Fail(400, "contactType", "Неизвестный тип номера");
            if (duration <= 0 || priority < 0 || (active != 0 && active != 1)) throw new Fail(400, "duration", "Неверные значения");
            o.addProperty("id", id);
            o.addProperty("number", isDefault && old != null ? old.get("number").getAsString() : number);
            o.addProperty("priority", priority);
            o.addProperty("duration", duration);
            o.addProperty("active", active);
            o.addProperty("contactType", type);
            o.addProperty("isDefault", isDefault);
            o.addProperty("fmcState", b.has("fmcState") && !b.get("fmcState").isJsonNull() ? b.get("fmcState").getAsInt() : 0);
            o.addProperty("openRedirectionDisabled", b.has("openRedirectionDisabled") ? b.get("openRedirectionDisabled").getAsInt() : 0);
        } catch (NullPointerException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            throw new Fail(400, "body", "Нужны number, contactType, priority, duration, active");
        }
        JsonElement s = b.get("schedule");
        if (s == null || s.isJsonNull()) {
            o.add("schedule", JsonNull.INSTANCE);
        } else {
            JsonObject in = s.getAsJsonObject(), sch = new JsonObject();
            sch.addProperty("id", in.has("id") ? in.get("id").getAsInt() : Integer.parseInt(store.newId()));
            sch.addProperty("name", in.has("name") ? in.get("name").getAsString() : "");
            JsonArray hours = new JsonArray();
            for (JsonElement e : in.has("workHours") ? in.getAsJsonArray("workHours") : new JsonArray()) {
                JsonObject w = e.getAsJsonObject(), h = new JsonObject();
                int day = w.get("day").getAsInt();
                String st = w.get("startTime").getAsString(), en = w.get("endTime").getAsString();
                if (day < 1 || day > 7 || !st.matches("\\d\\d:\\d\\d:\\d\\d") || !en.matches("\\d\\d:\\d\\d:\\d\\d") || st.compareTo(en) >= 0)
                    throw new Fail(400, "workHours", "День 1..7 и время ЧЧ:ММ:СС, начало раньше конца");
                h.addProperty("day", day);
                h.addProperty("startTime", st);
                h.addProperty("endTime", en);
                hours.add(h);
            }
            sch.add("workHours", hours);
            o.add("schedule", sch);
        }
        return o;
    }

    private JsonObject newRule(User u, JsonObject b) {
        synchronized (store) {
            JsonObject o = rule(b, Integer.parseInt(store.newId()), false, null);
            u.redirection.add(o);
            store.save();
            return o.deepCopy();
        }
    }

    private JsonObject editRule(User u, String id, JsonObject b) {
        synchronized (store) {
            JsonObject old = findRule(u, id);
            JsonObject o = rule(b, old.get("id").getAsInt(), old.get("isDefault").getAsBoolean(), old);
            u.redirection.set(u.redirection.indexOf(old), o);
            store.save();
            return o.deepCopy();
        }
    }

    private JsonObject deleteRule(User u, String id) {
        synchronized (store) {
            JsonObject old = findRule(u, id);
            if (old.get("isDefault").getAsBoolean()) throw new Fail(403, "id", "Правило по умолчанию не удаляется");
            u.redirection.remove(old);
            store.save();
            return new JsonObject();
        }
    }

    // ---------------------------------------------------------------- device registration (UserDeviceData)

    /** POST /device {action, sip_uri, token, device_type, device_name, device_model, device_id, instance_uuid}:
     *  kept per user, one entry per instance_uuid (latest values, with the actions received). */
    private void device(Req r, Res res) {
        JsonObject b = jsonBody(r);
        User u;
        try {
            u = authed(r);
        } catch (Fail f) {
            res.json(401, result(401, "Требуется авторизация"));
            return;
        }
        String sip = b.has("sip_uri") ? b.get("sip_uri").getAsString() : "", action = b.has("action") ? b.get("action").getAsString() : "";
        if (!sip.equalsIgnoreCase(u.login + "@" + u.domain)) { res.json(403, result(403, "SIP URI другого пользователя")); return; }
        if (!action.equals("Registration") && !action.equals("inboundCall")) { res.json(400, result(400, "Неизвестное действие")); return; }
        String key = b.has("instance_uuid") ? b.get("instance_uuid").getAsString() : "";
        synchronized (store) {
            JsonObject dev = null;
            for (JsonObject o : u.devices) if (o.has("instance_uuid") && o.get("instance_uuid").getAsString().equals(key)) dev = o;
            if (dev == null) { dev = new JsonObject(); dev.add("actions", new JsonArray()); u.devices.add(dev); }
            for (Map.Entry<String, JsonElement> e : b.entrySet()) dev.add(e.getKey(), e.getValue());
            dev.addProperty("received", System.currentTimeMillis());
            JsonObject a = new JsonObject();
            a.addProperty("action", action);
            a.addProperty("received", System.currentTimeMillis());
            dev.getAsJsonArray("actions").add(a);
            store.save();
        }
        res.json(200, result(0, action + " принято"));
    }

    private static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", code);
        o.addProperty("ResultMessage", message);
        return o;
    }

    // ---------------------------------------------------------------- contacts gate (ContactLoader, XML at the base URL)

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** SIPAuthSessionRequest: digest over HA1 = MD5(login:CallManager:password) → AuthSessionID;
     *  ContactsRequest: the domain's users and groups as vCards. */
    private void contactsGate(Req r, Res res) {
        String xml = r.text(), out;
        if (xml.contains("<SIPAuthSessionRequest>")) {
            String uri = tag(xml, "uri"), domain = uri.substring(uri.indexOf('@') + 1);
            User u = store.user(tag(xml, "username"), domain);
            String sid = null;
            if (u != null) {
                String ha1 = SipMessage.md5(u.login + ":CallManager:" + u.password);
                String expect = SipMessage.digest(ha1, "REGISTER", uri, tag(xml, "nonce"), tag(xml, "nc"), tag(xml, "cnonce"), tag(xml, "qop"));
                if (expect.equals(tag(xml, "response"))) sid = store.newSession(u);
            }
            out = "<SIPAuthSessionResponse><ResultCode>" + (sid == null ? 1 : 0) + "</ResultCode><AuthSessionID>"
                    + (sid == null ? "" : sid) + "</AuthSessionID></SIPAuthSessionResponse>";
        } else if (xml.contains("<ContactsRequest>")) {
            User me = store.sessionUser(tag(xml, "AuthSessionID"));
            StringBuilder v = new StringBuilder("<ContactsResponse><ResultCode>" + (me == null ? 1 : 0) + "</ResultCode><Message>"
                    + (me == null ? "Сессия недействительна" : "OK") + "</Message><vcards>");
            if (me != null) {
                for (User u : store.users()) {
                    if (!u.domain.equalsIgnoreCase(me.domain)) continue;
                    v.append("<vcard><kind>individual</kind><fn><text>").append(esc(u.displayName)).append("</text></fn>")
                            .append("<email>").append(esc(u.email)).append("</email>")
                            .append("<impp><uri>sip:").append(esc(u.login)).append('@').append(esc(u.domain)).append("</uri></impp>")
                            .append("<categories>Домен</categories><uid><urn><uuid>").append(u.id).append("</uuid></urn></uid>")
                            .append("<tel><parameters><pref><integer>1</integer></pref><type><text>voice</text></type></parameters><uri>sip:")
                            .append(esc(u.pin)).append('@').append(esc(u.domain)).append("</uri></tel>");
                    for (String n : u.numbers)
                        v.append("<tel><parameters><type><text>cell</text></type></parameters><uri>").append(esc(n)).append("</uri></tel>");
                    v.append("</vcard>");
                }
                for (Group g : store.groups(me.domain)) {
                    v.append("<vcard><kind>group</kind><fn><text>").append(esc(g.name)).append("</text></fn><impp><uri>sip:")
                            .append(esc(g.pin)).append('@').append(esc(g.domain)).append("</uri></impp><categories>Домен</categories>");
                    for (String id : g.members) v.append("<member><uuid>").append(id).append("</uuid></member>");
                    v.append("</vcard>");
                }
            }
            out = v.append("</vcards></ContactsResponse>").toString();
        } else throw new Fail(400, "body", "Ожидается SIPAuthSessionRequest или ContactsRequest");
        res.headers.put("Content-Type", "text/xml; charset=utf-8");
        res.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + out).getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- captcha picture

    private static final String[] DIGITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** The digits drawn as 3x5 blocks with a little noise, as a PNG. */
    static byte[] captchaPng(String text) {
        System.setProperty("java.awt.headless", "true");
        int cell = 5, w = 10 + text.length() * 4 * cell, h = 10 + 5 * cell;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        java.util.Random rnd = new java.util.Random();
        g.setColor(new Color(190, 190, 190));
        for (int i = 0; i < 6; i++) g.drawLine(rnd.nextInt(w), rnd.nextInt(h), rnd.nextInt(w), rnd.nextInt(h));
        g.setColor(new Color(20, 40, 120));
        for (int k = 0; k < text.length(); k++) {
            String pat = DIGITS[text.charAt(k) - '0'];
            int x0 = 5 + k * 4 * cell, y0 = 5 + rnd.nextInt(3) - 1;
            for (int i = 0; i < 15; i++)
                if (pat.charAt(i) == '1') g.fillRect(x0 + (i % 3) * cell, y0 + (i / 3) * cell, cell, cell);
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
