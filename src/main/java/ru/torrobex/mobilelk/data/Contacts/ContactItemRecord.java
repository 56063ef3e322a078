/*
 * Holds a contact as a plain in-memory bean: identity (id, lookup key, uuid), display data,
 * favourite and tracking flags, call types and phone/type pairs. Scalar setters overwrite their
 * field, while setCallType, setPhones and addPhone append to lists created with the object. The
 * list getters hand back those same lists, so changes made through them show up here. parsePhone
 * does not touch any field and only transforms its argument.
 */
package ru.torrobex.mobilelk.data.Contacts;

import android.util.Pair;
import android.widget.ImageView;

import io.realm.RealmList;

import java.util.List;

public class ContactItemRecord{
    private int  contactType = 0;
    private String impp = null;
    private String contactID = null;
    private String name = null;
    private String email = null;
    private boolean isFavorite = false;
    /**
     * Defaults to -1 until setTrackStatus is called, and getTrackStatus widens it to int, so -1
     * comes back as -1.
     */
    private short crystalvuStatus = -1;
    private boolean isTrack = false;
    private RealmList<String> callType = new RealmList<>();
    private String bitmapRef = null;
    private ImageView icon = null;
    private String lookupKey = null;
    private RealmList<Pair<String,String>> phones  = new RealmList<>();
    private String uuid = null;
    /**
     * Has no initializer, so it reads 0 until setUpdateTime is called.
     */
    private long updateTime;

    //contact type
    public void setContactType(int contactType){
        this.contactType = contactType;
    }
    public int getContactType(){
        return contactType;
    }

    //update time
    public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
    public long getUpdateTime() { return updateTime; }

    //impp address
    public void setImpp(String impp){
        this.impp = impp;
    }
    public String getImpp(){
        return impp;
    }

    //local lookup key
    public String getLookupKey() {
        return lookupKey;
    }
    public void setLookupKey(String lookup_key) {
        this.lookupKey = lookup_key;
    }

    //contact id
    public String getContactID() {
        return contactID;
    }
    public void setContactID(String contactID){
        this.contactID = contactID;
    }
    /**
     * contactID must hold a decimal long; null or non-numeric text makes Long.valueOf throw
     * NumberFormatException.
     */
    public long getLongContactID(){ return Long.valueOf(contactID);}

    //user name
    public String getName() {
        return name;
    }
    public void setName(String name){
        this.name = name;
    }

    //user e-mail
    public String getEmail() {
        return email;
    }
    public void setEmail(String email){
        this.email = email;
    }

    //favorite flag
    public boolean getIsFavorite() {
        return isFavorite;
    }
    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }
    /**
     * Only the value 1 gives true, so 0, 2 and -1 all give false.
     */
    public void setIsFavorite(short isFavorite) {
        this.isFavorite = isFavorite == 1;
    }

    //crystalvu status
    public void setTrackStatus(Short crystalvuStatus){
        this.crystalvuStatus = crystalvuStatus;
    }
    public int getTrackStatus() {
        return crystalvuStatus;
    }

    //track flag
    public void setIsTrackStatus(boolean trackStatus) {
        this.isTrack = trackStatus;
    }
    /**
     * Same rule as the short favourite setter: only 1 sets the flag.
     */
    public void setIsTrackStatus(short trackStatus) {
        isTrack = trackStatus == 1;
    }
    public boolean isTrackStatus() {
        return isTrack;
    }

    //call types
    public void setCallType(List<String> callType) {
        // Appends rather than replaces, so two calls with ["audio"] leave ["audio", "audio"].
        this.callType.addAll(callType);
    }
    public List<String> getCallType() {
        return callType;
    }

    //bitmap link
    public String getBitmapRef() {
        return bitmapRef;
    }
    public void setBitmapRef(String bitmapRef) {
        this.bitmapRef = bitmapRef;
    }

    //user icon
    public ImageView getIcon() {
        return icon;
    }
    public void setIcon(ImageView icon) {
        this.icon = icon;
    }

    //phones with their types
    public void addPhone(String phone, String type){
        phones.add(new Pair<String, String>(phone, type));
    }
    /**
     * Appends each pair in order to the existing list without clearing it first.
     */
    public void setPhones(List<Pair<String,String>> phones){
        for(int i = 0; i < phones.size(); i++){
            this.phones.add(phones.get(i));
        }
    }
    public List<Pair<String,String>> getPhones(){
        return phones;
    }

    //contact uuid
    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    //strips sip:/tel: prefixes, angle brackets and domain part from a phone
    public String parsePhone (String phone) {
        String resultPhone;
        // Splits on a space followed by '<', so a "Name <uri>" form keeps only the part after the
        // first such break, and text without it is used whole.
        String[] sipEmail = phone.split( " <");
        if (sipEmail.length > 1)
            resultPhone = sipEmail[1];
        else
            resultPhone = sipEmail[0];
        resultPhone = resultPhone.replaceAll( "sip:", "");
        resultPhone = resultPhone.replaceAll( "tel:", "");
        resultPhone = resultPhone.replaceAll(">", "");
        resultPhone = resultPhone.replaceAll( "<", "");
        // Worked example: "John <sip:1234@host>" splits to "sip:1234@host>", loses "sip:" and ">"
        // to give "1234@host", and the '@' at index 4 cuts it to "1234".
        int domenIndex = resultPhone.indexOf("@");
        // An '@' at index 0 stays in place, since only a positive index cuts the string.
        if ( domenIndex > 0 )
            resultPhone = resultPhone.substring(0, domenIndex);

        return resultPhone;
    }
 }
