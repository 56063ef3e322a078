package ru.torrobex.mobilelk.Views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.CollapsibleActionView;

import ru.torrobex.mobilelk.Fragments.ContactsFragments.ContactsFragments;
import ru.torrobex.mobilelk.Fragments.HistoryFragments.HistoryFragment;

/**
 * Search action view of menu_search. It forwards its expand and collapse to the listener given by
 * the fragment that owns the menu, and when the search closes it tells the contacts or history
 * fragment that opened it, so that fragment refreshes its pages.
 */
public class SearchView extends androidx.appcompat.widget.SearchView {

    private CollapsibleActionView collapsibleActionViewListener;
    private ContactsFragments contactsFragment;
    private HistoryFragment historyFragment;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCollapsibleActionViewListener(CollapsibleActionView listener) {
        collapsibleActionViewListener = listener;
    }

    public void setContactsFragment(ContactsFragments contactsFragment) {
        this.contactsFragment = contactsFragment;
        historyFragment = null;
    }

    public void setHistoryFragment(HistoryFragment historyFragment) {
        this.historyFragment = historyFragment;
        contactsFragment = null;
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        if (collapsibleActionViewListener != null)
            collapsibleActionViewListener.onActionViewExpanded();
    }

    @Override
    public void onActionViewCollapsed() {
        super.onActionViewCollapsed();
        if (collapsibleActionViewListener != null)
            collapsibleActionViewListener.onActionViewCollapsed();
        // The fragments' collapseSearch collapses the menu item again, so it runs once the
        // current collapse has finished.
        final ContactsFragments contacts = contactsFragment;
        final HistoryFragment history = historyFragment;
        handler.post(() -> {
            if (contacts != null && contacts.isAdded()) contacts.collapseSearch();
            if (history != null && history.isAdded()) history.collapseSearch();
        });
    }
}
