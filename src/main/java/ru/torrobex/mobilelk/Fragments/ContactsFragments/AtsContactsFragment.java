/*
 * Shows the ATS contact groups in two lists that swap visibility: an expandable list of all
 * groups, and a sectioned header list that holds search results. DbController loads the data
 * asynchronously and passes it to the onLoadAtsContacts callback. The callback replaces
 * contactsData, sorts it and refreshes the expandable adapter. Loading starts from onResume
 * through onVcardChanged and is stopped in onStop, while the vCard listener stays registered only
 * between onResume and onPause. The host pushes queries through setSearchFilter, which builds a
 * filtered copy of the groups and updates the loading, empty or not-found text in aboutText.
 */
package ru.torrobex.mobilelk.Fragments.ContactsFragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.applidium.headerlistview.HeaderListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.torrobex.mobilelk.Activity.ContactDetalyActivity;
import ru.torrobex.mobilelk.Activity.MainActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.OnFindContactsCount;
import ru.torrobex.mobilelk.adapter.ServerContactAdapter;
import ru.torrobex.mobilelk.adapter.ServerSectionAdapter;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.GroupCard;
import ru.torrobex.mobilelk.data.Contacts.NameComparator;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.vcard.OnVcardChangedListener;

public class AtsContactsFragment extends Fragment implements OnVcardChangedListener {

    //Views elements
    private TextView aboutText;
    private View mainView;
    private OnFindContactsCount onFindContactsCount;
    private ServerSectionAdapter serverSectionAdapter;
    private ExpandableListView searchServerContactList;
    private ServerContactAdapter serverContactAdapter;
    private HeaderListView serverContactList;

    //Data
    private DbController controllerDb;

    //Serwer contacts arrays
    private List<Pair<GroupCard, List<ContactRecord>>> contactsData = new ArrayList<>();

    //Search
    private String searchFilter = null;
    private int oldScrollElement = 0;

