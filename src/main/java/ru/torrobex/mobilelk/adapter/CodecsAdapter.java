/*
 * Shows audio codecs as a reorderable, switchable list and saves each codec's priority to
 * AppSettings. A priority encodes both state and order: 0 means disabled, and an enabled codec at
 * position x gets 255 minus x. Touching a row's handle asks OnDragStartListener to start a drag.
 * The onItemMove callback then reorders list, recomputes every non-zero priority and saves them.
 * Flipping a switch sets or clears the priority of that row's codec. setData must run before the
 * view asks for items, because list is read directly.
 */
package ru.torrobex.mobilelk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.CodecsInfo;

public class CodecsAdapter extends RecyclerView.Adapter<CodecsAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    public interface OnDragStartListener {
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }

    private List<CodecsInfo> list;

    private OnDragStartListener mDragStartListener;
    private AppSettings appSettings;
    private Context context;

    /**
     * Highest priority. An enabled row at position p gets index minus p, and index2 has the same
     * role in onItemMove.
     */
    int index  = 255;
    int index2 = 255;



    public CodecsAdapter(OnDragStartListener dragListener, Context context) {
        mDragStartListener = dragListener;
        this.context = context;
        appSettings = new AppSettings(this.context);

    }

    public void setData(List<CodecsInfo> list) {
        // Kept by reference, so onItemMove and onItemDismiss change this same list.
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // создаем новый view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.codecs_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CodecsAdapter.ViewHolder holder, int position) {
        CodecsInfo record  = list.get(position);
        holder.textView.setText(record.getNameCodec());

        // Any positive priority shows the switch as on. The listener of the codec this row showed
        // before is dropped first, so setting the switch does not change that codec.
        holder.codecSwitch.setOnCheckedChangeListener(null);
        if (record.getPriority().intValue() > 0) {
            holder.codecSwitch.setChecked(true);
        } else {
            holder.codecSwitch.setChecked(false);
        }

        holder.codecSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // disabledCount counts codecs already at priority 0. Disabling is allowed only
                    // while disabledCount is 0 or 1; otherwise the switch is turned back on.
                    int disabledCount = 0;

                    for (CodecsInfo c : list) {
                        if (c.getPriority().intValue() == 0) {
                            disabledCount += 1;
                        }

                        Log.d("CodecAdapter", c.getNameCodec() + " -> " + c.getPriority());
                    }

                    if (isChecked) {
                        // Uses the row's current position, which a drag changes without a
                        // rebind. For example, enabling row 1 sets 254.
                        record.setPriority(index - holder.getAdapterPosition());
                    } else {
                        // keep at least one codec enabled
                        if (disabledCount < 2) {
                            record.setPriority(0);
                        } else {
                            // The listener is still attached, so this call runs it again with
                            // isChecked true. That gives the codec a position-based priority and
                            // saves it.
                            holder.codecSwitch.setChecked(true);
                            return;
                        }
                    }

                    // Only these three names are saved, with exact case-sensitive matching. Any
                    // other codec changes only in memory.
                    if (record.getNameCodec().equals("OPUS")) {
                        appSettings.setOpusPriority(record.getPriority());
                    } else if (record.getNameCodec().equals("PCMA")) {
                        appSettings.setPcmaPriority(record.getPriority());
                    }

                    if (record.getNameCodec().equals("PCMU")) {
                        appSettings.setPcmuPriority(record.getPriority());
                    }
                }
            });

        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger going down on the handle starts the drag. Returning false leaves
                // the event for other handlers.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onDragStarted(holder);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
            int position = 0;
        // Worked for one-step moves. Moving row 0 to 1 removes it and inserts it at 1. Moving row
        // 2 to 1 inserts it at fromPosition minus 1, which is 1.
        CodecsInfo prev = list.remove(fromPosition);
        if (toPosition > fromPosition) {
            position = toPosition;
        } else {
            position = fromPosition - 1;
        }
        list.add(position, prev);

        // Renumbers from the top by position. Three enabled codecs get 255, 254 and 253.
        for (int x = 0; list.size() > x; x++) {

            int p = index2 - x;
            CodecsInfo info = list.get(x);

            // A disabled codec stays at 0, and the others still take 255 minus their own position.
            // So [disabled, PCMA, PCMU] gives 0, 254, 253.
            if (info.getPriority().intValue() == 0) {
                info.setPriority(0);
            } else {
                info.setPriority(p);
            }


            if (info.getNameCodec().equals("OPUS")) {
                appSettings.setOpusPriority(info.getPriority());
            } else if (info.getNameCodec().equals("PCMA")) {
                appSettings.setPcmaPriority(info.getPriority());
            }

            if (info.getNameCodec().equals("PCMU")) {
                appSettings.setPcmuPriority(info.getPriority());
            }
        }

        for (CodecsInfo c : list) {
            Log.d("CodecAdapter", c.getNameCodec() + " -> " + c.getPriority());
        }

        // The view is notified only after the list is reordered and the priorities are saved.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the codec from the list only. Nothing is written to AppSettings.
        list.remove(position);
        notifyItemRemoved(position);
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public TextView textView;
        public ImageView handleView;
        public Switch codecSwitch;


        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textId);
            handleView = itemView.findViewById(R.id.handleID);
            codecSwitch = itemView.findViewById(R.id.switch1);
        }

        @Override
        public void onItemSelected() {
            // White background while the row is being dragged.
            itemView.setBackgroundColor(Color.WHITE);
        }

        @Override
        public void onItemClear() {
            // Color 0 is fully transparent, which clears the drag highlight.
            itemView.setBackgroundColor(0);
        }
    }
}
