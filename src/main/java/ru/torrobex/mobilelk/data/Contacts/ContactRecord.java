/*
 * Stores a contact as a Realm-persisted object, with defaults set in the no-argument constructor
 * that Realm needs to create instances. Phones and their types live in two parallel lists filled
 * by addPhones, and every stored number is normalised by parsePhone first. Setting an empty bitmap
 * link picks one of four random avatar colours instead of storing it. getOnlineStatusRes turns the
 * online status number into a status drawable.
 */
package ru.torrobex.mobilelk.data.Contacts;

import android.text.TextUtils;
import android.util.Pair;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.R;

public class ContactRecord extends RealmObject{
    private String contactType;
    private String name;
    private String email;
    //bitmap link
    private String bitmapRef;
    private int avatarColor;
    private String lookupKey;
    private String uuid;
    private String chatUid;
    private String impp;
    private RealmList<String> callTypes;
    private RealmList<String> phones;
    private RealmList<String> phonesTypes;
    //store info
    private boolean isFavorite;
    private boolean isOnlineTrack;
    //chat user status
    private int onlineStatus;
    private long updateTime;
    private boolean isHighlight;

    /**
     * Fields start as the unknown contact type, primary avatar colour, empty lists, both flags off
     * and online status 2, which getOnlineStatusRes shows as grey.
     */
    public ContactRecord(){
        setContactType(Constants.unknowContactsType);
        setName(null);
        setEmail(null);
        this.bitmapRef = null;
        setAvatarColor(R.color.colorPrimary);
        setLookupKey(null);
        setUuid(null);
        setChatUid(null);
        setImpp(null);
        this.callTypes = new RealmList<String>();
        this.phones = new RealmList<String>();
        this.phonesTypes = new RealmList<String>();
        setIsFavorite(false);
        setIsOnlineTrack(false);
        setOnlineStatus(2);
        setIsHighlitght(false);
    }

    //contact type
    public void setContactType(String contactType){
        this.contactType = contactType;
    }
    public String getContactType(){
        return contactType;
    }

    //user name
    public void setName(String name){
        this.name = name;
    }
    public String getName() {
        return name;
    }

    //user e-mail
    public void setEmail(String email){
        this.email = email;
    }
    public String getEmail() {
        return email;
    }

    //bitmap link
    public void setBitmapRef(String bitmapRef) {
        // A null or empty link leaves bitmapRef unchanged and picks a random avatar colour; only
        // non-empty text is stored.
        if (TextUtils.isEmpty(bitmapRef))
            setRandomAvatarColor();
        else
            this.bitmapRef =  bitmapRef;
    }
    public String getBitmapRef() {
        return bitmapRef;
    }
    public int getAvatarColor() { return avatarColor; }

    /**
     * Long.parseLong throws NumberFormatException, a RuntimeException, for a null or non-numeric
     * uuid, and the catch turns that into -1; for example "42" gives 42 and "abc" gives -1.
     */
    public Long getLongContactUid(){
        //if no parsable uid, return -1
        long _uid = -1;
        try{
            _uid = Long.parseLong(getUuid());
        }catch(RuntimeException exc){}
        return _uid;
    }

    //lookup key
    public void setLookupKey (String lookupKey) {
        this.lookupKey = lookupKey;
    }
    public String getLookupKey () {
        return lookupKey;
    }

    //contact uuid
    public void setUuid (String uuid) { this.uuid = uuid; }
    public String getUuid () {
        return uuid;
    }

    //chat uid
    public void setChatUid (String chatUid) { this.chatUid = chatUid; }
    public String getChatUid () {
        return chatUid;
    }

    //impp address
    public void setImpp(String impp){
        this.impp = impp;
    }
    public String getImpp(){
        return impp;
    }


    //call types
    public void addCallType(String callType) {
        getCallTypes().add(callType);

    }
    public RealmList<String> getCallTypes() {
        return callTypes;
    }

    //add phones and their types
    public void addPhones(List<Pair<String,String>> phones){
        // Each pair's first value is a phone and its second is the phone's type, and both are
        // added at the same index into phones and phonesTypes. addPhone on its own adds no type,
        // so the two lists stay aligned only when phones go through this method.
        for(int phoneIndex = 0; phoneIndex < phones.size(); phoneIndex++) {
            String phone = parsePhone(phones.get(phoneIndex).first);
            addPhone(phone);
            addPhoneType(phones.get(phoneIndex).second);
        }
    }
    //add only phone
    public void addPhone(String phone){
        getPhones().add(parsePhone(phone));

    }
    //normalization phone
    private String parsePhone (String phone) {
        // phone must be non-null, since contains is called on it; any number containing "sip" is
        // kept exactly as given, with no stripping.
        if (phone.contains( "sip")) {
            return phone;
        }
        // Hyphens and spaces are removed before standardising, so "+7 912-345" becomes "+7912345".
        String resultPhone = phone.replaceAll( "-", "" );
        resultPhone = resultPhone.replaceAll(" ", "" );
        resultPhone = PhoneStandart.makePhoneToStandart( resultPhone );
        return resultPhone;
    }
    public RealmList<String>getPhones() {
        return phones;
    }

    //phone type
    public void addPhoneType(String phoneType) { getPhonesTypes().add(phoneType); }
    public RealmList<String> getPhonesTypes() { return phonesTypes; }

    //store info
    public void setIsFavorite(boolean  isFavorite) {
        this.isFavorite = isFavorite;
    }
    public boolean isFavorite() {
        return isFavorite;
    }
    public void setIsOnlineTrack(boolean isOnlineTrack) {
        this.isOnlineTrack = isOnlineTrack;
    }
    public boolean isOnlineTrack() {
        return isOnlineTrack;
    }

    //chat user status
    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }
    public int getOnlineStatus() {
        return onlineStatus;
    }
    /**
     * Status 0 and any unlisted value, including the constructor's default 2, map to grey; 1 maps
     * to green and 3 maps to red.
     */
    public int getOnlineStatusRes() {
        int resId;
        switch (getOnlineStatus()){
            case 0:resId = R.drawable.user_status_grey; break;
            case 1:resId = R.drawable.user_status_green; break;
            case 3:resId = R.drawable.user_status_red; break;
            default: resId = R.drawable.user_status_grey; break;
        }
        return resId;
    }
    public void setRandomAvatarColor(){
        // Math.random is in [0, 1), so the product truncates to 0..3 and one case always matches;
        // for example 0.6 gives 2.4, which becomes 2 and picks blue.
        int rand = (int)(Math.random()*4);
        switch (rand) {
            case 0 : this.avatarColor = R.color.colorPrimary; break;
            case 1 : this.avatarColor = R.color.green; break;
            case 2 : this.avatarColor = R.color.blue; break;
            case 3 : this.avatarColor = R.color.orange; break;
        }
    }
    public void setAvatarColor(int color){ this.avatarColor = color; }

    //highlight flag
    public void setIsHighlitght(boolean isHighlight) {
        this.isHighlight = isHighlight;
    }
    public boolean getIsHighlight() {
        return isHighlight;
    }

}
