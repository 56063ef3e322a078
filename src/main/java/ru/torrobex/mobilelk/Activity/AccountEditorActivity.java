/*
 * Edits the SIP account (login, domain, password, port, registration timeout, transport), saves it
 * to AppSettings and starts a web API login, or logs the user out. onCreate reads the stored
 * values into fields. onResume copies those fields into the widgets, and onPause copies the
 * widgets back into the fields, so edits survive until the settings are written. Enter validates
 * the inputs and saves them. On a first start it then opens the main screen; otherwise it clears
 * history and ATS contacts and restarts the SIP engine. Logout clears local data and credentials,
 * then opens EnterActivity.
 */
package ru.torrobex.mobilelk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Objects;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Engine.OnEngineCycleListener;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.PhoneRecord;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;
import ru.torrobex.mobilelk.helper.http.WebApiAuth;

public class AccountEditorActivity extends AppCompatActivity {
    private static String TAG = "AccountEditorActivity";
    /**
     * When true, the next onResume reloads values from AppSettings, dropping in-memory edits, and
     * then clears the flag.
     */
    private boolean isScanned = false;

    private EditText ePort;
    private EditText eRegTimeout;
    private EditText eSipUriName;
    private EditText eSipUriDomen;
    private EditText eSipUriPass;
    private Spinner sSipTransport;
    /**
     * Filled asynchronously by the token request in initViewComponents; it stays null until that
     * request succeeds, and saveAllFields stores whatever value it holds at that moment.
     */
    private String firebaseMessagingToken;
    private ImageButton showHidePassBtn;
    private Button loguotBtn;
    private Button enterBtn;

    /**
     * In-memory copy of the form: loadPrefData fills these from settings, preSaveData fills them
     * from the widgets, and fillDataFields writes them back to the widgets.
     */
    private String accName;
    private String sipUriDomen;
    private String sipUriName;
    private String sipUriPass;
    private int port;
    private int timeOut;
    private int sipTransport;

    //Listeners
    private AdapterView.OnItemSelectedListener onItemSelectedListener;
    private View.OnClickListener onClickListener;

    /**
     * Set by checkIsFirstStart; decides whether the action bar gets an up button and whether
     * saving goes straight to the main screen or through reLogin.
     */
    private boolean isFirst = false;

