// Stand-in for the HeaderListView library's SectionAdapter, written for this app's calls only.
package com.applidium.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Flattens sections into one list: each section's header (when it has one) followed by its rows.
 * Header views take view types 0..getSectionHeaderViewTypeCount()-1 (here always 0), rows the next
 * type. A section reporting fewer than 0 rows counts as empty.
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract Object getRowItem(int section, int row);

    public abstract boolean hasSectionHeaderView(int section);

    public abstract int getSectionHeaderViewTypeCount();

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /** Called when row {@code row} of {@code section} is clicked; headers are not clickable. */
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
    }

    /** {section, row} of a list position; row is -1 for a section header. */
    private int[] locate(int position) {
        for (int section = 0; section < numberOfSections(); section++) {
            if (hasSectionHeaderView(section)) {
                if (position == 0)
                    return new int[]{section, -1};
                position--;
            }
            int rows = Math.max(0, numberOfRows(section));
            if (position < rows)
                return new int[]{section, position};
            position -= rows;
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < numberOfSections(); section++)
            count += (hasSectionHeaderView(section) ? 1 : 0) + Math.max(0, numberOfRows(section));
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? null : getRowItem(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return getSectionHeaderViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? 0 : getSectionHeaderViewTypeCount();
    }

    @Override
    public boolean isEnabled(int position) {
        return locate(position)[1] >= 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return at[1] < 0 ? getSectionHeaderView(at[0], convertView, parent)
                : getRowView(at[0], at[1], convertView, parent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] at = locate(position);
        if (at[1] >= 0)
            onRowItemClick(parent, view, at[0], at[1], id);
    }
}
