/*
 * Dial-pad screen: digits from a NumPad or the keyboard build a number in an EditText, and the
 * audio and video buttons place calls through the running EngineService. Every text change flows
 * through an RxJava stream that is debounced, deduplicated and moved to the main thread, and then
 * into a contact search. Text longer than one character is passed to DbController, whose callback
 * refills contactData and refreshes the adapter. The same text also drives the add-contact menu
 * item and three ways of saving the number as a contact. Typing Constants.debugCommand and
 * pressing a call button toggles debug mode instead of dialing.
 */
package ru.torrobex.mobilelk.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.torrobex.mobilelk.Activity.LogsActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.AddContactWayDialog;
import ru.torrobex.mobilelk.Views.NumPad;
import ru.torrobex.mobilelk.adapter.DialerContactsAdapter;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.MobileContacts;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.ParsePhone;
import ru.torrobex.mobilelk.helper.AccessRequest;

public class DialerFragment extends Fragment implements NumPad.OnNumpadClickListener {

    public static final String TAG = "DialerFragment";

    private View rootView;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    private LinearLayout numpadContainer;
    private LinearLayout videoLayout;
    private NumPad numpad;

    private EditText addressView;
    private DialerContactsAdapter dialerContactsAdapter;
    private RecyclerView contactsRecycler;

    private ImageView clearBtn;
    private ImageButton audioCallBtn;
    private ImageButton videoCallBtn;

    /**
     * Backing list for the adapter. The DB callback and clearContacts clear and refill it in place
     * and pass this same list to setData each time.
     */
    private List<ContactRecord> contactData = new ArrayList<>();
    private MenuItem addContactItem;

    private DbController controllerDb;
    private DbController.OnLoadContactsByPhone onLoadContactsByPhone;

    /**
     * Held so the search stream's cancel action can remove the same watcher it added.
     */
    private TextWatcher textWatcher;

