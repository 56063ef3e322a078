/*
 * Hosts the call-history screen: a ViewPager of four child fragments (all, incoming, outgoing,
 * missed) switched by four tab buttons, plus a search action in the options menu. On each resume
 * it reads the full history from the local database into fullHistoryData and hands it, through
 * sendData, to the child fragment on the current page. It then clears the missed-call counter,
 * badge and notification. Page swipes, tab clicks and search events all route by one page index, 0
 * to 3, which must match the order in which fillPages adds the pages. The child fragments are
 * created once in onCreate and reused whenever the view is recreated.
 */
package ru.torrobex.mobilelk.Fragments.HistoryFragments;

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

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.Activity.MainActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.SearchView;
import ru.torrobex.mobilelk.adapter.FragmentsPagesAdapter;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;
import ru.torrobex.mobilelk.helper.http.WebApi;

/*
 * Фрагмент для вывода истории звонков
 * */


public class HistoryFragment extends Fragment implements SearchView.OnQueryTextListener, CollapsibleActionView{

    public static final String TAG =  "HistoryFragment";

    private View.OnClickListener onClickListener;
    private ViewPager.OnPageChangeListener   onPageChangeListener;
    private FragmentManager fragmentManager;

    private String searchFilter = null;                             //Поисковый запрос
    /**
     * Replaced by a new list from the database on every startLoadData; the current list object is
     * what sendData gives the visible child.
     */
    private List<CallHistoryRecord> fullHistoryData = new ArrayList<>();

    private AllHistoryFragment allHistoryFragment;
    private InHistoryFragment inHistoryFragment;
    private OutHistoryFragment outHistoryFragment;
    private MissHistoryFragment missHistoryFragment;

    private FragmentsPagesAdapter fragmentPagerAdapter;
    private ViewPager viewPager;

    private Button allHistoryBtn;
    private Button inHistoryBtn;
    private Button outHistoryBtn;
    private Button missHistoryBtn;

    private SearchView searchView;
    private MenuItem searchViewMenuItem;

    private View mainView;
    private DbController controllerDb;
    WebApi webApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which is where the search item is set up.
        setHasOptionsMenu(true);

        controllerDb = new DbController();


        // Creating the child fragments in onCreate lets them outlive a destroyed view; fillPages
        // adds these same instances to each new pager adapter.
        findFragmentManager();
        initFragents();

        webApi = new WebApi();   //Запрос с сервера
        // The request is given this fragment and the list object held at this moment;
        // startLoadData later assigns fullHistoryData a different list from the database.
        webApi.startOperation(this, fullHistoryData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_history, container, false);

        initListeners();
        initViewComponents();
        fillPages();

        // choosePage collapses search and moves to page 0. switchBtnFocus is also called directly,
        // so the first tab's highlight does not depend on onPageSelected.
        choosePage(0);
        switchBtnFocus(0);

