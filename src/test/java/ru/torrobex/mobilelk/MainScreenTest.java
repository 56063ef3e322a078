/*
 * Robolectric tests of MainActivity: its bottom tabs, title and missed-call badge, the first-run
 * dialogs, numbers handed over by LauncherActivity, the NumPad dialer with its contact hints, and
 * the settings tab with its rows, reset and exit. Activities are built with setup(), and idle
 * advances the main looper by 100 ms so fragment transactions, posted work and clicks settle
 * before assertions. Tests that place a call first sign in, register the peer and wait for the
 * app's engine to register, then wait until both the peer and the engine report the call. The tab
 * order contacts, dialer, history, settings is shared by the tabs array, assertTab's arrays and
 * the index t.
 */
package ru.torrobex.mobilelk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import ru.torrobex.mobilelk.Activity.AboutActivity;
import ru.torrobex.mobilelk.Activity.AccountEditorActivity;
import ru.torrobex.mobilelk.Activity.AdvanceSettingsActivity;
import ru.torrobex.mobilelk.Activity.CallSettingsActivity;
import ru.torrobex.mobilelk.Activity.CallStatisticActivity;
import ru.torrobex.mobilelk.Activity.CodecsActivity;
import ru.torrobex.mobilelk.Activity.GeneralSettingsActivity;
import ru.torrobex.mobilelk.Activity.LauncherActivity;
import ru.torrobex.mobilelk.Activity.MainActivity;
import ru.torrobex.mobilelk.Activity.NotificationSettingsActivity;
import ru.torrobex.mobilelk.Activity.RedirectionActivity;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Fragments.ContactsFragments.ContactsFragments;
import ru.torrobex.mobilelk.Fragments.DialerFragment;
import ru.torrobex.mobilelk.Fragments.HistoryFragments.HistoryFragment;
import ru.torrobex.mobilelk.Fragments.SettingsFragment;
import ru.torrobex.mobilelk.Views.ExitDialog;
import ru.torrobex.mobilelk.Views.NumPad;
import ru.torrobex.mobilelk.data.DbController;

/** Main screen (tabs, badge, first-run prompts, the number to call), dialer and the settings list. */
@Config(qualifiers = "w360dp-h740dp") // a phone's screen: room for the hints above the keypad
public class MainScreenTest extends AppTest {