    protected DbController.OnLoadAtsContacts onLoadAtsContacts; //listener for get callback from db controller

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_ats_contacts, container, false);
        initControllerDb();
        initComponents();
        return mainView;
    }

    private void initControllerDb(){
        controllerDb = new DbController();
        // Each load replaces the whole data set in place, so groups from an earlier load never
        // linger. The adapter was built over this same list. The about message is posted with
        // runOnUiThread, and a query that was active before the load is applied again to the fresh
        // data by search().
        onLoadAtsContacts = atsContactsRecords -> {
            contactsData.clear();
            contactsData.addAll(atsContactsRecords);
            sortData();
            getActivity().runOnUiThread(() -> {
                controlAboutMsg(contactsData.size(), false);
            });
            serverContactAdapter.setData(contactsData);
            serverContactAdapter.notifyDataSetChanged();
            if (!TextUtils.isEmpty(searchFilter)){
                search();
            }
        };
        controllerDb.setOnLoadAtsContacts(onLoadAtsContacts);
    }

    private void initComponents(){
        onFindContactsCount = size -> getActivity().runOnUiThread(() -> {
            controlAboutMsg(size, true);
        });
        aboutText = mainView.findViewById(R.id.aboutMsg);
        searchServerContactList = mainView.findViewById(R.id.expandableListView1);
        serverContactList = mainView.findViewById(R.id.listView2);
        serverSectionAdapter = new ServerSectionAdapter(getContext());
        serverContactList.setAdapter(serverSectionAdapter);
        serverContactAdapter =new ServerContactAdapter(getActivity()
                .getApplicationContext(), true, contactsData);
        searchServerContactList.setAdapter(serverContactAdapter);
        // Opens the detail screen for the tapped contact by its uuid. Returning false leaves the
        // click reported as not handled.
        searchServerContactList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ContactRecord contact = (ContactRecord) serverContactAdapter.getChild(groupPosition, childPosition);
                String uuid = contact.getUuid();
                startContactViewActivity(uuid);
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is removed again in onPause, so vCard changes reload the list only while
        // the fragment is resumed. Calling onVcardChanged directly makes every resume start a
        // fresh load.
        Application.getInstance().addUIListener(OnVcardChangedListener.class, this); //add listener elements vCard changed
        onVcardChanged(false);
    }

    public void onPause() {
        super.onPause();
        Application.getInstance().removeUIListener(OnVcardChangedListener.class, this); //remove listener elements vCard changed
    }

    @Override
    public void onStop() {
        super.onStop();
        stopLoadContacts();
    }

    @Override
    public void onVcardChanged(boolean updatedFromServer) {
        loadContacts();
    }

    private void stopLoadContacts(){
        controllerDb.stopLoadAtsContacts();
    }

    private void loadContacts(){
        // Any load in progress is cancelled first, so only one load feeds the callback. The
        // loading text appears only when no query is active, which leaves search results on
        // screen.
        stopLoadContacts();
        if (TextUtils.isEmpty(searchFilter)) {
            getActivity().runOnUiThread(() -> {
                changeAboutText(1);
            });
        }
        controllerDb.startLoadAtsContacts();
    }

    private void sortData(){
        // Sorts groups by name, then sorts each group's contacts by name in place.
        Collections.sort(contactsData, NameComparator.groupNameComparator);
        for(int i = 0; i < contactsData.size(); i++) Collections.sort(contactsData.get(i).second, NameComparator.contactNameComparator);
    }

    public void startContactViewActivity(String uuid){
        Intent intent = new Intent(getActivity(), ContactDetalyActivity.class);
        intent.putExtra("id", uuid);
        startActivity(intent);
    }

    public void setSearchFilter(String searchFilter) {
        // The argument must be non-null because toLowerCase is called on it. An empty query passes
        // true to openHideLists, which shows the expandable full list. Any other query shows the
        // sectioned list that search() fills.
        this.searchFilter = searchFilter.toLowerCase();
        openHideLists(searchFilter.isEmpty()); //Если поле поиска пусто - открываем список, если поле поиска заполнено фильтруем изначальный массив
        if (!TextUtils.isEmpty(searchFilter)) {
            search();
        }else{
            controlAboutMsg(contactsData.size(), false);
        }
    }

    /**
     * True shows the expandable list and hides the sectioned results list, and false does the
     * opposite.
     */
    public void openHideLists(boolean isHide){
        if (!isHide) {
            serverContactList.setVisibility(View.VISIBLE);
            searchServerContactList.setVisibility(View.GONE);
        }else{
            serverContactList.setVisibility(View.GONE);
            searchServerContactList.setVisibility(View.VISIBLE);
        }
    }

    private void controlAboutMsg(int size, boolean isSearch){
        // Returns early until the view is inflated. A size of 0 gives the empty text outside a
        // search and the not-found text inside one. A positive size hides the text, and a negative
        // size changes nothing.
        if (aboutText == null) return;
        if (size == 0 && !isSearch) {
            changeAboutText(2);
        }else if (size == 0 && isSearch){
            changeAboutText(3);
        }else if (size > 0){
            aboutText.setVisibility(View.GONE);
        }
    }

    private void changeAboutText(int id){
        // 1 means loading, 2 means an empty list and 3 means nothing found; any other id leaves
        // the text unchanged.
        switch (id) {
            case 1:
                aboutText.setText(R.string.ats_contacts_load_msg);
                aboutText.setVisibility(View.VISIBLE);
                break;
            case 2:
                aboutText.setText(R.string.ats_contacts_empty_msg);
                aboutText.setVisibility(View.VISIBLE);
                break;
            case 3:
                aboutText.setText(R.string.contant_not_found);
                aboutText.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void parseScrollState(int element){
        if (!getActivity().getClass().getSimpleName().equals(MainActivity.class.getSimpleName())) return;
        oldScrollElement = element;
    }

    private void search(){
        // A group whose name contains the query is kept whole. Otherwise a new card with the same
        // name gets only the matching contacts, and it is dropped if none match. With the query
        // "an", "Finance" keeps all its contacts, "Sales" holding "Anna" and "Boris" keeps only
        // "Anna", and "HR" holding only "Boris" is left out.
        List<Pair<GroupCard, List<ContactRecord>>> buff = new ArrayList<>();
        for(Pair<GroupCard, List<ContactRecord>> pair : contactsData){
            if(pair.first.getName().toLowerCase().contains(searchFilter)) buff.add(pair);
            else {
                ArrayList<ContactRecord> resultContacts = new ArrayList<>();
                for(ContactRecord contactRecord : pair.second)
                    if (contactRecord.getName().toLowerCase().contains(searchFilter))
                        resultContacts.add(contactRecord);
                GroupCard groupCard = new GroupCard();
                groupCard.setName(pair.first.getName());
                if(resultContacts.size() > 0) buff.add(new Pair<>(groupCard, resultContacts));
                Log.d("GroupSize",buff.size()+"");
            }
        }
        // A new section adapter carrying the query replaces the old one on every search.
        serverSectionAdapter = new ServerSectionAdapter(getContext());
        serverSectionAdapter.setStringConstraint(searchFilter);
        serverSectionAdapter.setData(buff);
        serverContactList.setAdapter(serverSectionAdapter);
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                controlAboutMsg(buff.size(), true);
            });
        }
    }

}