        return mainView;
    }


    //Удаление локальных записей истории (serverCallID = "0")
    public void deleteHistory(){
        // The caller is the UI thread (the history sync's onPostExecute), so the finally block
        // gives it its priority back.
        int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<CallHistoryRecord> results =
                    realm.where(CallHistoryRecord.class)
                            .equalTo("serverCallID", "0").findAll();

            // The delete must sit between beginTransaction and commitTransaction, because Realm
            // rejects writes made outside a write transaction.
            realm.beginTransaction();
            results.deleteAllFromRealm();
            realm.commitTransaction();
        } finally {
            // Closing releases the instance obtained from getDefaultInstance on this thread, even
            // if the query or delete throws.
            realm.close();
            android.os.Process.setThreadPriority(priority);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up records the database gained while the screen was
        // hidden.
        startLoadData();
    }

    private void findFragmentManager() {
        fragmentManager = getChildFragmentManager();
    }


    //Иннициализация листенеров
    private void initListeners() {
        onClickListener = view -> click(view);
        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching pages clears the search: the query view closes and the new page gets
                // an empty filter.
                collapseSearch();
                switchBtnFocus(position);
                // sendData cancels the loads of all four children and starts one only for the
                // newly current page.
                sendData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    //Иннициализация компонентов View
    private void initViewComponents() {
        viewPager = mainView.findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(onPageChangeListener);
        fragmentPagerAdapter = new FragmentsPagesAdapter(fragmentManager);

        allHistoryBtn = mainView.findViewById(R.id.allHistoryBtn);
        inHistoryBtn = mainView.findViewById(R.id.inHistoryBtn);
        outHistoryBtn = mainView.findViewById(R.id.outHistoryBtn);
        missHistoryBtn = mainView.findViewById(R.id.missHistoryBtn);

        allHistoryBtn.setOnClickListener(onClickListener);
        inHistoryBtn.setOnClickListener(onClickListener);
        outHistoryBtn.setOnClickListener(onClickListener);
        missHistoryBtn.setOnClickListener(onClickListener);

    }

    //Иниц. фрагментов
    private void initFragents() {
        allHistoryFragment = new AllHistoryFragment();
        inHistoryFragment = new InHistoryFragment();
        outHistoryFragment = new OutHistoryFragment();
        missHistoryFragment = new MissHistoryFragment();
    }

    //Заполнение страниц
    private void fillPages() {
        // Returns early if this adapter already holds pages, so the four fragments are added at
        // most once per adapter.
        if (fragmentPagerAdapter.getCount() > 0) {
            return;
        }

        // This add order fixes the page indexes: 0 all, 1 in, 2 out, 3 missed. sendData, click,
        // switchBtnFocus and sendSearchFilterToFragments all rely on it.
        fragmentPagerAdapter.addFragment(allHistoryFragment);
        fragmentPagerAdapter.addFragment(inHistoryFragment);
        fragmentPagerAdapter.addFragment(outHistoryFragment);
        fragmentPagerAdapter.addFragment(missHistoryFragment);

        viewPager.setAdapter(fragmentPagerAdapter);

    }

    //Старт загрузкии данных
    private void startLoadData() {
        AppSettings appSettings = new AppSettings(getContext());

        // The database read happens before the activity check, so fullHistoryData is refreshed
        // even when no activity is attached. Only sending it to the pages and resetting the missed
        // calls are then skipped.
        fullHistoryData = controllerDb.getHistoryListAll();

        if (getActivity() == null) {
            return;
        }

        sendData();
        watchMissedCalls();

    }

    public void deliteLocal(){
        // Removes records whose serverCallID is "0" from the database, then reloads so the current
        // page reflects the removal.
        deleteHistory();
        startLoadData();
    }


    //Вывод данных во фрагментах
    public void sendData() {
        // All four loads are cancelled, not just the current one, so a page left mid-load cannot
        // deliver its result later.
        allHistoryFragment.stopLoadData();
        missHistoryFragment.stopLoadData();
        outHistoryFragment.stopLoadData();
        inHistoryFragment.stopLoadData();

        // Only the visible page is loaded; the other pages keep what they last showed until
        // selected, when onPageSelected calls sendData again. A current item outside 0 to 3 starts
        // no load.
        switch (viewPager.getCurrentItem()) {

            case 0:
                allHistoryFragment.startLoadData(fullHistoryData);
                break;

            case 1:
                inHistoryFragment.startLoadData(fullHistoryData);
                break;

            case 2:
                outHistoryFragment.startLoadData(fullHistoryData);
                break;

            case 3:
                missHistoryFragment.startLoadData(fullHistoryData);
                break;
        }
    }

    //Нажатие на кнопку вкладки
    private void click(View view) {
        // Outgoing maps to page 2 and missed to page 3, following the add order in fillPages
        // rather than the order of these cases.
        switch (view.getId()) {
            case R.id.allHistoryBtn:
                choosePage(0);
                break;

            case R.id.inHistoryBtn:
                choosePage(1);
                break;

            case R.id.missHistoryBtn:
                choosePage(3);
                break;

            case R.id.outHistoryBtn:
                choosePage(2);
                break;

        }
    }

    //Выбор страницы
    private void choosePage(int pageNum) {
        // collapseSearch runs before the page changes, so its empty filter goes to the page being
        // left; onPageSelected then clears the filter on the new page.
        collapseSearch();
        viewPager.setCurrentItem(pageNum);
    }

    //Выделение кнопки выбранной вкладки
    private void switchBtnFocus(int position) {
        // Every tab is first reset to a transparent background and dark blue text. Only the tab at
        // position then gets the selected drawable and the main blue text; a position outside 0 to
        // 3 leaves no tab highlighted.
        allHistoryBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
        allHistoryBtn.setTextColor(getResources().getColor(R.color.darkBlue));

        inHistoryBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
        inHistoryBtn.setTextColor(getResources().getColor(R.color.darkBlue));

        outHistoryBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
        outHistoryBtn.setTextColor(getResources().getColor(R.color.darkBlue));

        missHistoryBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
        missHistoryBtn.setTextColor(getResources().getColor(R.color.darkBlue));

        switch (position) {
            case 0:
                allHistoryBtn.setBackground(getResources().getDrawable(R.drawable.tab_select_button));
                allHistoryBtn.setTextColor(getResources().getColor(R.color.blue_main));
                break;

            case 1:
                inHistoryBtn.setBackground(getResources().getDrawable(R.drawable.tab_select_button));
                inHistoryBtn.setTextColor(getResources().getColor(R.color.blue_main));
                break;

            case 2:
                outHistoryBtn.setBackground(getResources().getDrawable(R.drawable.tab_select_button));
                outHistoryBtn.setTextColor(getResources().getColor(R.color.blue_main));
                break;

            case 3:
                missHistoryBtn.setBackground(getResources().getDrawable(R.drawable.tab_select_button));
                missHistoryBtn.setTextColor(getResources().getColor(R.color.blue_main));
                break;
        }
    }

    //Следим за пропущенными звонками
    private void watchMissedCalls() {
        AppSettings appSettings = new AppSettings(getContext());
        // Opening the history marks missed calls as seen: the stored count is set to 0, the
        // activity's badge text is emptied, and the notification is removed while an EngineService
        // instance exists.
        appSettings.setMissCallsCount(0);

        if (getActivity() != null){
            ((MainActivity)getActivity()).setMissCallsCount("");
        }

        if (EngineService.getInstance() != null) {
            Application.getInstance().removeMissCallNotification();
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
        // The query is stored and then applied, on the UI thread, only to the fragment on the
        // current page.
        searchFilter = newText;

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                sendSearchFilterToFragments(viewPager.getCurrentItem(), searchFilter);
            });
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_search, menu);

        if (getActivity() != null) {
            searchViewMenuItem = menu.findItem(R.id.action_search);
            // The action view is the app's own SearchView, and this fragment receives both its
            // text changes and its expand/collapse events.
            searchView = (SearchView) searchViewMenuItem.getActionView();

            searchView.setOnQueryTextListener(this);
            searchView.setCollapsibleActionViewListener(this);
            searchView.setQueryHint(getString(R.string.search_contact_or_group));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    //Свернуть поиск
    public void collapseSearch() {
        if (searchViewMenuItem != null) {
            searchViewMenuItem.collapseActionView();
        }

        // An empty query resets the current page's list to unfiltered.
        sendSearchFilterToFragments(viewPager.getCurrentItem(), "");
    }

    //Отправка запроса по фрагментам
    private void sendSearchFilterToFragments(int position, String searchQuery) {
        switch (position) {
            case 0:
                allHistoryFragment.setSearchFilter(searchQuery);
                break;

            case 1:
                inHistoryFragment.setSearchFilter(searchQuery);
                break;

            case 2:
                outHistoryFragment.setSearchFilter(searchQuery);
                break;

            case 3:
                missHistoryFragment.setSearchFilter(searchQuery);
                break;
        }
    }

    //Открытие\закрытие поиска
    public void onSearchDown(boolean searchClick) {
        // true expands the search view and gives it this fragment; false goes back through the
        // activity's back handling.
        if (searchClick) {
            onActionViewExpanded();

            searchView.setHistoryFragment(this);
            searchView.onActionViewExpanded();
        }else {
            getActivity().onBackPressed();
        }
    }
}
