package ru.torrobex.mobilelk.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.GroupCard;

/**
 * Expandable list of server contact groups: each entry pairs a group card (the header row) with
 * its contacts (the child rows). Group and child positions index straight into that list.
 */
public class ServerContactAdapter extends BaseExpandableListAdapter {

    private List<Pair<GroupCard, List<ContactRecord>>> data = new ArrayList<>();
    private Context context;
    private Typeface font;
    private AppSettings appSettings;
    private boolean isGroupCallEn;

    /**
     * The list is kept by reference, not copied, so later changes to it show up on the next bind.
     * The font and settings are loaded once here rather than on every row.
     */
    public ServerContactAdapter(Context context, boolean isGroupCallEn, List<Pair<GroupCard, List<ContactRecord>>> data) {
        this.context = context;
        this.data = data;
        this.font = ResourcesCompat.getFont(context, R.font.rostelecom_basis_regular);
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        this.isGroupCallEn = isGroupCallEn;
    }

    /**
     * Only swaps the backing list and does not refresh the view; the caller has to trigger the
     * redraw.
     */
    public void setData(List<Pair<GroupCard, List<ContactRecord>>> data) {
        this.data = data;
    }

    /**
     * Indicates whether all items in the list are enabled.
     *
     * @return always {@code true}.
     */

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    //-----------
// Children
//-----------

    /**
     * This method is used to obtain the data related to the child item at a
     * specific position in a specific group.
     *
     * @param groupPosition position of the group that the child is in.
     * @param childPosition position of the child item in that group.
     * @return The data of the item.
     */

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Throws if either position is out of range for the current list; nothing here checks
        // bounds.
        return this.data.get(groupPosition).second.get(childPosition);
    }

    /**
     * This method is used to obtain the id for the item that is at a specific
     * position in a specifig group.
     *
     * @param groupPosition position of the group that the child is in.
     * @param childPosition position of the child in the group.
     * @return the id of the item.
     */

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position within the group doubles as the id, so an id follows its slot, not the
        // contact.
        return childPosition;
    }

    /**
     * This method is used to obtain the View corresponding to the child item at
     * the specified position in a specified group. Each child will have its own
     * view object.
     *
     * @param groupPosition position of the group that the child is in.
     * @param childPosition position of the child in the group.
     * @param isLastChild   {@code true} if the child is the last one, {@code false}
     *                      otherwise.
     * @param convertView   a view object that may be recycled to display the data.
     * @param parent        the parent view group.
     * @return The View of the item.
     */

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ContactRecord user = (ContactRecord) getChild(groupPosition, childPosition);

        // Inflating with a null parent means the root layout params in the row layout are not
        // applied.
        if (convertView == null)
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.contact_list_child, null);

        // A new holder is built on every bind, so the view lookups run each time the row is shown.
        ServerContactAdapter.ViewChildrenHolder holder = new ServerContactAdapter.ViewChildrenHolder(convertView);

        // An empty name is set explicitly so a recycled row does not keep the previous contact's
        // text.
        if (!TextUtils.isEmpty(user.getName())) {
            holder.name.setText(user.getName());
        } else {
            holder.name.setText("");
        }

        // The empty status icon is set for contacts without online tracking, so a recycled row
        // never shows another contact's status.
        if (user.isOnlineTrack()) {
            holder.statusIcon.setImageResource(user.getOnlineStatusRes());
        } else {
            holder.statusIcon.setImageResource(R.drawable.user_status_empty);
        }

        holder.name.setTypeface(font);

        return convertView;
    }

    /**
     * This method is used to ontain the number of children in a specific group.
     *
     * @param groupPosition position of the group for which the children
     *                      count should be returned.
     * @return The children count in the specific group.
     */

    @Override
    public int getChildrenCount(int groupPosition) {
        return data.get(groupPosition).second.size();
    }


