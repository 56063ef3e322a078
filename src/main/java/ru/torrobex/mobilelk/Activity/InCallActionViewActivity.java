/*
 * Hosts the contacts list in the R.id.frag container under a toolbar, as a screen opened for
 * actions during a call. onCreate builds one ContactsFragments instance and always shows it. The
 * search menu item sets isSearch and notifies the fragment. Back then only collapses the search
 * until it is pressed again. updateCallDictionary hangs up calls that report a disconnected state
 * and closes the screen. chechIntent maps the "action" extra to a view, with only the contacts
 * case doing anything.
 */
package ru.torrobex.mobilelk.Activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Engine.OnCallStateListener;
import ru.torrobex.mobilelk.Engine.OnCallTypeListener;
import ru.torrobex.mobilelk.Engine.OnInfoSdkCallListener;
import ru.torrobex.mobilelk.Fragments.ContactsFragments.ContactsFragments;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.sdk_voip.SipCall.InfoSdkCall;

public class InCallActionViewActivity extends BaseActivity {

    /**
     * Values of the "action" extra read by chechIntent. The chat code, which is also the default,
     * opens nothing.
     */
    public static final int ACTION_VIEW_CHAT = 0;
    public static final int ACTION_VIEW_CONTACTS = 1;
    public static final String ACTION_VIEW_EXTRA_NAME = "action";

    private LinearLayout backLayout;
    private Toolbar toolbar;

    /**
     * Set when the search item is chosen and cleared when Back collapses the search.
     */
    private boolean isSearch = false;

    private ContactsFragments contactsFragments;

    private OnInfoSdkCallListener onInfoSdkCallListener;
    private OnCallTypeListener onCallTypeListener;
    private OnCallStateListener onCallStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incall_action_view);

        // Created once so openContacts always shows the same instance, and search events reach the
        // fragment that is on screen.
        contactsFragments = new ContactsFragments();

        initViewComponents();

        // Contacts are shown unconditionally on start, whatever the intent's action.
        openContacts();

    }

    @Override
    public void onBackPressed() {
        // An open search takes precedence: Back only collapses it.
        if (isSearch) {
            toolbar.collapseActionView();
            isSearch = false;
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // Falls through to super so the default menu handling still runs.
                isSearch = true;
                if (contactsFragments != null) contactsFragments.onSearchDown(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViewComponents() {
        toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar, so collapseActionView on it in onBackPressed
        // closes the expanded search.
        setSupportActionBar(toolbar);

        backLayout = findViewById(R.id.backLayout);

        // The back area closes the screen directly, bypassing the search collapse done in
        // onBackPressed.
        backLayout.setOnClickListener((view) -> {
            finish();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each call whose state code equals SIP_CALL_STATE_DISCONNECTED is hung up through
     * EngineService and the activity is finished. If several calls are disconnected, finish is
     * requested once per call.
     */
    private void updateCallDictionary(List<? extends InfoSdkCall> infoSdkCalls) {
        for (InfoSdkCall item : infoSdkCalls) {
            Log.d("updateCallDictionary", item.getState() + " " + item.getStateCode());
            if (item.getStateCode() == EngineCodes.SIP_CALL_STATE_DISCONNECTED) {
                EngineService.getInstance().hangupCall(item.getCallID());
                finish();
            }
        }
    }

    private void chechIntent() {
        // A missing extra defaults to 0, the chat code.
        int action = getIntent().getIntExtra(ACTION_VIEW_EXTRA_NAME, 0);
        switch (action) {
            case ACTION_VIEW_CHAT:
                break;
            case ACTION_VIEW_CONTACTS:
                openContacts();
                break;
        }
    }

    private void openContacts() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The tag lets the fragment be looked up as "ContactsFragment" later.
        ft.replace(R.id.frag, contactsFragments, "ContactsFragment");
        ft.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
