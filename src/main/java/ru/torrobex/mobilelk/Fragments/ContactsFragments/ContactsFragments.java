/*
 * Hosts four contact pages in a ViewPager: ATS at index 0, mobile at 1, favorites at 2 and online
 * at 3. Each page has one tab button, and the options menu holds a search view. The page fragments
 * are created once in onCreate and are added to a fresh pager adapter each time the view is built.
 * Tab clicks and swipes both collapse the search, highlight the matching button and load the
 * visible page through loadPage. Each typed query is lower-cased and passed only to the page
 * currently shown.
 */
package ru.torrobex.mobilelk.Fragments.ContactsFragments;

import android.os.Bundle;
import android.view.CollapsibleActionView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import ru.torrobex.mobilelk.Activity.MainActivity;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.SearchView;
import ru.torrobex.mobilelk.adapter.FragmentsPagesAdapter;
import ru.torrobex.mobilelk.data.Contacts.MobileContacts;

public class ContactsFragments extends Fragment implements SearchView.OnQueryTextListener, CollapsibleActionView {

    public final static String TAG = "ContactsFragment";

    private View mainView;
    private View.OnClickListener onClickListener;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private View.OnFocusChangeListener onFocusChangeListener;
    private FragmentsPagesAdapter contactsPagesAdapter;
    /**
     * This is the child fragment manager, so the pages are nested inside this fragment instead of
     * being attached to the activity.
     */
    private FragmentManager fragmentManager;
    private OnlineContactsFragments onlineContactsFragments;

    //Btns
    private Button atsContactsBtn;
    private Button mobileContactsBtn;
    private Button favoriteContactsBtn;
    private Button onlineContactsBtn;

    //Contacts fragments
    private AtsContactsFragment atsContactsFragment;
    private MobileContactsFragment mobileContactsFragment;
    private FavoriteContactsFragment favoriteContactsFragment;

    //View pager
    private ViewPager viewPager;

