/*
 * Receives contact lists from LocalContacts on the UI thread.
 */
package ru.torrobex.mobilelk.data.Contacts;

import java.util.List;

public interface OnLoadContacts {
    void loadContacts(List<ContactRecord> contactRecords);
}
