package ru.torrobex.mobilelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.torrobex.mobilelk.Activity.EnterActivity;
import ru.torrobex.mobilelk.Activity.LauncherActivity;
import ru.torrobex.mobilelk.Activity.MainActivity;

/** The start: launcher → welcome → permission requests → login screen, or main screen with an account. */
public class StartTest extends AppTest {

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void freshInstallGoesThroughWelcomeAndPermissionsToLogin() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup().get();
        View skip = launcher.findViewById(R.id.skipBtnID);
        assertNotNull("welcome page shown", skip);
        skip.performClick();

        Intent next = nextActivity(launcher, 10000);
        assertNotNull(next);
        assertEquals(EnterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(android.content.pm.PackageManager.PERMISSION_GRANTED, launcher.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void storedAccountOpensMainScreen() throws Exception {
        startPbx();
        storeAccount(LOGIN, PASSWORD);
        settings.setCheckPermission(true);
        settings.setWelcomeProgress(0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup().get();
        Intent next = nextActivity(launcher, 10000);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