    //Search elements
    private SearchView searchView;
    private String searchFilter = null;
    private MenuItem searchViewMenuItem;
    /**
     * The focus listener sets this to the inverse of the search field's focus.
     */
    private boolean isSearchHasFocus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragments are created before any view exists, so the same page instances are reused
        // when the view is rebuilt.
        findFragmentManager();
        initFragments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.fragment_contacts, container, false);
        // The order matters. The listeners must exist before the buttons and the pager receive
        // them, and the adapter must exist before fillPages adds to it. The buttons must also be
        // found before switchBtnsFocus colours them, and page 0 starts highlighted.
        initOnClickListener();
        initBtns();
        setBtnsOnClickListener();
        initOnPageChangeListener();
        prepareViewPager();
        fillPages();
        switchBtnsFocus(0);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads whichever page is current on resume. The ATS page is absent from loadPage because
        // it starts its own load in its onResume.
        loadPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //Save references to teh fragment manager
    private void findFragmentManager(){
        fragmentManager = getChildFragmentManager();
    }

    //Prepare items to view pager
    private void prepareViewPager(){
        viewPager = mainView.findViewById(R.id.contactsViewPager);
        viewPager.setOnPageChangeListener(onPageChangeListener);
        contactsPagesAdapter = new FragmentsPagesAdapter(fragmentManager);
        viewPager.setAdapter(contactsPagesAdapter);
    }

    private void initFragments(){
        atsContactsFragment = new AtsContactsFragment();
        favoriteContactsFragment = new FavoriteContactsFragment();
        mobileContactsFragment = new MobileContactsFragment();
        onlineContactsFragments = new OnlineContactsFragments();
    }

    //Add fragments to ViewPager as page
    private void fillPages(){
        // Returns early when the adapter already holds pages, so the four fragments are never
        // added twice to one adapter.
        if (contactsPagesAdapter.getCount() > 0) return;
        contactsPagesAdapter.addFragment(atsContactsFragment);
        contactsPagesAdapter.addFragment(mobileContactsFragment);
        contactsPagesAdapter.addFragment(favoriteContactsFragment);
        contactsPagesAdapter.addFragment(onlineContactsFragments);
        contactsPagesAdapter.notifyDataSetChanged();
    }

    private void initBtns(){
        atsContactsBtn = mainView.findViewById(R.id.atsContactsBtn);
        mobileContactsBtn = mainView.findViewById(R.id.mobileContactsBtn);
        favoriteContactsBtn = mainView.findViewById(R.id.favoriteContactsBtn);
        onlineContactsBtn = mainView.findViewById(R.id.onlineContactsBtn);
    }

    private void initOnClickListener(){
        onClickListener = view -> {
            clickView(view);
        };
    }

    private void initOnPageChangeListener() {
        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Fires both for swipes and for setCurrentItem calls from changePage.
                collapseSearch();
                switchBtnsFocus(position);
                loadPage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    private void setBtnsOnClickListener(){
        atsContactsBtn.setOnClickListener(onClickListener);
        mobileContactsBtn.setOnClickListener(onClickListener);
        favoriteContactsBtn.setOnClickListener(onClickListener);
        onlineContactsBtn.setOnClickListener(onClickListener);
    }

    //include onResume function to each fragment
    private void loadPage(){
        // Mobile contacts load only while page 1 is shown, and their threads are stopped on every
        // other page. The favorites and online pages get a load call when selected, and nothing
        // here stops them when they are left.
        if (viewPager.getCurrentItem() == 1){
            mobileContactsFragment.preStartLoadContacts();
        }else {
            mobileContactsFragment.stopThreads();
        }
        if (viewPager.getCurrentItem() == 2){
            favoriteContactsFragment.loadContacts();
        }
        if (viewPager.getCurrentItem() == 3){
            onlineContactsFragments.loadContacts();
        }
    }

    /**
     * Maps each tab button to its page index; any other view id is ignored.
     */
    private void clickView(View view){
        switch (view.getId()){
            case R.id.atsContactsBtn:
                changePage(0);
                break;
            case R.id.mobileContactsBtn:
                changePage(1);
                break;
            case R.id.favoriteContactsBtn:
                changePage(2);
                break;
            case R.id.onlineContactsBtn:
                changePage(3);
                break;
        }
    }

    private void changePage(int id){
        // collapseSearch runs before the switch, so the current query goes to the page being left.
        // switchBtnsFocus is repeated here because setCurrentItem on the page already shown does
        // not fire onPageSelected.
        collapseSearch();
        viewPager.setCurrentItem(id);
        switchBtnsFocus(id);
    }

    private void switchBtnsFocus(int id){
        // Resets all four buttons to a transparent background and dark blue text. Only the button
        // at id then gets the selected background and main blue text, and an id outside 0 to 3
        // leaves every button unselected.
        atsContactsBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
        atsContactsBtn.setTextColor(getResources().getColor(R.color.darkBlue));
        mobileContactsBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
        mobileContactsBtn.setTextColor(getResources().getColor(R.color.darkBlue));
        favoriteContactsBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
        favoriteContactsBtn.setTextColor(getResources().getColor(R.color.darkBlue));
        onlineContactsBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
        onlineContactsBtn.setTextColor(getResources().getColor(R.color.darkBlue));
        switch (id){
            case 0:
                atsContactsBtn.setBackground(getResources().getDrawable(R.drawable.tab_select_button));
                atsContactsBtn.setTextColor(getResources().getColor(R.color.blue_main));
                break;
            case 1:
                mobileContactsBtn.setBackground(getResources().getDrawable(R.drawable.tab_select_button));
                mobileContactsBtn.setTextColor(getResources().getColor(R.color.blue_main));
                break;
            case 2:
                favoriteContactsBtn.setBackground(getResources().getDrawable(R.drawable.tab_select_button));
                favoriteContactsBtn.setTextColor(getResources().getColor(R.color.blue_main));
                break;
            case 3:
                onlineContactsBtn.setBackground(getResources().getDrawable(R.drawable.tab_select_button));
                onlineContactsBtn.setTextColor(getResources().getColor(R.color.blue_main));
                break;
        }
    }

    @Override
    public void onActionViewExpanded() {

    }

    @Override
    public void onActionViewCollapsed() {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The query is stored so that collapseSearch can resend it; for example, "Sales" reaches
        // the current page as "sales". It is posted to the UI thread and skipped when the fragment
        // is detached.
        searchFilter = newText.toLowerCase();
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                sendSearchFilterToFragments(viewPager.getCurrentItem(), searchFilter);
            });
        return false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            // Focus is forwarded to the host only when its class is exactly MainActivity. The
            // field then stores the inverse of hasFocus.
            onFocusChangeListener = (view, hasFocus) -> {
                if (getActivity() == null) return;
                if(getActivity().getClass() == MainActivity.class){
                    ((MainActivity) getActivity()).setIsSearchHasFocus(hasFocus);
                }
                isSearchHasFocus = !hasFocus;
            };
            if (menu.findItem(R.menu.menu_search) == null)
                inflater.inflate(R.menu.menu_search, menu);
            // Makes this fragment the query, focus and collapse listener of the menu's search
            // view, and shows the last query as its tooltip.
            searchViewMenuItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) searchViewMenuItem.getActionView();
            searchView.setOnQueryTextListener(this);
            searchView.setOnQueryTextFocusChangeListener(onFocusChangeListener);
            searchView.setCollapsibleActionViewListener(this);
            searchView.setQueryHint(getString(R.string.search_contact_or_group));
            searchView.setTooltipText(searchFilter);
        }
        super.onCreateOptionsMenu(menu,inflater);
    }

    public void collapseSearch(){
        // The menu item exists only after onCreateOptionsMenu, hence the null check. viewPager
        // must already be set because the current page is read here.
        if(searchViewMenuItem != null) searchViewMenuItem.collapseActionView();
        sendSearchFilterToFragments(viewPager.getCurrentItem(), searchFilter);
    }

    private void sendSearchFilterToFragments(int pageNum, String searchQuery){
        // Only the page at pageNum is updated. A null searchQuery leaves the pages untouched before
        // anything is typed.
        switch (pageNum){
            case 0:
                if (searchQuery != null) atsContactsFragment.setSearchFilter(searchQuery);
                break;
            case 1:
                if (searchQuery != null) mobileContactsFragment.setSearchFilter(searchQuery);
                break;
            case 2:
                if (searchQuery != null) favoriteContactsFragment.setSearchFilter(searchQuery);
                break;
            case 3:
                if (searchQuery != null) onlineContactsFragments.setSearchFilter(searchQuery);
        }
    }

    public void onSearchDown(boolean searchClick){
        // Does nothing unless searchClick is true. searchView comes from onCreateOptionsMenu, so
        // the menu must be created first.
        if (searchClick) {
            onActionViewExpanded();
            searchView.setContactsFragment(this);
            searchView.onActionViewExpanded();
        }
    }

    //Contact view interface
    public void openMobileContact(long lid, String lookUpKey){
        // Switches to the mobile page, then opens the contact by lid converted to a string;
        // lookUpKey is not used.
        changePage(1);
        MobileContacts mobileContacts = new MobileContacts(getContext());
        mobileContacts.openContactInfo(lid+"");
    }

}
