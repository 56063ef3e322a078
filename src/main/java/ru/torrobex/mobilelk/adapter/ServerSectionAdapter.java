/*
 * Feeds a sectioned contact list in which each Pair in the data list becomes one section: the
 * GroupCard name is the header and that group's ContactRecords are the rows. Callers hand over the
 * list with setData and the search text with setStringConstraint. Both header and row names go
 * through Highlight.highlight with that text, so both should be set before the list redraws.
 * Tapping a row opens ContactDetalyActivity for that contact's uuid.
 */
package ru.torrobex.mobilelk.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.headerlistview.SectionAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.Activity.ContactDetalyActivity;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.GroupCard;
import ru.torrobex.mobilelk.helper.Highlight;

public class ServerSectionAdapter extends SectionAdapter {

    /**
     * Starts empty so that every count is zero before setData. setData swaps the reference, and a
     * null list would make numberOfSections throw on size().
     */
    private List<Pair<GroupCard, List<ContactRecord>>> data = new ArrayList<>();
    private final Context context;
    /**
     * Search text given to Highlight.highlight for headers and rows alike. It stays null until
     * setStringConstraint is called.
     */
    private String stringConstraint;
    private OnFindContactsCount onFindContactsCount;
    private boolean isGroupCallEn;

    public ServerSectionAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Pair<GroupCard, List<ContactRecord>>> data) {
        this.data = data;
    }

    public void setStringConstraint(String stringConstraint) {
        this.stringConstraint = stringConstraint;
    }

    @Override
    public int numberOfSections() {
        return data.size();
    }

    @Override
    public int numberOfRows(int section) {
        // An out-of-range section gives -1 instead of throwing. With 3 sections, section 3 or -1
        // returns -1, while section 2 returns its row count.
        if (section < 0 || section > data.size() - 1) {
            return -1;
        }

        return data.get(section).second.size();
    }

    @Override
    public Object getRowItem(int section, int row) {
        // There is no bounds check here, so a bad section or row throws IndexOutOfBoundsException.
        return data.get(section).second.get(row);
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        ContactRecord user = (ContactRecord) getRowItem(section, row);

        // A recycled view is reused as it is, and a fresh holder is built from findViewById on
        // every call instead of being stored on the view.
        if (convertView == null)
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.contact_list_child, null);
        // A NullPointerException while filling the row, such as from a view id absent in the
        // layout, is swallowed and the row is returned partly filled.
        try {
            ViewChildrenHolder holder = new ViewChildrenHolder(convertView);
            String text = user.getName();

            // The listener is set again on each bind, so a recycled row opens the contact it now
            // shows and not the one it showed before.
            holder.front.setOnClickListener(view -> {

                Intent startContactDetalyActivity = new Intent(context, ContactDetalyActivity.class);
                startContactDetalyActivity.putExtra("id", user.getUuid());
                context.startActivity(startContactDetalyActivity);
            });

            if (!TextUtils.isEmpty(text)) {
                holder.name.setText(Highlight.highlight(stringConstraint, text));
            } else {
                // Clearing the text keeps a recycled row from showing the previous contact's name.
                holder.name.setText("");
            }

            if (user.isOnlineTrack()) {
                holder.statusIcon.setImageResource(user.getOnlineStatusRes());
            } else {
                // Clears any status icon left from a recycled row whose contact was
                // online-tracked.
                holder.statusIcon.setImageResource(android.R.color.transparent);
            }
        } catch (NullPointerException ignored) {}

        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.contact_list_group, null);
        }

        ViewGroupHolder holder = new ViewGroupHolder(convertView);
        GroupCard group = data.get(section).first;
        String text = group.getName();

        if (!TextUtils.isEmpty(text)) {
            holder.name.setText(Highlight.highlight(stringConstraint, text));
        } else {
            holder.name.setText("");
        }

        return convertView;
    }

    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
        // Only defers to SectionAdapter; opening contact details is done by the click listener on
        // front set in getRowView.
        super.onRowItemClick(parent, view, section, row, id);
    }

    private static class ViewGroupHolder {
        final ImageView callBtn;
        final TextView name;
        final View divider;

        ViewGroupHolder(View v) {
            name = v.findViewById(R.id.name);
            callBtn = v.findViewById(R.id.callBtn);
            divider = v.findViewById(R.id.divider);
        }
    }

    private static class ViewChildrenHolder {
        private TextView name;
        private LinearLayout front;
        private ImageView statusIcon;

        ViewChildrenHolder(View v) {
            front = v.findViewById(R.id.front);
            name = v.findViewById(R.id.name);
            statusIcon = v.findViewById(R.id.statusIcon);
        }
    }
}
