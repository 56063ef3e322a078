/*
 * Login screen that collects login, password, domain and web API host, then either starts
 * authentication through WebApiAuth or passes domain and host on to the QR scanner screen. On
 * creation it wires the two buttons and shows a captcha image and input if the launching intent
 * carries a "capcha" extra. It also requests a push messaging token in the background, clears the
 * stored host and asks for any declared permissions not yet granted. The public methods enter,
 * errorMessage, errorHttp and openCapcha let other code act on this screen. enter writes the SIP
 * account settings from the current field contents, including the push token if it has arrived,
 * then opens the main screen and finishes.
 */
package ru.torrobex.mobilelk.Activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.CustomDialog;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.http.WebApiAuth;
import ru.torrobex.mobilelk.helper.http.WebApiContacts;

public class EnterActivity extends AppCompatActivity implements View.OnClickListener
{
    private TextInputEditText login_text;
    private TextInputEditText weebapi_text;
    private TextInputEditText password_text;
    private TextInputEditText domain_text;
    private EditText capchaText;
    private ConstraintLayout constraintLayout;
    private ImageButton showHidePassBtn;
    private ImageView imageView;

    private Button enterBtn;
    private Button enterQRCode;

    private AppSettings appSettings;
    private CustomDialog customDialog;

    /**
     * Stays null until the token task below succeeds, so enter() stores null if it runs before
     * then or if the task fails.
     */
    private String firebaseMessagingToken;

