/*
 * Lets the user add a device contact from a list item, a loaded ContactRecord or a bare phone
 * string. Each addContact overload sets userName and phonesList and then calls createAddDialog.
 * That method shows every phone with a checkbox whose state is kept in checkBoxes at the same
 * index. On the add button, parseResultPhones copies the checked phones into resultPhoneList.
 * createMobileContact then writes a raw contact, a name row and one phone row per number in a
 * single ContentProviderOperation batch, mapping type labels to ContactsContract phone types.
 */
package ru.torrobex.mobilelk.data.Contacts;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.Activity.ContactDetalyActivity;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.AddContactDialog;

public class MobileContacts {
    private String userName;
    /**
     * Pairs of (number, type label) shown in the dialog.
     */
    private List<Pair<String, String>> phonesList;
    /**
     * Reused between presses and rebuilt by parseResultPhones each time.
     */
    private List<Pair<String, String>> resultPhoneList;
    /**
     * Index i holds the checked state of phonesList entry i.
     */
    private List<Boolean> checkBoxes;
    private Context context;
    private LayoutInflater layoutInflater;

    public MobileContacts(Context context) {
        this.phonesList = new ArrayList<>();
        this.resultPhoneList = new ArrayList<>();
        this.checkBoxes = new ArrayList<>();
        this.userName = "";
        this.context = context;
    }

    public void addContact(ContactItemRecord contactItemRecord, LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
        userName = contactItemRecord.getName();
        // Replaces phonesList with the item's own list. The other overloads start a new list,
        // so phones from earlier calls on the same instance are not carried over.
        phonesList = contactItemRecord.getPhones();
        createAddDialog();
    }

    /**
     * Pairs the i-th phone with the i-th type label, so getPhonesTypes must be at least as long as
     * getPhones.
     */
    public void addContact(ContactRecord contactRecord, LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
        userName = contactRecord.getName();
        phonesList = new ArrayList<>();
        for (int i = 0; i < contactRecord.getPhones().size(); i++) {
            phonesList.add(new Pair<>(contactRecord.getPhones().get(i), contactRecord.getPhonesTypes().get(i)));
        }
        createAddDialog();

    }

    /**
     * The empty type label makes getPhoneType return TYPE_OTHER.
     */
    public void addContact(String phone, LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
        userName = "";
        phonesList = new ArrayList<>();
        phonesList.add(new Pair<>(phone, ""));
        createAddDialog();
    }

    //создание нового контакта
    private void createMobileContact(String userName, List<Pair<String, String>> phones) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Operation 0 creates the raw contact with no account; every later insert back-references
        // its result at index 0 for RAW_CONTACT_ID.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // Without a name, only the raw contact and its phone rows are written.
        if (userName != null) {
            ops.add(addUserName(userName));
        }

        for (int i = 0; i < phones.size(); i++) {
            Pair<String, String> phone = phones.get(i);
            // Only a leading "tel:" is removed: "tel:+79001234567" becomes "+79001234567".
            if (phone.first.startsWith("tel:")) {
                phone = new Pair<String, String>(phone.first.replaceFirst("tel:", ""), phone.second);
            }
            ops.add(addPhoneNumber(phone.first, getPhoneType(phone)));
        }

        try {
            // All rows go in one batch; any exception is printed and no toast is shown.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Toast.makeText(context, context.getString(R.string.add_contact), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //добавление данных об имени нового контакта
    private ContentProviderOperation addUserName(String userName) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, userName)
                .build();
    }

    //добавление номера нового контакта
    private ContentProviderOperation addPhoneNumber(String phone, int phoneType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
                .build();
    }

    //создание интента для редактирование контакта
    public Intent makeEditContactIntent(Uri contactUri) {
        // setData replaces the contacts URI given to the constructor, so the intent targets
        // contactUri.
        Intent intent = new Intent(Intent.ACTION_EDIT, ContactsContract.Contacts.CONTENT_URI);
        intent.setData(contactUri);
        return intent;
    }

    /**
     * Checks run in order and match substrings, so "inner" in the label or "sip" in the number
     * wins first: label "work" with number "sip:100" gives TYPE_OTHER, and an unknown or empty
     * label also gives TYPE_OTHER.
     */
    private int getPhoneType(Pair<String, String> phone) {
        if (phone.second.contains("inner")) return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        if (phone.first.contains("sip")) return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        if (phone.second.contains("cell"))
            return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        if (phone.second.contains("home")) return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        if (phone.second.contains("work")) return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        else return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
    }

    /**
     * checkBoxes and phonesList share indexes; only checked entries are copied, in place of the
     * previous result.
     */
    private void parseResultPhones() {
        resultPhoneList.clear();
        for (int i = 0; i < phonesList.size(); i++) {
            if (checkBoxes.get(i)) resultPhoneList.add(phonesList.get(i));
        }
    }

    private void createAddDialog() {
        // Cleared so that indexes start again at 0 and line up with the new phonesList.
        checkBoxes.clear();
        AddContactDialog addContactDialog = new AddContactDialog(context, layoutInflater);
        addContactDialog.setName(userName);
        boolean isShowCheckBox = false;
        // Checkboxes are shown only for two or more phones; a single phone stays checked.
        if (phonesList.size() > 1) isShowCheckBox = true;
        for (int i = 0; i < phonesList.size(); i++) {
            checkBoxes.add(true);
            // A separate copy of i, so each listener updates its own index.
            int phoneIndex = i;
            addContactDialog.addPhoneToDialog(phonesList.get(i).first, checkBoxes.get(i), isShowCheckBox, (buttonView, isChecked) -> {
                checkBoxes.set(phoneIndex, isChecked);
            });
        }

        addContactDialog.setAddBtnListener(v -> {
            parseResultPhones();
            // The error is shown only when no phone is checked and the name is empty; a name alone
            // or phones alone still create a contact.
            if (resultPhoneList.size() == 0 && TextUtils.isEmpty(addContactDialog.getName())) {
                errorMsg(1);
            } else {
                createMobileContact(addContactDialog.getName(), resultPhoneList);
                // createMobileContact catches its own exceptions, so the dialog closes even when
                // the batch fails.
                addContactDialog.closeDialog();
            }
        });
        addContactDialog.showDialog();
    }

    //открытие информации о контакте
    public void openContactInfo(String id) {
        Intent contactDetaly = new Intent(context, ContactDetalyActivity.class);
        // The detail activity receives the id under the "id" extra.
        contactDetaly.putExtra("id", id);
        context.startActivity(contactDetaly);
    }

    //информирование об ошибке
    private void errorMsg(int errorStatus) {
        // Only code 1 is handled; other codes show nothing.
        switch (errorStatus) {
            case 1:
                Toast.makeText(context, context.getString(R.string.empty_contact), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
