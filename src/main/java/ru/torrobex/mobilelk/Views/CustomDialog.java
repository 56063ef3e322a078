/*
 * A reusable message dialog with a title, body text and up to two buttons. A button counts as
 * configured only when setPositiveBtn or setNegativeBtn is called, which sets a flag. At
 * showDialog, any button without its flag is blanked and made unclickable, and the positive one's
 * container is also hidden. Button listeners do not dismiss the dialog themselves; callers use
 * hideDialog.
 */
package ru.torrobex.mobilelk.Views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.torrobex.mobilelk.R;

public class CustomDialog {

    private Context context;
    private Dialog dialog;
    private TextView title, text;
    private Button positiveBtn, negativeBtn;
    private LinearLayout positiveLayout;
    /**
     * Only the setPositiveBtn and setNegativeBtn overloads set these flags, and nothing resets
     * them. Changing just a name or a listener does not count as configuring a button.
     */
    private boolean isPositiveBtn = false, isNegativeBtn = false;
    private View.OnClickListener positiveOnClickListener, negativeOnClickListener;

    public CustomDialog(Context context) {
        this.context = context;
        initViewElemts();
    }

    /**
     * The dialog has no title bar and no window background, and a tap outside does not close it.
     */
    private void initViewElemts() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_view);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.setCanceledOnTouchOutside(false);
        title = dialog.findViewById(R.id.dialogTitle);
        text = dialog.findViewById(R.id.dialogText);
        positiveBtn = dialog.findViewById(R.id.positiveBtn);
        negativeBtn = dialog.findViewById(R.id.negativeBtn);
        positiveLayout = dialog.findViewById(R.id.positiveLayoutID);
    }

    public void setPositiveBtn(String name, View.OnClickListener listener) {
        changePositiveBtnName(name);
        setPositiveOnClickListener(listener);
        isPositiveBtn = true;
    }

    public void setPositiveBtn(int idName, View.OnClickListener listener) {
        changePositiveBtnName(idName);
        setPositiveOnClickListener(listener);
        isPositiveBtn = true;
    }

    /**
     * Setting only a listener leaves isPositiveBtn false, so showDialog would still disable this
     * button.
     */
    public void setPositiveOnClickListener(View.OnClickListener listener) {
        positiveOnClickListener = listener;
        positiveBtn.setOnClickListener(positiveOnClickListener);
    }

    public void changePositiveBtnName(String name) {
        positiveBtn.setText(name);
    }

    public void changePositiveBtnName(int idName) {
        // The int overloads treat the argument as a string resource id.
        positiveBtn.setText(idName);
    }

    public void setNegativeBtn(String name, View.OnClickListener listener) {
        changeNegativeBtnName(name);
        setNegativeOnClickListener(listener);
        isNegativeBtn = true;
    }

    public void setNegativeBtn(int idName, View.OnClickListener listener) {
        changeNegativeBtnName(idName);
        setNegativeOnClickListener(listener);
        isNegativeBtn = true;
    }

    public void setNegativeOnClickListener(View.OnClickListener listener) {
        negativeOnClickListener = listener;
        negativeBtn.setOnClickListener(negativeOnClickListener);
    }

    public void changeNegativeBtnName(String name) {
        negativeBtn.setText(name);
    }

    public void changeNegativeBtnName(int idName) {
        negativeBtn.setText(idName);
    }

    /**
     * The positive button disappears together with its container, while the negative button below
     * is only blanked and keeps its space.
     */
    private void disablePositiveBtn() {
        positiveBtn.setText("");
        positiveBtn.setBackground(null);
        positiveBtn.setClickable(false);
        positiveLayout.setVisibility(View.GONE);
    }

    private void disableNegativeBtn() {
        negativeBtn.setText("");
        negativeBtn.setBackground(null);
        negativeBtn.setClickable(false);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setTitle(int title) {
        this.title.setText(title);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setText(int text) {
        this.text.setText(text);
    }

    public void showDialog() {
        // Configure buttons before the first showDialog. Disabling is not reversed, so a later
        // setPositiveBtn restores text and listener but the container stays hidden and the
        // background stays removed.
        if (!isPositiveBtn) {
            disablePositiveBtn();
        }
        if (!isNegativeBtn) {
            disableNegativeBtn();
        }
        dialog.show();
    }

    public void hideDialog() {
        dialog.dismiss();
    }

    /**
     * Exposes the underlying Dialog for handling this wrapper doesn't provide.
     */
    public Dialog getDialog() {
        return dialog;
    }
}
