/*
 * Drives the app's start path in Robolectric through LauncherActivity, opened with the same intent
 * a phone's launcher sends. The fresh-install test clicks the welcome page's skip button and
 * expects EnterActivity next, with the audio permission granted. The stored-account test signs in
 * first and seeds call history, then expects MainActivity. It also expects launch to have removed
 * the history record older than the configured number of days. Each test checks the transition
 * through the intent that nextActivity returns, and never builds the next screen.
 */
package ru.torrobex.mobilelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.torrobex.mobilelk.Activity.EnterActivity;
import ru.torrobex.mobilelk.Activity.LauncherActivity;
import ru.torrobex.mobilelk.Activity.MainActivity;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.history.CallHistoryManager;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The start: launcher → welcome → permission requests → login screen, or main screen with an account. */
public class StartTest extends AppTest {

    /**
     * The ACTION_MAIN plus CATEGORY_LAUNCHER pair is what a home screen sends, so the launcher
     * activity runs as on a cold start from the icon.
     */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void freshInstallGoesThroughWelcomeAndPermissionsToLogin() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup().get();
        View skip = launcher.findViewById(R.id.skipBtnID);
        // The skip button is looked up by id, and findViewById gives null if the shown layout
        // lacks it, so a non-null button is what proves the welcome page is up.
        assertNotNull("welcome page shown", skip);
        skip.performClick();

        Intent next = nextActivity(launcher, 10000);
        assertNotNull(next);
        assertEquals(EnterActivity.class.getName(), next.getComponent().getClassName());
        // The permission is checked after the flow ended, so the requests raised on the way must
        // have finished granted.
        assertEquals(android.content.pm.PackageManager.PERMISSION_GRANTED, launcher.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
    }

    /** With an account stored the launcher opens the main screen, and first drops history older than the history days. */
    @Test
    public void storedAccountOpensMainScreenAndLaunchDeletesOldHistory() throws Exception {
        signedIn(false);
        // With a limit of 7 days, the record 8 days old falls outside and the one 6 days old stays
        // inside, so exactly one of the two should survive.
        settings.setHistoryTime(7);
        long now = System.currentTimeMillis();
        CallHistoryManager history = new CallHistoryManager();
        history.saveCallHistory(" ", "0", "sip:102@localhost", 1, now - TimeUnit.DAYS.toMillis(8), 5000, LOGIN + "@" + DOMAIN);
        history.saveCallHistory(" ", "0", "sip:102@localhost", 0, now - TimeUnit.DAYS.toMillis(6), 7000, LOGIN + "@" + DOMAIN);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup().get();
        Intent next = nextActivity(launcher, 10000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Realm.init(app); // the process starts again: the history is read back from the app's files
        List<CallHistoryRecord> kept = new DbController().getHistoryListAll();
        assertEquals(1, kept.size());
        // The survivor is told apart by its start time, which must be the 6-day one.
        assertEquals(now - TimeUnit.DAYS.toMillis(6), kept.get(0).getStartTime());
    }
}
