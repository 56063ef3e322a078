/*
 * Shows one contact, named by the "id" intent extra, with its groups, phone rows, favorite and
 * presence toggles, and call history. Each resume registers the screen as a vcard listener and
 * reloads through a chain of database callbacks: the contact record, then its groups, then a
 * rebuild of the views, then the call history keyed by the contact's uuid. Toggle changes write
 * the favorite or tracking flag through DbController and update the icons only in the write's
 * callback. Phone rows start audio or video calls through EngineService. onPause drops the
 * listener registration again.
 */
package ru.torrobex.mobilelk.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.GroupCard;
import ru.torrobex.mobilelk.data.Contacts.MobileContacts;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;
import ru.torrobex.mobilelk.data.vcard.OnVcardChangedListener;
import ru.torrobex.mobilelk.helper.AccessRequest;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.mobilelk.helper.Highlight;

/**
 * Registered as an OnVcardChangedListener only between onResume and onPause, so contact updates
 * redraw the screen only while it is in the foreground.
 */
public class ContactDetalyActivity extends BaseActivity implements OnVcardChangedListener
{
    /**
     * Key of the string extra naming the contact; an empty or missing value makes onVcardChanged
     * return at once, so nothing is loaded.
     */
    public static final String EXTRA_ID = "id";

    private String id = null;
    private String stringConstraint = null;

    private DbController controllerDb;
    private ImageView avatar;
    private TextView avatarName;
    private ImageView trackStatusIcon;
    private TextView trackStatusText;
    private ImageView favoriteStatusIcon;

    private TextView phonesAboutMsg;

    private TextView descriptionText;
    private TextView userNameText;
    private TextView group_name;

    private TextView historyAboutMsg;

    private Switch favoriteSwitch;
    private Switch statusTrackSwitch;

