/*
 * Shows contact records in a RecyclerView with a live text filter and opens a detail screen when a
 * row is tapped. setData stores the full set in buffData. When no filter text is active, it also
 * stores it in data, the list that rows are bound from. ValueFilter copies buffData into
 * filterData on a worker thread, matches names and phone numbers against the constraint and
 * reports the match count through OnFindContactsCount. It then swaps data and records the
 * constraint on the UI thread, so bound names are highlighted with that text. setData does not
 * notify the RecyclerView itself.
 */
package ru.torrobex.mobilelk.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.Activity.ContactDetalyActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.helper.Highlight;

public class ContactMobileAdapter extends RecyclerView.Adapter<ContactMobileAdapter.ViewHolder> implements Filterable {

    /**
     * Rows currently displayed. publishResults replaces this reference outright, so after
     * filtering it is the filter's result list rather than this initial one.
     */
    private List<ContactRecord> data = new ArrayList<>();
    /**
     * Complete, unfiltered set from the last setData call; every filtering pass starts from it.
     */
    private List<ContactRecord> buffData = new ArrayList<>();
    /**
     * Working copy the filter iterates over. If buffData is empty, loadData is skipped and this
     * list keeps whatever the previous filtering copied.
     */
    private List<ContactRecord> filterData = new ArrayList<>();
    /**
     * Last published filter text, passed to Highlight for each bound name. Null or empty lets
     * setData overwrite the displayed rows directly.
     */
    private String stringConstraint = null;
    private ValueFilter valueFilter;
    private OnFindContactsCount onFindContactsCount;
    private Context context;
    /**
     * Set on the first tap to stop a second detail screen from opening. It is cleared 3000 ms
     * after a tap, or on the next setData.
     */
    private Boolean isOnClik = false;

    public ContactMobileAdapter(Context context) {
        this.context = context;
    }


    public void setData(List<ContactRecord> data) {
        buffData.clear();
        buffData.addAll(data);
        isOnClik = false;
        // While a filter is active the shown rows are left alone, so new data appears only after
        // the filter runs again.
        if (TextUtils.isEmpty(stringConstraint)) {
            this.data.clear();
            this.data.addAll(data);
        }
    }

    public void setOnFindContactsCount(OnFindContactsCount onFindContactsCount) {
        this.onFindContactsCount = onFindContactsCount;
    }


    @Override
    public ContactMobileAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.contact_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ContactRecord record = data.get(position);
        viewHolder.name.setText(Highlight.highlight(stringConstraint, record.getName()));
        // A stored image URI is decoded synchronously during binding. If decoding throws
        // IOException, the row keeps whatever icon and initial it showed before.
        if (!TextUtils.isEmpty(record.getBitmapRef())) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(Application.getInstance().getContentResolver(),
                        Uri.parse(record.getBitmapRef()));
                viewHolder.icon.setImageBitmap(bitmap);
                viewHolder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewHolder.avatarName.setText("");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Without an image, the avatar shows a colour background and the first character of
            // the name, so "Anna" shows "A". An empty name leaves the previous initial text in
            // place.
            viewHolder.icon.setImageResource(R.color.transparent);
            viewHolder.icon.setBackgroundResource(record.getAvatarColor());
            if (!TextUtils.isEmpty(record.getName()))
                viewHolder.avatarName.setText(record.getName().substring(0, 1));
        }


        // Tags the row view with the contact's long id, while the detail intent carries getUuid
        // under the "id" key.
        viewHolder.setID(record.getLongContactUid());
        viewHolder.setOnClickListener(v -> {
            Log.d("Holder", "On Click");
            // Every tap, even a blocked one, posts its own reset, so the flag clears 3000 ms after
            // the first tap that set it.
            if (!isOnClik) {
                isOnClik = true;
                Intent intent = new Intent(context, ContactDetalyActivity.class);
                intent.putExtra("id", record.getUuid());
                context.startActivity(intent);
            }

            // Allow opening the contact again after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isOnClik = false;
                }
            }, 3000);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private ImageView icon;
        private View view;
        private TextView avatarName;

        public void setID(Long id) {
            view.setTag(id);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            view.setOnClickListener(onClickListener);
        }

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            icon = itemView.findViewById(R.id.avatar);
            avatarName = itemView.findViewById(R.id.avatarName);
            view = itemView;
        }

        @Override
        public String toString() {
            return super.toString() + " '" + name.getText() + "'";
        }
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so all filtering goes through one ValueFilter instance.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    private void loadData() {
        filterData.clear();
        filterData.addAll(buffData);
    }

    private class ValueFilter extends Filter {

        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (!buffData.isEmpty()) {
                loadData();
            }

            // Case-insensitive substring match on the name, so "ann" matches "Joanna", or a
            // substring of a number. A null or empty constraint shows the full set.
            List<ContactRecord> found = new ArrayList<>();
            if (constraint != null && constraint.length() > 0) {
                for (int i = 0; i < filterData.size(); i++) {
                    // Phone numbers are joined with spaces and matched case-sensitively against
                    // the raw constraint. With phones "111" and "222" the searched text is "111
                    // 222", so "1 2" also matches.
                    if (filterData.get(i).getName().toLowerCase().contains(constraint.toString().toLowerCase())
                            || TextUtils.join(" ", filterData.get(i).getPhones()).contains(constraint)) {
                        found.add(filterData.get(i));
                    }
                }
            } else {
                found.addAll(buffData);
            }


            // The count is reported from the filtering worker thread, before publishResults runs.
            if (onFindContactsCount != null) {
                onFindContactsCount.findCount(found.size());
            }
            // The shown rows are replaced in publishResults, on the UI thread that reads them.
            results.values = found;
            return results;
        }

        //Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            data = (List<ContactRecord>) results.values;
            notifyDataSetChanged();
            // Stored after the list swap; onBindViewHolder reads this value for name highlighting.
            stringConstraint = constraint.toString();
        }
    }
}
