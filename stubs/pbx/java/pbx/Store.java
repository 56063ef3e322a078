// Stand-in for the cloud PBX's web API (personal account), test-only: its user store.
// Everything lives in one JSON data file, loaded at start and saved after each change.
// The PBX's SIP side (pbx.sip) reads the same store through SipDirectory.
package pbx;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pbx.sip.SipDirectory;
import sipcore.SipMessage;

public class Store implements SipDirectory {

    public static class User {
        public String id, login, password, domain;
        /** pin: the inner (extension) number; numberExt: the outgoing number. */
        public String pin, numberExt, displayName, position, email, sendType = "no";
        public int callRestrictions, recording, isOperator, voicemailEnabled;
        /** Other numbers of the user (mobile...), shown in the domain users list. */
        public List<String> numbers = new ArrayList<>();
        /** Media slot (u_g greeting, u_v voicemail prompt, u_r ringtone) → hash of a stored media file. */
        public Map<String, String> media = new LinkedHashMap<>();
        public List<ContactGroup> contacts = new ArrayList<>();
        /** Call forwarding rules, kept as the JSON the app sends. */
        public List<JsonObject> redirection = new ArrayList<>();
        public List<Call> history = new ArrayList<>();
        /** One-time keys for the QR login. */
        public List<String> qrKeys = new ArrayList<>();
        /** Device registrations as sent, with "received" (epoch ms) added. */
        public List<JsonObject> devices = new ArrayList<>();
    }

    public static class Group {
        public String id, domain, name, pin;
        /** User ids. */
        public List<String> members = new ArrayList<>();
    }

    public static class ContactGroup {
        public String id, domain, name;
        public List<Contact> contacts = new ArrayList<>();
    }

    public static class Contact {
        public String id, name;
        public List<Phone> numbers = new ArrayList<>();
    }

    public static class Phone {
        public String number, numberType;
    }

    public static class Call {
        public String id;
        /** Direction title as the PBX names it: Входящий, Входящий пропущенный, Исходящий, Исходящий неудачный, Конференция. */
        public String direction;
        public String callerNumber;
        /** Epoch ms; a negative value in a data file means "that long before loading". */
        public long startMs;
        public long durationSec;
        /** Record id (no '.' = call record, with '.' = voicemail) and its audio in Base64. */
        public String recordId, record;
    }

    public static class MediaFile {
        public String hash, mediaType, objectId, name, contentType, data;
    }

    static class Data {
        String secret;
        long nextId = 100;
        List<User> users = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        List<ContactGroup> domainContacts = new ArrayList<>();
        Map<String, MediaFile> mediaFiles = new LinkedHashMap<>();
        /** PBXADMIN cookie value → user id. */
        Map<String, String> sessions = new LinkedHashMap<>();
        /** refresh token → user id. */
        Map<String, String> refreshTokens = new LinkedHashMap<>();
    }

    public static final String IN = "Входящий", MISSED = "Входящий пропущенный",
            OUT = "Исходящий", OUT_FAILED = "Исходящий неудачный", CONFERENCE = "Конференция";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File file;
    Data d;

