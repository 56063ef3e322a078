/*
 * Lists contacts in a ListView-style widget through BaseAdapter. Each row shows the name
 * highlighted with the current filter text and, for tracked contacts, an online-status icon.
 * setData copies the given list in place of the old one and setStringConstraint sets the highlight
 * text. Neither one notifies the widget.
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

public class OnlineContactsAdapter extends BaseAdapter {
    private List<ContactRecord> data = new ArrayList<>();
    private String stringConstraint = null;
    private Context context;

    public OnlineContactsAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<ContactRecord> data) {
        this.data.clear();
        this.data.addAll(data);

    }

    public void setStringConstraint(String stringConstraint) {
        this.stringConstraint = stringConstraint;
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
        // Position doubles as the id, so ids do not stay fixed when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactRecord item = getItem(position);

        if (convertView == null) {
            LayoutInflater gInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = gInflater.inflate(R.layout.contact_list_child, null);
        }
        // A recycled view is kept, but its child views are looked up again on every call.
        ViewHolder holder = new ViewHolder(convertView);

        String name = item.getName();
        holder.text.setText(Highlight.highlight(stringConstraint, name));

        if (item.isOnlineTrack()) {
            holder.statusIcon.setImageResource(item.getOnlineStatusRes());
        } else {
            // Untracked contacts get a transparent icon, so no status is shown.
            holder.statusIcon.setImageResource(android.R.color.transparent);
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
