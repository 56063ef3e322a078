/*
 * Shows the call history records whose type is one of the two outgoing codes. startLoadData
 * cancels any load still running, then an AsyncTask collects the matching records into historyData
 * off the main thread. On completion the records are copied to sortedHistoryData, ordered by
 * TimeComparator and given to the adapter. aboutMsg reports loading and empty states, onStop
 * cancels the task, and setSearchFilter forwards search text.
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

public class OutHistoryFragment extends Fragment {

    private View mainView;
    private TextView aboutMsg;
    private RecyclerView recyclerView;

    /**
     * Written by the background task and read in onPostExecute; while it is empty, a new load
     * shows the loading text.
     */
    private List<CallHistoryRecord> historyData = new ArrayList<>();
    private List<CallHistoryRecord> sortedHistoryData = new ArrayList<>();
    private CallHistoryAdapter callHistoryAdapter;

    /**
     * Non-null only while a load may be running; stopLoadData cancels it and then clears it.
     */
    private AsyncTask<Void, Void, Void> loadDataTask;

    public OutHistoryFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_out_history, container, false);
        initViewComponents();
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Stopping the fragment cancels the load, so its onPostExecute never runs against a
        // stopped view.
        super.onStop();
        stopLoadData();
    }

    private void initViewComponents() {
        aboutMsg = mainView.findViewById(R.id.aboutMsg);
        recyclerView = mainView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        callHistoryAdapter = new CallHistoryAdapter();
        callHistoryAdapter.setData(historyData);
        recyclerView.setAdapter(callHistoryAdapter);
    }

    /**
     * Call only after onCreateView, since aboutMsg, the adapter and the list must exist.
     * historyRecords is read on a worker thread and should not change until the load ends.
     */
    public void startLoadData(final List<CallHistoryRecord> historyRecords) {
        stopLoadData();
        if (historyData.size() == 0) {
            changeAboutMsg(1);
        }
        loadDataTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                historyData.clear();
                // Checking isCancelled on each pass lets stopLoadData end the loop, since
                // cancel(false) leaves the thread running.
                for (int i = 0; i < historyRecords.size() && !isCancelled(); i++) {
                    final int callType = historyRecords.get(i).getCallType();
                    // call types 0 and 3: outgoing calls
                    if (callType == EngineCodes.CALL_DIRRECTION_OUT || callType == EngineCodes.CALL_DIRRECTION_OUT_MISS) {
                        historyData.add(historyRecords.get(i));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Reached only when the task was not cancelled, and on the main thread. The
                // message check uses the filtered count, so 0 records show the empty text and 5
                // records hide the message.
                controlAboutMsg(historyData.size());
                hideContainsHistoryCalls();
                callHistoryAdapter.setData(sortedHistoryData);
                recyclerView.setAdapter(callHistoryAdapter);
            }
        }.execute();
    }

    // Copies the loaded records into sortedHistoryData and sorts them by time
    private void hideContainsHistoryCalls() {
        int historyCounts = historyData.size();
        int repeatRecords = 1;
        boolean flag_in = false;
        CallHistoryRecord lastRecord = null;
        sortedHistoryData.clear();
        // Iterating from the end reverses the list before the stable sort, so records the
        // comparator ranks equal come out last-loaded first: input A, B with equal times gives B,
        // A.
        for (int index = historyCounts - 1; index >= 0; index--) {
            if (repeatRecords > 1 && flag_in) {
                sortedHistoryData.add(lastRecord);
            } else {
                sortedHistoryData.add(historyData.get(index));
            }
            repeatRecords = 1;
        }
        Collections.sort(sortedHistoryData, TimeComparator.historyTimeComparator);
    }

    public void stopLoadData() {
        if (loadDataTask != null) {
            loadDataTask.cancel(false);
            loadDataTask = null;
        }
    }

    /**
     * List sizes are never negative, so one of the two branches always applies.
     */
    private void controlAboutMsg(int size) {
        if (size == 0) {
            changeAboutMsg(2);
        } else if (size > 0) {
            aboutMsg.setVisibility(View.GONE);
        }
    }

    private void changeAboutMsg(int id) {
        switch (id) {
            case 1: {
                aboutMsg.setText(R.string.out_history_list_load);
                aboutMsg.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                aboutMsg.setText(R.string.out_history_list_empty);
                aboutMsg.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Does nothing until onCreateView creates the adapter; after that, the adapter's Filter
     * applies the text to the list it currently holds.
     */
    public void setSearchFilter(String searchFilter) {
        if (callHistoryAdapter != null) {
            callHistoryAdapter.getFilter().filter(searchFilter);
        }
    }

}
