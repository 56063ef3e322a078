/*
 * Bundles a Realm list of ContactRecord entries with a Realm list of GroupCard entries; each
 * setter stores the given list reference in place of the previous one.
 */
package ru.torrobex.mobilelk.data.Contacts;

import io.realm.RealmList;

public class ContactsComplex {
    private RealmList<ContactRecord> contactRecords;
    private RealmList<GroupCard> groupCards;

    public void setGroupCardOlds(RealmList<GroupCard> groupCard){
        this.groupCards = groupCard;
    }
    public void setContactItemRecords(RealmList<ContactRecord> contactRecords){
        this.contactRecords = contactRecords;
    }
}
