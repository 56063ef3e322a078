/*
 * Lists the online contacts held by DbController in a ListView and lets the user search them and
 * open one in a detail screen. onResume registers the fragment for vcard-change events and loads
 * at once, and onPause unregisters it, so reloads happen only while the fragment is visible. Each
 * emission of the database stream replaces contactsData, sorts it by name and refills the adapter,
 * either with the full list or, when a search filter is set, with what SearchElements finds.
 * aboutText reports loading, empty and not-found states.
 */
package ru.torrobex.mobilelk.Fragments.ContactsFragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.torrobex.mobilelk.Activity.ContactDetalyActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.OnlineContactsAdapter;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.NameComparator;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.vcard.OnVcardChangedListener;
import ru.torrobex.mobilelk.helper.SearchElements;

public class OnlineContactsFragments extends Fragment implements OnVcardChangedListener {
    private View mainView;
    private DbController controllerDb;
    private ListView onlineContactsList;
    private TextView aboutText;
    private OnlineContactsAdapter onlineContactsAdapter;
    private List<ContactRecord> contactsData = new ArrayList<>();
    private String searchFilter = null;
    private SearchElements searchElements;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_online_contacts,container, false);
        searchElements = new SearchElements();
        controllerDb = new DbController();
        initViewComponents();
        // contactsData outlives the view, so a rebuilt view is filled at once from the last loaded
        // data instead of showing an empty list.
        if (contactsData.size()>0)
            fillDataToView();

        return mainView;
    }


    @Override
    public void onResume() {
        super.onResume();
        Application.getInstance().addUIListener(OnVcardChangedListener.class, this);
        // Triggers a load straight after registering, since changes made while paused were not
        // delivered.
        onVcardChanged(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.getInstance().removeUIListener(OnVcardChangedListener.class, this);
    }

    @Override
    public void onVcardChanged(boolean fromServer){
        loadContacts();
    }



    private void initViewComponents(){
        aboutText = mainView.findViewById(R.id.aboutMsg);
        onlineContactsList = mainView.findViewById(R.id.onlineContacts);
        onlineContactsAdapter = new OnlineContactsAdapter(getContext());
        onlineContactsList.setAdapter(onlineContactsAdapter);
        onlineContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position refers to the adapter's current data, which may be the filtered
                // list, and the contact's uuid is sent under the "id" extra.
                startContactViewActivity(onlineContactsAdapter.getItem(position).getUuid());
            }
        });
    }

    private void fillDataToView(){
        if (!TextUtils.isEmpty(searchFilter)){ // Поиск не пустой
            search();
        } else {
            updateContactsRecycler(contactsData);
        }
    }

    public void loadContacts() {
        // Without braces the inner if is the whole body: the loading text appears only when no
        // search is active and an activity is attached.
        if (TextUtils.isEmpty(searchFilter))
            if(getActivity() != null) {
                getActivity().runOnUiThread(() -> changeAboutMsg(1));
            }

        // distinctUntilChanged drops an emission equal to the one before it, so repeated identical
        // results do not rebuild the list.
        controllerDb.getOnlineContacts().distinctUntilChanged().subscribe(resultContacts->{ // dataBaseUpdate
            // Results that arrive after the fragment has left its activity are dropped without
            // touching the list.
            if (getActivity() == null)
                return;
            contactsData.clear();
            contactsData.addAll(resultContacts);
            sortData();
            getActivity().runOnUiThread(()->controlAboutMsg(contactsData.size(),false));
            fillDataToView();
        });
    }

    private void sortData(){
        Collections.sort(contactsData, NameComparator.contactNameComparator); // Сортируем список
    }

    public void startContactViewActivity(String uuid) {
        Intent contactDetalyActivity = new Intent(getActivity(), ContactDetalyActivity.class);
        contactDetalyActivity.putExtra("id",uuid);
        startActivity(contactDetalyActivity);
    }

    public void setSearchFilter(String searchFilter){
        this.searchFilter = searchFilter;
        // The filter is kept even when the view is not built yet, and fillDataToView applies it
        // once data arrives.
        if (onlineContactsAdapter == null) return;
        onlineContactsAdapter.setStringConstraint(searchFilter);
        search();
    }

    private void search(){
        // Filters the full contactsData, not the shown list, so narrowing or widening the text
        // always searches every contact.
        searchElements.simpleContactsSearch(contactsData,searchFilter);
        updateContactsRecycler(searchElements.getFiltredContactRecords());
        // The count comes from the adapter after setData, so it matches the rows actually shown.
        controlAboutMsg(onlineContactsAdapter.getCount(), true);
    }

    private void updateContactsRecycler(List<ContactRecord> contactRecords){
        if (onlineContactsAdapter == null)
            return;
        onlineContactsAdapter.setData(contactRecords);
        onlineContactsAdapter.notifyDataSetChanged();
    }

    /**
     * Example: a count of 0 from a load shows "no contacts" (2), and a count of 0 from a search
     * shows "not found" (3) whatever the filter text is. Any positive count hides the message.
     */
    private void controlAboutMsg(int count, boolean isSearch){
        if (aboutText == null || getActivity() == null)
            return;
        if(count == 0 && !isSearch ){ //Пустой список
            changeAboutMsg(2);
        } else if (count == 0 && isSearch){ //Ничего не найдено
            changeAboutMsg(3);
        } else if (count>0)
            aboutText.setVisibility(View.GONE);
    }

    /**
     * 1 - Идёт загрузка
     * 2 - Контактов нет
     * 3 - Результат поиска пустой
     **/

    private void changeAboutMsg(int msgID){
        // An ID outside 1–3 leaves the message as it is.
        switch (msgID){
            case 1:
                aboutText.setText(R.string.online_contacts_load_msg);
                aboutText.setVisibility(View.VISIBLE);
                break;
            case 2:
                aboutText.setText(R.string.online_contacts_empty_msg);
                aboutText.setVisibility(View.VISIBLE);
                break;
            case 3:
                aboutText.setText(R.string.contant_not_found);
                aboutText.setVisibility(View.VISIBLE);
                break;
        }
    }
}
