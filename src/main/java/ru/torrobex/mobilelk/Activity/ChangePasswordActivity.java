/*
 * Lets the user set a new SIP password. The form checks that the two new entries match, sends the
 * new one through WebApi and waits for its callback. A reply containing "pin" counts as success:
 * the new password is stored in AppSettings, the login is redone with the stored SIP name,
 * password and domain, and the screen closes. Any other reply shows a failure message and leaves
 * the screen open.
 */
package ru.torrobex.mobilelk.Activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.mobilelk.helper.http.WebApi;
import ru.torrobex.mobilelk.helper.http.WebApiAuth;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener{

    private EditText oldPassword, newPassword, secondPassword;
    private Button changeBtn;
    private AppSettings appSettings;

    private WebApi.ChangePasswordCallback changePasswordCallback;
    private String TAG = "ChangePassword";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_change_password);
        setupActionBar();

        appSettings = new AppSettings(this);
        oldPassword = findViewById(R.id.oldPasswordID);
        newPassword = findViewById(R.id.newPasswordID);
        secondPassword = findViewById(R.id.secondPasswordID);
        changeBtn = findViewById(R.id.changeBtnID);
        changeBtn.setOnClickListener(this);
        // The currently stored password is shown prefilled in the old-password field.
        oldPassword.setText(appSettings.getSipUriPass());

        // The callback is built in onCreate, before any click can start a request that needs it.
        changePasswordCallback = jsonObject -> callBackChangePassword(jsonObject);
    }

    @Override
    protected void onDestroy() {super.onDestroy();}

    @Override
    public void onClick(View v) {
        if(R.id.changeBtnID == v.getId()){
            changePassword();
        }
    }

    private void changePassword(){
        // Two empty fields also count as equal, so an empty new password passes this check and is
        // sent.
        if (newPassword.getText().toString().equals(secondPassword.getText().toString())){
            WebApi webApi = new WebApi();
            webApi.setChangePasswordCallback(changePasswordCallback);
            // The server's answer comes back through changePasswordCallback, not as a return
            // value.
            webApi.changePassword(newPassword.getText().toString());
        }
        else{
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Пароли не совпадают", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void callBackChangePassword(JSONObject jsonObject) {
        Log.d(TAG, "response has pin: " + jsonObject.has("pin"));
        if (jsonObject.has("pin")){
            // The saved password is read from the field when the reply arrives, not kept from the
            // moment the request was sent.
            appSettings.setSipUriPass(newPassword.getText().toString());
            String sipName = appSettings.getSipUriName();
            String sipPass = appSettings.getSipUriPass();
            String sipDomen = appSettings.getSipUriDomen();
            WebApiAuth webApiAuth = new WebApiAuth();
            // Logs in again with the just-saved password, read back from AppSettings together with
            // the name and domain.
            webApiAuth.makeEnter(sipName, sipPass, sipDomen);
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Ваш пароль успешно сохранен", Toast.LENGTH_LONG);
            toast.show();
            // The screen closes only on success, so after a failure the user can try again with
            // the form still filled in.
            onBackPressed();
        }
        else{
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Операция не удалась попробуйте позднее", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.dialog_title_change_password);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
