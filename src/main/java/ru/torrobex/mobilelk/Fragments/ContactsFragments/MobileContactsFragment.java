/*
 * Shows the device's phone contacts in a RecyclerView, first from the Realm cache and then from a
 * LocalContacts background task when the cache is empty or out of date. A caller starts the flow
 * with preStartLoadContacts, which checks or requests READ_CONTACTS; startLoadContacts then
 * chooses between a full device load and the cached list plus an optional sync. The task hands its
 * results back through loadContacts, which sorts them into the contactRecords list that the
 * adapter displays. One aboutText view shows the loading, sync, empty, no-access or not-found
 * state chosen through controlAboutMsg, and onStop cancels any running task.
 */
package ru.torrobex.mobilelk.Fragments.ContactsFragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.ContactMobileAdapter;
import ru.torrobex.mobilelk.adapter.OnFindContactsCount;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.LocalContacts;
import ru.torrobex.mobilelk.data.Contacts.NameComparator;
import ru.torrobex.mobilelk.data.Contacts.OnLoadContacts;

public class MobileContactsFragment extends Fragment implements OnLoadContacts {
    private View mainView;

    private RecyclerView mobileRecyclerView;
    private TextView aboutText;
    private RecyclerView.LayoutManager mLayoutManager;
    private ContactMobileAdapter contactMobileAdapter;
    private AsyncTask<Void, Void, Void> choseLoadTask;
    /**
     * Lets the permission dialog appear once per start/stop cycle; onStop sets it back to true.
     */
    private boolean isCheckPermissions = true;
    private LocalContacts localContacts;
    private OnFindContactsCount onFindContactsCount;
    /**
     * The same list object is filled from Realm or from the task and then handed to the adapter
     * through setData.
     */
    private List<ContactRecord> contactRecords = new ArrayList<>();
    /**
     * Kept even before the view exists, so later loads know whether a search is active.
     */
    private String searchFilter = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_mobile_contacts, container, false);
        initViewComponents();
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resetting the flag means the next preStartLoadContacts after the fragment returns may
        // ask for the permission again.
        isCheckPermissions = true;
        stopThreads();
    }

    @Override
    public void loadContacts(List<ContactRecord> contactRecords) {
        // The task's callback may arrive off the main thread, so the list and the adapter are only
        // touched inside this UI-thread block.
        Application.getInstance().runOnUiThread(() -> {
                try {
                    this.contactRecords.clear();
                    this.contactRecords.addAll(contactRecords);
                    Collections.sort(this.contactRecords, NameComparator.contactNameComparator); // Сортируем список
                } catch (ConcurrentModificationException ccex) {

                }
                contactMobileAdapter.setData(this.contactRecords);
                contactMobileAdapter.notifyDataSetChanged();

                // While the task is still running, the loading or sync message stays up; it is
                // replaced only once the task reports that it finished or was cancelled.
                if (localContacts!=null&&(localContacts.getIsFinished()||localContacts.isCancelled())) { // Таск закончен быстрее
                    getActivity().runOnUiThread(()->controlAboutMsg(contactRecords.size(), false));
                }
        });
    }

    public void stopThreads() {
        if (localContacts != null) {
            // cancel(false) lets work already in progress run to its end without interrupting it;
            // clearing the field means the next load builds a new task.
            localContacts.cancel(false);
            localContacts = null;
        }
        if (choseLoadTask != null) {
            choseLoadTask.cancel(false);
            choseLoadTask = null;
        }
    }

    public void preStartLoadContacts(){
        // Example: the first call without permission clears the flag and opens the dialog. A
        // second call, still without permission, matches neither branch and does nothing until
        // onStop sets the flag back.
        if (isCheckPermissions && !isPermissionAccept()) {
            isCheckPermissions = false;
            showPermissionsDialogs();
        } else if (isPermissionAccept()) {
            startLoadContacts();
        }
    }

    private void startLoadContacts() {
        // The loading text is skipped while a search is active, so it does not replace the search
        // state.
        if (TextUtils.isEmpty(searchFilter))
            changeAboutMsg(3);

        // copyFromRealm detaches the records so they stay usable after the instance is closed, and
        // the finally block closes it even if the query throws.
        Realm mRealm = Realm.getDefaultInstance();
        try {
            contactRecords.clear();
            contactRecords.addAll(mRealm.copyFromRealm(mRealm.where(ContactRecord.class).equalTo("contactType",
                    Constants.mobileContactsType).findAll()));
        } finally {
            mRealm.close();
        }

        // An empty cache triggers a full read from the device; otherwise the cache is shown at
        // once and compared with the device for changes.
        if (contactRecords.size() == 0){
            loadMobileContacts();
        } else {
            loadDbMobileContacts();
        }
    }

    public void initViewComponents() {
        // The adapter calls back with the number of matches after filtering; the call is moved to
        // the UI thread and flagged as a search result.
        onFindContactsCount = size -> getActivity().runOnUiThread(() -> controlAboutMsg(size, true));
        aboutText = mainView.findViewById(R.id.aboutMsg);
        mobileRecyclerView = mainView.findViewById(R.id.mobileContacts);
        mobileRecyclerView.setHasFixedSize(true);
        //Добавляем разделитель
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        ((DividerItemDecoration) itemDecoration).setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.contacts_divider));
        mobileRecyclerView.addItemDecoration(itemDecoration);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mobileRecyclerView.setLayoutManager(mLayoutManager);
        contactMobileAdapter = new ContactMobileAdapter(getActivity());
        contactMobileAdapter.setOnFindContactsCount(onFindContactsCount);
        mobileRecyclerView.setAdapter(contactMobileAdapter);
    }

    private void loadMobileContacts() {
        // If READ_CONTACTS is not granted, nothing starts. Any earlier task is stopped first so
        // that only one task is held in localContacts.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            stopThreads();
            Log.d("MobileFr","LoadMobileContacts");
            localContacts = new LocalContacts(getContext(), true, true);
            localContacts.setOnLoadContacts(this);
            localContacts.execute();
        }
    }

    /**
     * Shows the cached list straight away, then runs a sync task only when the device's contact
     * info differs from the values saved in AppSettings.
     */
    private void loadDbMobileContacts(){
        Collections.sort(contactRecords, NameComparator.contactNameComparator); // Сортируем список

        contactMobileAdapter.setData(contactRecords);
        contactMobileAdapter.notifyDataSetChanged();
        getActivity().runOnUiThread(() ->controlAboutMsg(contactRecords.size(), false));

        AppSettings appSettings = new AppSettings(getContext());

        localContacts = new LocalContacts(getContext(), true, false);

        Log.d("MobileFr",appSettings.getContactsUpdateTime()+" * "+localContacts.getUpdateContactsInfo().second+" * "+appSettings.getContactsCount()+" * "+localContacts.getUpdateContactsInfo().first);

        // Example: if the saved count is 120 and the device's first value is 121, the check fails,
        // the sync message appears and the task runs. When both the count and the time match, the
        // task is created but never executed.
        if (appSettings.getContactsUpdateTime() != localContacts.getUpdateContactsInfo().second || // Чекаем версию
                appSettings.getContactsCount() != localContacts.getUpdateContactsInfo().first) {
            getActivity().runOnUiThread(() -> changeAboutMsg(4));
            localContacts.setOnLoadContacts(this);
            localContacts.execute();
        }
    }


    /**
     * The adapter filter narrows the list to the contacts whose name or number holds the text.
     */
    public void setSearchFilter(String searchFilter) {
        // The filter is stored before the null check, so a filter set before the view is built
        // still affects later message choices.
        this.searchFilter = searchFilter;
        if (contactMobileAdapter == null)
            return;
        contactMobileAdapter.getFilter().filter(searchFilter);

    }

    /**
     * Example: a count of 0 after a search with the filter "abc" gives message 5. The same count
     * with an empty filter hides the message (0), and a count of 0 from a load gives message 1.
     */
    private void controlAboutMsg(int contactCount, boolean searchResult) {
        if (aboutText == null)
            return;
        if (contactCount == 0 && !searchResult) { // Пустой список
            changeAboutMsg(1);
        } else if (contactCount == 0 && searchResult && !TextUtils.isEmpty(searchFilter)) { // Пустой список - результат поиска
            changeAboutMsg(5);
        } else {
            changeAboutMsg(0);
        }
    }

    /**
     * 0 - Ничего не отображать
     * 1 - Контактов нет
     * 2 - Нет доступа на чтение контактов
     * 3 - Идёт загрузка
     * 4 - Идёт синхронизация
     * 5 - Результат поиска пустой
     **/

    private void changeAboutMsg(int msgID) {
        // Hiding the message also refreshes the adapter; an ID not in the table changes nothing.
        switch (msgID) {
            case 0:
                aboutText.setVisibility(View.GONE);
                contactMobileAdapter.notifyDataSetChanged();
                break;
            case 1:
                aboutText.setText(R.string.mobile_contacts_empty_msg);
                aboutText.setVisibility(View.VISIBLE);
                break;
            case 2:
                aboutText.setText(R.string.mobile_contacts_read_banned);
                aboutText.setVisibility(View.VISIBLE);
                break;
            case 3:
                aboutText.setText(R.string.mobile_contacts_load_msg);
                aboutText.setVisibility(View.VISIBLE);
                break;
            case 4:
                aboutText.setText(R.string.synchronized_contacts);
                aboutText.setVisibility(View.VISIBLE);
                break;
            case 5:
                aboutText.setText(R.string.contant_not_found);
                aboutText.setVisibility(View.VISIBLE);
                break;
        }
    }

    private boolean isPermissionAccept() {
        return ContextCompat.checkSelfPermission(Application.getInstance().getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void showPermissionsDialogs() {
        // Request code 1 is the one onRequestPermissionsResult checks. The no-access text stays up
        // if the user refuses.
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);

        changeAboutMsg(2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        switch (requestCode){
            case 1:
                // An empty result array, as when the request is interrupted, counts as not
                // granted, and then no load starts.
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){ // Разрешение получено
                    startLoadContacts();
                }
                break;
        }
    }


}
