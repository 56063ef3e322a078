/*
 * Main screen that shows one of four fragments in a single container (contacts, dialer, history or
 * settings), switched by four bottom buttons, and keeps its own stack of fragment tags for back
 * navigation. onCreate loads settings and the toolbar titles, starts a contacts fetch, and handles
 * a call or contact request carried by the launching intent. It then opens contacts, or history if
 * the intent asks for it, shows the first-run SIP dialogs once and requests every permission not
 * yet granted. A call address that arrives before the engine service is SIP-authorized is kept in
 * addressToCall and dialled from authorizedStatus, which this activity receives because it
 * registers as a listener in onCreate and unregisters in onDestroy. onResume refreshes the
 * missed-call badge, the overlay permission prompt and whether the dialer button is visible.
 */
package ru.torrobex.mobilelk.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Engine.OnAuthorizedStatusListener;
import ru.torrobex.mobilelk.Fragments.ContactsFragments.ContactsFragments;
import ru.torrobex.mobilelk.Fragments.DialerFragment;
import ru.torrobex.mobilelk.Fragments.HistoryFragments.HistoryFragment;
import ru.torrobex.mobilelk.Fragments.SettingsFragment;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.CustomDialog;
import ru.torrobex.mobilelk.Views.MarkDialog;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.PhoneRecord;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.mobilelk.helper.SoundPlayer;
import ru.torrobex.mobilelk.helper.http.WebApiContacts;

public class MainActivity extends BaseActivity implements OnAuthorizedStatusListener {
    private static final int FAB_DIALER = 0;
    private static final int FAB_CHAT = 1;

    /**
     * Intent extra key read by checkShouldOpen; the value "HistoryFragment" opens history, and any
     * other non-null value keeps the contacts screen shown.
     */
    public static String SHOULD_OPEN = "SHOULD_OPEN";
    /**
     * Request code passed to ActivityCompat.requestPermissions for the single batch of missing
     * permissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Indexes into menuTitles, the string array loaded in onCreate; since SETTINGS_BTN is 5 and is
     * read in replaceFragments, the array needs at least six entries.
     */
    private static final int CONTACT_BTN = 0;
    private static final int DIALER_BTN = 1;
    private static final int HISTORY_BTN = 2;
    private static final int CHAT_BTN = 3;
    private static final int VOICEMAIL_BTN = 4;
    private static final int SETTINGS_BTN = 5;
    private static final int EXIT_BTN = 6;


    private View.OnClickListener onClickListener;
    private Toolbar toolbar;


    private LinearLayout contactBtnLayout;
    private ImageView contactBtn;
    private TextView contactBtnText;
    private LinearLayout dialerBtnLayout;
    private ImageView dialerBtn;
    private TextView dialerBtnText;
    private LinearLayout historyBtnLayout;
    private ImageView historyBtn;
    private TextView historyBtnText;
    private TextView missCallsCount;
    private LinearLayout settingsBtnLayout;
    private ImageView settingsBtn;
    private TextView settingsBtnText;

    private AppSettings appSettings;
    private String[] menuTitles;

    private ContactsFragments contactsFragments;
    public DialerFragment dialerFragment;
    private HistoryFragment historyFragment;
    private SettingsFragment settingsFragment;

    /**
     * Tag of the fragment last put into the container by replaceFragments; it stays null until the
     * first switch in onCreate, and the menu and keyboard handlers compare it with string
     * literals.
     */
    private String openFragmentTag = null;

    /**
     * Stack of tags to return to: each button-driven switch pushes the tag of the fragment shown
     * before it, and onBackPressed pops one.
     */
    private Deque<String> openedFragments = new LinkedList<>();

    /**
     * True while the toolbar search is expanded; the next back press only collapses it.
     */
    private boolean isSearch = false;
    private boolean isSearchHasFocus = false;

    /**
     * Pending number to dial; an empty string means no call is waiting.
     */
    private String addressToCall = "";

