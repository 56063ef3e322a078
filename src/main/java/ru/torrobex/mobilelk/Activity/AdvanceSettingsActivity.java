/*
 * A settings screen that loads stored advanced options into its views and writes each change
 * straight back through AppSettings. The proximity and echo switches share one listener that
 * dispatches by view id to changeChecked. The two SIP switches have their own listeners, and each
 * writes through a fresh AppSettings built on the application context. Turning SIP on first shows
 * a confirmation dialog; confirming it, or turning SIP off with no dialog open, opens
 * LauncherActivity and finishes this screen. The history-time field saves on every edit.
 */
package ru.torrobex.mobilelk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.CustomDialog;
import ru.torrobex.mobilelk.Views.DefaultCustomDialogs;
import ru.torrobex.mobilelk.data.AppSettings;

public class AdvanceSettingsActivity extends AppCompatActivity {
    private AppSettings appSettings;
    private TextView clearJournalText;
    private EditText historyTimeEditText;
    private Switch proximitySensorSwitch;
    private Switch sipSwitch;
    private Switch echoCancellationSwitch;
    private Switch sipSwitchFon;
    private CustomDialog customDialog;
    private View.OnClickListener onClickListener;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private TextWatcher historyTimeTextWatcher;
    private TextView sipText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_settings);

        // This must be created before initViewComponents, which reads the SIP and sleep-mode
        // values from it.
        appSettings = new AppSettings(this);

        initViewComponents();

        // This runs after the listeners are attached, so setting the text fires the watcher. A
        // switch whose stored value differs from its current state also fires changeChecked, which
        // writes back the value just read.
        fillViewData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Application.startEngineService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.setSleep(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.setSleep(true);
    }

    private void initViewComponents() {
        onClickListener = view -> click(view);
        onCheckedChangeListener = (compoundButton, checked) -> changeChecked(compoundButton, checked);

        historyTimeTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This fires on every edit, including the setText calls in fillViewData and
                // saveHistoryTime.
                saveHistoryTime(s + "");
            }
        };

        setupActionBar();

        clearJournalText = findViewById(R.id.clearJournal);
        historyTimeEditText = findViewById(R.id.historyTime);

        proximitySensorSwitch = findViewById(R.id.proximitySensorSwitch);
        echoCancellationSwitch = findViewById(R.id.echoCancellationSwitch);
        sipText = findViewById(R.id.textSipID);
        sipSwitch = findViewById(R.id.sipSwitch);
         sipSwitchFon = findViewById(R.id.sipSwitchFonID);

        clearJournalText.setOnClickListener(onClickListener);
        historyTimeEditText.addTextChangedListener(historyTimeTextWatcher);
        proximitySensorSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        echoCancellationSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        // The SIP switches get their stored state before their listeners are attached, so loading
        // the screen opens no dialog and does not restart the app.
        sipSwitch.setChecked(appSettings.getIsEnableSip());
        sipSwitchFon.setChecked(appSettings.getIsSleepMode());

        sipSwitchFon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppSettings appSettings = new AppSettings(Application.getInstance());
                        appSettings.setIsSleepMode(isChecked);
                    }
                });

        sipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings appSettings = new AppSettings(Application.getInstance());
                appSettings.setIsEnableSip(isChecked);
                // Checking the switch saves true before the dialog is answered. Cancel then writes
                // false and unchecks the switch while the dialog still shows, so that unchecking
                // only saves false here.
                if (isChecked){
                    sipText.setText("SIP телефония");
                    showDialog();

                }else if (customDialog == null || !customDialog.getDialog().isShowing()){
                    sipText.setText("SIP телефония");
                    Application.stopEngineService();
                    openLanch();
                }
            }
        });

    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.advance_settings);
        }
    }

    private void fillViewData() {
        historyTimeEditText.setText("" + appSettings.getHistoryTime());
        // Puts the cursor after the loaded digits.
        historyTimeEditText.setSelection(historyTimeEditText.getText().length());

        proximitySensorSwitch.setChecked(appSettings.getIsProximitySensorOn());

        echoCancellationSwitch.setChecked(appSettings.getIsEchoCancellation());


    }

    /**
     * Only the proximity and echo switch ids are handled; any other id is ignored.
     */
    private void changeChecked(View view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.proximitySensorSwitch:
                appSettings.setIsProximitySensorOn(isChecked);
                break;
            case R.id.echoCancellationSwitch:
                appSettings.setIsEchoCancellationKey(isChecked);
                break;

        }
    }

    /**
     * The field is replaced on each call; the SIP listener reads it to tell whether a confirmation
     * is still on screen.
     */
    private void  showDialog(){

        customDialog = new CustomDialog(this);
        customDialog.setTitle("Уведомление");
        customDialog.setText("Под одной учетной записью может быть зарегистрирован одновременно только один" +
                " телефон. При наличии другого аппаратного/программный телефона под данной учетной записью" +
                " могут возникать конфликты. Подтвердите включение телефонии в приложении");
        customDialog.setPositiveBtn("Ок", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings appSettings = new AppSettings(Application.getInstance());
                appSettings.setIsEnableSip(true);
                // The switch is already checked at this point, and CompoundButton notifies only on
                // a change of state, so the SIP listener does not fire again.
                sipSwitch.setChecked(true);
                sipText.setText("Выключение sip телефонии");
                customDialog.hideDialog();
                openLanch();
            }
        });

        customDialog.setNegativeBtn("Отмена", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sipText.setText("Включение sip телефонии");
                AppSettings appSettings = new AppSettings(Application.getInstance());
                appSettings.setIsEnableSip(false);
                // Unchecking fires the SIP listener before hideDialog runs, so the listener sees
                // the dialog still showing and does not stop the engine.
                sipSwitch.setChecked(false);
                customDialog.hideDialog();
            }
        });
        customDialog.showDialog();
    }
    /**
     * Starts the launcher with no extra flags and closes this screen.
     */
    public void openLanch(){
        Intent intentDest = new Intent(this, LauncherActivity.class);
        startActivity(intentDest);
        finish();
    }

    private void click(View view) {
        switch (view.getId()) {
            case R.id.clearJournal:
                showClearHistoryDialog();
                break;
        }
    }

    private void showClearHistoryDialog() {
        DefaultCustomDialogs defaultCustomDialogs = new DefaultCustomDialogs(this);
        defaultCustomDialogs.clearHistory();
    }

    /**
     * Empty text is ignored. Input longer than two characters is cut down: typing "123" becomes
     * "12", which is written back into the field. That setText re-enters this method through the
     * watcher, saves 12, and then this call saves 12 again. Text that does not parse, such as a
     * lone "-", leaves the stored value unchanged.
     */
    private void saveHistoryTime(String time) {
        if (time.length() == 0) return;

        if (time.length() > 2) {
            time = time.substring(0, 2);
            historyTimeEditText.setText(time);
            historyTimeEditText.setSelection(2);
        }

        try {
            appSettings.setHistoryTime(Integer.parseInt(time));
        } catch (NumberFormatException ignored) {
        }
    }
}
