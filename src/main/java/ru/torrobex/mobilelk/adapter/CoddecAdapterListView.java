/*
 * Shows codecs in a plain ListView row layout: the codec name plus an on/off switch. The rows are
 * display-only, because no switch listener is attached.
 */
package ru.torrobex.mobilelk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.helper.CodecsInfo;

public class CoddecAdapterListView extends ArrayAdapter<CodecsInfo> {
    private List<CodecsInfo> codecs;

    public CoddecAdapterListView(Context context, List<CodecsInfo> codecs) {
        // Resource id 0 is passed because getView inflates the row layout itself instead of
        // letting ArrayAdapter do it.
        super(context, 0, codecs);
        this.codecs = codecs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CodecsInfo info = getItem(position);

        // A recycled row is reused, and only its text and switch state are rewritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.codecs_item, parent, false);
        }
        // As in CodecsAdapter: the codec's name, and its switch on for any positive priority.
        ((TextView) convertView.findViewById(R.id.textId)).setText(info.getNameCodec());
        ((Switch) convertView.findViewById(R.id.switch1)).setChecked(info.getPriority() > 0);

        return convertView;
    }
}
