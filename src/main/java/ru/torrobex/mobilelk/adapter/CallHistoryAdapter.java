/*
 * Shows call-history rows in a RecyclerView and filters them by user name. setData keeps a full
 * copy in buffData and, while no filter text is active, a time-sorted copy in data, which is the
 * list the view displays. The ValueFilter from getFilter copies buffData into filterData, builds
 * the matching rows off the UI thread, and swaps them into data in publishResults. It also keeps
 * the filter text so that bound rows highlight it. A row tap opens the history detail screen, and
 * the user icon opens the contact screen.
 */
package ru.torrobex.mobilelk.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.torrobex.mobilelk.Activity.CallHistoryDetaly;
import ru.torrobex.mobilelk.Activity.ContactDetalyActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;
import ru.torrobex.mobilelk.data.history.TimeComparator;
import ru.torrobex.mobilelk.helper.Highlight;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.ViewHolder> implements Filterable {
    /**
     * Rows currently displayed. setData replaces this list when no filter is active, and
     * publishResults replaces it after filtering.
     */
    private List<CallHistoryRecord> data;
    /**
     * Unfiltered copy of the last list given to setData. Every filter run starts from it.
     */
    private List<CallHistoryRecord> buffData = new ArrayList<>();
    private List<CallHistoryRecord> filterData = new ArrayList<>();
    private ValueFilter valueFilter;
    /**
     * Last applied filter text. Null or empty means unfiltered. setData and the name highlight
     * both read it.
     */
    private String  stringConstraint = null;
    /**
     * Application context, not an Activity, so every activity started from here needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    public void setData(List<CallHistoryRecord> data) {
        if(data == null) {
            return;
        }

        // buffData is always refreshed, so the next filter run sees the new records even when the
        // displayed list is left alone.
        buffData.clear();
        buffData.addAll(data);

        // While filter text is set, the displayed list stays as the last filter result. In both
        // branches setData itself does not notify the view.
        if (stringConstraint == null || stringConstraint.isEmpty()) {
            this.data = new ArrayList<>();
            this.data.addAll(data);
            Collections.sort(this.data, TimeComparator.historyTimeComparator);
        }
    }

    public CallHistoryAdapter() {
        context = Application.getInstance().getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // создаем новый view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.history_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        CallHistoryRecord record  = data.get(position);

        holder.statusIcon.setImageResource(record.getStatusIconResId());
        // Highlight found substring
        holder.userName.setText(Highlight.highlight(stringConstraint, record.getUserName()));
        holder.number.setText(record.getPhone());
        holder.date_text.setText(record.getParseTime());
        // A zero duration leaves the time field blank instead of showing "0" seconds.
        if (record.getDuration() == 0) {
            holder.time_text.setText("");
        } else {
            holder.time_text.setText(parseDuration(record.getDuration()));
        }
        // Only the exact values "record" and "voice" show an icon. Any other value hides it with
        // GONE, so it takes no space.
        if (record.getRecordCallType().equals("record")) {
            holder.recordCall.setVisibility(View.VISIBLE);
            holder.recordCall.setImageResource(R.drawable.records_mail);

        } else if (record.getRecordCallType().equals("voice")) {
            holder.recordCall.setVisibility(View.VISIBLE);
            holder.recordCall.setImageResource(R.drawable.voice_mail);

        } else {
            holder.recordCall.setVisibility(View.GONE);
        }

        // INVISIBLE instead of GONE keeps the row layout the same whether or not a contact is
        // linked.
        if (TextUtils.isEmpty(record.getHostUid())) {
            holder.infoUser.setVisibility(View.INVISIBLE);
        } else {
            holder.infoUser.setVisibility(View.VISIBLE);
            holder.infoUser.setOnClickListener(view ->  {
                Intent i = new Intent(context, ContactDetalyActivity.class);
                i.putExtra("id", record.getHostUid());
                // Required because context is the application context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            });
        }


        holder.item.setOnClickListener(view ->  {
            Intent i = new Intent(context, CallHistoryDetaly.class);
            i.putExtra("HISTORY_UID", record.getHistoryUid());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        });
    }

    public void refreshData(List<CallHistoryRecord> data) {
        // Replaces the contents of the displayed list in place and leaves buffData as it was.
        this.data.clear();
        this.data.addAll(data);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if (valueFilter == null) {
            valueFilter=new ValueFilter();
        }

        return valueFilter;
    }

    // holder
    static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout item;
        private ImageView statusIcon;
        private TextView userName;
        private TextView number;
        private TextView date_text;
        private ImageView recordCall;
        private TextView time_text;
        private ImageView infoUser;

        public ViewHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item_id);
            statusIcon = itemView.findViewById(R.id.call_id);
            userName = itemView.findViewById(R.id.nameID);
            number = itemView.findViewById(R.id.number_ID);
            date_text = itemView.findViewById(R.id.date_id);
            recordCall = itemView.findViewById(R.id.record_label_id);
            time_text =  itemView.findViewById(R.id.time_id);
            infoUser = itemView.findViewById(R.id.user_label_id);
        }

    }

    private void loadData() {
        /*
        Copies the buffered data into the filter source list
         */
        filterData.clear();
        filterData.addAll(buffData);


    }

    private class ValueFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            if (!buffData.isEmpty()) {
                loadData();
            }

            // Case-insensitive substring match on the user name. This runs on a worker thread, so
            // the rows are collected into a new list that publishResults shows on the UI thread.
            List<CallHistoryRecord> found = new ArrayList<>();
            if (constraint != null && constraint.length() > 0) {
                for (int i = 0; i < filterData.size(); i++) {
                    if (filterData.get(i).getUserName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        found.add(filterData.get(i));
                    }
                }
            } else {
                // A null or empty text returns all of buffData, in the order setData received it.
                found.addAll(buffData);
            }
            results.values = found;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // publishResults runs on the UI thread, so the displayed list is swapped and the view
            // notified here.
            data = (List<CallHistoryRecord>) results.values;
            notifyDataSetChanged();
            stringConstraint = constraint == null ? null : constraint.toString();
        }
    }

    /**
     * Builds hours, minutes and seconds from a millisecond value. For example, 3723000 gives 1
     * hour, " 2" minutes and " 3 " seconds. A value of 45000 skips the hour and minute parts and
     * gives only " 45 " plus the seconds word.
     */
    private String parseDuration(long millis) {
        String textData = "";

        // Negative durations are shown as their absolute value.
        if(millis < 0) {
            millis *= -1;
        }

        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60)) % 60;
        // Hours are taken modulo 24, so only the part below one day appears.
        long hours = (millis / (1000 * 60 * 60)) % 24;

        if (hours > 0) {
            textData = hours + context.getResources().getString(R.string.duration_hour);
        }

        if (hours > 0 || minutes > 0 || (hours > 0 && seconds > 0)) {
            textData += " " + minutes + context.getResources().getString(R.string.duration_minute);
        }

        if (hours > 0 || minutes > 0 || seconds > 0) {
            textData += " " + seconds + " " + context.getResources().getString(R.string.duration_second);
        }

        // A duration under one second leaves every part at zero, so "0" and the seconds word are
        // shown.
        if (TextUtils.isEmpty(textData)) {
            textData = "0 " + context.getResources().getString(R.string.duration_second);
        }

        return textData;
    }
}
