/*
 * Shows one row per CallStatsRecord, with a formatted date and the counts of all, incoming,
 * outgoing and missed calls. The adapter holds the very list passed to its constructor, so changes
 * the caller makes to that list show up after a notify call. A click on a row goes to the
 * OnClickStatsRecordListener set through setOnClickStatsRecordListener, if there is one.
 */
package ru.torrobex.mobilelk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.CallStatsRecord;
import ru.torrobex.mobilelk.helper.TimeUtils;

public class CallsStatsAdapter extends RecyclerView.Adapter<CallsStatsAdapter.ViewHolder> {
    private List<CallStatsRecord> data = new ArrayList<>();
    private OnClickStatsRecordListener onClickStatsRecordListener;

    public CallsStatsAdapter(List<CallStatsRecord> data) {
        // Keeps the caller's list by reference, replacing the empty initial list.
        this.data = data;
    }

    public void setOnClickStatsRecordListener(OnClickStatsRecordListener onClickStatsRecordListener) {
        this.onClickStatsRecordListener = onClickStatsRecordListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // создаем новый view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.call_stats_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        CallStatsRecord record  = data.get(position);

        // TimeUtils turns the record's time into a day-with-year string.
        holder.timeText.setText(TimeUtils.getDayWithYearFormatedTime(record.getTime()));
        // Counts are turned into strings first, because TextView.setText(int) would treat a bare
        // int as a string resource id.
        holder.allText.setText("" + record.getAllCallsCount());
        holder.inText.setText("" + record.getInCallsCount());
        holder.outText.setText("" + record.getOutCallsCount());
        holder.missText.setText("" + record.getMissCallsCount());

        // The listener field is read at click time, so a listener set after binding still receives
        // clicks. With none set, a click does nothing.
        holder.layout.setOnClickListener((v) -> {
            if (onClickStatsRecordListener != null) {
                onClickStatsRecordListener.click(record);

            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // holder
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView timeText;
        TextView allText;
        TextView inText;
        TextView outText;
        TextView missText;


        public ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);
            timeText = itemView.findViewById(R.id.timeText);
            allText = itemView.findViewById(R.id.allText);
            inText = itemView.findViewById(R.id.inText);
            outText = itemView.findViewById(R.id.outText);
            missText = itemView.findViewById(R.id.missText);
        }
    }

    /**
     * Receives the record bound to the row that was clicked.
     */
    public interface OnClickStatsRecordListener {
        void click(CallStatsRecord record);
    }
}
