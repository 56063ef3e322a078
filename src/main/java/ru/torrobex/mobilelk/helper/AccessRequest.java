/*
 * Steps through a fixed sequence of Android runtime permission checks, one permission at a time.
 * Each choseStep call advances the step counter and checks one permission. If it is already
 * granted, the call recurses straight to the next step; otherwise it starts a system request and
 * returns. Nothing in this class resumes after a request, so another choseStep call from outside
 * is needed to continue. Once the counter passes 8, isStop is set and endCheckPermissions is
 * called on the callback. The public is*Permission checks and checkWritteContactsPermission also
 * work on their own, outside the sequence.
 */
package ru.torrobex.mobilelk.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.torrobex.mobilelk.Application;

public class AccessRequest {

    /**
     * Request codes passed to requestPermissions, so the activity's result callback can tell which
     * request returned. They do not match the step numbers: contacts uses code 8 but is step 0,
     * and audio uses code 0 but is step 8. A result code must not be treated as a step index.
     */
    public static final short audioPermissionResult = 0;
    public static final short cameraPermissionResult = 1;
    public static final short bluetoothPermissionResult = 2;
    public static final short internetPermissionResult = 3;
    public static final short readExternalStoragePermissionResult = 4;
    public static final short accountsPermissionResult = 5;
    public static final short callPhonePermissionResult = 6;
    public static final short readPhoneStatePermissionResult = 7;
    public static final short contactsPermissionResult = 8;
    public static final short writeContactsPermissionResult = 9;

    private Activity activity;
    private Context context;
    private OnCheckPermissions onCheckPermissions;

    /**
     * Starts at -1 so the first choseStep raises it to 0, the contacts step.
     */
    private int step = -1;
    private boolean isStop = false;


    public AccessRequest(Activity activity, OnCheckPermissions onCheckPermissions) {
        this.activity = activity;
        context = activity.getApplicationContext();
        this.onCheckPermissions = onCheckPermissions;
    }

    /**
     * The order is 0 contacts, 1 camera, 2 bluetooth, 3 internet, 4 skipped, 5 accounts, 6
     * skipped, 7 phone state, 8 audio, then finish. If every permission is already granted, one
     * call recurses through all steps to the default case. Each call after that raises step again
     * and calls endCheckPermissions again.
     */
    public void choseStep() {
        step++;
        switch (step) {
            case 0:
                checkPermissionsContacts();
                break;
            case 1:
                checkPermissionsCamera();
                break;
            case 2:
                checkPermissionsBluethoth();
                break;
            case 3:
                checkPermissionsInternet();
                break;
            case 4:
                // external storage step is skipped
                choseStep();
                break;
            case 5:
                checkPermissionsAccounts();
                break;
            case 6:
                // call phone step is skipped
                choseStep();
                break;
            case 7:
                checkPermissionsReadPhoneState();
                break;
            case 8:
                checkPermissionsAudio();
            break;
            default:
                isStop = true;
                // onCheckPermissions must be non-null once this case is reached. BaseActivity
                // passes null but only uses the is*Permission checks, so it never gets here.
                onCheckPermissions.endCheckPermissions();
                break;
        }
    }

    public boolean getIsStop() {
        return isStop;
    }

    /**
     * Returns the step most recently started, or -1 before the first choseStep.
     */
    public int getStep() {
        return step;
    }


    /**
     * Every checkPermissions method has this shape. If the permission is granted, it moves on to
     * the next step. If not, it requests that single permission and the chain pauses until
     * choseStep is called again.
     */
    private void checkPermissionsAudio() {
        if (isMicPermission()) {
            choseStep();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, audioPermissionResult);
        }
    }

    private void checkPermissionsCamera() {
        if (isCameraPermission()) {
            choseStep();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, cameraPermissionResult);
        }
    }

    private void checkPermissionsBluethoth() {
        if (isBluetoothPermission()) {
            choseStep();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.BLUETOOTH}, bluetoothPermissionResult);
        }
    }

    private void checkPermissionsInternet() {
        if (isInternetPermission()) {
            choseStep();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.INTERNET}, internetPermissionResult);
        }
    }

    private void checkPermissionsReadExternalStorage() {
        if (isReadExternalDataPermission()) {
            choseStep();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, readExternalStoragePermissionResult);
        }
    }

    private void checkPermissionsAccounts() {
        if (isAccountPermission()) {
            choseStep();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.GET_ACCOUNTS}, accountsPermissionResult);
        }
    }

    private void checkPermissionsCallPhone() {
        if (isCallPhonePermission()) {
            choseStep();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CALL_PHONE}, callPhonePermissionResult);
        }
    }

    private void checkPermissionsReadPhoneState() {
        if (isReadPhoneStatePermission()) {
            choseStep();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, readPhoneStatePermissionResult);
        }
    }

    private void checkPermissionsContacts() {
        if (isReadContactsPermission()) {
            choseStep();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, contactsPermissionResult);
        }
    }

    /**
     * Requests WRITE_CONTACTS without checking first. It is reached only from
     * checkWritteContactsPermission.
     */
    private void allowWriteContactPermission() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CONTACTS}, writeContactsPermissionResult);
    }


    /**
     * Each is*Permission check compares ContextCompat.checkSelfPermission on the application
     * context with PERMISSION_GRANTED. It shows no dialog and does not change step.
     */
    public boolean isMicPermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isCameraPermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isBluetoothPermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isInternetPermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isReadExternalDataPermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAccountPermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isCallPhonePermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isReadPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isReadContactsPermission() {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }


    public void videoPermission() {
        // Asks for CAMERA directly with the camera request code, outside the step sequence and
        // without checking first.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, cameraPermissionResult);
    }


    /**
     * Returns true when the permission is already granted. Otherwise a request is started and
     * false is returned, since write access is not held yet.
     */
    public boolean checkWritteContactsPermission() {
        boolean isAllowWrite = false;
        // This check uses the Application's context, not the stored context field. The method
        // returns false even if the user then grants the request, so callers must check again
        // after the result callback.
        if (ContextCompat.checkSelfPermission(Application.getInstance().getApplicationContext(),
                Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            isAllowWrite = true;
            return isAllowWrite;
        } else {
            allowWriteContactPermission();
            return isAllowWrite;
        }
    }
}
