/*
 * Binds a JSON array of redirection entries to RecyclerView rows and hands the tapped entry's
 * JSONObject to a listener. Each entry's number, priority, ring duration in seconds, fmcState,
 * active flag and optional schedule set the row's text, icon, colours and label visibility.
 * setData must run before the adapter is laid out, because the array and the context used for
 * colours both start null.
 */
package ru.torrobex.mobilelk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.R;

public class RedirectionAdapter extends RecyclerView.Adapter<RedirectionAdapter.ViewHolder> {
    /**
     * Read directly on every bind and not copied, so changes to this array appear on the next
     * bind.
     */
    private JSONArray jsonArray;
    private Context context;
    private OnClickItemListener onClickItemListener;


    public interface OnClickItemListener {
        void click(JSONObject redirection);
    }

    public void setOnClickItemListener(OnClickItemListener onClickItemListener) {
        this.onClickItemListener = onClickItemListener;
    }

    public void setData(Context context, JSONArray jsonArray) {
        this.jsonArray = jsonArray;
        this.context = context;
    }

    @Override
    public RedirectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.redirection_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RedirectionAdapter.ViewHolder holder, int position) {
        // A missing or mistyped required key throws JSONException, which is only logged. The
        // fields after it in a recycled row then keep values from an earlier entry, along with its
        // earlier click listener.
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(position);
            holder.number.setText(jsonObject.getString("number"));
            holder.priority.setText(jsonObject.getString("priority"));
            // A duration of "30" produces the row text " Дозвон 30 сек".
            holder.duration.setText(" Дозвон " + jsonObject.getString("duration") + " сек");

            // The fmc label is shown only when fmcState is present and non-zero. Null and 0 both
            // make it INVISIBLE, which still keeps its space in the layout.
            if (jsonObject.isNull("fmcState")) {
                holder.fmc.setVisibility(View.INVISIBLE);
            } else {
                Integer fmcState = jsonObject.getInt("fmcState");
                if (fmcState == 0) {
                    holder.fmc.setVisibility(View.INVISIBLE);
                } else {
                    holder.fmc.setVisibility(View.VISIBLE);
                }
            }

            // Only an active value of exactly 1 gets the active icon and blue priority text; any
            // other number is shown as inactive.
            if (jsonObject.getInt("active") == 1) {
                holder.redirectionImage.setImageResource(R.drawable.redirection_period_active);
                holder.priority.setTextColor(context.getResources().getColor(R.color.blue_main));
            } else {
                holder.redirectionImage.setImageResource(R.drawable.redirection_period_unactive);
                holder.priority.setTextColor(context.getResources().getColor(R.color.light_grey));

            }
            // A null schedule shows the all-day label; otherwise the name of the schedule object
            // is shown.
            if (jsonObject.isNull("schedule")) {
                holder.timetable.setText("Круглосуточно");
            } else {
                holder.timetable.setText(jsonObject.getJSONObject("schedule").getString("name"));
            }
            // The listener field is read at tap time, so a listener set after binding still
            // receives taps. The entry passed is the object captured in this bind.
            holder.front.setOnClickListener((v) -> {
                if (onClickItemListener != null) {
                    onClickItemListener.click(jsonObject);
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * "ip" and "mobile" map to labels, and anything else gives "Другой". type must not be null.
     */
    private String getType(String type) {
        if (type.equals("ip")) {
            return "IP-телефон";
        } else if (type.equals("mobile")) {
            return "Мобильный";
        } else {
            return "Другой";
        }

    }

    @Override
    public int getItemCount() {
        // Throws if setData has not supplied an array.
        return jsonArray.length();
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout front;
        private TextView number;
        private ImageView redirectionImage;
        private TextView fmc;
        private TextView priority;
        private TextView duration;
        private TextView timetable;

        public ViewHolder(View itemView) {
            super(itemView);
            front = itemView.findViewById(R.id.itemLayoutID);
            number = itemView.findViewById(R.id.numberID);
            redirectionImage = itemView.findViewById(R.id.redirection_id);
            fmc = itemView.findViewById(R.id.fmc_id);
            priority = itemView.findViewById(R.id.prioretetiD);
            duration = itemView.findViewById(R.id.durantionID);
            timetable = itemView.findViewById(R.id.timetableID);

        }


    }

}
