/*
 * Feeds favourite contacts to a ListView-style widget through BaseAdapter. Each row shows the name
 * highlighted with the current filter text and an online-status icon. setData replaces the shown
 * list and setStringConstraint sets the highlight text; neither one notifies the widget.
 */
package ru.torrobex.mobilelk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.helper.Highlight;

public class FavoriteContactsAdapter extends BaseAdapter {

    private List<ContactRecord> data = new ArrayList<>();
    private List<ContactRecord> buffData = new ArrayList<>();
    private List<ContactRecord> filterData = new ArrayList<>();
    private String stringConstraint = null;
    private Context context;

    public FavoriteContactsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only stored; rows pick it up the next time they are drawn.
     */
    public void setStringConstraint(String stringConstraint) {
        this.stringConstraint = stringConstraint;
    }

    public void setData(List<ContactRecord> data) {
        this.data.clear();
        this.data.addAll(data);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ContactRecord getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactRecord item = getItem(position);

        // Recycled row views are reused, but a new ViewHolder looks up the child views on every
        // call.
        if (convertView == null) {
            LayoutInflater gInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = gInflater.inflate(R.layout.contact_list_child, null);
        }
        ViewHolder holder = new ViewHolder(convertView);

        String name = item.getName();
        holder.text.setText(Highlight.highlight(stringConstraint, name));

        // Contacts with online tracking show their own status resource; all others show the
        // empty-status drawable.
        if (item.isOnlineTrack()) {
            holder.statusIcon.setImageResource(item.getOnlineStatusRes());
        } else {
            holder.statusIcon.setImageResource(R.drawable.user_status_empty);
        }

        return convertView;
    }

    private class ViewHolder {
        public final TextView text;
        public final ImageView statusIcon;

        ViewHolder(View v) {
            text = v.findViewById(R.id.name);
            statusIcon = v.findViewById(R.id.statusIcon);
        }
    }
}
