/*
 * Shows favorite contacts as one name-sorted list with a message line for the loading, empty and
 * not-found states. loadContacts subscribes to DbController.getFavoriteContacts. On each new
 * emission it replaces contactsData, sorts it and pushes the list, or the filtered subset, into
 * the adapter. A load starts on every resume and also when the host selects this page. Queries are
 * applied through SearchElements, and a query set before the view exists is stored and applied
 * once the list is filled.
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

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.torrobex.mobilelk.Activity.ContactDetalyActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.FavoriteContactsAdapter;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.NameComparator;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.vcard.OnVcardChangedListener;
import ru.torrobex.mobilelk.helper.SearchElements;

public class FavoriteContactsFragment extends Fragment implements OnVcardChangedListener {

    //Views elements
    private TextView aboutText;
    private ListView favoriteContactsList;
    private FavoriteContactsAdapter favoriteContactsAdapter;
    private View mainView;

    //Data
    private List<ContactRecord> contactsData = new ArrayList<>();

    //Search elements
    private SearchElements searchElements;
    private String searchFilter = null;

    private DbController controllerDb = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_favorite_contacts, container, false);
        //init some objects
        searchElements = new SearchElements();
        controllerDb = new DbController();
        //init view components
        initViewComponents();
        // contactsData lives on the fragment, so a rebuilt view is refilled at once when earlier
        // data exists. Otherwise the list stays empty until loadContacts delivers.
        if(contactsData.size() > 0) fillDataToView();
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getInstance().addUIListener(OnVcardChangedListener.class, this); //add listener elements vCard changed
        onVcardChanged(false);
    }

    public void onPause() {
        super.onPause();
        Application.getInstance().removeUIListener(OnVcardChangedListener.class, this); //remove listener elements vCard changed
    }

    @Override
    public void onVcardChanged(boolean updatedFromServer) {
        loadContacts();
    }

    private void initViewComponents(){
        aboutText = mainView.findViewById(R.id.aboutMsg);
        //Init adapter and view for favorite contacts
        favoriteContactsList = mainView.findViewById(R.id.favoriteContacts);
        favoriteContactsAdapter = new FavoriteContactsAdapter(getContext());
        favoriteContactsList.setAdapter(favoriteContactsAdapter);
        favoriteContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactRecord contact = favoriteContactsAdapter.getItem(position);
                String uid = contact.getUuid();
                startContactViewActivity(uid, contact.getContactType());
            }
        });
    }

    private void fillDataToView(){
        if (!TextUtils.isEmpty(searchFilter)){
            search();
        }else {
            updateContactsRecycler(contactsData);
        }
    }

    public void loadContacts(){
        if (TextUtils.isEmpty(searchFilter) && getActivity() != null) getActivity().runOnUiThread(() -> changeAboutMsg(1));
        // distinctUntilChanged drops an emission equal to the previous one, and emissions that
        // arrive after the fragment is detached are ignored. Each call to loadContacts adds a new
        // subscription.
        controllerDb.getFavoriteContacts().distinctUntilChanged().subscribe( it -> {
            if (getActivity() == null) return;
            contactsData.clear();
            contactsData.addAll(it);
            sortData();
            controlAboutMsg(contactsData.size(), false);
            fillDataToView();
        });
    }

    private void sortData(){
         Collections.sort(contactsData, NameComparator.contactNameComparator);
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
        // Before the view exists the query is only stored, and fillDataToView applies it once data
        // arrives. The query is used here as given; the host lower-cases it before sending.
        if (favoriteContactsAdapter == null) return;
        favoriteContactsAdapter.setStringConstraint(searchFilter);
        search();
    }

    private void controlAboutMsg(int size, boolean isSearch){
        // Also returns while detached. A size of 0 shows the empty text outside a search and the
        // not-found text inside one, and a positive size hides the text.
        if (aboutText == null || getActivity() == null) return;
        if (size == 0 && !isSearch) {
            changeAboutMsg(2);
        }else if (size == 0 && isSearch){
            changeAboutMsg(3);
        }else if (size > 0){
            aboutText.setVisibility(View.GONE);
        }
    }

    private void search(){
        searchElements.simpleContactsSearch(contactsData, searchFilter);
        updateContactsRecycler(searchElements.getFiltredContactRecords());
        // The count is read back from the adapter after it receives the filtered list, so the
        // message matches what is shown.
        controlAboutMsg(favoriteContactsAdapter.getCount(), true);
    }

    private void updateContactsRecycler(List<ContactRecord> contactRecordList){
        // Does nothing until initViewComponents has created the adapter.
        if(favoriteContactsAdapter == null) return;
        favoriteContactsAdapter.setData(contactRecordList);
        favoriteContactsAdapter.notifyDataSetChanged();
    }

    private void changeAboutMsg(int id){
        switch (id) {
            case 1:
                aboutText.setText(R.string.favorite_contacts_load_msg);
                aboutText.setVisibility(View.VISIBLE);
                break;
            case 2:
                aboutText.setText(R.string.favorite_contacts_empty_msg);
                aboutText.setVisibility(View.VISIBLE);
                break;
            case 3:
                aboutText.setText(R.string.contant_not_found);
                aboutText.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Only uuid is put into the intent, under the "id" extra; type is not sent.
     */
    public void startContactViewActivity(String uuid, String type){
        Intent intent = new Intent(getActivity(), ContactDetalyActivity.class);
        intent.putExtra("id", uuid);
        startActivity(intent);
    }
}
