/*
 * Models one contact as an individual, adding to the shared vCard fields of VcardComplexType a
 * local numeric id, a UidType, an integer status, and favorite and status-tracking flags. equals
 * and hashCode use only the UidType. So two instances with different ids, status or flags still
 * count as the same contact when their uid strings match, which matters for hash-based collections
 * and list lookups.
 */
package ru.torrobex.mobilelk.data.vcard;

public class IndividualType extends VcardComplexType{
   private long id;
    private UidType uid;
    private int status;

    private boolean isFavorite = false;
    private boolean trackStatus = false;

    public IndividualType() {

    }

    public IndividualType(long id) {
        this.id = id;
    }
    public IndividualType(long id,String email,String fn, String impp, String kind) {
        super(email,fn,impp,kind);
        this.id=id;
    }

    public IndividualType(String email, String fn, String impp, String kind, UidType uid) {
        super(email,fn,impp,kind);
        this.uid=uid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndividualType that = (IndividualType) o;

        // Two contacts whose uid is null also compare equal. UidType.equals itself compares only
        // the uuid string.
        return uid != null ? uid.equals(that.uid) : that.uid == null;
    }

    @Override
    public int hashCode() {
        return uid != null ? uid.hashCode() : 0;
    }


    public UidType getUid() {
        return uid;
    }

    public void setUid(UidType uid) {
        this.uid = uid;
    }

    /**
     * getId and setId read and write this class's own id field. The id field of VcardComplexType
     * is never touched through an IndividualType, so the two values can differ.
     */
    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public void setStatus(int status_code) {
        status=status_code;
    }

    public int getStatus() {
        return status;
    }

    public boolean isContactFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    /***
     * method return int value of contact favorite status
     * @return 1 - it`s true
     * 0 - it`s false
     */
    public int getFavorite() {
        return isFavorite == true ?  1:0;
    }

    public void setTrackStatus(boolean trackStatus) {
        this.trackStatus = trackStatus;
    }

    public boolean isTrackStatus() {
        return trackStatus;
    }
}
