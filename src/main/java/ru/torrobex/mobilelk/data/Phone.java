/*
 * Realm-stored address split into a scheme prefix, a number and a domain. ParsePhone fills it; for
 * example, "Name <sip:100@host>" gives phoneKey "sip:", phoneNumber "100" and domen "@host",
 * keeping the "@".
 */
package ru.torrobex.mobilelk.data;

import io.realm.RealmObject;

public class Phone extends RealmObject {

    private String phoneKey;

    private String phoneNumber;


    private String domen;

    /**
     * Realm model classes need a public no-argument constructor; all three fields start null.
     */
    public  Phone() {
        this.phoneKey = null;
        this.phoneNumber = null;
        this.domen = null;
    }

    /**
     * Arguments are stored as given, nulls included, replacing the null defaults set just above.
     */
    public Phone(String phoneKey, String phoneNumber, String domen) {
        this.phoneKey = null;
        this.phoneNumber = null;
        this.domen = null;

        this.phoneKey = phoneKey;
        this.phoneNumber = phoneNumber;
        this.domen = domen;

    }

    public void setPhoneKey(String phoneKey) {
        this.phoneKey = phoneKey;
    }
    public String getPhoneKey() {
        return phoneKey;
    }

    public void setPhoneNumber(String phone) {
        this.phoneNumber = phone;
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

}
