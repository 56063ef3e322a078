/*
 * A Realm-persisted record of one contact group, holding its name, type, pin and the uuids of its
 * member contacts in a RealmList. ContactsResponse fills one for each group vcard, and the id is
 * set only through setId.
 */
package ru.torrobex.mobilelk.data.Contacts;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

public class GroupCard extends RealmObject {

    private String id;
    private String name;
    private String type;
    private String pin;
    private RealmList<String> contactsUuids = new RealmList<>();

    public GroupCard() {}

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }

    /**
     * Appends each uuid in list order and removes neither duplicates nor existing entries.
     */
    public void addUuids(List<String> uuids) {
        for (String uid : uuids) {
            addUuid(uid);
        }
    }

    public void addUuid(String uid) {
        getUuids().add(uid);
    }

    public RealmList<String> getUuids() {
        return contactsUuids;
    }

}
