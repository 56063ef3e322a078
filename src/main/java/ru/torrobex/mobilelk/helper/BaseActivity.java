/*
 * On each resume, checks microphone permission and clears the Application sleep and background
 * flags. It then makes sure the engine service and the engine are running, subscribes to SIP
 * events, and handles the last stored event code. While subscribed, incoming SIP event codes are
 * turned into dialogs. onPause unsubscribes and sets both flags back.
 */
package ru.torrobex.mobilelk.helper;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Engine.OnSipEventListener;
import ru.torrobex.mobilelk.Engine.SipEventsCodes;
import ru.torrobex.mobilelk.Views.DefaultCustomDialogs;
import ru.torrobex.mobilelk.data.AppSettings;

public class BaseActivity extends AppCompatActivity implements OnSipEventListener {
    public AppSettings appSettings;
    private DefaultCustomDialogs defaultCustomDialogs;
    private AccessRequest accessRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSettings = new AppSettings(this);
        // A null callback is enough here because only isMicPermission is used, never choseStep.
        accessRequest = new AccessRequest(this, null);
        defaultCustomDialogs=new DefaultCustomDialogs(this);
        defaultCustomDialogs.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without microphone permission the resume ends at the dialog. The sleep and background
        // flags stay as onPause left them, the engine is not started, and no SIP listener is
        // registered.
        if (!accessRequest.isMicPermission()) {
            noMicPermissionDialog();
            return;
        }
        Application.setSleep(false);
        Application.setBackgraund(false);

        Application.getInstance();
        // Starting the service or the engine returns early. So the listener is registered, and the
        // stored code handled, only on a resume where both are already running.
        if (!Application.getIsEngineServiceStart()) {
            Application.startEngineService();
            return;
        }
        if (!Application.isEngineStart()) {
            Application.getInstance().startEngine();
            return;
        }

        Application.getInstance().addUIListener(OnSipEventListener.class, this);
        // Handles a code stored while this activity was not listening.
        parseSipEvents(EngineService.getInstance().getSipEventCode());
    }


    @Override
    protected void onPause() {
        super.onPause();
        Application.getInstance().removeUIListener(OnSipEventListener.class, this);
        Application.setSleep(true);
        Application.setBackgraund(true);
    }


    @Override
    public void sipEvent(int code) {
        // Parsing is posted to the UI thread because it shows dialogs.
        runOnUiThread(() -> parseSipEvents(code));
    }

    private void noMicPermissionDialog() {
        defaultCustomDialogs.choseDialog(DefaultCustomDialogs.isNoMicrofone);
        defaultCustomDialogs.showDialog();
    }

    protected void parseSipEvents(int code) {
        Log.d("ParseSipEvents", code + "");
        // Returns while a dialog is already visible or the activity is finishing. The stored code
        // is not reset in that case, so a later resume can still show it.
        if (defaultCustomDialogs.getDialog().isShowing() || isFinishing()) return;
        // The stored code is cleared before a dialog is shown, so the same event is not shown
        // again on the next resume.
        if (EngineService.getInstance() != null) EngineService.getInstance().resetSipEventCode();

        switch (code) {
            // Four codes share the same dialog. Any code not listed is ignored, but the stored
            // code has already been reset.
            case SipEventsCodes.WRONG_GUESS:
            case SipEventsCodes.CALLER_NOT_REGISTERED:
            case SipEventsCodes.FAKE:
            case SipEventsCodes.WRONG_REGISTRATION:
                defaultCustomDialogs.choseDialog(DefaultCustomDialogs.FAKE);
                defaultCustomDialogs.showDialog();
                break;
            case SipEventsCodes.PRESENTS_LIMIT_REACH:
                defaultCustomDialogs.choseDialog(DefaultCustomDialogs.PRESENTS_LIMIT_REACH);
                defaultCustomDialogs.showDialog();
                break;

        }

    }
}
