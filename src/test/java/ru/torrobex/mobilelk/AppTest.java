package ru.torrobex.mobilelk;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pbx.HostSetup;
import pbx.Pbx;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.http.WebApiAuth;
import sipcore.SipCore;
import sipcore.SipUa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: gives the app what a phone and the PBX give it. The device's host side
 * (the project CA in the trust store, an HTTP stack that sends PATCH; pbx.HostSetup), Firebase's
 * init provider (a device runs it before the Application; Robolectric creates no providers), a media
 * player that plays what it is given, and on
 * request the PBX stand-in on loopback with an account of its seed data stored as a login stores it,
 * and a far party registered there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Seed users of stubs/pbx/pbx-data.json (domain "localhost"). */
    protected static final String LOGIN = "ivanov", PASSWORD = "Ivanov-101", DOMAIN = "localhost";
    protected static final String PEER = "petrova", PEER_PASSWORD = "Petrova-102", PEER_EXT = "102";

    protected Application app;
    protected AppSettings settings;
    protected Pbx pbx;
    /** The far party (petrova, 102) once registerPeer() registered it; closed after each test. */
    protected SipUa peer;
    /** The engine service as the host runs it (see runServices). */
    protected ServiceController<EngineService> engine;

    @Before
    public void setUpHost() throws Exception {
        HostSetup.install();
        // A new app process starts without the last web login that WebApiAuth keeps in statics.
        for (String name : new String[]{"cookiePBX", "login", "password", "domen"}) {
            java.lang.reflect.Field field = WebApiAuth.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "");
        }
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.torrobex.mobilelk.firebaseinitprovider");
        // A device's media player plays the app's sounds and files (1 s each here).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = (Application) RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
    }

    @After
    public void tearDownHost() {
        if (peer != null) peer.close();
        if (engine != null && EngineService.getInstance() != null) engine.destroy();
        SipCore.reset();
        if (pbx != null) pbx.stop();
    }

    /** Starts the PBX stand-in (web API and SIP side) on a copy of its seed data. */
    protected Pbx startPbx() throws Exception {
        return startPbx(0);
    }

    /** The same with its SIP side on sipPort (0: any free port). */
    protected Pbx startPbx(int sipPort) throws Exception {
        File data = File.createTempFile("pbx-data", ".json");
        data.deleteOnExit();
        Pbx.copySeed(data);
        pbx = Pbx.start(data.getPath(), 0, sipPort);
        return pbx;
    }

    /**
     * Stores the seed account as EnterActivity.enter() does after a login, pointed at the stand-in:
     * web-API host, SIP domain and port are settings the user types.
     */
    protected void storeAccount(String login, String password) {
        settings.setHostWebApi(pbx.baseUrl());
        settings.setAccName(login);
        settings.setSipUri(login + "@" + DOMAIN);
        settings.setSipUriDomen(DOMAIN);
        settings.setSipUriName(login);
        settings.setSipUriPass(password);
        settings.setAccPort(pbx.sipPort());
        settings.setLoginTimeOut(600);
        settings.setSipTransprot(0);
    }

    /**
     * A phone that went through the welcome pages and permission requests (microphone allowed) and
     * has seen the main screen's first-run notice, with the seed account stored, SIP on or off.
     * Starts the PBX stand-in unless a test started it already.
     */
    protected void signedIn(boolean sip) throws Exception {
        if (pbx == null) startPbx();
        storeAccount(LOGIN, PASSWORD);
        settings.setCheckPermission(true);
        settings.setWelcomeProgress(0);
        settings.setShowFirstMessage(true);
        settings.setIsEnableSip(sip);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * The app's web login (cookie and token stored), after which the PBX forgets that session, as it
     * does when a session expires: the token, still valid, is what authorizes the app's requests.
     */
    protected void webLoginWhoseSessionExpired() throws InterruptedException {
        String cookie = settings.getCookie();
        new WebApiAuth().makeEnter(LOGIN, PASSWORD, DOMAIN);
        waitFor("web login", 15000, () -> !settings.getCookie().equals(cookie) && !settings.getTokenWebApi().isEmpty());
        synchronized (pbx.store()) {
            ((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(pbx.store(), "d"), "sessions")).clear();
        }
    }

    /** Runs the main looper until the app's engine is registered at the PBX. */
    protected static void waitForRegistration() throws InterruptedException {
        waitFor("the app's registration", 30000,
                () -> EngineService.getInstance() != null && EngineService.getInstance().getIsAuthorized() == 1);
    }

    /** Registers the far party (petrova, 102) at the PBX stand-in. */
    protected SipUa registerPeer() {
        peer = new SipUa(PEER, PEER_PASSWORD, "localhost:" + pbx.sipPort(), "udp");
        peer.register(true);
        assertTrue("far party registered", peer.awaitRegistered(30000));
        return peer;
    }

    /** The actions the stand-in's gate recorded for the seed account's devices, in order. */
    protected List<String> deviceActions() {
        List<String> actions = new ArrayList<>();
        synchronized (pbx.store()) {
            for (JsonObject d : pbx.store().user(LOGIN, DOMAIN).devices)
                for (JsonElement a : d.getAsJsonArray("actions")) actions.add(a.getAsJsonObject().get("action").getAsString());
        }
        return actions;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until `activity` starts another activity, answering each permission
     * request on the way as a user who grants everything, delivered as the system delivers it.
     * Returns the started activity's intent, or null when none comes within `ms`.
     */
    protected static Intent nextActivity(Activity activity, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(20);
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                return next;
            } else {
                String[] names = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                shadowOf(activity.getApplication()).grantPermissions(names);
                int[] results = new int[names.length];
                Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_GRANTED);
                shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            }
        }
        return null;
    }

    /** Runs the main looper (the app's UI thread) until `condition` holds; fails after `ms`. */
    protected static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * Does what Android does with the services the app asked to start or stop (Robolectric only
     * records the intents): creates and starts the engine service, or destroys it.
     */
    protected void runServices() {
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (engine != null && EngineService.getInstance() != null) engine.destroy();
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (EngineService.getInstance() == null) engine = Robolectric.buildService(EngineService.class, i).create();
            engine.startCommand(0, 1);
        }
    }
}