    /**
     * Both listeners are built once in initViewComponents and reused, so fillViewData can reattach
     * the same instance on every refill.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private ToggleButton favoriteBtn;
    private ToggleButton statusBtn;
    private View.OnClickListener onClickListener;

    private LinearLayout phonesLayout;
    private LinearLayout editMobileLayout;
    private LinearLayout addMobileBtnLayout;
    private LinearLayout historyLayout;

    private LayoutInflater layoutInflater;
    private RelativeLayout trackStatusLayout;
    private FrameLayout avatarFrame;
    private LinearLayout group_loyout;


    /**
     * Stays null until the first record callback; methods that read it later guard against null or
     * run only after that callback.
     */
    private ContactRecord contactRecord = null;
    /**
     * Both lists are cleared and refilled on every reload rather than replaced, so the views are
     * always rebuilt from the latest query.
     */
    private List<CallHistoryRecord> callHistoryRecords = new ArrayList<>();
    private List<GroupCard> groupCards = new ArrayList<>();
    private AppSettings appSettings;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_detaly_activity);

        // Settings, the database controller and the inflater are created before
        // initViewComponents, because its listeners and later row inflation use them.
        appSettings = new AppSettings(this);
        id = getIntent().getStringExtra(EXTRA_ID);
        controllerDb = new DbController();
        layoutInflater = getLayoutInflater();

        initViewComponents();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The engine is started and marked awake before data is loaded, so calls and presence
        // subscriptions from this screen have a running service.
        Application.startEngineService();
        Application.setSleep(false);
        Application.getInstance().addUIListener(OnVcardChangedListener.class, this);

        // Calling the listener method directly forces a full reload each time the screen returns
        // to the foreground, not only when the server pushes a change.
        onVcardChanged(false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Mirrors onResume: the engine is marked asleep and updates stop reaching this screen
        // while it is hidden.
        Application.setSleep(true);
        Application.getInstance().removeUIListener(OnVcardChangedListener.class, this);
    }


    private void initViewComponents()
    {
        // Single listeners that dispatch on the view id, so one instance serves several views.
        onClickListener = view -> click(view);
        onCheckedChangeListener = (buttonView, isChecked)->checkChanged(buttonView, isChecked);

        setupActionBar();
        phonesLayout            = findViewById(R.id.phonesLayout);
        historyLayout           = findViewById(R.id.historyLayout);

        trackStatusLayout       = findViewById(R.id.trackStatusLayout);
        avatarFrame             = findViewById(R.id.avatarFrame);
        avatar                  = findViewById(R.id.avatar);

        avatarName              = findViewById(R.id.avatarName);
        userNameText            = findViewById(R.id.name);
        descriptionText         = findViewById(R.id.descriptionText);
        trackStatusIcon         = findViewById(R.id.trackStatusIcon);
        trackStatusText         = findViewById(R.id.trackStatusText);

        favoriteStatusIcon      = findViewById(R.id.favoriteStatusIcon);
        favoriteSwitch          = findViewById(R.id.favoriteSwitch);

        addMobileBtnLayout      = findViewById(R.id.addMobileLayout);
        editMobileLayout        = findViewById(R.id.editMobileLayout);

        group_loyout            = findViewById(R.id.group_layout_id);
        group_name           = findViewById(R.id.group_name_id);
        statusTrackSwitch       = findViewById(R.id.trackStatusSwitch);

        phonesAboutMsg          = findViewById(R.id.phonesAboutMsg);
        historyAboutMsg         = findViewById(R.id.historyAboutMsg);

        favoriteBtn             = findViewById(R.id.toggleFavoriteButton);
        statusBtn               = findViewById(R.id.toggleStatusButton);

        // By the time onClick runs the toggle has already flipped, so isChecked is the new state
        // that gets written.
        favoriteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setContactFavorite(favoriteBtn.isChecked());
            }
        });

        statusBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The SIP setting is read on each click; with telephony off the button is
                // unchecked again and nothing is written, so the stored tracking flag stays as it
                // was.
                if (appSettings.getIsEnableSip())
                {
                    setContactTrackStatus(statusBtn.isChecked());
                }
                else
                {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Просмотр статуса других пользователей \n доступен только при включенной телефонии \n (раздел Настройки -> Дополнительные настройки).",
                            Toast.LENGTH_LONG);
                    toast.show();
                    statusBtn.setChecked(false);
                }

            }
        });

        // Both layouts share one listener, and click routes either of them to
        // addEditMobileContact, which chooses add or edit from the contact type.
        addMobileBtnLayout
                .setOnClickListener(onClickListener);

        editMobileLayout
                .setOnClickListener(onClickListener);
    }

    private void setupActionBar()
    {
        ActionBar actionBar =  getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.previous);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The action bar's up arrow behaves exactly like the system back button.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onVcardChanged(final boolean updatedFromServer)
    {
        // Without a contact id there is nothing to query, so the screen keeps whatever it last
        // showed.
        if (TextUtils.isEmpty(id))
        {
            return;
        }

        getContactRecord();
        Log.d("ContactDetalyActivity", "UpdateCards ");
    }

    private void getContactRecord()
    {
        // Start of the load chain; each later step is started from the previous step's callback,
        // so groups are drawn only after the record arrives and history only after the views are
        // rebuilt.
        controllerDb.getContactRecord(id)
                .subscribe(it ->
                {
                    contactRecord = it;

                    Log.d("GetContactRecord", contactRecord.getOnlineStatus() + " " + it.getOnlineStatus());

                    if (contactRecord != null)
                    {
                        getGroupsByContact();
                    }
                });
    }

    private void getGroupsByContact()
    {
        controllerDb.getGroupsByContact(id)
                .subscribe(it ->
                {
                    // Replaces the group list in place; groupsDescreption reads it during
                    // fillViewData.
                    groupCards.clear();
                    groupCards.addAll(it);

                    // Old phone and history rows are removed first, otherwise each reload after a
                    // resume or vcard change would append duplicate rows.
                    clearView();
                    fillViewData();
                    getCallHistoryByHost();
                });
    }

    private void getCallHistoryByHost()
    {
        // History is matched by the record's uuid, not by the intent id, so this step needs
        // contactRecord to be loaded already.
        controllerDb.getCallHistoryByHost(contactRecord.getUuid())
                .subscribe(it ->
                {
                    callHistoryRecords.clear();
                    callHistoryRecords.addAll(it);
                    fillHistory();
                });
    }

    /**
     * Target of the two switches; each id maps to the same write method that the toggle buttons
     * use.
     */
    private void checkChanged(View view, boolean isChecked)
    {
        switch (view.getId())
        {
            case R.id.favoriteSwitch:
                setContactFavorite(isChecked);
                break;

            case R.id.trackStatusSwitch:
                setContactTrackStatus(isChecked);
                break;
        }
    }

    private void click(View view)
    {
        switch (view.getId())
        {
            case R.id.addMobileLayout:
                addEditMobileContact();
                break;

            case R.id.editMobileLayout:
                addEditMobileContact();
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing until a record is loaded or when write-contacts permission is not granted.
     */
    private void addEditMobileContact()
    {
        if (contactRecord == null)
        {
            return;
        }

        //Проверяем разрешение на запись контактов
        AccessRequest accessRequest = new AccessRequest(this, null);
        if (!accessRequest.checkWritteContactsPermission())
        {
            return;
        }

        // Contact type strings pick the action: UnknowContacts and AtsContacts are added to the
        // phone book, MobyleContacts opens the system editor, and any other type does nothing.
        MobileContacts mobileContacts = new MobileContacts(this);

        switch (contactRecord.getContactType())
        {
            case "UnknowContacts":
            case "AtsContacts":
                mobileContacts.addContact(contactRecord, getLayoutInflater());
                break;

            case "MobyleContacts":
                //Обновляем информацию по контакту
                Uri uri = ContactsContract.Contacts.getLookupUri(contactRecord.getLongContactUid(), contactRecord.getLookupKey());

                Intent intent = mobileContacts.makeEditContactIntent(uri);
                startActivity(intent);
                break;
        }
    }

    /**
     * Code 1 shows the loading text and code 2 the empty-list text; other codes leave the message
     * unchanged.
     */
    private void changePhonesAboutMsg(int id)
    {
        switch (id)
        {
            case 1:
                phonesAboutMsg.setText(R.string.contact_phones_list_load);
                break;
            case 2:
                phonesAboutMsg.setText(R.string.contact_phones_list_empty);
                break;
        }
    }

    /**
     * Same codes as changePhonesAboutMsg, but this one also makes the message visible, because
     * fillHistory hides it when rows exist.
     */
    private void changeHistoryAboutMsg(int id)
    {
        switch (id)
        {
            case 1:
                historyAboutMsg.setText(R.string.contact_history_list_load);
                historyAboutMsg.setVisibility(View.VISIBLE);
                break;
            case 2:
                historyAboutMsg.setText(R.string.contact_history_list_empty);
                historyAboutMsg.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void clearView()
    {
        historyLayout.removeAllViews();
        phonesLayout.removeAllViews();
    }

    /**
     * Fills the header, toggles and visibility from contactRecord, then builds the phone rows; it
     * expects clearView to have run first.
     */
    private void fillViewData()
    {
        if (contactRecord == null)
        {
            return;
        }

        Log.d("Contact", " " + contactRecord.getName());

        userNameText.setText(contactRecord.getName());
        descriptionText.setText("");
        groupsDescreption();

        // Checked states are set before the listeners are attached, so the first fill does not
        // echo them back as database writes; on later fills a listener fires only when the state
        // actually changes.
        favoriteBtn.setChecked(contactRecord.isFavorite());
        statusBtn.setChecked(contactRecord.isOnlineTrack());

        // getImpp is the address used for presence subscriptions; without it the status toggle is
        // hidden.
        if(TextUtils.isEmpty(contactRecord.getImpp()))
        {
            statusBtn.setVisibility(View.GONE);
        }

        favoriteSwitch.setChecked(contactRecord.isFavorite());
        showHideFavoriteIcon(contactRecord.isFavorite());

        statusTrackSwitch.setChecked(contactRecord.isOnlineTrack());

        favoriteSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        statusTrackSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        // Non-phone-book contacts show presence and an add button; phone-book contacts hide the
        // description and tracking row, load their photo and show an edit button.
        if (!contactRecord.getContactType().equals(Constants.mobileContactsType))
        {
            if (contactRecord.isOnlineTrack())
            {
                updateUserStatus();
            }
            else
            {
                hideShowTrackIcon(false);
            }

            addMobileBtnLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            descriptionText.setVisibility(View.GONE);

            setMobileAvatar();

            trackStatusLayout.setVisibility(View.GONE);
            hideShowTrackIcon(false);

            editMobileLayout.setVisibility(View.VISIBLE);
        }

        // This check runs after both branches, so an empty getImpp hides the tracking row even for
        // contacts that track status.
        if (TextUtils.isEmpty(contactRecord.getImpp()))
        {
            trackStatusLayout.setVisibility(View.GONE);
        }

        fillPhones();
    }

    /**
     * Builds "<first group's type> → name1, name2, …"; for example, groups A and B whose first
     * type is ATC give "ATC → A, B". Only the first group's type is shown and checked, and a type
     * without "ATC" hides the tracking row. With no groups the group row is hidden and the result
     * is empty.
     */
    private String groupsDescreption()
    {
        String description = "";

        if (groupCards != null
                && groupCards.size() != 0)
        {
            description = groupCards.get(0).getType() + " → ";

            Log.d("IsATS", description);

            if(!description.contains("ATC"))
            {
                hideTrackBtn();
            }

            for (int i = 0; i < groupCards.size(); i ++)
            {
                if (i > 0)
                {
                    description += ", ";

                }
                description += groupCards.get(i).getName();
            }
            group_loyout.setVisibility(View.VISIBLE);
            group_name.setText(description);
        }
        else
        {
            group_loyout.setVisibility(View.GONE);

        }

        return description;
    }

    /**
     * Hides the whole tracking row, switch included, not only the toggle button.
     */
    private void hideTrackBtn()
    {
        trackStatusLayout.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the status icon and text; hiding also resets the plain avatar.
     */
    private void hideShowTrackIcon(final boolean isShow)
    {
        // Hiding also resets the avatar, because updateUserStatus colours it by status.
        if (!isShow)
        {
            avatar.setImageResource(R.drawable.contact_avatar);
        }

        trackStatusIcon.setVisibility(isShow ? View.VISIBLE : View.GONE);
        trackStatusText.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void showHideFavoriteIcon(final boolean isShow)
    {
        if (isShow)
        {
            favoriteStatusIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            favoriteStatusIcon.setVisibility(View.GONE);
        }
    }

    private void updateUserStatus()
    {
        Log.d("UpdateUserStatus", "user status : " + contactRecord.getOnlineStatus());
        // Status 1 gets the green avatar, online icon and text; every other value, including
        // unknown ones, is shown as offline in grey.
        switch (contactRecord.getOnlineStatus())
        {
            // 1 - online
            case 1:
                avatar.setImageResource(R.drawable.contact_avatar_green);
                trackStatusIcon
                        .setImageResource(R.drawable.ic_status_online);
                trackStatusText.setTextColor(getResources().getColor(R.color.green));
                trackStatusText.setText(getResources().getText(R.string.status_online));
                break;

            default:
                avatar.setImageResource(R.drawable.contact_avatar_grey);
                trackStatusIcon
                        .setImageResource(R.drawable.ic_status_offline);
                trackStatusText.setTextColor(getResources().getColor(R.color.lightGray));
                trackStatusText.setText(getResources().getText(R.string.status_offline));
                break;
        }
    }

    /**
     * getPhones and getPhonesTypes are read as parallel lists with the same index, so the types
     * list must be at least as long as the phones list.
     */
    private void fillPhones()
    {
        if (contactRecord == null)
        {
            return;
        }

        if (contactRecord.getPhones().size() > 0)
        {
            phonesAboutMsg.setVisibility(View.GONE);
        }
        else if (contactRecord.getPhones().size() == 0)
        {
            changePhonesAboutMsg(2);

        }

        // Every row shares these params; the 5 bottom margin is in pixels.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = 5;

        for (int i = 0; i < contactRecord.getPhones().size(); i ++)
        {
            // Inflated with no parent, so the row takes the params passed to addView below.
            LinearLayout layout = (LinearLayout)layoutInflater.inflate(R.layout.num_row, null, false);

            // For example, "sip:200@pbx" with type "inner voice" is shown as "200", while a
            // non-inner "sip:user@host" is shown as "user@host" and dialed as "sip:user@host".
            final String phone = parsePhoneNumber(new Pair<>(contactRecord.getPhones().get(i),
                    contactRecord.getPhonesTypes().get(i)));
            final String phoneType = getPhoneType(new Pair<>(contactRecord.getPhones().get(i),
                    contactRecord.getPhonesTypes().get(i)));

            ((TextView)layout.findViewById(R.id.phoneType)).setText(phoneType);
            ((TextView)layout.findViewById(R.id.phone)).setText(phone);

            ImageButton audioCallBtn = layout.findViewById(R.id.audioCallBtn);
            ImageButton videoCallBtn = layout.findViewById(R.id.videoCallBtn);

            String phoneCall = phone;

            // Any number with an '@' left after parsing is dialed as a SIP URI; plain numbers are
            // dialed as shown.
            if (phone.contains("@"))
            {
                phoneCall = "sip:" + phone;
            }

            // The audio button appears for types containing "voice" and for every phone-book
            // contact. The SIP setting is read while rows are built, so changing it takes effect
            // on the next reload.
            if (contactRecord.getPhonesTypes().get(i).contains("voice")
                    || contactRecord.getContactType().equals(Constants.mobileContactsType))
            {
                if (appSettings.getIsEnableSip())
                {
                    //Invite call to voice
                    final String finalPhone = phoneCall;
                    // The boolean passed is false here and true on the video button; the name,
                    // photo reference and avatar colour go along for the call screen.
                    audioCallBtn.setOnClickListener(view -> EngineService.getInstance()
                            .makeCall(finalPhone, false, contactRecord.getName(), contactRecord.getBitmapRef(), contactRecord.getAvatarColor()));
                }
                else
                {
                    audioCallBtn.setOnClickListener(view -> showEnableSipMessage());
                }
            }
            else
            {
                audioCallBtn.setVisibility(View.GONE);
            }

            // Video needs a "video" type and the show-video setting; otherwise the button is
            // removed rather than left without an action.
            if (contactRecord.getPhonesTypes().get(i).contains("video"))
            {
                if (appSettings.getIsShowVideo())
                {
                    if (appSettings.getIsEnableSip())
                    {
                        //Invite video call
                        final String finalPhone = phoneCall;
                        videoCallBtn.setOnClickListener(view -> EngineService.getInstance()
                                .makeCall(finalPhone, true, contactRecord.getName(), contactRecord.getBitmapRef(), contactRecord.getAvatarColor()));
                    }
                    else
                    {
                        videoCallBtn.setOnClickListener(view -> showEnableSipMessage());
                    }
                }
                else
                {
                    videoCallBtn.setVisibility(View.GONE);
                }
            }
            else
            {
                videoCallBtn.setVisibility(View.GONE);
            }
            // Rows are appended in list order, so the on-screen order matches getPhones.
            phonesLayout.addView(layout, p);
        }

    }

    private void showEnableSipMessage()
    {
        Toast toast = Toast.makeText(getApplicationContext(),
                "Для совершения вызовов включите телефонию в приложении \n (раздел Настройки -> Дополнительные настройки).",
                Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Checks run in a fixed order and the first match wins. An "inner" type beats a number
     * containing "sip", which beats cell, home and work (phone-book numbers carry these labels
     * themselves, as LocalContacts stores them). With an empty number and type, as findPhoneType
     * passes when nothing matches, the result is "Другой".
     */
    private String getPhoneType(Pair<String, String> phoneItem)
    {
        // The returned label is only for display and has no effect on which call buttons a row
        // gets.
        String type = "";

        if (phoneItem.second.contains("inner"))
        {
            type = getResources().getString(R.string.number_type_inner);
        }
        else if (phoneItem.first.contains("sip"))
        {
            type = getResources().getString(R.string.number_type_sip);
        }
        else if (phoneItem.second.contains("cell") || phoneItem.second.equals(getString(R.string.number_type_cell)))
        {
            type = getResources().getString(R.string.number_type_cell);
        }
        else if (phoneItem.second.contains("home") || phoneItem.second.equals(getString(R.string.number_type_home)))
        {
            type = getResources().getString(R.string.number_type_home);
        }
        else if (phoneItem.second.contains("work") || phoneItem.second.equals(getString(R.string.number_type_work)))
        {
            type = getResources().getString(R.string.number_type_work);
        }
        else
        {
            type = "Другой";
        }

        return type;
    }

    /**
     * Strips the scheme for display and, for inner numbers, everything from the '@' on.
     */
    private String parsePhoneNumber(Pair<String, String> phoneItem)
    {
        String phoneNumber = phoneItem.first;

        if (phoneNumber.contains("tel:")
                || phoneNumber.contains("sip:"))
        {
            // Drops the first four characters, the length of either prefix, so the prefix is
            // expected at the start of the number.
            phoneNumber = phoneNumber.substring(4);
        }

        if (phoneItem.second.contains("inner"))
        {
            int index = phoneNumber.indexOf("@");
            // An index of 0 or -1 leaves the number unchanged, so an address that begins with '@'
            // is never cut down to an empty string.
            if (index > 0)
            {
                phoneNumber = phoneNumber.substring(0, index);
            }
        }

        return phoneNumber;
    }

    /**
     * Finds the first stored phone that contains the given one as a substring; for example,
     * history phone "200" matches "sip:200@pbx". With no match an empty pair goes to getPhoneType.
     */
    private String findPhoneType(final String phone)
    {
        String type = "";
        String number = "";

        for (int i = 0; i < contactRecord.getPhones().size(); i ++)
        {
            Log.d("ContactPhone", contactRecord.getPhones().get(i) + " * " + phone);

            if (contactRecord.getPhones().get(i).contains(phone))
            {
                type = contactRecord.getPhonesTypes().get(i);
                number = contactRecord.getPhones().get(i);
                break;
            }
        }

        return getPhoneType(new Pair<>(number, type));
    }

    /**
     * Builds one row per history record, in list order, after the phone rows were drawn.
     */
    private void fillHistory()
    {
        if (callHistoryRecords == null)
        {
            return;
        }

        if (callHistoryRecords.size() > 0)
        {
            historyAboutMsg.setVisibility(View.GONE);
        }
        else if (callHistoryRecords.size() == 0)
        {
            changeHistoryAboutMsg(2);
        }

        for (CallHistoryRecord record : callHistoryRecords)
        {
            LinearLayout layout = (LinearLayout)layoutInflater.inflate(R.layout.history_row, null, false);

            int statusResId = record.getStatusIconResId();
            String statusText = record.getParseTime();
            String phone = record.getPhone();
            findPhoneType(phone);

            ((ImageView)layout.findViewById(R.id.call_id)).setImageResource(statusResId);

            ((TextView)layout.findViewById(R.id.nameID))
                    .setText(Highlight.highlight(stringConstraint, record.getUserName()));

            ((TextView)layout.findViewById(R.id.number_ID)).setText(phone);
            ((TextView)layout.findViewById(R.id.date_id)).setText(statusText);

            // A zero duration leaves the time blank instead of showing the "0 c" fallback from
            // parseDuration.
            if (record.getDuration() == 0)
            {
                ((TextView)layout.findViewById(R.id.time_id)).setText("");
            }
            else
            {
                ((TextView)layout.findViewById(R.id.time_id)).setText(parseDuration(record.getDuration()));
            }

            // The user label in the shared history row layout is hidden on every row here.
            layout.findViewById(R.id.user_label_id).setVisibility(View.GONE);

            // The record's history uid is passed as the HISTORY_UID extra to the detail screen.
            layout.findViewById(R.id.item_id).setOnClickListener(e -> openCallHistoryDetaly(record.getHistoryUid()));

            historyLayout.addView(layout);
        }
    }

    private void openCallHistoryDetaly(final String historyUid)
    {
        Intent intent = new Intent(this, CallHistoryDetaly.class);
        intent.putExtra("HISTORY_UID", historyUid);
        startActivity(intent);
    }

    /**
     * The icon is updated only after the write callback; the toggle and switch are not reset if
     * the write never completes.
     */
    private void setContactFavorite(final boolean isFavorite)
    {
        controllerDb.setContactIsFavorite(id, isFavorite)
                .subscribe(it->showHideFavoriteIcon(isFavorite));
    }

    /**
     * After the flag is stored, the engine subscribes to or unsubscribes from the contact's
     * getImpp address, and the status icon and text are shown or hidden to match.
     */
    private void setContactTrackStatus(final boolean isTrack)
    {
        controllerDb.setContactIsOnline(id, isTrack)
                .subscribe(it ->
                {
                    if (isTrack)
                    {
                        EngineService.getInstance().subscribeOnUser(contactRecord.getImpp());
                    }
                    else
                    {
                        EngineService.getInstance().unSubscribeFromUser(contactRecord.getImpp());
                    }

                    hideShowTrackIcon(isTrack);
                });
    }

    /**
     * Loads the phone-book photo from the stored content URI and crops it to fill the view; an
     * IOException is only logged, leaving the current avatar image.
     */
    private void setMobileAvatar()
    {
        if (!TextUtils.isEmpty(contactRecord.getBitmapRef()))
        {
            try
            {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(contactRecord.getBitmapRef()));
                avatar.setImageBitmap(bitmap);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats a duration given in milliseconds; a negative value is treated as its absolute value,
     * and whole days are dropped by the modulo 24.
     */
    private String parseDuration(final long dur)
    {
        String returnStr = "";

        long duration = dur;

        if (duration < 0)
        {
            duration = duration * (-1);
        }

        // For example, 3,725,000 ms gives 1 h, 2 min and 5 s, which becomes "1 ч 2 м 5 с".
        long second = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = (duration / (1000 * 60 * 60)) % 24;

        if (hour > 0)
        {
            returnStr = hour + " ч";
        }

        // Minutes appear whenever hours or minutes are non-zero; 65,000 ms gives " 1 м 5 с" with a
        // leading space, since no hour part was written.
        if (hour > 0
                || minute > 0
                || (hour > 0 && second > 0))
        {
            returnStr = returnStr + " " + minute + " м";
        }

        if (hour > 0
                || minute > 0
                || second > 0)
        {
            returnStr = returnStr + " " + second + " с";
        }

        // Durations under one second, such as 500 ms, give every part as 0 and fall back to "0 c".
        if (TextUtils.isEmpty(returnStr))
        {
            returnStr = "0 c";
        }

        return returnStr;
    }
}
