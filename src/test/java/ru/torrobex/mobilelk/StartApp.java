package ru.torrobex.mobilelk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.torrobex.mobilelk.Activity.LauncherActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app as a phone's launcher does, in Robolectric, with the
 * PBX stand-in on loopback and the app's settings pointed at it. Not a test of the suite (its name
 * keeps it out of the default run): `mvn -B test -Dtest=StartApp [-Dstart.account=ivanov]`.
 * Each screen reached is printed (activity and visible texts) and drawn to target/start/NN-Name.png.
 * Fresh install: welcome page → Skip → permission requests (granted) → login screen.
 * With -Dstart.account=LOGIN (a user of stubs/pbx/pbx-data.json): the account is stored → main screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    private int shot;

    @Test
    public void start() throws Exception {
        startPbx();
        System.out.println("PBX stand-in: web API " + pbx.baseUrl() + " (host to type: " + pbx.host()
                + "), SIP localhost:" + pbx.sipPort() + ", domain " + DOMAIN);
        settings.setHostWebApi(pbx.baseUrl());
        String login = System.getProperty("start.account", "");
        if (!login.isEmpty()) {
            storeAccount(login, pbx.store().user(login, DOMAIN).password);
            settings.setIsEnableSip(true);
            settings.setCheckPermission(true);
            settings.setWelcomeProgress(0);
            shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        }
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        show(launcher);
        View skip = launcher.findViewById(R.id.skipBtnID);
        if (skip != null && skip.isShown()) skip.performClick();
        Intent next = nextActivity(launcher, 15000);
        if (next == null) return;
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        runServices();
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(40); }
        show(screen);
    }

    /** Prints the activity's name and visible texts, and draws it to target/start/NN-Name.png. */
    private void show(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ":" + texts);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + png.getPath());
    }

    private static void collectTexts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }
}