    MainActivity startMain(Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Main screen with its engine running and registered at the PBX. */
    MainActivity mainRegistered() throws Exception {
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        // Runs the services the main screen started, so the engine comes up and can register.
        runServices();
        waitForRegistration();
        return main;
    }

    static void idle() {
        // idleFor moves the looper clock forward 100 ms and runs every task due in that span,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer);
    }

    void waitForIncomingCall() throws InterruptedException {
        // Two separate waits: the peer must see the incoming call, and the engine must list it as
        // one of its calls.
        waitFor("the call at the peer", 30000, () -> peer.awaitEvent("INCOMING ", 0) != null);
        waitFor("the call in the app", 30000, () -> !EngineService.getInstance().getInfoSdkCalls().isEmpty());
    }

    // ------------------------------------------------------------------ main screen

    @Test
    public void tabsSwitchFragmentTitleAndHighlightAlsoOnBack() throws Exception {
        signedIn(true);
        // Three missed calls must show as "3" on a visible badge.
        settings.setMissCallsCount(3);
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        TextView badge = main.findViewById(R.id.missCallsCount);
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        int[] tabs = {R.id.contactsBtnLayout, R.id.dialerBtnLayout, R.id.historyBtnLayout, R.id.settingsBtnLayout};
        // The order 1, 2, 3, 0 opens each tab once, each time coming from another tab, and ends on
        // contacts.
        for (int t : new int[]{1, 2, 3, 0}) {
            main.findViewById(tabs[t]).performClick();
            assertTab(main, t);
        }
        // Back from contacts returns to settings, the tab opened before it, instead of closing the
        // screen.
        main.onBackPressed();
        assertTab(main, 3);

        // an intent that asks for the history opens it, with contacts behind it
        MainActivity history = startMain(new Intent(app, MainActivity.class).putExtra(MainActivity.SHOULD_OPEN, "HistoryFragment"));
        // SHOULD_OPEN "HistoryFragment" opens history directly, and back then goes to contacts.
        assertTab(history, 2);
        history.onBackPressed();
        assertTab(history, 0);
    }

    /** Tab t (contacts, dialer, history, settings) shows its fragment and title and alone is highlighted. */
    static void assertTab(MainActivity main, int t) {
        idle();
        Class<?>[] fragments = {ContactsFragments.class, DialerFragment.class, HistoryFragment.class, SettingsFragment.class};
        int[] texts = {R.id.contactBtnText, R.id.dialerBtnText, R.id.historyBtnText, R.id.settingsBtnText};
        assertEquals(fragments[t], shown(main).getClass());
        String[] titles = main.getResources().getStringArray(R.array.main_view_array);
        // The settings title is entry 5 of main_view_array, so t = 3 reads titles[5], while tabs 0
        // to 2 use entries 0 to 2.
        assertEquals(titles[new int[]{0, 1, 2, 5}[t]], ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        for (int i = 0; i < 4; i++) {
            int colour = ((TextView) main.findViewById(texts[i])).getCurrentTextColor();
            // Only tab t has the blue_main colour; the other three must be blackText.
            assertEquals("tab " + i + " when " + t + " is open", main.getColor(i == t ? R.color.blue_main : R.color.blackText), colour);
        }
    }

    @Test
    public void firstRunShowsTheNoticeThenTheSipPromptOnce() throws Exception {
        startPbx();
        storeAccount(LOGIN, PASSWORD);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        // The dialer tab stays hidden while SIP is off.
        assertEquals("no dialer without SIP", View.GONE, main.findViewById(R.id.dialerBtnLayout).getVisibility());

        // The first dialog is the notice; pressing its positive button shows the SIP prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        Dialog sip = ShadowDialog.getLatestDialog();
        assertTrue(sip.isShowing());
        // Accepting the SIP prompt turns SIP on, starts LauncherActivity and finishes the main
        // screen.
        sip.findViewById(R.id.positiveBtn).performClick();
        assertTrue(settings.getIsEnableSip());
        assertEquals(LauncherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Clearing the recorded dialogs lets a second start prove that no prompt shows again.
        ShadowDialog.reset();
        startMain(new Intent(app, MainActivity.class));
        assertNull("shown once", ShadowDialog.getLatestDialog());
    }

    @Test
    public void launcherNumberIsCalledOnceTheColdStartedEngineRegisters() throws Exception {
        signedIn(true);
        registerPeer();
        // "%40" is the encoded "@"; the launcher must hand on the decoded address.
        Intent sip = new Intent(Intent.ACTION_CALL, Uri.parse("sip:" + PEER_EXT + "%40" + DOMAIN));
        Intent next = nextActivity(Robolectric.buildActivity(LauncherActivity.class, sip).setup().get(), 10000);
        assertEquals("sip:" + PEER_EXT + "@" + DOMAIN, next.getStringExtra("toCall"));
        // the manifest also takes tel: numbers
        Intent tel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + PEER_EXT));
        next = nextActivity(Robolectric.buildActivity(LauncherActivity.class, tel).setup().get(), 10000);
        assertEquals(PEER_EXT, next.getStringExtra("toCall"));

        // The main screen is started with the launcher's intent, which carries the number under
        // "toCall".
        startMain(next);
        runServices(); // the engine the launcher started comes up after the main screen
        // The call only goes out once the cold-started engine has registered.
        waitForIncomingCall();
    }

    // ------------------------------------------------------------------ dialer

    static final String KEYS = "1234567890*#";
    /**
     * BUTTONS follows KEYS position by position: '0' is pressed with button11, '*' with button12
     * and '#' with button10.
     */
    static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
            R.id.button7, R.id.button8, R.id.button9, R.id.button11, R.id.button12, R.id.button10};

    static NumPad numpad(MainActivity main) {
        // The NumPad is the first child of numpadLayout.
        return (NumPad) ((android.view.ViewGroup) main.findViewById(R.id.numpadLayout)).getChildAt(0);
    }

    static void dial(MainActivity main, String digits) {
        // A character not in KEYS gives index -1 and an ArrayIndexOutOfBoundsException.
        for (char c : digits.toCharArray()) numpad(main).findViewById(BUTTONS[KEYS.indexOf(c)]).performClick();
    }

    static EditText typed(MainActivity main) {
        return main.findViewById(R.id.clearable_edit);
    }

    MainActivity dialer(MainActivity main) {
        main.findViewById(R.id.dialerBtnLayout).performClick();
        idle();
        return main;
    }

