/*
 * Holds one phone number entry: a URI, a preference value, a numeric id and a use-type list
 * created on first add.
 */
package ru.torrobex.mobilelk.data.vcard;

import java.util.ArrayList;
import java.util.List;

public class NumberType {

    private int pref;
    private String uri;
    /**
     * Stays null until the first addUseType call, so getUseType returns null, not an empty list,
     * for a number with no use types.
     */
    private List<UseType> useTypes = null;
    private long id;

    public NumberType() {

    }

    public NumberType(int pref, String uri) {
        this.pref = pref;
        this.uri = uri;
    }

    public NumberType(long num_id) {
        this.id=num_id;
    }

    public int getPref() {
        return pref;
    }

    public String getUri() {
        return uri;
    }

    public void setPref(int pref) {
        this.pref = pref;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void addUseType(UseType useType) {
        if(useTypes == null)useTypes = new ArrayList<>();
        useTypes.add(useType);
    }

    public void addUseType(List<UseType> useTypes){
        if(this.useTypes == null)this.useTypes = new ArrayList<>();
        // ArrayList.addAll throws NullPointerException if the passed list is null. Entries are
        // appended, so duplicates are kept.
        this.useTypes.addAll(useTypes);
    }

    public List<UseType> getUseType() {
        return useTypes;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