    //*********************************** Initialize Method **********************************//

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which inflates the add-contact menu.
        this.setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dialer, container, false);
        // initViewComponents creates the adapter and subscribes the search stream. controllerDb is
        // created right after, and the stream first uses it only after a text change and the 500
        // ms debounce.
        initViewComponents();
        initControllerDb();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.add_contact_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The numpad is made visible again on every resume, which undoes any earlier hideNumpad.
        showNumpad();
    }


    //***************************** Initialize View Components *******************************//

    private void initViewComponents() {
        // Both listeners are shared by several views and pick their action by view id.
        onClickListener = view -> click(view);
        onLongClickListener = view -> longClick(view);

        numpadContainer = rootView.findViewById(R.id.numpadLayout);
        videoLayout = rootView.findViewById(R.id.videoLayoutID);
        clearBtn = rootView.findViewById(R.id.clearable_button_clear);
        addressView = rootView.findViewById(R.id.clearable_edit);
        contactsRecycler = rootView.findViewById(R.id.contactsRecycler);

        contactsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        dialerContactsAdapter = new DialerContactsAdapter();
        contactsRecycler.setAdapter(dialerContactsAdapter);

        audioCallBtn = rootView.findViewById(R.id.audioCallBtn);
        videoCallBtn = rootView.findViewById(R.id.videoCallBtn);

        // The NumPad is built in code and reports each key press through OnNumpadClick.
        numpad = new NumPad(numpadContainer.getContext());
        numpadContainer.addView(numpad);
        numpad.setNumpadClickListener(this);

        initObservableAddressView();

        clearBtn.setOnClickListener(onClickListener);
        clearBtn.setOnLongClickListener(onLongClickListener);

        audioCallBtn.setOnClickListener(onClickListener);
        videoCallBtn.setOnClickListener(onClickListener);

        AppSettings mSettings = new AppSettings(getContext());
        // When video is turned off in settings, the whole video layout is hidden.
        if (!mSettings.getIsShowVideo())
            videoLayout.setVisibility(View.GONE);
    }

    //*************************** Components click Listener *********************************//

    private void click(View view) {
        switch (view.getId()) {
            case R.id.audioCallBtn: {
                String number = addressView.getText().toString();
                // A freshly built ContactRecord, not one found in contactData, supplies the name,
                // avatar reference and color passed to makeCall.
                ContactRecord audioCallContact = new ContactRecord();

                // A debug command is consumed here and never dialed. The command text stays in the
                // field because the return skips setText.
                if (isDebugModeCommand(addressView.getText().toString())) return;
                // With no running EngineService, the press does nothing and the typed number
                // stays.
                if (EngineService.getInstance() == null) return;
                EngineService.getInstance().makeCall(
                        number,
                        false,
                        audioCallContact.getName(),
                        audioCallContact.getBitmapRef(),
                        audioCallContact.getAvatarColor());
                addressView.setText("");
                break;
            }

            case R.id.videoCallBtn: {
                String videoCallNumber = addressView.getText().toString();
                ContactRecord videoCallRecord = new ContactRecord();

                if (isDebugModeCommand(addressView.getText().toString())) return;
                if (EngineService.getInstance() == null) return;
                EngineService.getInstance().makeCall(
                        videoCallNumber,
                        true,
                        videoCallRecord.getName(),
                        videoCallRecord.getBitmapRef(),
                        videoCallRecord.getAvatarColor());
                addressView.setText("");
                break;
            }

            case R.id.clearable_button_clear:

                deleteAction();
                break;

            default:
                break;
        }
    }

    public void showNumpad() {
        numpadContainer.setVisibility(View.VISIBLE);
    }

    public void hideNumpad() {
        numpadContainer.setVisibility(View.GONE);
    }

    /**
     * A long press on the clear button wipes the whole number. Returning true consumes the event,
     * so no ordinary click follows it.
     */
    public boolean longClick(View view) {

        switch (view.getId()) {
            case R.id.clearable_button_clear:
                addressView.getEditableText().clear();
                break;

        }

        return true;
    }

    @Override
    public void OnNumpadClick(String val) {
        // append adds at the end of the text, not at the cursor position.
        if (addressView != null) addressView.append(val);
    }

    private void initControllerDb() {

        // Each result replaces the whole list rather than being added to it.
        onLoadContactsByPhone = contactsByPhone -> {
            contactData.clear();
            contactData.addAll(contactsByPhone);
            dialerContactsAdapter.setData(contactData);
            dialerContactsAdapter.notifyDataSetChanged();
        };
        controllerDb = new DbController();
        controllerDb.setOnLoadContactsByPhone(onLoadContactsByPhone);
    }

    //********************************** Phone Handlers **********************************//

    private void initObservableAddressView() {
        // debounce(500 ms) waits for a pause in typing: entering 1, 2, 3 quickly gives one search
        // for "123". distinctUntilChanged drops a value equal to the previous one. debounce
        // delivers on RxJava's computation scheduler, so the search is handed to the UI thread,
        // which reads the contact list and the adapter.
        searchObservable(addressView)
                .debounce(500, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateContainsContact);
    }

    /**
     * Each subscription installs a new TextWatcher that emits the full text after every edit.
     * Disposing the subscription detaches that watcher from the field.
     */
    private Observable<String> searchObservable(EditText editText) {
        return Observable.create(emitter -> {
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (!emitter.isDisposed())
                        emitter.onNext(editable.toString());
                }
            };

            // The cancel action is registered before the watcher is attached.
            emitter.setCancellable(() -> editText.removeTextChangedListener(textWatcher));
            editText.addTextChangedListener(textWatcher);
        });
    }

    private void updateContainsContact(String search) {

        // The adapter gets the raw text while the database search gets it lowercased; for example,
        // "Ann" is searched as "ann".
        dialerContactsAdapter.setStringConstraint(search);

        // Empty text or a single character clears the results: "7" clears, while "79" starts a
        // search.
        if (search.length() > 1) {
            loadContainsContacts(search.toLowerCase());
        } else {
            clearContacts();
        }

        // The menu item shows for any non-empty text, including a single character that triggers
        // no search.
        showHideAddItem(search.length());
    }

    private void showHideAddItem(int length) {
        if (addContactItem == null) return;
        if (length > 0) {
            addContactItem.setVisible(true);
        } else {
            addContactItem.setVisible(false);
        }
    }

    private void deleteAction() {
        // Works like backspace: it removes the one character before the cursor. With the cursor at
        // position 0 nothing is removed, even if text follows. For example, "123" with the cursor
        // after "2" becomes "13".
        if (addressView.getText().length() == 0) return;
        if (addressView.getSelectionEnd() == 0) return;
        addressView.getText().delete(addressView.getSelectionEnd() - 1, addressView.getSelectionEnd());
    }

    /**
     * Compares the getPhoneNumber value of both numbers after ParsePhone.parsePhone, so the two
     * sides are matched in the same parsed form. The first match in contactData wins, and the
     * method returns null when nothing matches.
     */
    private ContactRecord findContact(String phone) {
        for (ContactRecord c : contactData) {
            for (String p : c.getPhones()) {
                Log.d("FindDisplayName", p);
                if (ParsePhone.parsePhone(p).getPhoneNumber().equals(ParsePhone.parsePhone(phone).getPhoneNumber()))
                    return c;
            }
        }
        return null;
    }

    private void loadContainsContacts(String phone) {
        // For example, "8495" is searched as "495". An 11-character number starting with 8, or any
        // text containing "@", is searched as typed.
        String resultPhone = phone;
        // Drop the leading trunk prefix "8" from short local numbers
        if (phone.startsWith("8")
                && !phone.contains("@")
                && phone.length() < 11) {
            resultPhone = phone.substring(1);
        }
        controllerDb.startLoadContactsByPhone(resultPhone);
    }

    private void clearContacts() {

        contactData.clear();
        dialerContactsAdapter.setData(contactData);
        // The adapter refresh is posted to the UI thread. A detached fragment skips the refresh.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> dialerContactsAdapter.notifyDataSetChanged());
    }

    //************************* Add Contact ***********************//

    public void addMobileContact() {

        // Empty text opens no dialog. Otherwise the dialog receives the current number.
        if (addressView.getText().length() == 0) return;
        AddContactWayDialog dialog = new AddContactWayDialog(getContext(), getLayoutInflater());
        dialog.setData(addressView.getText().toString());
        dialog.showDialog();
    }

    public void addToContact() {

        if (addressView.getText().length() == 0) {
            Toast.makeText(getContext(), "Необходимо ввести номер", Toast.LENGTH_SHORT).show();

            return;
        }

        AccessRequest accessRequest = new AccessRequest(getActivity(), null);
        // Stops here whenever checkWritteContactsPermission returns false.
        if (!accessRequest.checkWritteContactsPermission())
            return;

        MobileContacts mobileContacts = new MobileContacts(getContext());
        mobileContacts.addContact(addressView.getText().toString(), getLayoutInflater());
    }

    public void creatNewContact() {

        if (addressView.getText().length() == 0) {
            Toast.makeText(getContext(), "Необходимо ввести номер", Toast.LENGTH_SHORT).show();
            return;
        }
        // ACTION_INSERT_OR_EDIT with the contact item type lets the user choose an existing
        // contact or create a new one, with the number prefilled in the phone field.
        Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        i.putExtra(ContactsContract.Intents.Insert.PHONE, addressView.getText().toString());
        getContext().startActivity(i);
    }

    /**
     * Opens LogsActivity when the text equals Constants.ShowLogsCommand and then returns true.
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing LogsActivity in the task
     * instead of stacking a new one on top.
     */
    private boolean showLogCommand(String phone) {
        if (phone.equals(Constants.ShowLogsCommand)) {

            Intent intent = new Intent(getContext(), LogsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            return true;
        }
        return false;
    }

    /**
     * Each match flips the stored debug flag, then shows or removes the developer notification and
     * toasts the new mode. The flag is read back after being set, so both checks see the new
     * value. Returning true makes the call buttons skip dialing.
     */
    private boolean isDebugModeCommand(String phone) {
        if (phone.equals(Constants.debugCommand)) {

            AppSettings mAppSettings = new AppSettings(getActivity());
            mAppSettings.setIsDebugMode(!mAppSettings.getIsDebugMode());
            if (mAppSettings.getIsDebugMode()) {
                Application.getInstance().showDevelopNotification();
            } else Application.getInstance().removeDevelopNotification();
            String msg;
            if (!mAppSettings.getIsDebugMode()) msg = "Продуктивный режим";
            else msg = "Режим разработчика";

            // Uses the application context, so the toast does not depend on the activity's own
            // context.
            Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

}