    @Test
    public void keysTypeWithTheirTonesLongZeroGivesPlusAndClearDeletes() throws Exception {
        signedIn(true);
        MainActivity main = dialer(startMain(new Intent(app, MainActivity.class)));
        dial(main, KEYS);
        // A long press on the 0 key adds "+" only: the text is KEYS + "+", with no extra "0".
        assertTrue(numpad(main).findViewById(R.id.button11).performLongClick());
        assertEquals(KEYS + "+", typed(main).getText().toString());
        // The NumPad's private SoundPool is read by reflection to count the tones it played.
        SoundPool tones = ReflectionHelpers.getField(numpad(main), "mSoundPool");
        int[] raw = {R.raw.key1, R.raw.key2, R.raw.key3, R.raw.key4, R.raw.key5, R.raw.key6,
                R.raw.key7, R.raw.key8, R.raw.key9, R.raw.key0, R.raw.keystar, R.raw.keyhash};
        // raw follows KEYS; each tone is played exactly once, so the long press on 0 played no
        // second key0 tone.
        for (int i = 0; i < raw.length; i++) {
            assertEquals("tone of " + KEYS.charAt(i), 1, shadowOf(tones).getResourcePlaybacks(raw[i]).size());
        }

        View clear = main.findViewById(R.id.clearable_button_clear);
        // A tap removes the last character, the "+"; a long press then empties the field.
        clear.performClick();
        assertEquals(KEYS, typed(main).getText().toString());
        clear.performLongClick();
        assertEquals("", typed(main).getText().toString());
    }

    @Test
    public void callButtonCallsTheTypedNumber() throws Exception {
        signedIn(true);
        registerPeer();
        MainActivity main = dialer(mainRegistered());
        dial(main, PEER_EXT);
        main.findViewById(R.id.audioCallBtn).performClick();
        waitForIncomingCall();
        // The field is emptied once the call is placed.
        assertEquals("", typed(main).getText().toString());
    }

    @Test
    public void twoDigitsShowStoredNumbersAndTappingOneCallsIt() throws Exception {
        signedIn(true);
        registerPeer();
        MainActivity main = dialer(mainRegistered());
        // The hints can only find the peer once the PBX contacts are in the database.
        waitFor("the PBX contacts stored", 30000, () -> !new DbController().searchPhoneNuber(PEER_EXT).isEmpty());

        dial(main, "1");
        RecyclerView hints = main.findViewById(R.id.contactsRecycler);
        // The hint list is looked up between the two presses; the wait then needs at least one
        // hint to show.
        dial(main, PEER_EXT.substring(1, 2));
        waitFor("hints", 10000, () -> hints.getAdapter().getItemCount() > 0);
        // Running the looper lays the list out, so getChildAt returns its rows.
        idle();
        View row = null;
        for (int i = 0; i < hints.getChildCount(); i++) {
            TextView phone = hints.getChildAt(i).findViewById(R.id.phone);
            // The last row whose phone contains PEER_EXT is the one tapped.
            if (phone.getText().toString().contains(PEER_EXT)) row = hints.getChildAt(i);
        }
        assertNotNull("a hint for " + PEER_EXT, row);
        row.performClick();
        waitForIncomingCall();
    }

    @Test
    public void debugCodeTogglesDebugModeAndItsNotificationInsteadOfCalling() throws Exception {
        signedIn(true);
        MainActivity main = dialer(startMain(new Intent(app, MainActivity.class)));
        runServices();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Two rounds with the same code: the first turns debug mode on, the second turns it off.
        for (boolean on : new boolean[]{true, false}) {
            typed(main).setText("110382");
            main.findViewById(R.id.audioCallBtn).performClick();
            assertEquals(on, settings.getIsDebugMode());
            // Notification 100 is present exactly while debug mode is on.
            assertEquals(on, shadowOf(nm).getNotification(100) != null);
            // The code stays in the field, so no call was placed.
            assertEquals("no call: the code stays", "110382", typed(main).getText().toString());
        }
    }

