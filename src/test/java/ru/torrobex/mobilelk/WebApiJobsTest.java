package ru.torrobex.mobilelk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;

import pbx.Store;
import pbx.WebApiServer;
import ru.torrobex.mobilelk.Activity.AccountEditorActivity;
import ru.torrobex.mobilelk.Activity.ChangePasswordActivity;
import ru.torrobex.mobilelk.Activity.EnterActivity;
import ru.torrobex.mobilelk.Activity.GeneralSettingsActivity;
import ru.torrobex.mobilelk.Activity.MainActivity;
import ru.torrobex.mobilelk.Activity.ScannedBarcodeActivity;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Firebase.FcmReceiveService;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;
import ru.torrobex.mobilelk.helper.http.WebApiAuth;
import sipcore.SipCore;
import sipcore.SipUa;

/** The login and account jobs against the PBX web API stand-in. */
public class WebApiJobsTest extends AppTest {

    // ------------------------------------------------------------------ login

    @Test
    public void loginStoresAccountAndOpensMain() throws Exception {
        startPbx();
        pbx.store().user(LOGIN, DOMAIN).password = "Ivanov 101"; // a space is part of the password
        EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
        typeLogin(enter, LOGIN, "Ivanov 101", pbx.host());
        enter.findViewById(R.id.enter_id_btn).performClick();

        Intent next = nextActivity(enter, 15000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LOGIN + "@" + DOMAIN, settings.getSipUri());
        assertEquals("Ivanov 101", settings.getSipUriPass());
        assertEquals("1", settings.getUserID());
        assertEquals(pbx.baseUrl(), settings.getHostWebApi());
        assertFalse(settings.getTokenWebApi().isEmpty());
        assertTrue(settings.getCookie().startsWith("PBXADMIN="));
    }

    @Test
    public void emptyFieldsWrongPasswordAndCaptcha() throws Exception {
        startPbx();
        EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
        nextActivity(enter, 500); // permission requests answered
        enter.findViewById(R.id.enter_id_btn).performClick();
        // The empty-field check answers at once without a request, so the latest toast can be read
        // directly with no wait.
        assertEquals("Необходимо заполнить все поля ввода", ShadowToast.getTextOfLatestToast());
        typeLogin(enter, LOGIN, PASSWORD, "https://localhost:1"); // no server answers there
        enter.findViewById(R.id.enter_id_btn).performClick();
        // A host that cannot be reached gives a different toast from the wrong-password one below,
        // so the two failure paths are told apart.
        waitFor("network error toast", 15000, () -> ShadowToast.showedToast("Проверти правильность введенных данных"));

        ImageView captchaImage = enter.findViewById(R.id.capchaImageID);
        // Exactly CAPTCHA_AFTER wrong passwords are sent. The toast record is reset before each
        // one, so showedToast only sees that attempt's answer. The stored password must stay empty
        // after every failure.
        for (int i = 1; i <= WebApiServer.CAPTCHA_AFTER; i++) {
            ShadowToast.reset();
            typeLogin(enter, LOGIN, "wrong-" + i, pbx.host());
            enter.findViewById(R.id.enter_id_btn).performClick();
            waitFor("error toast", 15000, () -> ShadowToast.showedToast("Проверьте правильность вводимых данных и повторите попытку"));
            assertEquals("", settings.getSipUriPass());
        }
        // Only once that many failures have come back does the captcha image become visible with a
        // drawable.
        waitFor("captcha shown", 15000, () -> captchaImage.getVisibility() == View.VISIBLE);
        assertNotNull(captchaImage.getDrawable());
        String code = pbx.web().expectedCaptcha(LOGIN, DOMAIN);
        assertNotNull(code);

        ((TextView) enter.findViewById(R.id.capchaTextID)).setText(code);
        // The right password together with the captcha code must now pass and store that password.
        typeLogin(enter, LOGIN, PASSWORD, pbx.host());
        enter.findViewById(R.id.enter_id_btn).performClick();
        Intent next = nextActivity(enter, 15000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PASSWORD, settings.getSipUriPass());
    }

