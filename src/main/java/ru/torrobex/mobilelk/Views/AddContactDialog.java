/*
 * Builds a title-less dialog with an editable name field and a growing list of phone rows, each
 * with an optional checkbox. The caller fills it in through setName and addPhoneToDialog, wires
 * the buttons, then calls showDialog. The cancel button dismisses the dialog by default. The add
 * button does nothing until setAddBtnListener supplies a listener. getName reads back whatever the
 * user typed.
 */
package ru.torrobex.mobilelk.Views;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.torrobex.mobilelk.R;

public class AddContactDialog {

    private Context context;
    private LayoutInflater layoutInflater;
    private Dialog dialog;
    private EditText nameText;
    private LinearLayout phonesLayout;
    private Button addBtn, cancelBtn;
    private View.OnClickListener onClickListener;
    /**
     * The dialog and its views are built here, so every setter works before showDialog is called.
     */
    public AddContactDialog(Context context, LayoutInflater layoutInflater) {
        this.context = context;
        this.layoutInflater = layoutInflater;
        initViewComoponents();
    }

    private void initViewComoponents() {
        // One listener serves both buttons, and click tells them apart by view id.
        onClickListener = this::click;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_contact_dialog);
        // Removing the window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(null);
        // A tap outside the dialog does not close it; the buttons or closeDialog must do that.
        dialog.setCanceledOnTouchOutside(false);
        nameText = dialog.findViewById(R.id.name);
        phonesLayout = dialog.findViewById(R.id.phonesLayout);
        addBtn = dialog.findViewById(R.id.addBtn);
        cancelBtn = dialog.findViewById(R.id.cancelBtn);
        addBtn.setOnClickListener(onClickListener);
        cancelBtn.setOnClickListener(onClickListener);
    }

    private void click(View v) {
        // Only cancel is handled here, so a tap on the add button is ignored until
        // setAddBtnListener replaces this listener.
        switch (v.getId()) {
            case R.id.cancelBtn:
                dialog.dismiss();
                break;
        }
    }

    public void setName(String name) {
        nameText.setText(name);
        // Places the cursor after the last character. name must not be null, because its length is
        // read.
        nameText.setSelection(name.length());
    }

    /**
     * Each call appends one more row, and rows are never removed here. isChecked is applied even
     * when the checkbox is hidden.
     */
    public void addPhoneToDialog(String phone, boolean isChecked, boolean isShowCheckBox, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = 15;

        // The row is inflated without a parent; its layout params are given when it is added
        // below.
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.phone_checkbox, null, false);
        TextView phoneText = layout.findViewById(R.id.phone);
        CheckBox checkBox = layout.findViewById(R.id.phoneCheckbox);
        phoneText.setText(phone);
        // The width is capped at 550 pixels, and a longer number is cut with an ellipsis at the
        // end.
        phoneText.setMaxWidth(550);
        phoneText.setEllipsize(TextUtils.TruncateAt.END);

        checkBox.setChecked(isChecked);
        if (!isShowCheckBox) {
            checkBox.setVisibility(View.GONE);
        } else {
            // The change listener is attached only when the checkbox is visible.
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        phonesLayout.addView(layout, layoutParams);
    }

    private int dpTpPx(int dp) {
        return 0;
    }

    /**
     * Replaces the shared listener, so add clicks go only to the caller's handler.
     */
    public void setAddBtnListener(View.OnClickListener addBtnListener) {
        addBtn.setOnClickListener(addBtnListener);
    }

    /**
     * Replaces the default dismiss; the new listener must close the dialog itself if that is
     * wanted.
     */
    public void setCancelBtnListener(View.OnClickListener cancelBtnListener) {
        cancelBtn.setOnClickListener(cancelBtnListener);
    }

    public String getName() {
        return nameText.getText().toString();
    }

    public void showDialog() {
        dialog.show();
    }

    public void closeDialog() {
        dialog.dismiss();
    }
}
