/*
 * Shows a dialog asking the user to let the app draw over other windows, and acts on the button
 * the user picks. The constructor builds the dialog and routes all three buttons to one click
 * handler. "OK" opens the system overlay-permission screen for this app, "skip" records the choice
 * in AppSettings, and "close" only dismisses. Each button dismisses the dialog afterwards. Nothing
 * appears until showDialog is called.
 */
package ru.torrobex.mobilelk.Views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageButton;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;

/*
    Диалог разрешений для отображения поверх всех окон
 */

public class OverlayPermissionDialog {
    private Context context;
    private Dialog dialog;

    private AppCompatImageButton closeBtn;
    private Button skipBtn;
    private Button okBtn;

    private View.OnClickListener onClickListener;

    public OverlayPermissionDialog(Context context) {
        this.context = context;
        initViewComponents();
    }

    private void initViewComponents() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_overlay_permission_dialog);
        // Touches outside the dialog are ignored, so the user has to answer with a button; this
        // setting does not change the back key.
        dialog.setCanceledOnTouchOutside(false);
        // Removing the window's default background lets the layout's own background and shape
        // show.
        dialog.getWindow().setBackgroundDrawable(null);

        // One listener serves all three buttons; click tells them apart by view id.
        onClickListener = v -> click(v);
        closeBtn = dialog.findViewById(R.id.closeBtn);
        skipBtn = dialog.findViewById(R.id.skipBtn);
        okBtn = dialog.findViewById(R.id.okBtn);

        closeBtn.setOnClickListener(onClickListener);
        skipBtn.setOnClickListener(onClickListener);
        okBtn.setOnClickListener(onClickListener);
    }

    private void click(View view) {
        // Ids other than the three buttons fall through and do nothing.
        switch (view.getId()) {
            case R.id.okBtn:
                // The settings screen is launched before the dialog is dismissed.
                openPermissionSettings();
                hideDialog();
                break;
            case R.id.skipBtn:
                skip();
                hideDialog();
                break;
            case R.id.closeBtn:
                hideDialog();
                break;
        }
    }

    private void skip() {
        // помечаем, что разрешения пропускаются
        AppSettings appSettings = new AppSettings(context);
        appSettings.skipOverlayPermission();
    }

    private void openPermissionSettings() {
        // Открывает активити с настройками разрешений в ОС
        // Под конкретный пакет
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));

        context.startActivity(intent);
    }

    public void showDialog() {
        dialog.show();
    }

    public void hideDialog() {
        dialog.dismiss();
    }

    public Dialog getDialog() {
        return dialog;
    }
}
