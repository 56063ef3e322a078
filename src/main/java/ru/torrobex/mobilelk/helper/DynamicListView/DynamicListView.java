/*
 * Adds no behaviour to ListView. Each constructor passes its arguments to the matching superclass
 * constructor, so the view can be built in code or inflated from a layout.
 */
package ru.torrobex.mobilelk.helper.DynamicListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A plain ListView; NotificationSettingsActivity only declares a field of this type.
 */
public class DynamicListView extends ListView {

    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
