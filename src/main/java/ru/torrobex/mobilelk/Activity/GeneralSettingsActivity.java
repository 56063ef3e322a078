/*
 * Shows the user's general account settings from a JSON string passed in the launching intent's
 * "data" extra and sends the edited settings back to the server. onCreate binds the views, fills
 * them from that JSON and locks the read-only fields. Only name, position, email and the email
 * send type stay editable. The spinner listener keeps sendType matching the current selection.
 * saveSettings writes the four editable values into the same parsed object and posts it through
 * WebApi, whose reply reaches callBackSaveReturn through the stored callback.
 */
package ru.torrobex.mobilelk.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.mobilelk.helper.http.WebApi;

public class GeneralSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag used by saveSettings and callBackSaveReturn.
     */
    private String TAG = "GeneralSettings";
    private EditText name;
    private EditText pinNumber;
    private EditText outgoingNumber;
    private EditText sipUri;
    private EditText position;
    private EditText email;
    private EditText restrictions;
    private EditText recordCall;
    private EditText operator;
    private Spinner emailSpinner;
    private Button saveBtn;
    private Button changePasswordBtn;
    /**
     * Holds either "no" or "link". It is first set from the JSON, then overwritten by the spinner
     * listener and sent as-is by saveSettings.
     */
    private String sendType;
    /**
     * Kept after parsing so saveSettings changes only four keys and sends every other received key
     * back unchanged.
     */
    private JSONObject settingsJson;
    /**
     * Indexed directly by the integer "callRestrictions", so the value must be 0 to 3. For
     * example, 1 shows the second entry.
     */
    private String[] callRestrictionsArray = {"Без ограничений", "Запрет международных вызовов",
            "Запрет международных и междугородных вызовов", "Запрет всех вызовов, кроме внутренних"};
    /**
     * Indexed by "isOperator", which must be 0 or 1.
     */
    private String[] operatorArray = {"Вы не являетесь оператором", "Вы являетесь оператором", };
    /**
     * Indexed by "recording", which must be 0 to 2.
     */
    private String[] recordCallArray = {"Не ведется", "Ведется запись разговоров", "Запись разговора с аналитикой"  };

    private AppSettings appSettings;
    /**
     * Created once in onCreate and attached to each new WebApi in saveSettings.
     */
    private WebApi.SaveSettingCallback saveSettingCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);

        setupActionBar();

        // Keeps the soft keyboard closed when the screen opens, together with hideKeyboard at the
        // end of onCreate.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        appSettings = new AppSettings(this);

        Intent intent = getIntent();

        name = findViewById(R.id.nameID);
        pinNumber = findViewById(R.id.pinID);
        outgoingNumber = findViewById(R.id.outgoingNumberID);
        sipUri = findViewById(R.id.sipUriID);
        position = findViewById(R.id.positionID);
        email = findViewById(R.id.emailID);
        restrictions = findViewById(R.id.callRestrictionsID);
        recordCall = findViewById(R.id.recordCallID);
        operator = findViewById(R.id.operatorID);

        emailSpinner = findViewById(R.id.spinner4);
        saveBtn = findViewById(R.id.saveBtnID);
        changePasswordBtn = findViewById(R.id.changePasswordID);


        // Spinner entries come from the email_enable array. The listener below maps position 0 to
        // "no" and any other position to "link".
        String[] list = getResources().getStringArray(R.array.email_enable);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_style);
        emailSpinner.setAdapter(adapter);

        changePasswordBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        // Forwards the server reply of a save to callBackSaveReturn.
        saveSettingCallback = jsonObject -> callBackSaveReturn(jsonObject);

        // The text values are read with optString, so a missing one leaves only its own field
        // empty ("" is shown). The numbers share one try: the first missing or bad one stops the
        // number fields after it from being filled.
        try {
            String stringData = intent.getStringExtra("data");
            settingsJson = new JSONObject(stringData);
            Log.d("setting", " " + settingsJson.toString());

            String displayName = settingsJson.optString("displayName");
            if (displayName != null)
                name.setText(displayName);
            else name.setText("");

            String pin = settingsJson.optString("pin");
            if (pin != null)
                pinNumber.setText(pin);
            else pinNumber.setText("");
            // The PIN is display-only.
            pinNumber.setEnabled(false);

            String positionSetting = settingsJson.optString("position");
            // optString turns a JSON null into the text "null", so that text is shown as an empty
            // field.
            if (positionSetting != null && !positionSetting.equals("null"))
                position.setText(positionSetting);
            else position.setText("");

            String numberExt = settingsJson.optString("numberExt");
            if (numberExt != null)
                outgoingNumber.setText(numberExt);
            // The outgoing number is shown only when present and is always locked.
            outgoingNumber.setEnabled(false);

            // The SIP URI comes from local AppSettings, not from the JSON, with all spaces
            // removed. For example, "sip: 100@host" becomes "sip:100@host".
            String sip = appSettings.getSipUri();
            sipUri.setText(sip.replaceAll(" ", ""));
            sipUri.setEnabled(false);

            String settingMail = settingsJson.optString("email");
            if (settingMail != null) email.setText(settingMail);

            sendType = settingsJson.optString("sendType");
            // Only the exact value "link" selects position 1. Any other value leaves the spinner
            // at position 0.
            if (sendType != null && sendType.equals("link"))
                emailSpinner.setSelection(1);

            // An index outside the array's range raises ArrayIndexOutOfBoundsException, which the
            // JSONException catch below does not handle.
            restrictions.setText(callRestrictionsArray[settingsJson.getInt("callRestrictions")]);
            restrictions.setEnabled(false);

            recordCall.setText(recordCallArray[settingsJson.getInt("recording")]);
            recordCall.setEnabled(false);

            operator.setText(operatorArray[settingsJson.getInt("isOperator")]);
            operator.setEnabled(false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Registered after the initial selection is set. From then on, the chosen position decides
        // the sendType that gets saved.
        emailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                getResources().getStringArray(R.array.type_numbers);
                if (selectedItemPosition == 0) sendType = "no";
                else sendType = "link";
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        hideKeyboard(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, because both buttons share this listener.
        if (R.id.saveBtnID == v.getId()) saveSettings();
        if (R.id.changePasswordID == v.getId()) openChangePassword();
    }

    public void openChangePassword(){
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        // CLEAR_TOP reuses an existing ChangePasswordActivity in the task and drops the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Only name, position, email and sendType are taken from the screen. The locked fields go back
     * exactly as they were received. The outcome arrives later through saveSettingCallback.
     */
    private void saveSettings() {
            String displayNameTmp = name.getText().toString();
            String positionTmp = position.getText().toString();
            String emailTmp = email.getText().toString();

            try {
                settingsJson.put("displayName", displayNameTmp);
                settingsJson.put("position", positionTmp);
                settingsJson.put("email", emailTmp);
                settingsJson.put("sendType", sendType);

                Log.d(TAG, "try save " + settingsJson.toString());
                // A fresh WebApi is made for each save and given the shared callback before the
                // request starts.
                WebApi webApi = new WebApi();
                webApi.setSaveSettingCallback(saveSettingCallback);
                webApi.saveSettings(settingsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Success is judged only by a "pin" key in the reply. Any other reply is just logged, with no
     * message to the user.
     */
    public void callBackSaveReturn(JSONObject jsonObject){
        Log.d(TAG, jsonObject.toString());
        if (jsonObject.has("pin")) {
            Toast toast = Toast.makeText(this, "Ваши данные успешно сохранены", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Static, so any activity can use it. The fallback view supplies a window token when nothing
     * has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Set up the action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.general_settings);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow behaves exactly like the Back key.
        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