//-----------
// Groups
//-----------

    /**
     * This method is used to obtain the data related to the group at a specified
     * position.
     *
     * @param groupPosition the position of the group for which the data should
     *                      be obtained.
     * @return the group data.
     */

    @Override
    public Object getGroup(int groupPosition) {
        return data.get(groupPosition).first;
    }

    /**
     * This method is used to obtain the number of groups in the tree.
     *
     * @return The number of groups in the tree.
     */

    @Override
    public int getGroupCount() {
        return data.size();
    }

    /**
     * This method is used to obtain the ID for the group at the given position.
     *
     * @param groupPosition position of the group for which the ID should be returned.
     * @return The group ID.
     */

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * This method is used to obtain the View corresponding to the group at the
     * specified position. Each group may have its own view.
     *
     * @param groupPosition the position of the group for which the View should
     *                      be returned.
     * @param isExpanded    {@code true} if the group is expanded, {@code false} otherwise
     * @param convertView   a view object that may be recycled to display the data.
     * @param parent        the parent view group.
     * @return the View corresponding to the group at the specified position.
     */

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupCard group = (GroupCard) getGroup(groupPosition);

        if (convertView == null) {
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.contact_list_group, null);
        }

        ViewGroupHolder holder = new ViewGroupHolder(convertView);

        // Expanded groups show ic_down and collapsed ones show ic_up.
        if (isExpanded) {
            holder.groupIndicator.setImageResource(R.drawable.ic_down);
        } else {
            holder.groupIndicator.setImageResource(R.drawable.ic_up);
        }

        holder.groupImage.setImageResource(R.drawable.group_user);

        if (!TextUtils.isEmpty(group.getName())) {
            holder.name.setText(group.getName());
        } else {
            holder.name.setText("");
        }

        holder.name.setTypeface(font);

        // A recycled row must not keep the tap handler that dials the previous group's pin.
        holder.pin_textView.setOnClickListener(null);
        // если включена групповая конференция отображаем соответствующий идентификатор
        if (isGroupCallEn && !TextUtils.isEmpty(group.getPin())) {
            String pin = group.getPin();

            if (!TextUtils.isEmpty(pin)) {
                // Only the display text is shortened; the call below dials the full value from
                // getPin().
                pin = paarseUrl(pin);
                holder.pin_textView.setText(pin);
                // The tap handler is attached only while SIP is enabled in the settings.
                if (appSettings.getIsEnableSip()) {
                    holder.pin_textView.setOnClickListener(v ->
                            EngineService.getInstance().makeCall(group.getPin(),
                                    false,
                                    group.getName(),
                                    "",
                                    0));
                }
            }
        } else {
            holder.pin_textView.setText("");
        }
        return convertView;
    }

    /**
     * Keeps the part before the first "@" and drops a leading "sip:". For example "sip:5001@pbx"
     * gives "5001", and "5001" is returned as is.
     */
    private String paarseUrl(String pinSipUri) {
        String pin = pinSipUri.split("@")[0];
        if (pin.startsWith("sip:")) {
            pin = pin.substring(4);
        }
        return pin;
    }

    /**
     * Indicates whether the child and group IDs are stable across changes to the
     * underlying data.
     *
     * @return {@code true} if the same ID always refers to the same object,
     * {@code false} otherwise.
     */

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Indicates whether the child at the specified position is selectable.
     *
     * @param groupPosition position of the group that the child is in.
     * @param childPosition position of the child in the group.
     * @return always {@code true}.
     */

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /* *
     * Ссылки на вьюшки строки контакта.
     * */
    private static class ViewChildrenHolder {
        TextView name;
        ImageView statusIcon;

        ViewChildrenHolder(View v) {
            name = v.findViewById(R.id.name);
            statusIcon = v.findViewById(R.id.statusIcon);
        }
    }

    /**
     * callBtn and divider are never assigned here and stay null.
     */
    private static class ViewGroupHolder {
        ImageView callBtn;
        ImageView groupIndicator;
        ImageView groupImage;
        TextView name;
        TextView pin_textView;
        View divider;
        Button pinButton;


        ViewGroupHolder(View v) {
            name = v.findViewById(R.id.name);
            pinButton = v.findViewById(R.id.buttonPin);
            pin_textView = v.findViewById(R.id.pin_text_view);
            groupIndicator = v.findViewById(R.id.GroupIndicator);
            groupImage = v.findViewById(R.id.imageViewGroup);
        }
    }
}
