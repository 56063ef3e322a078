/*
 * Shows the full call history in a RecyclerView, fed by a parent that calls startLoadData with a
 * record list. The load runs in an AsyncTask: the background step copies the records into
 * historyData. On the UI thread, onPostExecute then updates the status message, rebuilds
 * sortedHistoryData from historyData and hands it to the adapter. stopLoadData, also run from
 * onStop, cancels a pending load, and setSearchFilter passes a query to the adapter's filter.
 */
package ru.torrobex.mobilelk.Fragments.HistoryFragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.CallHistoryAdapter;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;

/*
* Фрагмент вывода всей истории
* */

public class AllHistoryFragment extends Fragment {

    private View mainView;
    private TextView aboutMsg;
    private AsyncTask<Void, Void, Void> loadDataTask;
    private RecyclerView recyclerView;
    private CallHistoryAdapter callHistoryAdapter;
    /**
     * Raw copy of the records handed to startLoadData. Each load clears and refills it.
     */
    private List<CallHistoryRecord> historyData = new ArrayList<>();
    /**
     * The list the adapter shows. It is created once and cleared and refilled in place, and the
     * same object is passed to the adapter in initViewComponents and after every load.
     */
    private List<CallHistoryRecord> sortedHistoryData = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_all_history, container, false);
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
        // Cancelling here keeps a pending load from updating the views once the fragment is
        // stopped.
        stopLoadData();
    }

    //Иннициализация компонентов View
    private void initViewComponents() {
        aboutMsg = mainView.findViewById(R.id.aboutMsg);

        recyclerView = mainView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        callHistoryAdapter = new CallHistoryAdapter();
        // The adapter starts on the still-empty sortedHistoryData, so rows appear only after the
        // first load's onPostExecute.
        callHistoryAdapter.setData(sortedHistoryData);
        recyclerView.setAdapter(callHistoryAdapter);


    }

    //Остановка загрузки данных
    public void stopLoadData() {
        if(loadDataTask == null) {
            return;
        }

        // cancel(false) lets a running doInBackground finish, but a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so its result never reaches the list. Nulling the
        // field turns later calls into no-ops.
        loadDataTask.cancel(false);
        loadDataTask = null;
    }

    //Начало загрузки данных
    public void startLoadData(List<CallHistoryRecord> historyRecords) {
        // Any earlier load is cancelled first, so only the newest record list is delivered to the
        // screen.
        stopLoadData();

        loadDataTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // A task cancelled before it starts returns without touching historyData.
                if(isCancelled()) {
                    return null;
                }

                // Runs off the UI thread; historyData is read afterwards on the UI thread in
                // onPostExecute.
                historyData.clear();
                historyData.addAll(historyRecords);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // A count of 0 shows the empty-list text, and any positive count hides the
                // message.
                controlAboutMsg(historyData.size());

                hideContainsHistoryCalls();

                // Rebinding the adapter with the rebuilt list makes the RecyclerView redraw from
                // it.
                if(sortedHistoryData != null && callHistoryAdapter != null) {
                    callHistoryAdapter.setData(sortedHistoryData);
                    recyclerView.setAdapter(callHistoryAdapter);
                }else{
                    callHistoryAdapter = new CallHistoryAdapter();

                }
            }

        }.execute();
    }

    private void hideContainsHistoryCalls(){

        int historyCounds = historyData.size();

        int repeatRecords = 1;                      //Кол-во одинаковых записей
        boolean flag_in =  false;                   //Шло ли входящее
        CallHistoryRecord lastRecord = null;        //Запись
        sortedHistoryData.clear();

        // Walks historyData from the last index down to 0, so sortedHistoryData ends as its
        // reverse: [A, B, C] becomes [C, B, A]. An empty historyData leaves sortedHistoryData
        // empty.
        for(int i=historyCounds-1; i>=0;i--){
            if(repeatRecords > 1 && flag_in){
                sortedHistoryData.add(lastRecord);
            }else{
                sortedHistoryData.add(historyData.get(i));
            }
            repeatRecords = 1;

        }
    }

    //Контроль сообщения о наличии элементов для вывода
    private void controlAboutMsg(int countsList) {
        // aboutMsg is set only in onCreateView, so this returns quietly if a load finishes before
        // the view exists.
        if(aboutMsg == null) {
            return;
        }

        if (countsList == 0) {
            changeAboutMsg(2);
        } else if (countsList > 0) {
            aboutMsg.setVisibility(View.GONE);
        }
    }

    //Изменения текста сообщения о возможных действиях
    private void changeAboutMsg(int msgType) {
        // Type 1 shows the loading text and type 2 the empty-list text; any other value changes
        // nothing.
        switch (msgType) {
            case 1:
                aboutMsg.setText(R.string.all_history_list_load);
                aboutMsg.setVisibility(View.VISIBLE);
                break;

            case 2:
                aboutMsg.setText(R.string.all_history_list_empty);
                aboutMsg.setVisibility(View.VISIBLE);
                break;
        }
    }
    //Вывод поискового запроса
    public void setSearchFilter(String _searchQuery) {
        // The adapter is null before onCreateView. Android's Filter runs the filtering
        // asynchronously and publishes the result on the UI thread.
        if (callHistoryAdapter != null) {
            callHistoryAdapter.getFilter().filter(_searchQuery);
        }
    }

}
