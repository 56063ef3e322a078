/*
 * Runs the app's startup flow and decides which screen comes next. onCreate sets window flags that
 * let it show over the lock screen and seeds codec priorities. It also caches screen and camera
 * sizes and takes a call address from an ACTION_CALL intent, then shows the load fragment or the
 * welcome fragment. After the welcome, chooseStep runs the AccessRequest permission steps,
 * resuming through onRequestPermissionsResult and endCheckPermissions. checkSuccessAuth then shows
 * a microphone dialog, opens EnterActivity when account data is incomplete, or after 500 ms
 * deletes old history and opens MainActivity with the call address. The Firebase token is fetched
 * in parallel and stored when it arrives.
 */
package ru.torrobex.mobilelk.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Fragments.InitFragment;
import ru.torrobex.mobilelk.Fragments.WelcomeFragments.WelcomeFragment;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.DefaultCustomDialogs;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.helper.AccessRequest;
import ru.torrobex.mobilelk.helper.CameraController;
import ru.torrobex.mobilelk.helper.OnCheckPermissions;
import ru.torrobex.mobilelk.helper.ScreenData;
import ru.torrobex.mobilelk.helper.http.WebApiContacts;

public class LauncherActivity extends FragmentActivity implements
        OnCheckPermissions,
        WelcomeFragment.OnWelcomeProgressListener {

    private static final String TAG = "LauncherActivity";

    /**
     * Dismissed and cleared in onPause, so it never outlives the visible activity.
     */
    private AlertDialog mEulaDialog = null;
    private AppSettings appSettings;

    private InitFragment loadFragment;

    private String firebaseMessagingToken;
    private DefaultCustomDialogs defaultCustomDialogs;
    AccessRequest accessRequest;
    /**
     * Last permission-check flag read from AppSettings in checkPermissions.
     */
    private boolean access = false;
    Intent mCallServiceIntent;

    private WelcomeFragment welcomeFragment;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Stays "" unless findIntent saw an ACTION_CALL with data. It is passed to MainActivity as the
     * "toCall" extra.
     */
    private String addressToCall = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        defaultCustomDialogs = new DefaultCustomDialogs(this);

        appSettings = new AppSettings(this);

        accessRequest = new AccessRequest(this, this);

        // These flags keep the screen on, dismiss the keyguard, show the window over the lock
        // screen and turn the screen on when it appears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        initFragments();

        // Video display is switched off on every launch.
        appSettings.setShowVideo(false);
        // Priorities are seeded only when all three are 0. Any non-zero value means saved values
        // exist, and they are left alone.
        if (appSettings.getOpusPriority() == 0 && appSettings.getPcmaPriority() == 0 && appSettings.getPcmuPriority() == 0){
            appSettings.setOpusPriority(252);
            appSettings.setPcmaPriority(254);
            appSettings.setPcmuPriority(253);
        }

        saveScreenData();
        findIntent(getIntent());

        // The load fragment is shown first. openWelcomeFragment then either replaces it with the
        // welcome screen or goes straight to doneWelcome.
        openLoadFragment();
        openWelcomeFragment();

        checkIsSentMark();

        // Runs asynchronously and does not hold up startup. The token is saved only when the task
        // succeeds with a non-null result.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) return;
                    if (task.getResult() != null) {
                        firebaseMessagingToken = Objects.requireNonNull(task.getResult());
                        Log.d(TAG, "token -> " + firebaseMessagingToken);
                        appSettings.setDevToken(firebaseMessagingToken);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Application's sleep flag is false only while this screen is in the foreground.
        Application.setSleep(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.setSleep(true);
        if (mEulaDialog != null) {
            mEulaDialog.dismiss();
            mEulaDialog = null;
        }
    }

    private void initFragments() {
        loadFragment = new InitFragment();

        welcomeFragment = new WelcomeFragment();
        welcomeFragment.setOnWelcomeProgressListener(this);
    }

    /**
     * When AccessRequest reports it has stopped, the check is marked done and true is returned.
     * Otherwise the saved flag is returned, and a false flag starts the next AccessRequest step.
     * The caller then waits for endCheckPermissions or onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        if (accessRequest.getIsStop()) {
            appSettings.setCheckPermission(true);
            return true;
        }

        access = appSettings.getCheckPermission();
        if (!access) accessRequest.choseStep();
        return access;
    }

    private void openLoadFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, loadFragment)
                .commit();
    }

    private void openWelcomeFragment() {
        // A progress of 0 means the welcome screens are skipped.
        if (appSettings.getWelcomeProgress() == 0) {
            doneWelcome();
            return;
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, welcomeFragment)
                .commit();
    }

    @Override
    public void doneWelcome() {
        openLoadFragment();
        chooseStep();
    }

    private void findIntent(Intent intent) {
        // Only ACTION_CALL with data is used. Only %40 and %3A are decoded, e.g. "sip:100%40host"
        // becomes "sip:100@host"; other escapes stay encoded. A "tel:" number is called bare.
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case Intent.ACTION_CALL:
                if (intent.getData() == null) return;
                addressToCall = intent.getData().toString();
                addressToCall = addressToCall.replace("%40", "@").replace("%3A", ":").replaceFirst("^tel:", "");
                break;
        }
    }

    /**
     * The checks run in order: microphone permission, then the four account fields (any empty one
     * sends the user to EnterActivity), then the delayed history cleanup.
     */
    private void checkSuccessAuth() {

        if (!accessRequest.isMicPermission()) {
            noMicPermissionDialog();
        } else if (TextUtils.isEmpty(appSettings.getAccName()) ||
                TextUtils.isEmpty(appSettings.getSipUriDomen()) ||
                TextUtils.isEmpty(appSettings.getSipUriName()) ||
                TextUtils.isEmpty(appSettings.getSipUriPass())) {
            openAccountEditActivity();
        } else {
            // Runs on a Timer thread after 500 ms.
            new Timer().schedule(new TimerTask() {
                @Override public void run() {
                    deleteOldHistory();
                }
            }, 500);
        }
    }

    /**
     * MainActivity opens only after the deletion emits, from its subscribe callback.
     */
    private void deleteOldHistory() {
        DbController dbController = new DbController();
        dbController.deleteOldHistory(appSettings.getHistoryTime())
                .subscribe(it -> openMainActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is treated as the microphone request. A denial of its first permission
        // shows the dialog and halts the chain. Any other result moves AccessRequest to its next
        // step unless it has stopped.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                noMicPermissionDialog();
                return;
            }
        }
        if (!accessRequest.getIsStop())
            accessRequest.choseStep();
    }

    @Override
    public void endCheckPermissions() {
        appSettings.setCheckPermission(true);
        checkSuccessAuth();
    }

    private void noMicPermissionDialog() {
        defaultCustomDialogs.setActivity(LauncherActivity.this);
        defaultCustomDialogs.choseDialog(DefaultCustomDialogs.isNoMicrofone);
        defaultCustomDialogs.showDialog();
    }

    private void chooseStep() {
        if (checkPermissions()) {
            checkSuccessAuth();
        }
    }

    /**
     * Version 1 is the only accepted value. showLicenseDialog stores it when the user accepts.
     */
    private boolean isCompareLicenseVersion() {
        return appSettings.getAcceptLicenseVersion() == 1;
    }

    private String getLicenseText() {
        // The file is copied byte by byte. On an IOException, the bytes read so far are still
        // returned as text in the platform's default charset.
        final InputStream inputStream = getResources().openRawResource(R.raw.eula);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            int i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }

    private void showLicenseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
                .setCancelable(false)
                .setMessage(getLicenseText())
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        appSettings.setAcceptLicenseVersion(1);
                        dialog.cancel();
                        chooseStep();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        mEulaDialog = builder.create();
        mEulaDialog.show();
    }

    private void prepareEngine() {
        Application.getInstance();
        Log.d("PrepareEngine", "Is Engine Start: " + Application.getIsEngineServiceStart());
        // The engine service starts only when SIP is enabled and it is not already running.
        // Contacts are requested in every case.
        if (appSettings.getIsEnableSip()) {
            Application.getInstance();
            if (!Application.getIsEngineServiceStart())
                Application.startEngineService();
        }

        WebApiContacts webApiContacts = new WebApiContacts();
        webApiContacts.getContacts();
    }

    private void openMainActivity() {
        prepareEngine();

        // Permissions are checked again. If they are not yet granted, MainActivity is not started
        // from here.
        if (checkPermissions()) {
            // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh task, removing
            // the launcher from the back stack.
            startActivity(new Intent(LauncherActivity.this, MainActivity.class)
                    .putExtra("toCall", addressToCall)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    private void openAccountEditActivity() {
        if (checkPermissions()) {
            Intent intent = new Intent(LauncherActivity.this, EnterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void saveScreenData() {
        // Screen metrics are measured only while width, height or proportion is still 0, so a full
        // set is kept across launches.
        if (appSettings.getDisplayWidth() != 0 &&
                appSettings.getDisplayHeight() != 0 &&
                appSettings.getDisplayProportion() != 0) return;

        ScreenData screenData = new ScreenData(LauncherActivity.this);

        screenData.defineScreenSize(getWindowManager().getDefaultDisplay());

        appSettings.setDisplayWidth(screenData.getScreenWidth());
        appSettings.setDisplayHeight(screenData.getScreenHeight());
        appSettings.setDisplayDiagonalInches(screenData.getDiagonal());
        appSettings.setDisplayProportion(screenData.getScreenProportion());

        // Camera sizes are read only when camera permission is already granted.
        if (!accessRequest.isCameraPermission()) return;

        CameraController cameraController = new CameraController();
        Pair<Integer, Integer> frontSize = cameraController.getFrontCameraSize();
        appSettings.setFrontCameraWidth(frontSize.first);
        appSettings.setFrontCameraHeight(frontSize.second);

        Pair<Integer, Integer> backSize = cameraController.getBackCameraSize();
        appSettings.setBackCameraWidth(backSize.first);
        appSettings.setBackCameraHeight(backSize.second);
    }

    private void checkIsSentMark() {
        // While the mark has not been sent, each launch lowers the counter in AppSettings.
        if (!appSettings.getIsMarkSend()) appSettings.decrementAuthBeforeMark();
    }

    /**
     * Requests both storage permissions with code 1 when write access is missing. If this activity
     * is the one passed in, code 1 skips the microphone branch of onRequestPermissionsResult.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
    }
}
