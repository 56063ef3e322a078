/*
 * Filters contacts by a substring of their name and keeps the matches in one list that the getter
 * hands out. No scheduler is given, so the Rx chain runs on the calling thread and the list is
 * refilled before simpleContactsSearch returns.
 */
package ru.torrobex.mobilelk.helper;

import android.text.TextUtils;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.data.Contacts.ContactRecord;

public class SearchElements {

    private List<ContactRecord> filtredContactRecords = new ArrayList<>();

    public SearchElements(){
    }

    public List<ContactRecord> getFiltredContactRecords() {
        return filtredContactRecords;
    }

    /**
     * Метод простого поиска элементов по имени (содержащим введенную строку)
     *
     * @param searchFilter - строка поиска
     */
    public void simpleContactsSearch(List<ContactRecord> contactRecords, String searchFilter) {
        // Contacts with a null or empty name are dropped. The name is lower-cased but the search
        // string is not, so the string matches only as given. An empty string matches every named
        // contact.
        Observable.fromIterable(contactRecords)
                .filter(contactRecord -> !TextUtils.isEmpty(contactRecord.getName()))
                .filter(contactRecord -> contactRecord.getName().toLowerCase().contains(searchFilter))
                .toList()
                .subscribe(filtredContacts -> {
                    // The same list instance is cleared and refilled, so references obtained
                    // earlier from the getter see the new result.
                    synchronized (filtredContactRecords) {
                        filtredContactRecords.clear();
                        filtredContactRecords.addAll(filtredContacts);
                    }
                });
    }


}
