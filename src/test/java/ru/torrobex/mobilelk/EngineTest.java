/*
 * Robolectric tests of the SIP engine service against the test PBX: a failed registration and the
 * subscription-limit dialog, registering again on a new network address, airplane mode, sleep
 * after the screen pauses, and switching SIP on from the first-run prompt and off in advanced
 * settings. Most tests start the engine through engineUp and then poll either the PBX's
 * registration state or the user agent's event log with waitFor. Network and airplane conditions
 * are set through Robolectric shadows of ConnectivityManager, WifiManager and the settings tables,
 * plus a broadcast.
 */
package ru.torrobex.mobilelk;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.Activity.AdvanceSettingsActivity;
import ru.torrobex.mobilelk.Activity.LauncherActivity;
import ru.torrobex.mobilelk.Activity.MainActivity;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Engine.OnEngineCycleListener;
import sipcore.SipCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call engine: registration, its errors on screen, network and airplane changes, sleep and wake, SIP on/off. */
public class EngineTest extends AppTest {

    /** SIP on and the account stored with this password; the engine service started as the launcher starts it (prepareEngine). */
    private void engineUp(String password) throws Exception {
        signedIn(true);
        // The password is set after sign-in so it replaces the stored one before the engine
        // starts.
        settings.setSipUriPass(password);
        Application.startEngineService();
        // Runs the engine service that was just started so it begins registering.
        runServices();
    }

    private static ActivityController<MainActivity> mainScreen() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Asks the PBX's SIP side whether the account is registered, independent of what the app
     * reports.
     */
    private boolean registered() { return pbx.sip().isRegistered(LOGIN, DOMAIN); }

    /** The text of the dialog on screen, "" when none shows. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog is expected to carry its message in R.id.dialogText.
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.dialogText)).getText().toString();
    }

    /**
     * Counts the events that begin with the prefix, e.g. two "REG REGISTERED" entries give 2.
     */
    private static int count(List<String> events, String prefix) {
        int n = 0;
        for (String e : events) if (e.startsWith(prefix)) n++;
        return n;
    }

    @Test
    public void wrongPasswordShowsOfflineAndTheDialog() throws Exception {
        engineUp("wrong-password");
        MainActivity main = mainScreen().get();
        waitFor("the registration failure dialog", 30000,
                () -> main.getString(R.string.auth_error_check_account_settings).equals(dialogText()));
        assertFalse(registered());
        assertEquals(0, EngineService.getInstance().getIsAuthorized());
        // The dialog is dismissed so the settings button beneath it can be clicked.
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.settingsBtnLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings view must show the account as offline after the failed registration.
        assertEquals(main.getString(R.string.account_offline), ((TextView) main.findViewById(R.id.statusText)).getText().toString());
    }