    //Control
    private ActionBar actionBar;
    private AppSettings appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) ;
        setContentView(R.layout.activity_account_editor);

        // Order matters: the views must exist before any field is read, checkIsFirstStart needs
        // the values from loadPrefData, and setupActionBar reads the isFirst flag it sets.
        appSettings = new AppSettings(this);
        initViewComponents();
        loadPrefData();
        checkIsFirstStart();
        setupActionBar();
    }

    @Override
    public void onResume(){
        super.onResume();
        Application.setSleep(false);
        if(isScanned){
            loadPrefData();
            isScanned = false;
        }
        // Runs on every resume, so values kept by preSaveData in onPause reappear in the widgets.
        fillDataFields();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Only the in-memory fields are updated here; nothing is written to AppSettings until
        // saveAllFields.
        preSaveData();
    }

    @Override
    protected void onStop(){
        super.onStop();
        // restartApp may register an engine cycle listener while waiting for the engine to stop;
        // it is removed once the activity is no longer visible.
        Application.getInstance().removeUIListener(OnEngineCycleListener.class, null);
    }

    private void initViewComponents(){
        onClickListener = view -> {click(view);};
        // Recolors the selected spinner entry dark blue; child 0 of the spinner is the collapsed
        // view that shows the current choice.
        onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.darkBlue));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        eSipUriDomen = findViewById(R.id.domenEdit);
        eSipUriName = findViewById(R.id.nameEdit);
        eSipUriPass = findViewById(R.id.passEdit);
        ePort =  findViewById(R.id.portEdit);
        eRegTimeout = findViewById(R.id.regTimeoutEdit);
        sSipTransport = findViewById(R.id.sipTransportSpinner);
        String[] list = getResources().getStringArray(R.array.sip_transport_entries);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_style);
        sSipTransport.setAdapter(adapter);
        enterBtn = findViewById(R.id.enterBtn);
        loguotBtn = findViewById(R.id.logoutID);
        showHidePassBtn = findViewById(R.id.showHidePassBtn);

        //Listeners
        loguotBtn.setOnClickListener(onClickListener);
        enterBtn.setOnClickListener(onClickListener);
        showHidePassBtn.setOnClickListener(onClickListener);
        sSipTransport.setOnItemSelectedListener(onItemSelectedListener);

        // If the task fails or yields null, firebaseMessagingToken keeps its previous value.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if(!task.isSuccessful()){
                return;
            }
            if(task.getResult() != null){
                firebaseMessagingToken = Objects.requireNonNull(task.getResult());
                Log.d(TAG, "token received");
            }
        });
    }

    /**
     * Text that doesn't parse leaves port at 0, which then fails the range check. Both bounds are
     * exclusive, so a value equal to Constants.minPort or Constants.maxPort is rejected and a
     * toast is shown.
     */
    private boolean checkPort(String testPort){
        int port = 0;
        try {
            port = Integer.parseInt(testPort);
        } catch (RuntimeException e){
            Log.d(TAG, e.getMessage());
        }

        if(port > Constants.minPort && port < Constants.maxPort){
            return true;
        } else {
            Toast.makeText(this, getResources().getString(R.string.invalid_port_value), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Same scheme as checkPort: an unparseable value becomes 0, and only values strictly between
     * Constants.minRegTimeout and Constants.maxReqTimeout pass.
     */
    private boolean checkRegTimeout(String testRegTimeout){
        int timeout = 0;
        try {
            timeout = Integer.parseInt(testRegTimeout);
        } catch (RuntimeException e){
            Log.d(TAG, e.getMessage());
        }

        if(timeout > Constants.minRegTimeout && timeout < Constants.maxReqTimeout){
            return true;
        } else {
            Toast.makeText(this, getResources().getString(R.string.invalid_registration_time), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    private void setupActionBar(){
        // On a first start the action bar is left as is, with no up arrow and no title.
        if(isFirst){
            return;
        }
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.aac_auth_title));
        }
    }

    /**
     * Back button action
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back. The method returns true for every item, so other menu
        // items are consumed with no action.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    private void click(View view){
        switch (view.getId()){
            case R.id.enterBtn:
                // Validation stops at the first failure, so at most one toast appears. Disabling
                // the button after saving blocks a second tap.
                if(!checkPort(ePort.getText().toString())){
                    return;
                }
                if(!checkRegTimeout(eRegTimeout.getText().toString())){
                    return;
                }

                saveAllFields();
                enterBtn.setEnabled(false);
                break;
            case R.id.logoutID:
                exit();
                break;
            case R.id.showHidePassBtn:
                showHidePass();
                break;
        }
    }

    /**
     * A first start needs the account name, domain and password all empty; the SIP user name is
     * not checked. onCreate ignores the return value and relies only on isFirst.
     */
    private boolean checkIsFirstStart(){
        if(
                TextUtils.isEmpty(accName) &&
                TextUtils.isEmpty(sipUriDomen) &&
                TextUtils.isEmpty(sipUriPass))
        {
            isFirst = true;
            return true;
        }
        return false;
    }

    /**
     * The field's current input type is the only toggle state; the icon is swapped to match on
     * each tap.
     */
    private void showHidePass(){
        if(eSipUriPass.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)){
            showHidePassBtn.setImageResource(R.drawable.ic_pass_show);
            //without the text class the password variation is not masked
            eSipUriPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            eSipUriPass.setSelection(eSipUriPass.length());//move cursor to end
        } else {
            showHidePassBtn.setImageResource(R.drawable.ic_pass_hide);
            eSipUriPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            eSipUriPass.setSelection(eSipUriPass.length());//move cursor to end
        }
    }

    /**
     * Both accName and sipUriName come from the name field. If the port text fails to parse, the
     * timeout line is skipped too, so both keep their earlier values.
     */
    private void preSaveData(){
        accName = eSipUriName.getEditableText().toString();
        sipUriDomen = eSipUriDomen.getEditableText().toString();
        sipUriName = eSipUriName.getEditableText().toString();
        sipUriPass = eSipUriPass.getEditableText().toString();
        try {
            port = Integer.parseInt(ePort.getEditableText().toString());
            timeOut = Integer.parseInt(eRegTimeout.getEditableText().toString());
        }catch (RuntimeException e){
            Log.d(TAG, e.getMessage());
        }
        sipTransport = sSipTransport.getSelectedItemPosition();
    }

    /**
     * The local AppSettings shadows the field of the same name; only stored values are read here.
     */
    private void loadPrefData(){
        AppSettings appSettings = new AppSettings(this);
        accName = appSettings.getAccName();
        sipUriDomen = appSettings.getSipUriDomen();
        sipUriName = appSettings.getSipUriName();
        sipUriPass = appSettings.getSipUriPass();
        port = appSettings.getAccPort();
        timeOut = appSettings.getLoginTimeOut();
        sipTransport = appSettings.getSipTransport();
    }

    /**
     * The name field is written twice, first with accName and then with sipUriName, so sipUriName
     * is what stays visible. Numbers are shown as decimal text, for example a port of 5060 becomes
     * "5060".
     */
    private void fillDataFields(){
        Editable mEditable;
        mEditable = eSipUriName.getEditableText();
        mEditable.clear();
        mEditable.insert(0, accName);

        mEditable = eSipUriDomen.getEditableText();
        mEditable.clear();
        mEditable.insert(0, sipUriDomen);

        mEditable = eSipUriName.getEditableText();
        mEditable.clear();
        mEditable.insert(0, sipUriName);

        mEditable = eSipUriPass.getEditableText();
        mEditable.clear();
        mEditable.insert(0, sipUriPass);

        mEditable = ePort.getEditableText();
        mEditable.clear();
        mEditable.insert(0, String.valueOf(port));

        mEditable = eRegTimeout.getEditableText();
        mEditable.clear();
        mEditable.insert(0, String.valueOf(timeOut));
        sSipTransport.setSelection(sipTransport);
    }

    /**
     * If SIP is enabled and the engine service is running, the engine is asked to stop and the
     * activity finishes only when stoped() is reported. In that branch no new screen is opened. In
     * every other case the main screen is opened and the activity finishes at once.
     */
    private void restartApp(){
        OnEngineCycleListener onEngineCycleListener = new OnEngineCycleListener() {
            @Override
            public void running() {
            }

            @Override
            public void stoped() {
                finish();
            }
        };
        if(appSettings.getIsEnableSip()){
            Application.getInstance();
            if(Application.getIsEngineServiceStart()) {
                EngineService.getInstance().stopSipEventSdk();
                Application.getInstance().addUIListener(OnEngineCycleListener.class, onEngineCycleListener);
            } else {
                openMainActivity();
                finish();
            }
        } else {
            openMainActivity();
            finish();
        }
    }

    /**
     * Logout
     */
    private void exit(){
        // All contacts and history are cleared at once, and the action bar switches to the loading
        // title. SIP is stopped if enabled and the credentials and web API host are erased.
        // EnterActivity opens only after DbController's ATS-contact deletion emits.
        deleteContacts();
        deleteHistory();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(getResources().getString(R.string.contact_name_load));
        hideKeyboard();

        if(appSettings.getIsEnableSip()){
            EngineService.getInstance().stopSipEventSdk();
            appSettings.setIsEnableSip(false);
        }
        appSettings.setSipUriName("");
        appSettings.setSipUriPass("");
        appSettings.setSipUriDomen("");
        appSettings.setHostWebApi("");
        appSettings.setShowFirstMessage(false);
        DbController dbController = new DbController();
        dbController.deleteContactsByType(Constants.atsContactsType).subscribe(it -> {
            openEnterActivity();
        });
    }

    public void saveAllFields(){
        enterBtn.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(getResources().getString(R.string.contact_name_load));
        hideKeyboard();

        // All spaces are removed from login and domain, so "my name" is saved as "myname", and the
        // SIP URI becomes login@domain. The password is kept as typed.
        appSettings = new AppSettings(this);
        String login = eSipUriName.getText().toString().replaceAll(" ", "");
        String domen = eSipUriDomen.getText().toString().replaceAll(" ", "");
        String password = eSipUriPass.getText().toString();

        appSettings.setAccName(login);
        appSettings.setSipUri(login + "@" + domen);
        appSettings.setSipUriDomen(domen);
        appSettings.setSipUriName(login);
        appSettings.setSipUriPass(password);
        // An unparseable field stores the Constants default instead; for example "x" for the port
        // stores Constants.defaultPort.
        appSettings.setAccPort(parseNumField(ePort.getText().toString(), Constants.defaultPort));
        appSettings.setLoginTimeOut(parseNumField(eRegTimeout.getText().toString(), Constants.defaultRegTimeout));
        appSettings.setSipTransprot(sSipTransport.getSelectedItemPosition());
        // May still be null if the FCM token request has not completed yet.
        appSettings.setDevToken(firebaseMessagingToken);
        appSettings.setAuthPlaySoundState(true);
        // The PIN and both web API tokens are reset to empty before makeEnter is called with the
        // new login, password and domain.
        appSettings.setPinNumber("");
        appSettings.setTokenWebApi("");
        appSettings.setRefreshTokenWebApi("");
        WebApiAuth webApiAuth = new WebApiAuth();
        webApiAuth.makeEnter(this, login, password, domen);

        // The saved credentials only take effect through reLogin, which clears data and restarts
        // the engine, or through a fresh MainActivity launch on a first start.
        if(!isFirst){
            reLogin();
        } else {
            //First start: go straight to the main screen
            openMainActivity();
            finish();
        }
    }

    private void reLogin(){
        deleteHistory();
        // The shared restart flag is set before the asynchronous contact deletion starts.
        Constants.isRestart = true;
        DbController dbController = new DbController();
        // restartApp runs only once DbController reports the ATS contacts deleted.
        dbController.deleteContactsByType(Constants.atsContactsType).subscribe(it -> {
                restartApp();
        });
    }

    public void deleteHistory(){
        // Runs on the UI thread (the click handlers call it), so the finally block gives that
        // thread its priority back.
        int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Realm realm = Realm.getDefaultInstance();
        try {
            // Every call history record is deleted in one transaction. The finally block closes
            // the Realm and restores priority even if the delete throws.
            RealmResults<CallHistoryRecord> callHistoryRecords = realm.where(CallHistoryRecord.class).findAll();
            realm.beginTransaction();
            callHistoryRecords.deleteAllFromRealm();
            realm.commitTransaction();
        } finally {
            realm.close();
            android.os.Process.setThreadPriority(priority);
        }
    }

    /**
     * Removes every ContactRecord and PhoneRecord regardless of type, unlike deleteContactsByType.
     * It uses two separate transactions, so if the phone delete fails, the contact delete stays
     * committed.
     */
    public void deleteContacts(){
        int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<ContactRecord> contactRecord = realm.where(ContactRecord.class).findAll();
            realm.beginTransaction();
            contactRecord.deleteAllFromRealm();
            realm.commitTransaction();

            RealmResults<PhoneRecord> phoneRecords = realm.where(PhoneRecord.class).findAll();
            realm.beginTransaction();
            phoneRecords.deleteAllFromRealm();
            realm.commitTransaction();

        } finally {
            realm.close();
            android.os.Process.setThreadPriority(priority);
        }
    }

    /**
     * Hides the keyboard for each input field's window token, so it closes whichever field had
     * focus.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(eSipUriDomen.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(eSipUriName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(eSipUriPass.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(ePort.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(eRegTimeout.getWindowToken(), 0);
    }

    /**
     * Returns defaultNum for any text Integer.parseInt rejects, including an empty string. For
     * example "" gives defaultNum and "5060" gives 5060.
     */
    private int parseNumField(String stringNum, int defaultNum){
        int number = defaultNum;
        try {
            number = Integer.parseInt(stringNum);
        }catch (NumberFormatException e){
            number = defaultNum;
        }
        return number;
    }

    /**
     * Clears history and all contacts again before launching. FLAG_ACTIVITY_CLEAR_TOP removes
     * activities above an existing MainActivity in the task; callers call finish themselves.
     */
    private void openMainActivity() {
        deleteHistory();
        deleteContacts();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Same clearing as openMainActivity. Its only caller, exit, does not call finish afterwards.
     */
    private void openEnterActivity() {
        deleteHistory();
        deleteContacts();
        Intent intent = new Intent(this, EnterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
