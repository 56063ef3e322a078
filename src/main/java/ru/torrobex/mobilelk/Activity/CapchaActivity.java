/*
 * Shows a captcha image passed in the "capcha" intent extra, saves the text the user types into
 * AppSettings, and closes the screen when the send button is pressed.
 */
package ru.torrobex.mobilelk.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.BaseActivity;

public class CapchaActivity extends BaseActivity {

    private static final String LOG_TAG = "CapchaActivity";

    private View.OnClickListener onClickListener;
    private EditText editText;

    private Button sendBtn;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capcha);
        onClickListener = v -> click(v.getId());

        imageView = findViewById(R.id.imageView3);
        sendBtn = findViewById(R.id.sendBtn);
        editText = findViewById(R.id.enterCapcha);

        sendBtn.setOnClickListener(onClickListener);

        String capcha = getIntent().getStringExtra("capcha");
        Log.d(LOG_TAG, "capcha -> " + capcha);
        // Картинка приходит как data URI, берём часть после запятой
        String base64Image = capcha.substring(capcha.indexOf(",") + 1);

        // If the string has no comma, indexOf returns -1 and the whole string is decoded as
        // Base64.
        byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        imageView.setImageBitmap(decodedByte);
    }


    @Override
    protected void onResume(){
        super.onResume();
    }

    private void click(int id){
        // The typed text is saved before the view id is checked, and an empty field is saved as an
        // empty string.
        AppSettings appSettings = new AppSettings(this);
        String capchaText = String.valueOf(editText.getText());
        appSettings.setCapcha(capchaText);

        switch (id){
            case R.id.sendBtn:
                // The send button only closes the screen; the answer stays in AppSettings for
                // later reads.
                onBackPressed();
                break;

        }
    }

}
