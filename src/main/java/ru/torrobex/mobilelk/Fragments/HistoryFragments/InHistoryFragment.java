/*
 * Shows only incoming calls, taken from a record list given by the parent. startLoadData runs an
 * AsyncTask that, off the UI thread, copies the records whose call type equals
 * EngineCodes.CALL_DIRRECTION_IN into historyData. onPostExecute then updates the status message,
 * rebuilds sortedHistoryData ordered by TimeComparator.historyTimeComparator and binds it to the
 * adapter. stopLoadData, also run from onStop, cancels a pending load.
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
import java.util.Collections;
import java.util.List;

import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.CallHistoryAdapter;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;
import ru.torrobex.mobilelk.data.history.TimeComparator;

/*
* Фрагмент вывода только входящей истории (тип звонка 1)
* */

public class InHistoryFragment extends Fragment {

    private View mainView;
    private TextView aboutMsg;
    private RecyclerView recyclerView;
    private CallHistoryAdapter callHistoryAdapter;
    private List<CallHistoryRecord> historyData = new ArrayList<>();
    private List<CallHistoryRecord> sortedHistoryData = new ArrayList<>();
    private AsyncTask<Void, Void, Void> loadDataTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_in_history, container, false);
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
        stopLoadData();
    }

    //Иннициализация компонентов View
    private void initViewComponents() {
        aboutMsg = mainView.findViewById(R.id.aboutMsg);

        recyclerView = mainView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        callHistoryAdapter = new CallHistoryAdapter();
        // Until the first load completes, the adapter is bound to historyData; each finished load
        // switches it to sortedHistoryData.
        callHistoryAdapter.setData(historyData);
        recyclerView.setAdapter(callHistoryAdapter);
    }

    //Метод начала загрузки данных
    public void startLoadData(List<CallHistoryRecord> historyRecords) {
        stopLoadData();

        // The loading text appears only while no incoming records are held, that is on the first
        // load or after an empty result. Later reloads keep the previous list on screen without
        // the message.
        if(historyData.size() == 0) {
            changeAboutMsg(1);
        }

        loadDataTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                // Clearing first makes each load replace the filtered list rather than append to
                // it.
                historyData.clear();
                for (int i = 0; i < historyRecords.size(); i++) {

                    // Checking on every record lets a cancelled load stop early, and AsyncTask
                    // then skips onPostExecute, so the partial list is never sorted or bound.
                    if (isCancelled()) {
                        return null;
                    }

                    // Example: call types [in, out, in] leave two records in historyData, in their
                    // original order.
                    if (historyRecords.get(i).getCallType() == EngineCodes.CALL_DIRRECTION_IN) {
                        historyData.add(historyRecords.get(i));
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                controlAboutMsg(historyData.size());
                hideContainsHistoryCalls();
                callHistoryAdapter.setData(sortedHistoryData);
                recyclerView.setAdapter(callHistoryAdapter);

            }
        }.execute();
    }

    private void hideContainsHistoryCalls(){

        int historyCounts = historyData.size();

        int repeatRecords = 1;                      //Кол-во одинаковых записей
        boolean flag_in =  false;                   //Шло ли входящее
        CallHistoryRecord lastRecord = null;        //Запись
        sortedHistoryData.clear();

        // Copies historyData in reverse index order into sortedHistoryData, so [A, B, C] becomes
        // [C, B, A].
        for(int i=historyCounts-1; i>=0;i--){
            if(repeatRecords > 1 && flag_in){
                sortedHistoryData.add(lastRecord);
            }else{
                sortedHistoryData.add(historyData.get(i));
            }
            repeatRecords = 1;

        }
        // The sort sets the final order. Collections.sort is stable, so records the comparator
        // ranks equal keep the reversed order from the loop above.
        Collections.sort(sortedHistoryData,TimeComparator.historyTimeComparator);
    }

    //Остановка загрузки данных
    public void stopLoadData() {
        if(loadDataTask != null) {
            // cancel(false) does not interrupt doInBackground; the per-record isCancelled check is
            // what ends it.
            loadDataTask.cancel(false);
            loadDataTask = null;
        }
    }

    //Контроль сообщения о наличии элементов для вывода
    private void controlAboutMsg(int countsList) {
        // Zero replaces any loading text with the empty-list text, and a positive count hides the
        // message.
        if (countsList == 0) {
            changeAboutMsg(2);
        } else if (countsList > 0) {
            aboutMsg.setVisibility(View.GONE);
        }
    }

    //Изменения текста сообщения о возможных действиях
    private void changeAboutMsg(int msgType) {
        switch (msgType) {
            case 1:
                aboutMsg.setText(R.string.in_history_list_load);
                aboutMsg.setVisibility(View.VISIBLE);
                break;

           case 2:
                aboutMsg.setText(R.string.in_history_List_empty);
                aboutMsg.setVisibility(View.VISIBLE);
                break;
        }
    }
    //Вывод поискового запроса
    public void setSearchFilter(String _searchQuery) {
        if (callHistoryAdapter != null) {
            // Filters whichever list is bound to the adapter; the adapter is null only before
            // onCreateView.
            callHistoryAdapter.getFilter().filter(_searchQuery);
        }
    }
}
