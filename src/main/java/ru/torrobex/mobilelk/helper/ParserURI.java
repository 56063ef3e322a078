/*
 * Turns a SIP URI or phone string into a display name. It strips the "sip:" prefix and the part
 * after '@', normalises a leading 7 or 8, and looks the number up in Realm. If a contact owns that
 * number, its name is returned; otherwise the normalised number is returned. Lookup results
 * accumulate in contactsByPhone, which the synchronous and background lookups both clear and
 * refill, so the list returned by getContactByPhone is the same instance later calls overwrite.
 */
package ru.torrobex.mobilelk.helper;

import android.os.AsyncTask;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.PhoneRecord;
import ru.torrobex.mobilelk.data.Contacts.PhoneStandart;
import ru.torrobex.mobilelk.data.DbController;

public class ParserURI {

    private String name = "";
    private AsyncTask<Void, Void, Void> loadContactsByPhone = null;
    private List<ContactRecord> contactsByPhone = new ArrayList<>();


    public String parseName(String URI) {
        String[] split;

        // Every "sip:" occurrence is removed, not just the leading one.
        if (URI.startsWith("sip")) {
            URI = URI.replaceAll("sip:", "");
        }

        // The user part before '@' is kept; without an '@' the whole string stays.
        split = URI.split("@");
        URI = split[0];

        // Example: "sip:79001234567@host" becomes "79001234567" and then "+79001234567".
        if (URI.startsWith("7")) {
            URI = "+" + URI;
        }

        if (URI.startsWith("8")) {
            URI = PhoneStandart.makePhoneToStandart(URI);
        }

        contactsByPhone = getContactByPhone(URI);

        // When several contacts share the number, the first one found supplies the name.
        if (contactsByPhone.size() != 0) {
            this.name = contactsByPhone.get(0).getName();
        } else {
            this.name = URI;
        }

        return this.name;
    }

    /**
     * Sync
     *
     * @param phoneNumber
     */
    public List<ContactRecord> getContactByPhone(String phoneNumber) {
        // Each call opens its own Realm instance and closes it in finally, even when the query
        // throws.
        Realm realm = new DbController().getDefaultRealm();

        try {
            // Matches the whole phone number exactly, unlike the substring match in
            // loadContactsByPhone.
            RealmResults<PhoneRecord> phoneRecords = realm.where(PhoneRecord.class)
                    .equalTo("phoneNumber", phoneNumber)
                    .findAll();

            contactsByPhone.clear();
            for (PhoneRecord contact : phoneRecords) {
                Log.d("Parse", "phone - " + contact.getPhoneNumber() );
                // Each owning contact is found by uuid equal to the phone's host uid and copied
                // out of Realm, so it stays usable after the instance is closed.
                contactsByPhone.add(realm.copyFromRealm(realm.where(ContactRecord.class)
                        .equalTo("uuid", contact.getHostUid())
                        .findFirst()));
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return contactsByPhone;
    }

    /**
     * Async loading
     */
    public void loadContactsByPhone(String phone) {
        // Runs the query on a background thread and opens a Realm instance there, because Realm
        // instances are confined to the thread that opened them.
        loadContactsByPhone = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Realm realm = new DbController().getDefaultRealm();

                try {
                    // A substring match, so any stored number that contains the given digits is
                    // collected.
                    RealmResults<PhoneRecord> contacts = realm.where(PhoneRecord.class)
                            .contains("phoneNumber", phone)
                            .findAll();

                    contactsByPhone.clear();
                    for (PhoneRecord contact : contacts) {
                        contactsByPhone.add(realm.copyFromRealm(realm.where(ContactRecord.class)
                                .equalTo("uuid", contact.getHostUid())
                                .findFirst()));
                    }
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Nothing beyond the default happens on completion; the results are only left in
                // contactsByPhone.
                super.onPostExecute(aVoid);
            }
        }.execute();
    }
}