    /**
     * The token's first and last parts are fixed, and only the middle payload varies.
     */
    @Test
    public void tokenWithBase64urlPayloadIsRead() throws Exception {
        // a JWT's parts are base64url: a payload holding a name in UTF-8 gives '-' or '_'
        String payload = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"exp\":1900000000,"
                + "\"iss\":\"https://pbx.example/webapi\",\"user_display_name\":\"Иван Иванов\"}").getBytes(StandardCharsets.UTF_8));
        // The guard proves the encoded payload holds a base64url-only character, so decoding it
        // with plain base64 would fail. The assertion message is the payload itself.
        assertTrue(payload, payload.contains("-") || payload.contains("_"));
        new WebApiAuth().parseHttpAuth(new JSONObject().put("token", "e30." + payload + ".c2ln").put("refresh_token", "r1"));
        // The payload's exp becomes the refresh token's expiry, and its iss becomes the web host.
        assertEquals(1900000000, settings.getExpRefreshToken());
        assertEquals("https://pbx.example/webapi", settings.getHostWebApi());
    }

    // ------------------------------------------------------------------ QR login

    @Test
    public void qrCodeLogsIn() throws Exception {
        startPbx();
        // The key is tied to the user in the store, and the last assertion shows that a login
        // spends it.
        String key = pbx.store().addQrKey(pbx.store().user(LOGIN, DOMAIN));
        // A back camera with a 270° sensor at index 0 gives the scanner a camera to open and a
        // rotation to undo in its preview.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        // Camera permission is granted up front so no request interrupts the scan.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
        // Login and password stay empty, so the QR key alone has to identify the user.
        typeLogin(enter, "", "", pbx.host());
        enter.findViewById(R.id.enter_qr_code_btn).performClick();
        Intent scan = nextActivity(enter, 5000);
        assertEquals(ScannedBarcodeActivity.class.getName(), scan.getComponent().getClassName());

        ScannedBarcodeActivity scanner = Robolectric.buildActivity(ScannedBarcodeActivity.class, scan).setup().get();
        TextureView preview = scanner.findViewById(R.id.qrPreview);
        // The listener is called by hand with a 480×640 surface, because no real surface appears
        // in Robolectric.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        // the preview is turned by the sensor's 270°: the image's top-left corner shows at the bottom left
        float[] corner = {0, 0};
        // The preview's transform maps the source point (0,0) to (0, height), within 1 px, under
        // the 270° turn.
        preview.getTransform(null).mapPoints(corner);
        assertArrayEquals(new float[]{0, preview.getHeight()}, corner, 1f);
        // Reflection reaches the scanner's private camera wrapper and then its Camera, the only
        // handle able to feed a preview frame.
        Object cameraV1 = field(ScannedBarcodeActivity.class, "camera").get(scanner);
        Camera camera = (Camera) field(cameraV1.getClass(), "mCamera").get(cameraV1);
        // The frame is built at the camera's preview size so its buffer layout matches what the
        // callback expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(qrFrame(key, size.width, size.height));

        Intent next = nextActivity(scanner, 15000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LOGIN + "@" + DOMAIN, settings.getSipUri());
        // A QR login stores the HA1 hash from Store.ha1 for the user rather than a password.
        assertEquals(Store.ha1(pbx.store().user(LOGIN, DOMAIN)), settings.getSipUriHash());
        assertEquals("1", settings.getUserID());
        assertFalse("a QR key works once", pbx.store().user(LOGIN, DOMAIN).qrKeys.contains(key));
    }

    /** An NV21 frame whose luminance holds the QR code of text. */
    private static byte[] qrFrame(String text, int w, int h) throws Exception {
        // The code takes three quarters of the shorter side and is centred. For 640×480 the side
        // is 360, the x offset (640−360)/2 = 140 and the y offset (480−360)/2 = 60.
        int side = Math.min(w, h) * 3 / 4;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a w×h luminance plane followed by w×h/2 bytes of interleaved chroma, hence
        // 3/2.
        byte[] frame = new byte[w * h * 3 / 2];
        // Chroma at 128 carries no colour, and the loop below overwrites only the luminance plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int qx = x - (w - side) / 2, qy = y - (h - side) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && m.get(qx, qy);
                // Dark modules get 16 and everything else, including the margins, gets 235.
                frame[y * w + x] = (byte) (dark ? 16 : 235);
            }
        return frame;
    }

    // ------------------------------------------------------------------ account editor

    @Test
    public void accountEditorSavesLogsInAgainAndRestartsTheEngine() throws Exception {
        startPbx(freeSipPortTheEditorTakes());
        signedIn(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runServices();
        waitForRegistration();
        // The UA from before is kept so the later wait can tell that a new one replaced it.
        SipUa before = SipCore.ua("AccSipID");
        pbx.store().user(LOGIN, DOMAIN).password = "Ivanov new"; // changed at the PBX, with a space

        // Main is paused while the editor works and resumed afterwards. The wait that follows the
        // resume expects a fresh registration.
        main.pause();
        AccountEditorActivity editor = Robolectric.buildActivity(AccountEditorActivity.class).setup().get();
        ((TextView) editor.findViewById(R.id.passEdit)).setText("Ivanov new");
        ((TextView) editor.findViewById(R.id.regTimeoutEdit)).setText("420");
        // The click is expected to store the new password and the 420 s timeout, log in to the web
        // API again, and finish the editor only after the engine stopped.
        editor.findViewById(R.id.enterBtn).performClick();
        waitFor("web login with the new password", 15000, () -> !settings.getTokenWebApi().isEmpty());
        assertEquals(pbx.baseUrl(), settings.getHostWebApi());
        assertEquals("Ivanov new", settings.getSipUriPass());
        assertEquals(420, settings.getLoginTimeOut());
        waitFor("the editor closes once the engine stopped", 15000, editor::isFinishing);

        main.resume();
        // Registration again means a different UA object under the same id, and the engine
        // reporting authorized as 1.
        waitFor("registration again", 15000, () -> SipCore.ua("AccSipID") != null && SipCore.ua("AccSipID") != before
                && EngineService.getInstance().getIsAuthorized() == 1);
        // the PBX keeps the registration for the time typed
        Object registration = ((Map<?, ?>) ReflectionHelpers.getField(pbx.sip(), "regs")).get(LOGIN + "@" + DOMAIN);
        long left = (long) ReflectionHelpers.getField(registration, "expiresAt") - System.currentTimeMillis();
        // 420 s typed gives at most 420 000 ms left. The lower bound of 400 000 leaves 20 s for
        // the time the test took.
        assertTrue(left + " ms", left > 400_000 && left <= 420_000);
    }

    @Test
    public void accountEditorRefusesBadPortAndTimeoutAndWithoutSipOpensMain() throws Exception {
        signedIn(false);
        AccountEditorActivity editor = Robolectric.buildActivity(AccountEditorActivity.class).setup().get();
        TextView port = editor.findViewById(R.id.portEdit), timeout = editor.findViewById(R.id.regTimeoutEdit);
        // 1500 is just below the editor's range of 1501..7999, so the save is refused with the
        // port toast.
        port.setText("1500");
        editor.findViewById(R.id.enterBtn).performClick();
        assertEquals(editor.getString(R.string.invalid_port_value), ShadowToast.getTextOfLatestToast());
        port.setText("5070");
        // A valid port with timeout 1800 is refused on the timeout instead.
        timeout.setText("1800");
        editor.findViewById(R.id.enterBtn).performClick();
        assertEquals(editor.getString(R.string.invalid_registration_time), ShadowToast.getTextOfLatestToast());
        // Refused saves change nothing: the port and the 600 s timeout are as before.
        assertEquals(pbx.sipPort(), settings.getAccPort());
        assertEquals(600, settings.getLoginTimeOut());

        timeout.setText("900");
        editor.findViewById(R.id.enterBtn).performClick();
        // With both values valid and SIP not enabled, the editor opens the main screen and stores
        // 5070 and 900.
        Intent next = nextActivity(editor, 10000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5070, settings.getAccPort());
        assertEquals(900, settings.getLoginTimeOut());
        // the web host stays, so the login repeated at once reaches the server
        waitFor("web login", 15000, () -> !settings.getTokenWebApi().isEmpty());
    }

    @Test
    public void logoutDeletesLocalContactsAndHistoryAndOpensLogin() throws Exception {
        signedIn(false);
        // A contact and a call record are written straight into Realm in one transaction, for the
        // logout to delete.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        ContactRecord contact = new ContactRecord();
        contact.setName("Мария Петрова");
        contact.setContactType(Constants.atsContactsType);
        realm.copyToRealm(contact);
        CallHistoryRecord call = new CallHistoryRecord();
        call.setPhone(PEER_EXT);
        realm.copyToRealm(call);
        realm.commitTransaction();

        AccountEditorActivity editor = Robolectric.buildActivity(AccountEditorActivity.class).setup().get();
        // The priority is read before the click and compared after it.
        int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        editor.findViewById(R.id.logoutID).performClick();
        assertEquals("the UI thread keeps its priority", priority, android.os.Process.getThreadPriority(android.os.Process.myTid()));
        Intent next = nextActivity(editor, 10000);
        assertEquals(EnterActivity.class.getName(), next.getComponent().getClassName());
        // Logout must leave both the contacts and the history empty.
        assertEquals(0, realm.where(ContactRecord.class).findAll().size());
        assertEquals(0, realm.where(CallHistoryRecord.class).findAll().size());
        realm.close();
        // The concatenation equals "" only when the name, password and domain are all empty.
        assertEquals("", settings.getSipUriName() + settings.getSipUriPass() + settings.getSipUriDomen());
    }

    // ------------------------------------------------------------------ settings from the server

    /** Main screen → settings tab (its header shows the server's PIN) → general settings. */
    private GeneralSettingsActivity openGeneralSettings(MainActivity main) throws Exception {
        // The PIN ending in " 101" shows that the server's settings reached the header, before
        // general settings can open with them.
        main.findViewById(R.id.settingsBtnLayout).performClick();
        waitFor("PIN in the settings header", 15000, () -> main.findViewById(R.id.pinCode) != null
                && ((TextView) main.findViewById(R.id.pinCode)).getText().toString().endsWith(" 101"));
        main.findViewById(R.id.generalLayoutID).performClick();
        Intent next = nextActivity(main, 5000);
        assertEquals(GeneralSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the intent main sent, so it gets the server data that main put
        // in it.
        return Robolectric.buildActivity(GeneralSettingsActivity.class, next).setup().get();
    }

    @Test
    public void generalSettingsShowEditAndKeepTheServerValues() throws Exception {
        signedIn(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        GeneralSettingsActivity general = openGeneralSettings(main.get());
        assertEquals("Иван Иванов", text(general, R.id.nameID));
        assertEquals("Менеджер", text(general, R.id.positionID));
        assertEquals("101", text(general, R.id.pinID));
        assertEquals("+74950000101", text(general, R.id.outgoingNumberID));

        ((TextView) general.findViewById(R.id.nameID)).setText("Иван Петрович Иванов");
        ((TextView) general.findViewById(R.id.positionID)).setText("Инженер");
        ((TextView) general.findViewById(R.id.emailID)).setText("ivanov@example.org");
        ((Spinner) general.findViewById(R.id.spinner4)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame reports the choice
        general.findViewById(R.id.saveBtnID).performClick();
        waitFor("saved", 15000, () -> ShadowToast.showedToast("Ваши данные успешно сохранены"));
        Store.User u = pbx.store().user(LOGIN, DOMAIN);
        assertEquals("Иван Петрович Иванов", u.displayName);
        assertEquals("link", u.sendType);

        // Pausing and resuming main makes the second opening show what the server now holds, not
        // what the first screen kept.
        main.pause().resume();
        GeneralSettingsActivity again = openGeneralSettings(main.get());
        assertEquals("Иван Петрович Иванов", text(again, R.id.nameID));
        assertEquals("Инженер", text(again, R.id.positionID));
        assertEquals("ivanov@example.org", text(again, R.id.emailID));
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner4)).getSelectedItemPosition());

        // settings without a PIN: the fields after it are still filled, so a save keeps them
        JSONObject noPin = new JSONObject(again.getIntent().getStringExtra("data"));
        // Only the pin key is dropped from the data the screen received. The screen built from it
        // must still fill the fields that follow.
        noPin.remove("pin");
        GeneralSettingsActivity partial = Robolectric.buildActivity(GeneralSettingsActivity.class,
                new Intent(app, GeneralSettingsActivity.class).putExtra("data", noPin.toString())).setup().get();
        assertEquals("ivanov@example.org", text(partial, R.id.emailID));
        assertEquals(1, ((Spinner) partial.findViewById(R.id.spinner4)).getSelectedItemPosition());
    }

    @Test
    public void changePasswordPatchesStoresAndLogsInAgain() throws Exception {
        signedIn(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GeneralSettingsActivity general = openGeneralSettings(main);
        // The cookie is kept so a new login can be noticed by a changed value.
        String cookie = settings.getCookie();
        general.findViewById(R.id.changePasswordID).performClick();
        Intent next = nextActivity(general, 5000);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();

        ((TextView) change.findViewById(R.id.newPasswordID)).setText("Ivanov-2");
        ((TextView) change.findViewById(R.id.secondPasswordID)).setText("Ivanov-3");
        // Entries that differ are refused with a toast at once, before any request.
        change.findViewById(R.id.changeBtnID).performClick();
        assertEquals("Пароли не совпадают", ShadowToast.getTextOfLatestToast());

        ((TextView) change.findViewById(R.id.secondPasswordID)).setText("Ivanov-2");
        change.findViewById(R.id.changeBtnID).performClick();
        waitFor("changed", 15000, () -> ShadowToast.showedToast("Ваш пароль успешно сохранен"));
        assertEquals("Ivanov-2", pbx.store().user(LOGIN, DOMAIN).password);
        assertEquals("Ivanov-2", settings.getSipUriPass());
        waitFor("logged in again with it", 15000, () -> !settings.getCookie().equals(cookie));
    }

    @Test
    public void saveAndPasswordChangeWithoutNetworkCrashNothing() throws Exception {
        signedIn(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GeneralSettingsActivity general = openGeneralSettings(main);
        general.findViewById(R.id.changePasswordID).performClick();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, nextActivity(general, 5000)).setup().get();
        pbx.stop();                      // the network is gone
        settings.setExpRefreshToken(0);  // and the token has run out, so the login fails
        // The default uncaught-exception handler is swapped for one that records crashes from any
        // thread. It is restored in finally so later tests get the host's handler back.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            general.findViewById(R.id.saveBtnID).performClick();
            change.findViewById(R.id.changeBtnID).performClick();
            boolean[] done = {false};
            // The marker task is queued on the serial executor, which runs tasks one at a time in
            // order. It therefore runs only after anything the clicks queued there ahead of it.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
            waitFor("both tasks", 30000, () -> done[0]);
            // The extra 300 ms lets follow-up work posted by those tasks fail, if it is going to.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
        // "[]" is how an empty list prints, so no thread crashed.
        assertEquals("[]", crashes.toString());
    }

    // ------------------------------------------------------------------ device registration

    @Test
    public void deviceIsRegisteredAfterSipRegistrationAndOnPush() throws Exception {
        signedIn(true);
        settings.setDevToken("push-token-1");
        // A web login gives a cookie before the engine starts, and the device registration needs
        // that session.
        new WebApiAuth().makeEnter(LOGIN, PASSWORD, DOMAIN);
        waitFor("web login", 15000, () -> !settings.getCookie().isEmpty());
        Application.startEngineService();
        runServices();
        // The first device report goes out after SIP registration, with action "Registration".
        waitFor("Registration sent", 15000, () -> deviceActions().contains("Registration"));

        // The push names this account's SIP URI and an inbound call from the peer, which makes the
        // app report "inboundCall".
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm").addData("sip_uri", LOGIN + "@" + DOMAIN)
                .addData("category", "inboundCall").addData("number", PEER_EXT).build();
        // The service is created by Robolectric and the message handed to it directly, as FCM
        // would deliver it.
        Robolectric.buildService(FcmReceiveService.class).create().get().onMessageReceived(push);
        waitFor("inboundCall sent", 15000, () -> deviceActions().contains("inboundCall"));

        synchronized (pbx.store()) {
            List<JsonObject> devices = pbx.store().user(LOGIN, DOMAIN).devices;
            // Two reports leave one device entry, so the second updated the first. The entry
            // carries this account, the push token, the model and the instance UUID.
            assertEquals(1, devices.size());
            JsonObject d = devices.get(0);
            assertEquals(LOGIN + "@" + DOMAIN, d.get("sip_uri").getAsString());
            assertEquals("push-token-1", d.get("token").getAsString());
            assertEquals(Build.MODEL, d.get("device_model").getAsString());
            assertEquals(settings.getInstanceUuid(), d.get("instance_uuid").getAsString());
        }
        waitFor("reply stored", 15000, () -> settings.getResult() == 0);
    }

    // ------------------------------------------------------------------ helpers

    /** A port free on UDP and TCP in the editor's range 1501..7999, for the stand-in's SIP side. */
    private static int freeSipPortTheEditorTakes() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int port = 6000 + new Random().nextInt(1900); ; port++) {
            try (DatagramSocket udp = new DatagramSocket(port, loopback); ServerSocket tcp = new ServerSocket(port, 1, loopback)) {
                return port;
            } catch (IOException busy) {
                // taken: the next one
            }
        }
    }

    /**
     * The four login fields are filled, with the domain always set to DOMAIN.
     */
    private static void typeLogin(Activity a, String login, String password, String host) {
        ((TextView) a.findViewById(R.id.login_id)).setText(login);
        ((TextView) a.findViewById(R.id.pass_id)).setText(password);
        ((TextView) a.findViewById(R.id.domen_id)).setText(DOMAIN);
        ((TextView) a.findViewById(R.id.webapi_id)).setText(host);
    }

    /**
     * getDeclaredField searches only the given class, not its superclasses, and setAccessible
     * opens private fields for reading.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
