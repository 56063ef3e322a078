/*
 * Wraps a plain, title-less Dialog built once from the exit layout in the constructor; showDialog
 * and hideDialog reuse that instance, and a touch outside does not close it.
 */
package ru.torrobex.mobilelk.Views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import ru.torrobex.mobilelk.R;

public class ExitDialog {
    private Context context;
    private Dialog dialog;

    public ExitDialog(Context context) {
        this.context = context;
        initViewElemts();
    }
    private void initViewElemts() {

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_exit_dialog);
        dialog.setCanceledOnTouchOutside(false);
        // A null background drawable removes the window's default frame, leaving only the layout's
        // own background visible.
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
