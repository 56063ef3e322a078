/*
 * Drives the app's FCM entry points the way the messaging host would, then checks what follows. An
 * inbound-call data push with background calls on starts the engine service, which registers the
 * device so that a peer's call can open the call screen. With background calls off, the push posts
 * a missed-call notification once, and a push for another account is ignored. A separate test
 * seeds Firebase's own token store before handing the instance-id service a new token. State such
 * as settings, pbx, app and the wait helpers is inherited from AppTest.
 */
package ru.torrobex.mobilelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Method;

import ru.torrobex.mobilelk.Activity.CallActivity;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Firebase.FcmReceiveService;
import ru.torrobex.mobilelk.Firebase.FirebaseInstanceId;
import ru.torrobex.mobilelk.helper.http.WebApiAuth;

/** Push: FCM (the host, which can't be had) hands the app's messaging services their messages and tokens. */
public class PushTest extends AppTest {

    /** An "inboundCall" push as FCM delivers it (data keys, and a visible title/body when given). */
    private static RemoteMessage inboundCall(String sipUri, String title) {
        // The push is built from a raw Bundle, as FCM would hand it over. The sip_uri value
        // decides which account the push is for, which the missed-call test relies on when it
        // sends one for PEER.
        Bundle b = new Bundle();
        b.putString("from", "100000000000");
        b.putString("sip_uri", sipUri);
        b.putString("category", "inboundCall");
        b.putString("number", PEER_EXT);
        b.putString("display-name", "Петрова");
        // A null title gives a data-only push. A title adds the gcm.n.* keys, so the message also
        // carries a visible notification, whose title the missed-call test reads back.
        if (title != null) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.n.title", title);
            b.putString("gcm.n.body", "Вам звонят");
        }
        return new RemoteMessage(b);
    }

    /** The messaging service as the host runs it for one message: created, then handed the message. */
    private void deliver(RemoteMessage message) {
        // Each delivery builds a new service instance, so nothing kept in the service's fields
        // carries over from one message to the next.
        Robolectric.buildService(FcmReceiveService.class).create().get().onMessageReceived(message);
    }

    @Test
    public void pushWithBackgroundCallsStartsEngineRegistersDeviceAndTheCallRings() throws Exception {
        signedIn(true);
        // With background calls on, a push should wake the engine instead of being recorded as a
        // missed call.
        settings.setIsBackgroundCalls(true);
        // what earlier runs left: a web-API login and the engine's device registration at the gate
        new WebApiAuth().makeEnter(LOGIN, PASSWORD, DOMAIN);
        // The login completes asynchronously, so the test polls until the web-API token is
        // non-empty before pointing the contacts gate at the test PBX.
        waitFor("web-API login", 30000, () -> !settings.getTokenWebApi().isEmpty());
        settings.setContactsGate(pbx.baseUrl());

        // This push is for the signed-in account itself (LOGIN@DOMAIN) and has no title, so it is
        // the data-only form.
        deliver(inboundCall(LOGIN + "@" + DOMAIN, null));
        runServices();
        assertNotNull("engine started", EngineService.getInstance());
        // Registration has to finish before the device report can list inboundCall, so the two
        // waits run in this order.
        waitForRegistration();
        waitFor("device registration inboundCall", 30000, () -> deviceActions().contains("inboundCall"));

        // A peer registered on the PBX dials extension 101, and the app is expected to answer by
        // starting an activity.
        registerPeer().call("101");
        // A one-element array lets the lambda keep the intent it found, because captured locals
        // must be effectively final.
        Intent[] started = new Intent[1];
        waitFor("the call rings", 30000, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(CallActivity.class.getName(), started[0].getComponent().getClassName());
        // The call-state extra must be exactly 5002; the -1 default makes a missing extra fail
        // rather than pass.
        assertEquals(5002, started[0].getIntExtra(CallActivity.CALL_STATE, -1));
    }

    @Test
    public void pushWithBackgroundCallsOffShowsMissedCallOnce() throws Exception {
        // This test sets up through startPbx and storeAccount, and turns background calls off, so
        // the push has to be handled without the engine.
        startPbx();
        storeAccount(LOGIN, PASSWORD);
        settings.setIsBackgroundCalls(false);
        deliver(inboundCall(LOGIN + "@" + DOMAIN, "Входящий звонок"));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The missed call is expected under notification id 94, and its text comes from the push's
        // display-name key.
        Notification missed = shadowOf(nm).getNotification(94);
        assertNotNull("missed-call notification", missed);
        assertEquals("Петрова", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // One push gives a miss count of 1, and the later push for another account must leave it
        // at 1.
        assertEquals(1, settings.getMissCallsCount());
        Notification shown = shadowOf(nm).getNotification(0);
        assertEquals("Входящий звонок", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The channel must exist, because on Android 8 and later a notification posted to an
        // unknown channel is not shown.
        assertNotNull("push notification on a channel", nm.getNotificationChannel(shown.getChannelId()));

        deliver(inboundCall(PEER + "@" + DOMAIN, null)); // another account's push
        assertEquals(1, settings.getMissCallsCount());
        // No engine instance after both pushes shows that neither push started EngineService while
        // background calls were off.
        assertEquals(null, EngineService.getInstance());
    }

    @Test
    public void newTokenIsStoredAsDeviceToken() throws Exception {
        // Firebase as a fresh process has it (Robolectric keeps it, and its token store, across tests)
        FirebaseApp.clearInstancesForTest();
        // clearStoreForTest is not public, so it is reached by reflection; invoke(null) works
        // because the method is static.
        Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        clearStore.setAccessible(true);
        clearStore.invoke(null);
        // Registering the init provider re-creates the default FirebaseApp that
        // clearInstancesForTest removed, under the app's provider authority.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.torrobex.mobilelk.firebaseinitprovider");
        // FCM keeps the token it issued in its store (firebase-messaging's Store), then tells the app
        new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        JsonObject token = new JsonObject();
        token.addProperty("token", "fcm-token-1");
        token.addProperty("appVersion", "32");
        token.addProperty("timestamp", System.currentTimeMillis());
        // commit rather than apply writes the seeded token synchronously, so it is in place before
        // onNewToken runs.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|100000000000|*", token.toString()).commit();

        // The token passed in matches the seeded one, and the test polls settings for up to 20 s
        // rather than asserting at once.
        Robolectric.buildService(FirebaseInstanceId.class).create().get().onNewToken("fcm-token-1");
        waitFor("device token stored", 20000, () -> settings.getDevToken().equals("fcm-token-1"));
    }
}