    public Store(File file) throws IOException {
        this.file = file;
        d = file.exists() ? GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Data.class) : null;
        if (d == null) d = new Data();
        if (d.secret == null) d.secret = randomHex(32);
        long now = System.currentTimeMillis();
        for (User u : d.users)
            for (Call c : u.history)
                if (c.startMs < 0) c.startMs = now + c.startMs;
        save();
    }

    public synchronized void save() {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), GSON.toJson(d).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new RuntimeException("cannot save " + file, e);
        }
    }

    String secret() { return d.secret; }

    synchronized String newId() { return String.valueOf(d.nextId++); }

    // ---- users ----

    public synchronized User user(String login, String domain) {
        for (User u : d.users)
            if (u.login.equals(login) && u.domain.equalsIgnoreCase(domain)) return u;
        return null;
    }

    public synchronized User userById(String id) {
        for (User u : d.users) if (u.id.equals(id)) return u;
        return null;
    }

    public synchronized List<User> users() { return new ArrayList<>(d.users); }

    // ---- groups and contact lists ----

    public synchronized List<Group> groups(String domain) {
        List<Group> r = new ArrayList<>();
        for (Group g : d.groups) if (g.domain.equalsIgnoreCase(domain)) r.add(g);
        return r;
    }

    public synchronized List<ContactGroup> domainContacts(String domain) {
        List<ContactGroup> r = new ArrayList<>();
        for (ContactGroup g : d.domainContacts) if (g.domain.equalsIgnoreCase(domain)) r.add(g);
        return r;
    }

    // ---- call history ----

    /** Appends a call without a record to the user's history (calls with records come from the data file). */
    private synchronized void addCall(User u, String direction, String callerNumber, long startMs, long durationSec) {
        Call c = new Call();
        c.id = newId();
        c.direction = direction;
        c.callerNumber = callerNumber;
        c.startMs = startMs;
        c.durationSec = durationSec;
        u.history.add(c);
        save();
    }

    // ---- QR keys, media, sessions ----

    public synchronized String addQrKey(User u) {
        String key = randomHex(16);
        u.qrKeys.add(key);
        save();
        return key;
    }

    synchronized User takeQrKey(String key) {
        for (User u : d.users)
            if (u.qrKeys.remove(key)) { save(); return u; }
        return null;
    }

    public synchronized MediaFile mediaFile(String hash) { return d.mediaFiles.get(hash); }

    synchronized void putMedia(MediaFile f) { d.mediaFiles.put(f.hash, f); save(); }

    synchronized MediaFile removeMedia(String hash) {
        MediaFile f = d.mediaFiles.remove(hash);
        if (f != null) {
            for (User u : d.users) u.media.values().removeIf(hash::equals);
            save();
        }
        return f;
    }

    synchronized String newSession(User u) {
        String sid = randomHex(16);
        d.sessions.put(sid, u.id);
        trim(d.sessions);
        save();
        return sid;
    }

    synchronized User sessionUser(String sid) { String id = d.sessions.get(sid); return id == null ? null : userById(id); }

    synchronized String newRefreshToken(User u) {
        String t = randomHex(24);
        d.refreshTokens.put(t, u.id);
        trim(d.refreshTokens);
        save();
        return t;
    }

    /** Uses up a refresh token; returns its user or null. */
    synchronized User takeRefreshToken(String t) {
        String id = d.refreshTokens.remove(t);
        if (id == null) return null;
        save();
        return userById(id);
    }

    private static void trim(Map<String, String> m) {
        while (m.size() > 200) m.remove(m.keySet().iterator().next());
    }

    // ---- SipDirectory ----

    /** The SIP HA1 of a user: hex MD5(login:domain:password); the SIP side accepts it in place of the password. */
    public static String ha1(User u) { return SipMessage.md5(u.login + ":" + u.domain + ":" + u.password); }

    @Override
    public synchronized List<String> resolve(String number, String domain) {
        List<String> r = new ArrayList<>();
        for (User u : d.users)
            if (u.domain.equalsIgnoreCase(domain) && (number.equals(u.login) || number.equals(u.pin) || number.equals(u.numberExt)))
                r.add(u.login);
        if (r.isEmpty())
            for (Group g : groups(domain))
                if (number.equals(g.pin))
                    for (String id : g.members) { User u = userById(id); if (u != null) r.add(u.login); }
        return r;
    }

    @Override
    public synchronized String password(String login, String domain) {
        User u = user(login, domain);
        return u == null ? null : u.password;
    }

    /** Server call history for both sides of a finished call. */
    @Override
    public synchronized void callEnded(String fromLogin, String toNumber, String domain, long startMs, long answeredMs, long endMs) {
        boolean answered = answeredMs > 0;
        long duration = answered ? Math.max(0, (endMs - answeredMs) / 1000) : 0;
        User from = user(fromLogin, domain);
        if (from != null)
            addCall(from, answered ? OUT : OUT_FAILED, toNumber, startMs, duration);
        String callerNumber = from != null && from.pin != null ? from.pin : fromLogin;
        for (String login : resolve(toNumber, domain)) {
            User to = user(login, domain);
            if (to != null && to != from)
                addCall(to, answered ? IN : MISSED, callerNumber, startMs, duration);
        }
    }

    // ---- helpers ----

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