    /**
     * Request code passed to requestPermissions for the batch built in onStartPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_CODE = 0x0001;
    /**
     * Filled by onStartPermissions with every requested permission that is not granted, then sent
     * as one request.
     */
    private List<String> listOfNonGrantedPermissions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_activity_two);

        enterBtn = findViewById(R.id.enter_id_btn);
        enterQRCode = findViewById(R.id.enter_qr_code_btn);
        login_text = findViewById(R.id.login_id);
        password_text = findViewById(R.id.pass_id);
        domain_text = findViewById(R.id.domen_id);
        weebapi_text = findViewById(R.id.webapi_id);
        imageView = findViewById(R.id.capchaImageID);
        capchaText = findViewById(R.id.capchaTextID);
        // Both captcha views start hidden and become visible only through openCapcha.
        imageView.setVisibility(View.GONE);
        capchaText.setVisibility(View.GONE);
        String capcha = getIntent().getStringExtra("capcha");
        Log.d("Enter", "capcha -> " + capcha);
        if(capcha != null) openCapcha(capcha);
        enterBtn.setOnClickListener(this);
        enterQRCode.setOnClickListener(this);
        // The token arrives asynchronously, so the field may still be null when the user submits
        // the form.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        if (task.getResult() != null) {
                            // Get new FCM registration token
                            firebaseMessagingToken = Objects.requireNonNull(task.getResult());
                            Log.d("EnterActivity", "token -> " + firebaseMessagingToken);
                        }
                    }
                });
        appSettings = new AppSettings(this);
        boolean showSerti = appSettings.getIsShowSertificate();
        // After this block the flag is true whatever it was before.
        if(!showSerti)
        {
            appSettings.setIsShowSertificate(true);
        }
        // The stored host is cleared each time this screen opens, so the host used comes only from
        // what saveAllFields or openQRCodeActivity reads from the field.
        appSettings.setHostWebApi("");

        // Runs last, after the views and settings are set up.
        onStartPermissions();
    }

    @Override
    public void onBackPressed()
    {
        Log.d("Enter", "on back");
    }

    private void showSertificateDialog()
    {
        customDialog = new CustomDialog(this);
        customDialog.setTitle("Уведомление");
        customDialog.setText("Для корректной работы приложения необходимо установить сертификаты Минцифры для Android по инструкции, размещенной на сайте Госуслуг.");
        customDialog.setPositiveBtn("Перейти", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
                openLink();
            }
        });
        customDialog.setNegativeBtn("Отмена", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.hideDialog();
            }
        });
        customDialog.showDialog();
    }

    /**
     * Opens a fixed web page in whatever app handles ACTION_VIEW.
     */
    private void openLink()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gosuslugi.ru/crt"));
        startActivity(browserIntent);
    }

    /**
     * Each field's window token is used; all three belong to this activity's window, so any one
     * would close the keyboard.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(login_text.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(password_text.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(domain_text.getWindowToken(), 0);
    }

    /**
     * Toggles between a masked password (class text plus password variation) and a bare variation,
     * then moves the cursor back to the end of the text because changing the input type resets the
     * selection.
     */
    private void showHidePass()
    {
        if(password_text.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
        {
            showHidePassBtn.setImageResource(R.drawable.ic_show_pass);

            password_text.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password_text.setSelection(password_text.length());
        }
        else
        {
            showHidePassBtn.setImageResource(R.drawable.ic_hide_pass);

            password_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password_text.setSelection(password_text.length());
        }
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on the clicked view's id; ids with no case are ignored.
        switch (v.getId())
        {
            case R.id.enter_id_btn:
                saveAllFields();
                break;
            case R.id.enter_qr_code_btn:
                openQRCodeActivity();
                break;
            case R.id.constrainID:
                hideKeyboard();
                break;
        }
    }

    /**
     * Stores the domain with all spaces removed, e.g. "my domain.ru" becomes "mydomain.ru", and
     * the host exactly as typed, then opens the barcode scanner over this screen.
     */
    void openQRCodeActivity()
    {
        appSettings = new AppSettings(this);
        String domen = domain_text.getEditableText().toString().replaceAll(" ", "");
        appSettings.setSipUriDomen(domen);
        appSettings.setHostWebApi(weebapi_text.getText().toString());
        Intent intent = new Intent(EnterActivity.this, ScannedBarcodeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Login, password and domain must all be non-empty; the web API host and the captcha are not
     * checked. Spaces are removed from login and domain but kept in the password, e.g. login "
     * ivan " is sent as "ivan". The captcha text and host are saved before makeEnter is called.
     */
    private void saveAllFields()
    {
        // A field holding only spaces passes this check but becomes empty after the spaces are
        // removed below.
        if (login_text.getText().length() != 0 && password_text.getText().length() != 0 && domain_text.getText().length() != 0)
        {
            String login = login_text.getText().toString().replaceAll(" ", "");
            String password = password_text.getText().toString();
            String domen = domain_text.getText().toString().replaceAll(" ", "");
            AppSettings appSettings = new AppSettings(this);
            String capcha = String.valueOf(capchaText.getText());
            appSettings.setCapcha(capcha);

            String webApi = weebapi_text.getText().toString();
            appSettings.setHostWebApi(webApi);
            Log.d("Host:", " - " + webApi);

            WebApiAuth webApiAuth = new WebApiAuth();
            webApiAuth.makeEnter(this, login, password, domen);
        }
        else
        {
            Log.d("Enter", "faild");
            Toast.makeText(this, "Необходимо заполнить все поля ввода", Toast.LENGTH_LONG).show();
        }
    }

    public void errorMessage()
    {
        Toast.makeText(this, "Проверьте правильность вводимых данных и повторите попытку", Toast.LENGTH_LONG).show();
    }

    public void enter()
    {
        appSettings = new AppSettings(this);
        appSettings.setOpusPriority(255);
        appSettings.setPcmaPriority(254);
        appSettings.setPcmuPriority(253);
        String sipUri = ((login_text.getText() + "@" + domain_text.getText()).replaceAll(" ", ""));
        appSettings.setAccName(login_text.getText().toString().replaceAll(" ", ""));
        appSettings.setSipUri(sipUri);
        String domen = domain_text.getEditableText().toString().replaceAll(" ", "");
        appSettings.setSipUriDomen(domen);
        appSettings.setSipUriName(login_text.getText().toString().replaceAll(" ", ""));
        appSettings.setSipUriPass(password_text.getText().toString());
        appSettings.setAccPort(Constants.defaultPort);
        appSettings.setLoginTimeOut(Constants.defaultRegTimeout);
        appSettings.setSipTransprot(EngineCodes.TRANSPORT_UDP);
        appSettings.setDevToken(firebaseMessagingToken);
        appSettings.setAuthPlaySoundState(true);

        openMainActivity();
        finish();
    }

    public void errorHttp()
    {
        Toast toast = Toast.makeText(this, "Проверти правильность введенных данных", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Decodes the Base64 captcha image and shows it with its input field; the captcha text saved
     * here is whatever the field holds at this moment.
     */
    public void openCapcha(String capcha)
    {
        Toast.makeText(this, "Для авторизации необходимо ввести код с картинки", Toast.LENGTH_LONG).show();

        // Strip a data URI prefix such as "data:image/png;base64," if present
        String base64String = capcha;
        // With no comma, indexOf returns -1, so substring starts at 0 and the whole string is
        // decoded.
        base64String = base64String.substring(base64String.indexOf(",")+1);
        byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not an image, which leaves the image view
        // empty.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        capchaText.setVisibility(View.VISIBLE);

        AppSettings appSettings = new AppSettings(this);
        String capchaSettings = String.valueOf(capchaText.getText());
        appSettings.setCapcha(capchaSettings);
    }

    /**
     * Starts a contact fetch and then opens the main screen without waiting for it.
     */
    private void openMainActivity()
    {
        WebApiContacts webApiContacts = new WebApiContacts();
        webApiContacts.getContacts();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Checks every permission listed in the app's manifest against this process and collects those
     * that are denied. The package lookup uses the app's own name, and a NameNotFoundException is
     * rethrown unchecked.
     */
    void onStartPermissions()
    {
        try  {
             {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                Log.d("MA", "SDK " + Build.VERSION.SDK_INT + " App Permissions:");
                for (int i = 0; i < info.requestedPermissions.length; i++) {
                    if (checkPermission(info.requestedPermissions[i], android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                        Log.d("MA", info.requestedPermissions[i] + " PERMISSION_GRANTED");
                    } else {
                        Log.d("MA", info.requestedPermissions[i] + " PERMISSION_DENIED");
                        listOfNonGrantedPermissions.add(info.requestedPermissions[i]);

                    }
                }
                makeRequestForNotGrantedPermissions();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing when every permission is already granted; otherwise it requests all missing
     * ones in one call.
     */
    private void makeRequestForNotGrantedPermissions() {
        if (!listOfNonGrantedPermissions.isEmpty()) {
            String[] permissionArray = new String[listOfNonGrantedPermissions.size()];
            permissionArray = listOfNonGrantedPermissions.toArray(permissionArray);
            ActivityCompat.requestPermissions(this, permissionArray, MY_PERMISSIONS_REQUEST_CODE);
        }
    }
}
