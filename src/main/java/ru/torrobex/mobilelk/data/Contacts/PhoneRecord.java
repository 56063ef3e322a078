/*
 * Realm-persisted phone entry that links a number, an optional key and domen, and a type label to
 * an owner given by hostUid and hostType. setPhone copies key, number and domen from a Phone and
 * leaves type and owner as they were.
 */
package ru.torrobex.mobilelk.data.Contacts;

import io.realm.RealmObject;

import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.data.Phone;

public class PhoneRecord extends RealmObject {
    private String phoneKey;
    private String phoneNumber;
    private String domen;
    private String phoneType;
    private String hostUid;
    private String hostType;

    /**
     * Realm needs a public no-argument constructor; every field starts null except hostType, which
     * defaults to Constants.atsContactsType.
     */
    public PhoneRecord() {
        this.phoneKey = null;
        this.phoneNumber = null;
        this.domen = null;
        this.phoneType = null;
        this.hostUid = null;
        this.hostType = Constants.atsContactsType;
    }

    /**
     * phone is stored as the number as given; key and domen stay null.
     */
    public PhoneRecord(String phone, String phoneType, String hostUid, String hostType) {
        this.phoneKey = null;
        this.phoneNumber = phone;
        this.domen = null;
        this.phoneType = phoneType;
        this.hostUid = hostUid;
        this.hostType = hostType;
    }

    /**
     * Overwrites key and domen with the Phone's values, even when they are null.
     */
    public void setPhone(Phone phone) {
        this.phoneKey = phone.getPhoneKey();
        this.phoneNumber = phone.getPhoneNumber();
        this.domen = phone.getDomen();
    }

    public void setPhoneKey(String phoneKey) {
        this.phoneKey = phoneKey;
    }

    public String getPhoneKey() {
        return phoneKey;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setDomen(String domen) {
        this.domen = domen;
    }

    public String getDomen() {
        return domen;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setHostUid(String hostUid) {
        this.hostUid = hostUid;
    }

    public String getHostUid() {
        return hostUid;
    }

    public void setHostType(String hostType) {
        this.hostType = hostType;
    }

    public String getHostType() {
        return hostType;
    }
}
