/*
 * Offers a choice between saving a number as a new contact and adding it to an existing one. The
 * caller stores a ContactItemRecord or a phone string with setData before the user taps. "New"
 * hands the data to MobileContacts. "Existing" opens the system insert-or-edit contacts screen
 * with the phone number. Either button dismisses the dialog after acting.
 */
package ru.torrobex.mobilelk.Views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.Contacts.ContactItemRecord;
import ru.torrobex.mobilelk.data.Contacts.MobileContacts;

public class AddContactWayDialog {

    private Context context;
    private LayoutInflater layoutInflater;
    private Dialog dialog;
    private Button newContactBtn, existingContactBtn;
    private View.OnClickListener onClickListener;
    private ContactItemRecord contactItemRecord;
    private String phone;

    /**
     * Builds the dialog at once; showDialog only displays it.
     */
    public AddContactWayDialog(Context context, LayoutInflater layoutInflater) {
        this.context = context;
        this.layoutInflater = layoutInflater;
        initViewComponents();
    }

    private void initViewComponents() {
        onClickListener = this::click;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_contact_way_layout);
        dialog.getWindow().setBackgroundDrawable(null);
        // A tap outside the dialog does not dismiss it, so one of the two buttons must be pressed.
        dialog.setCanceledOnTouchOutside(false);
        newContactBtn = dialog.findViewById(R.id.newContactBtn);
        existingContactBtn = dialog.findViewById(R.id.existingContactBtn);
        newContactBtn.setOnClickListener(onClickListener);
        existingContactBtn.setOnClickListener(onClickListener);
    }

    public void showDialog() {
        dialog.show();
    }

    private void click(View v) {
        // Both branches dismiss the dialog after acting, even when no data was set and the action
        // did nothing.
        switch (v.getId()) {
            case R.id.newContactBtn:
                newContact();
                dialog.dismiss();
                break;
            case R.id.existingContactBtn:
                existingContact();
                dialog.dismiss();
                break;
        }
    }

    private void newContact() {
        // With neither a record nor a non-empty phone, this returns without creating anything.
        if (contactItemRecord == null && TextUtils.isEmpty(phone)) {
            return;
        }
        MobileContacts mobileContacts = new MobileContacts(context);
        // When both are set, the record wins over the phone string.
        if (contactItemRecord != null) {
            mobileContacts.addContact(contactItemRecord, layoutInflater);
        } else {
            if (!TextUtils.isEmpty(phone)) {
                mobileContacts.addContact(phone, layoutInflater);
            }
        }
    }

    private void existingContact() {
        if (contactItemRecord == null && TextUtils.isEmpty(phone)) {
            return;
        }
        // Only the string from setData(String) goes into the intent as the number; a record from
        // the other overload is not passed.
        Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        i.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        context.startActivity(i);
    }

    /**
     * The two setData overloads store their values separately, and neither clears the other.
     */
    public void setData(ContactItemRecord contactItemRecord) {
        this.contactItemRecord = contactItemRecord;
    }

    public void setData(String phone) {
        this.phone = phone;
    }
}