    @Test
    public void mainAsksForContactWritingAndTheMenuAddsTheNumberToThePhoneBook() throws Exception {
        signedIn(true);
        MainActivity main = dialer(startMain(new Intent(app, MainActivity.class)));
        // The first activity started is the permission request; its extra lists every permission
        // asked for.
        Intent ask = shadowOf(main).getNextStartedActivity();
        List<String> asked = Arrays.asList(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertTrue(asked.toString(), asked.containsAll(Arrays.asList(Manifest.permission.WRITE_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)));

        dial(main, "5551234");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.addContactItem));
        // a new phone-book contact while writing is not allowed: the permission is asked for, no form opens
        toolbar.getMenu().performIdentifierAction(R.id.createNewContact, 0);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertNull("no contact form", ShadowDialog.getLatestDialog());
        toolbar.getMenu().performIdentifierAction(R.id.addContactItem, 0);
        // The add menu opens a chooser; its new-contact button opens the form for a name.
        ShadowDialog.getLatestDialog().findViewById(R.id.newContactBtn).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.name)).setText("Пётр");
        add.findViewById(R.id.addBtn).performClick();
        // The batch sent to the contacts provider is read as text and must hold both the number
        // and the name.
        String batch = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
        assertTrue(batch, batch.contains("5551234") && batch.contains("Пётр"));

        toolbar.getMenu().performIdentifierAction(R.id.addContactItem, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.existingContactBtn).performClick();
        // Adding to an existing contact hands the number to the system's insert-or-edit screen
        // under the extra "phone".
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
        assertEquals("5551234", edit.getStringExtra("phone"));
    }

    // ------------------------------------------------------------------ settings list

    SettingsFragment settingsTab(MainActivity main) {
        main.findViewById(R.id.settingsBtnLayout).performClick();
        idle();
        return (SettingsFragment) shown(main);
    }

    @Test
    public void settingsShowStatusAccountAndPinAndEachRowOpensItsScreen() throws Exception {
        signedIn(true);
        MainActivity main = mainRegistered();
        settingsTab(main);
        TextView pin = main.findViewById(R.id.pinCode);
        // The PIN is filled in after the tab is shown, so it is waited for.
        waitFor("the PIN", 10000, () -> pin.getText().length() > 0);
        // The own extension is shown as the label followed by " 101".
        assertEquals(main.getString(R.string.extension_number) + " 101", pin.getText().toString());
        assertEquals(main.getString(R.string.account_online), ((TextView) main.findViewById(R.id.statusText)).getText().toString());
        assertEquals(LOGIN + "@" + DOMAIN, ((TextView) main.findViewById(R.id.accData)).getText().toString());

        int[] rows = {R.id.accEditorLayout, R.id.generalLayoutID, R.id.callSettingsLayout, R.id.notificationLayout,
                R.id.redirectionLayout, R.id.advanceLayout, R.id.callSatisticLayout, R.id.codecsLayout, R.id.aboutLayout};
        Class<?>[] screens = {AccountEditorActivity.class, GeneralSettingsActivity.class, CallSettingsActivity.class,
                NotificationSettingsActivity.class, RedirectionActivity.class, AdvanceSettingsActivity.class,
                CallStatisticActivity.class, CodecsActivity.class, AboutActivity.class};
        // Earlier started activities, such as the permission request, are cleared so each click's
        // intent comes next.
        shadowOf(main).clearNextStartedActivities();
        for (int i = 0; i < rows.length; i++) {
            // rows and screens are parallel arrays: row i must open screens[i].
            main.findViewById(rows[i]).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
        TextView version = Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.aboutVersion);
        // The About screen shows the build's version name.
        assertTrue(version.getText().toString().contains(BuildConfig.VERSION_NAME));
    }

    @Test
    public void resetWritesTheDefaultsAndRestartsFromTheLauncher() throws Exception {
        signedIn(true);
        // Every value is set away from its default first, so the checks after the reset prove that
        // the reset wrote them.
        settings.setAccPort(5080);
        settings.setSipTransprot(1);
        settings.setLoginTimeOut(300);
        settings.setIsMusicOn(false);
        settings.setRingtoneType(2);
        settings.setHistoryTime(7);
        settings.setIsProximitySensorOn(false);
        settings.setIsEchoCancellationKey(false);
        settings.setOpusPriority(0);
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        settingsTab(main);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.defaultBtn).performClick();

        assertEquals(5060, settings.getAccPort());
        assertEquals(0, settings.getSipTransport());
        assertEquals(600, settings.getLoginTimeOut());
        assertTrue(settings.getIsMusicOn() && settings.getIsVibroOn());
        assertEquals(0, settings.getRingtoneType());
        assertEquals(30, settings.getHistoryTime());
        assertTrue(settings.getIsProximitySensorOn() && settings.getIsEchoCancellation());
        // The reset must write the codec priorities in this order: Opus, PCMA, PCMU.
        assertArrayEquals(new int[]{252, 254, 253}, new int[]{settings.getOpusPriority(), settings.getPcmaPriority(), settings.getPcmuPriority()});
        // After the reset SIP is off and the app restarts from the launcher.
        assertFalse(settings.getIsEnableSip());
        assertEquals(LauncherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitShowsTheDialogStopsTheEngineAndCloses() throws Exception {
        signedIn(true);
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        runServices();
        // The exit dialog is read from the settings fragment by reflection before the button is
        // pressed.
        Dialog exit = ((ExitDialog) ReflectionHelpers.getField(settingsTab(main), "exitDialog")).getDialog();
        main.findViewById(R.id.exitBtn).performClick();
        idle();
        assertTrue(main.isFinishing());
        // The exit dialog must have been shown before the screen finished.
        assertTrue(ShadowDialog.getShownDialogs().contains(exit));
        // Running the services again lets the engine's stop take effect, after which its instance
        // is null.
        runServices();
        assertNull(EngineService.getInstance());
    }
}