    @Test
    public void subscriptionLimitShowsItsDialog() throws Exception {
        engineUp(PASSWORD);
        MainActivity main = mainScreen().get();
        waitFor("registered at the PBX", 30000, this::registered);
        String limit = main.getString(R.string.subscription_limit_reached);
        // the limit (31 watched users) counts every subscription of the process
        for (int i = 0; i < 64 && !limit.equals(dialogText()); i++) {
            // Each iteration subscribes to a new URI sip:9i@DOMAIN and stops as soon as the limit
            // dialog shows, or after 64 subscriptions.
            EngineService.getInstance().subscribeOnUser("sip:9" + i + "@" + DOMAIN);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(limit, dialogText());
    }

    /** The active network as a device reports it (with its type name, which the monitors compare). */
    private void activeNetwork(int type, String typeName) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        // NetworkInfo.newInstance takes no type name, so it is written into the field directly.
        ReflectionHelpers.setField(network, "mTypeName", typeName);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    /** The address the engine last had from its network monitor (polling every 5 s after 10 s). */
    private static String reportedAddress() {
        // Reads the engine's private ipAddress field, which holds the last address its monitor
        // reported.
        return ReflectionHelpers.getField(EngineService.getInstance(), "ipAddress");
    }

    @Test
    public void newAddressRegistersAgain() throws Exception {
        // The network and its address are set before the engine starts, so its first report sees
        // them.
        activeNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        wifiAddress("192.168.1.10");
        engineUp(PASSWORD);
        waitFor("registered at the PBX", 30000, this::registered);
        // the first report only records the address
        waitFor("first network report", 30000, () -> "192.168.1.10".equals(reportedAddress()));
        // Exactly one registration before the address changes: the first report must not trigger
        // another.
        assertEquals(1, count(SipCore.ua("AccSipID").events(), "REG REGISTERED"));
        wifiAddress("192.168.1.11");
        // The new Wi-Fi address must lead to a second REG REGISTERED within 30 s.
        waitFor("registered again", 30000, () -> count(SipCore.ua("AccSipID").events(), "REG REGISTERED") >= 2);
        assertTrue(registered());
    }

    @Test
    public void mobileDataAloneIsOneNetworkAndRegistersOnce() throws Exception {
        // Only mobile data is active and no Wi-Fi address is set.
        activeNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        engineUp(PASSWORD);
        waitFor("registered at the PBX", 30000, this::registered);
        waitFor("first network report", 30000, () -> !reportedAddress().isEmpty());
        // Gives a second registration 3 s to appear before asserting there is still only one.
        Thread.sleep(3000);
        assertEquals("Wi-Fi without an address is not a second network", 1, count(SipCore.ua("AccSipID").events(), "REG REGISTERED"));
    }

    private void wifiAddress(String address) throws Exception {
        // The Wi-Fi connection info reports this address to the app.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void airplaneModeUnregistersAndRegisters() throws Exception {
        engineUp(PASSWORD);
        waitFor("registered at the PBX", 30000, this::registered);
        airplaneMode(true);
        waitFor("unregistered in airplane mode", 30000, () -> !registered());
        airplaneMode(false);
        waitFor("registered after airplane mode", 30000, this::registered);
    }

    private void airplaneMode(boolean on) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        // a device's Settings.System hands this moved key on to Settings.Global; Robolectric's keeps its own table
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
        // The broadcast carries the new state in its "state" extra.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
    }

    @Test
    public void sleepStopsTheEngineAndWakeRegisters() throws Exception {
        // Sleep mode is stored before the engine starts, so the pause below puts the engine to
        // sleep.
        settings.setIsSleepMode(true);
        engineUp(PASSWORD);
        ActivityController<MainActivity> main = mainScreen();
        waitFor("registered at the PBX", 30000, this::registered);
        List<String> cycle = new ArrayList<>();
        // Records the engine's running and stopped callbacks in order.
        app.addUIListener(OnEngineCycleListener.class, new OnEngineCycleListener() {
            @Override public void running() { cycle.add("running"); }
            @Override public void stoped() { cycle.add("stoped"); }
        });

        main.pause();
        // The main looper's clock is advanced 29 s; the account must still be registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue("still registered before 30 s", registered());
        // Two more seconds pass the 30 s mark, after which the engine must stop and unregister.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("engine stopped", 30000, () -> cycle.contains("stoped"));
        assertEquals(3204, EngineService.getInstance().getEngineStateCode());
        assertFalse(registered());

        // Resuming the screen wakes the engine, which registers again.
        main.resume();
        waitFor("registered after wake", 30000, this::registered);
    }

    @Test
    public void sipOnFromFirstRunPromptAndOffInAdvancedSettings() throws Exception {
        startPbx();
        storeAccount(LOGIN, PASSWORD);
        settings.setCheckPermission(true);
        // A welcome progress of 0 with permission checking on makes the screen show the first-run
        // SIP prompt.
        settings.setWelcomeProgress(0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices();
        // No engine service exists until SIP is switched on.
        assertNull("SIP is off at first", EngineService.getInstance());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick(); // "Включить"
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick(); // "Ок"
        // Accepting the prompt is expected to start LauncherActivity within 5 s, which in turn
        // starts the main screen.
        Intent launch = nextActivity(main, 5000);
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), nextActivity(launcher, 10000).getComponent().getClassName());
        runServices();
        waitFor("registered after SIP on", 30000, this::registered);

        AdvanceSettingsActivity advanced = Robolectric.buildActivity(AdvanceSettingsActivity.class).setup().get();
        runServices();
        ((CompoundButton) advanced.findViewById(R.id.sipSwitch)).performClick();
        runServices();
        assertNull("engine service stopped", EngineService.getInstance());
        waitFor("unregistered after SIP off", 30000, () -> !registered());
        // The stored setting must record SIP as off.
        assertFalse(settings.getIsEnableSip());
    }
}
