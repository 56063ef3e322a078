/*
 * Wraps a title-less dialog showing the wait layout, which the caller shows and hides around a
 * long operation.
 */
package ru.torrobex.mobilelk.Views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import ru.torrobex.mobilelk.R;

public class WaitDialog {
    private Context context;
    private Dialog dialog;

    public WaitDialog(Context context) {
        this.context = context;
        initViewElemts();
    }

    private void initViewElemts() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wait);
        // A tap outside does not close it, so only hideDialog is meant to remove it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(null);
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