    private SoundPlayer soundPlayer;
    private CustomDialog customDialog;
    /**
     * Filled once by onStartPermissions and sent as one request.
     */
    private List<String> listOfNonGrantedPermissions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Volume keys adjust the system stream rather than the ringer or media stream while this
        // activity is in front.
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        appSettings = new AppSettings(this);
        playAuthSound();
        // Must be loaded before initViewComponents, which reads menuTitles to set the toolbar
        // title.
        menuTitles = getResources().getStringArray(R.array.main_view_array);
        initViewComponents();
        initFragments();
        // Registration lets authorizedStatus dial a call that isNeedCall could not place yet.
        Application.getInstance().addUIListener(OnAuthorizedStatusListener.class, this);
        isNeedCall();
        // No fragment is attached yet, so saveOldFragmentTag pushes its fallback
        // "ContactsFragment" as the first stack entry.
        click(contactBtnLayout.getId());
        // After contacts, so a fragment asked for by the intent is the one shown.
        checkShouldOpen(getIntent());
        // The flag is set right after the dialog is shown, so the dialog appears only on the first
        // launch whatever the user picks.
        if (!appSettings.getShowFirstMessage()) {
            showFirstDialog();
            appSettings.setShowFirstMessage(true);
        }
        // POST_NOTIFICATIONS (a runtime permission from API 33) is in the batch of onStartPermissions.
        onStartPermissions();
    }

    void onStartPermissions() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            Log.d("MA", "SDK " + Build.VERSION.SDK_INT + " App Permissions:");
            // Each permission declared in the manifest is checked against this process; only the
            // denied ones are collected.
            for (int i = 0; i < info.requestedPermissions.length; i++) {
                if (checkPermission(info.requestedPermissions[i], Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MA", info.requestedPermissions[i] + " PERMISSION_GRANTED");
                } else {
                    Log.d("MA", info.requestedPermissions[i] + " PERMISSION_DENIED");
                    listOfNonGrantedPermissions.add(info.requestedPermissions[i]);
                }
            }
            makeRequestForNotGrantedPermissions();
        } catch (PackageManager.NameNotFoundException e) {
            // The package queried is this app's own, so a missing name is turned into an unchecked
            // crash rather than handled.
            throw new RuntimeException(e);
        }
    }

    private void makeRequestForNotGrantedPermissions() {
        // With every permission granted, no request is made and no system prompt appears.
        if (listOfNonGrantedPermissions.isEmpty() == false) {
            String[] nextPermission = new String[listOfNonGrantedPermissions.size()];
            nextPermission = listOfNonGrantedPermissions.toArray(nextPermission);
            ActivityCompat.requestPermissions(this, nextPermission, MY_PERMISSIONS_REQUEST_CODE);
        }
    }

    public void requestReviewFlow() {
        String appPackageName = getPackageName();
        try {
            // Opens the app's store page in an installed store app; if no activity handles the
            // market scheme, the web page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void deleteContacts() {
        // Lowers the priority of whichever thread calls this, and it stays lowered after the
        // method returns.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Realm realm = Realm.getDefaultInstance();
        try {
            // Contacts and phone records are cleared in two separate transactions, so a failure in
            // the second one leaves contacts already deleted.
            RealmResults<ContactRecord> results = realm.where(ContactRecord.class).findAll();
            realm.beginTransaction();
            results.deleteAllFromRealm();
            realm.commitTransaction();
            RealmResults<PhoneRecord> phoneResults = realm.where(PhoneRecord.class).findAll();
            realm.beginTransaction();
            phoneResults.deleteAllFromRealm();
            realm.commitTransaction();
        } finally {
            // The Realm instance is closed on every path, including when a delete throws.
            realm.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on every resume because the badge count, the overlay permission and the SIP
        // setting can change while the activity is in the background.
        checkMissCalls();
        checkShowOverlayPermission();
        if (appSettings.getIsEnableSip()) {
            dialerBtnLayout.setVisibility(View.VISIBLE);
        } else {
            dialerBtnLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A hardware keyboard being exposed shows the dialer numpad and hiding it hides the
        // numpad; nothing happens when another fragment is shown.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            if (openFragmentTag.equals("DialerFragment")) {
                dialerFragment.showNumpad();
            }
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            if (openFragmentTag.equals("DialerFragment")) {
                dialerFragment.hideNumpad();
            }
        }
    }

    private void showFirstDialog() {
        customDialog = new CustomDialog(this);
        customDialog.setTitle("Уведомление");
        customDialog.setText("Добро пожаловать! \n Если вы хотите осуществлять вызовы через приложение, необходимо: \n 1. Включить SIP-телефонию в разделе \"Дополнительные настройки\" \n 2. Отключить регистрацию данной учетной записи на других SIP устройствах");
        customDialog.setPositiveBtn("Включить", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current dialog is hidden before showSipDialog assigns a new one to
                // customDialog, because the listeners read the field at click time.
                customDialog.hideDialog();
                showSipDialog();
            }
        });
        customDialog.setNegativeBtn("Отмена", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining at either step stores SIP as disabled, so onResume keeps the dialer
                // button hidden.
                new AppSettings(Application.getInstance()).setIsEnableSip(false);
                customDialog.hideDialog();
            }
        });
        customDialog.showDialog();
    }

    private void showSipDialog() {
        customDialog = new CustomDialog(this);
        customDialog.setTitle("Уведомление");
        customDialog.setText("Под одной учетной записью может быть зарегистрирован одновременно только один телефон. При наличии другого аппаратного/программный телефона под данной учетной записью могут возникать конфликты. Подтвердите включение телефонии в приложении");
        customDialog.setPositiveBtn("Ок", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppSettings(Application.getInstance()).setIsEnableSip(true);
                customDialog.hideDialog();
                // Enabling SIP restarts through the launcher screen and finishes this activity.
                openLanch();
            }
        });
        customDialog.setNegativeBtn("Отмена", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppSettings(Application.getInstance()).setIsEnableSip(false);
                customDialog.hideDialog();
            }
        });
        customDialog.showDialog();
    }

    private void initViewComponents() {
        // One shared listener routes every bottom button through click by view id.
        onClickListener = view -> click(view.getId());
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(menuTitles[CONTACT_BTN]);
        setSupportActionBar(toolbar);

        contactBtnLayout = findViewById(R.id.contactsBtnLayout);
        contactBtn = findViewById(R.id.contactBtn);
        contactBtnText = findViewById(R.id.contactBtnText);
        dialerBtnLayout = findViewById(R.id.dialerBtnLayout);
        dialerBtn = findViewById(R.id.dialerBtn);
        dialerBtnText = findViewById(R.id.dialerBtnText);
        historyBtnLayout = findViewById(R.id.historyBtnLayout);
        historyBtn = findViewById(R.id.historyBtn);
        historyBtnText = findViewById(R.id.historyBtnText);
        missCallsCount = findViewById(R.id.missCallsCount);
        settingsBtnLayout = findViewById(R.id.settingsBtnLayout);
        settingsBtn = findViewById(R.id.settingsBtn);
        settingsBtnText = findViewById(R.id.settingsBtnText);

        contactBtnLayout.setOnClickListener(onClickListener);
        dialerBtnLayout.setOnClickListener(onClickListener);
        historyBtnLayout.setOnClickListener(onClickListener);
        settingsBtnLayout.setOnClickListener(onClickListener);

        // Same visibility rule as in onResume, applied here so the first frame is already correct.
        if (appSettings.getIsEnableSip()) {
            dialerBtnLayout.setVisibility(View.VISIBLE);
        } else {
            dialerBtnLayout.setVisibility(View.GONE);
        }

        WebApiContacts webApiContacts = new WebApiContacts();
        // Starts the contacts fetch on each creation of this activity.
        webApiContacts.getContacts();
    }

    private void playAuthSound() {
        // The sound plays only while the stored flag is set, and clearing it right after makes it
        // play once until the flag is set again.
        if (appSettings.getAuthPlaySoundState()) {
            soundPlayer = new SoundPlayer(this);
            soundPlayer.Play(SoundPlayer.SoundType.Authorization);
            appSettings.setAuthPlaySoundState(false);
        }
    }

    private void initFragments() {
        // One instance of each fragment is created here and reused by every switch, so each
        // fragment keeps its fields between visits; click must not run before this.
        contactsFragments = new ContactsFragments();
        dialerFragment = new DialerFragment();
        historyFragment = new HistoryFragment();
        settingsFragment = new SettingsFragment();
    }

    private void checkShouldOpen(Intent intent) {
        // With no extra the contacts screen opened just before stays shown.
        if (intent.getStringExtra(SHOULD_OPEN) == null) {
            click(R.id.nav_contact);
            return;
        }
        switch (intent.getStringExtra(SHOULD_OPEN)) {
            case "HistoryFragment":
                click(R.id.historyBtnLayout);
                break;
            default:
                break;
        }
    }

    private void isNeedCall() {
        Intent intent = getIntent();
        // Example: toCall "123" dials at once or waits for authorization; toCall "" with contactID
        // 42 opens mobile contact 42 with lookup_key; a missing toCall does nothing.
        String toCall = intent.getStringExtra("toCall");
        if (toCall == null) {
            return;
        }
        long contactID = intent.getLongExtra("contactID", -1);
        String lookup_key = intent.getStringExtra("lookup_key");

        if (toCall.length() > 0) {
            addressToCall = toCall;
            makeCall();
        } else if (contactID != -1) {
            contactsFragments.openMobileContact(contactID,lookup_key);
        }
    }

    /**
     * The address is cleared before the call so it is dialled only once. If the engine service is
     * not running or not registered yet, the method returns early and the address is kept until
     * authorizedStatus reports the registration.
     */
    private void makeCall() {
        if (EngineService.getInstance() == null || EngineService.getInstance().getIsAuthorized() != EngineCodes.SIP_ACCOUNT_AUTHORIZED)
            return;
        String phone = addressToCall;
        addressToCall = "";
        EngineService.getInstance().makeCall(phone, false,"","",0);
    }

    @Override
    public void authorizedStatus(int authorized) {
        // Only a successful authorization with a stored number triggers the call; other status
        // codes leave the pending address alone.
        if (authorized == EngineCodes.SIP_ACCOUNT_AUTHORIZED && !addressToCall.isEmpty()) makeCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the application from calling back into a destroyed activity.
        Application.getInstance().removeUIListener(OnAuthorizedStatusListener.class, this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow follows the same path as the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open search is closed first, and this press does not navigate.
        if (isSearch) {
            isSearch = false;
            toolbar.collapseActionView();
            return;
        }
        // With one entry or none, back does nothing, so the activity is not closed by the back key
        // and the base entry stays in the stack.
        if (openedFragments.size() > 1) {
            // The tag is reopened with isSave false, so going back does not push the screen being
            // left.
            openMenuItem(openedFragments.pop());
        }
    }

    public void setIsSearchHasFocus(boolean bool) {
        // Stores the negation of its argument: passing true makes getIsSearchHasFocus return
        // false.
        isSearchHasFocus = !bool;
    }

    public boolean getIsSearchHasFocus() {
        return isSearchHasFocus;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                isSearch = false;
                break;
            // Only the contacts and history fragments are told that search started; with any other
            // fragment shown, only the flag changes.
            case R.id.action_search:
                isSearch = true;
                if (openFragmentTag.equals("ContactsFragment")) {
                    contactsFragments.onSearchDown(true);
                }
                if (openFragmentTag.equals("HistoryFragment")) {
                    historyFragment.onSearchDown(true);
                }
                break;
            // The three contact actions act only when the dialer is shown and are ignored on other
            // screens.
            case R.id.addContactItem:
                if (openFragmentTag.equals("DialerFragment")) {
                    dialerFragment.addMobileContact();
                }
                break;
            case R.id.addToContact:
                if (openFragmentTag.equals("DialerFragment")) {
                    dialerFragment.creatNewContact();
                }
                break;
            case R.id.createNewContact:
                if (openFragmentTag.equals("DialerFragment")) {
                    dialerFragment.addToContact();
                }
                break;
            default:
                break;
        }
        // Every item still goes to the superclass, whose result decides whether the event is
        // consumed.
        return super.onOptionsItemSelected(item);
    }

    //нажатие на кнопки меню
    private void click(int id) {
        // Button switches pass isSave true so the screen being left is pushed onto
        // openedFragments; ids that are not bottom buttons do nothing.
        switch (id) {
            case R.id.contactsBtnLayout:
                replaceFragments("ContactsFragment", true);
                switchBtnFocus(id);
                break;
            case R.id.dialerBtnLayout:
                replaceFragments("DialerFragment", true);
                switchBtnFocus(id);
                break;
            case R.id.historyBtnLayout:
                replaceFragments("HistoryFragment", true);
                switchBtnFocus(id);
                break;
            case R.id.settingsBtnLayout:
                replaceFragments("SettingsFragment", true);
                switchBtnFocus(id);
                break;
            default:
                break;
        }
    }

    private void switchBtnFocus(int id) {
        // All four buttons are reset to their inactive icon and black text first, so exactly one
        // is highlighted afterwards, or none for an unknown id.
        contactBtn.setImageResource(R.drawable.ic_contacts_unactive);
        contactBtnText.setTextColor(getResources().getColor(R.color.blackText));

        dialerBtn.setImageResource(R.drawable.ic_dialer_unactive);
        dialerBtnText.setTextColor(getResources().getColor(R.color.blackText));

        historyBtn.setImageResource(R.drawable.ic_history_unactive);
        historyBtnText.setTextColor(getResources().getColor(R.color.blackText));

        settingsBtn.setImageResource(R.drawable.ic_settings_unactive);
        settingsBtnText.setTextColor(getResources().getColor(R.color.blackText));

        switch (id) {
            case R.id.contactsBtnLayout:
                contactBtn.setImageResource(R.drawable.ic_contacts_active);
                contactBtnText.setTextColor(getResources().getColor(R.color.blue_main));
                break;
            case R.id.dialerBtnLayout:
                dialerBtn.setImageResource(R.drawable.ic_dialer_active);
                dialerBtnText.setTextColor(getResources().getColor(R.color.blue_main));
                break;
            case R.id.historyBtnLayout:
                historyBtn.setImageResource(R.drawable.ic_history_active);
                historyBtnText.setTextColor(getResources().getColor(R.color.blue_main));
                break;
            case R.id.settingsBtnLayout:
                settingsBtn.setImageResource(R.drawable.ic_settings_active);
                settingsBtnText.setTextColor(getResources().getColor(R.color.blue_main));
                break;
            default:
                break;
        }
    }

    private void openMenuItem(String tag) {
        Log.d("OpenMenuItem","" + tag);
        // A null or empty tag returns here; the switch below would throw on null.
        if (TextUtils.isEmpty(tag))
            return;

        switch (tag) {
            case "ContactsFragment":
                replaceFragments("ContactsFragment", false);
                switchBtnFocus(R.id.contactsBtnLayout);
                break;
            case "DialerFragment":
                replaceFragments("DialerFragment", false);
                switchBtnFocus(R.id.dialerBtnLayout);
                break;
            case "HistoryFragment":
                replaceFragments("HistoryFragment", false);
                switchBtnFocus(R.id.historyBtnLayout);
                break;
            // "VoiceMail" and "Exit" match no case in replaceFragments, so the shown fragment,
            // title and button focus stay as they are.
            case "VoiceMail":
                replaceFragments("VoiceMail", false);
                break;
            case "SettingsFragment":
                replaceFragments("SettingsFragment", false);
                switchBtnFocus(R.id.settingsBtnLayout);
                break;
            case "Exit":
                replaceFragments("Exit", false);
                break;
            default:
                Log.d("OnBackPressed", "Default");
                break;
        }
    }

    private void replaceFragments(String tag, boolean isSave) {
        // The old tag must be pushed before the transaction, while the previous fragment is still
        // the last one in the fragment manager.
        if (isSave) {
            saveOldFragmentTag();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (tag) {
            case "ContactsFragment":
                toolbar.setTitle(menuTitles[CONTACT_BTN]);
                fragmentTransaction.replace(R.id.fragmentsContainer, contactsFragments, "ContactsFragment");
                // openFragmentTag is updated as the transaction is built, before commit runs, so
                // handlers see the new screen immediately.
                openFragmentTag = "ContactsFragment";
                break;
            case "DialerFragment":
                toolbar.setTitle(menuTitles[DIALER_BTN]);
                fragmentTransaction.replace(R.id.fragmentsContainer, dialerFragment, "DialerFragment");
                openFragmentTag = "DialerFragment";
                break;
            case "HistoryFragment":
                toolbar.setTitle(menuTitles[HISTORY_BTN]);
                fragmentTransaction.replace(R.id.fragmentsContainer, historyFragment, "HistoryFragment");
                openFragmentTag = "HistoryFragment";
                break;
            case "SettingsFragment":
                toolbar.setTitle(menuTitles[SETTINGS_BTN]);
                fragmentTransaction.replace(R.id.fragmentsContainer, settingsFragment, "SettingsFragment");
                openFragmentTag = "SettingsFragment";
                break;
            default:
                break;
        }
        // Each switch also goes on the fragment manager's back stack, but onBackPressed never
        // hands back to the superclass and uses openedFragments instead.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void saveOldFragmentTag() {
        // The tag of the last fragment in the manager is taken as the one on screen; when none is
        // attached yet, as during onCreate since commit runs later, "ContactsFragment" is pushed.
        int size = getSupportFragmentManager().getFragments().size();
        String oldTag;
        if (size > 0) {
            oldTag = getSupportFragmentManager().getFragments().get(size - 1).getTag();
        } else {
            oldTag = "ContactsFragment";
        }
        openedFragments.push(oldTag);
    }

    private void checkMissCalls() {
        int count = appSettings.getMissCallsCount();
        // Example: a stored count of 3 shows "3" on the badge; zero or a negative count passes an
        // empty string, which hides it.
        if (count > 0) {
            setMissCallsCount("" + count);
        } else {
            setMissCallsCount("");
        }
    }

    public void setMissCallsCount(String count) {
        missCallsCount.setText(count);
        // Null counts as empty here, so it also hides the badge.
        if (TextUtils.isEmpty(count)) {
            missCallsCount.setVisibility(View.GONE);
        } else {
            missCallsCount.setVisibility(View.VISIBLE);
        }
    }

    private void checkShowMarkDialog() {
        // Once a mark is recorded as sent, the dialog is never shown again.
        if (appSettings.getIsMarkSend()) {
            return;
        }
        // Each call uses up one step of the countdown: with 2 stored, the first call leaves 1, the
        // second 0, and the third shows the dialog, as does every call after it until a mark is
        // sent.
        if (appSettings.getAuthBeforeMark() > 0) {
            appSettings.decrementAuthBeforeMark();
        } else {
            showMarkDialog();
        }
    }

    private void showMarkDialog() {
        MarkDialog markDialog = new MarkDialog(this);
        markDialog.showDialog();
    }

    private void checkShowOverlayPermission() {
         // Without a running engine service there is no prompt; the next onResume checks again.
         if (EngineService.getInstance() == null)
             return;
        EngineService.getInstance().showOverlayPermissionDialog(this);
    }

    public void openLanch() {
        Intent intent = new Intent(this, LauncherActivity.class);
        startActivity(intent);
        // Finishing removes this activity so back from the launcher does not return to it.
        finish();
    }

}
