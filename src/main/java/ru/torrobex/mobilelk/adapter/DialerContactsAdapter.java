/*
 * Turns contact records into a flat dial-hint list with one row per phone number, and places a
 * call when a row is tapped. setData expands each record's phones into DialerContact entries that
 * share the record's name, avatar colour and image reference. setStringConstraint supplies the
 * text used to highlight both name and number during binding. Neither setter notifies the
 * RecyclerView.
 */
package ru.torrobex.mobilelk.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.helper.Highlight;

public class DialerContactsAdapter extends RecyclerView.Adapter<DialerContactsAdapter.ViewHolder> {

    /**
     * One entry per contact phone: a contact with two numbers yields two rows, and one with no
     * numbers yields none.
     */
    private List<DialerContact> data = new ArrayList<>();
    private String stringConstraint = null;

    /**
     * Clears the previous rows first, so each call replaces the whole list.
     */
    public void setData(List<ContactRecord> data) {
        this.data.clear();
        DialerContact dialerContact;
        for (ContactRecord cotact : data) {
            String name = cotact.getName();
            for (String number : cotact.getPhones()) {
                dialerContact = new DialerContact();
                dialerContact.setName(name);
                dialerContact.setNumber(number);
                dialerContact.setAvatarColor(cotact.getAvatarColor());
                dialerContact.setBitmapRef(cotact.getBitmapRef());
                this.data.add(dialerContact);
                Log.d("", dialerContact.getName() + " " + dialerContact.getNumber());
            }
        }
    }


    @Override
    public DialerContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_hint_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DialerContactsAdapter.ViewHolder holder, int position) {
        DialerContact dialerContact = data.get(position);
        // Both fields are highlighted with the same constraint, so typed digits mark the number
        // and typed letters mark the name.
        holder.nameText.setText(Highlight.highlight(stringConstraint, dialerContact.getName()));
        holder.phoneText.setText(Highlight.highlight(stringConstraint, dialerContact.getNumber()));

        holder.contactLayout.setOnClickListener((v) -> {
            // The number dialled is read back from the displayed phone text. It is passed together
            // with the contact's name, image reference and avatar colour.
            EngineService.getInstance().makeCall(holder.phoneText.getText().toString(), false, dialerContact.getName(), dialerContact.getBitmapRef(), dialerContact.getAvatarColor());
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Only stored here; it affects rows bound after the next notify.
     */
    public void setStringConstraint(String stringConstraint) {
        this.stringConstraint = stringConstraint;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView phoneText;
        TextView nameText;
        LinearLayout contactLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            contactLayout = itemView.findViewById(R.id.contactLayout);
            nameText = itemView.findViewById(R.id.name);
            phoneText = itemView.findViewById(R.id.phone);
        }
    }
}
