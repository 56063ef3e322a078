/*
 * Pairs a uid string with a numeric id. Equality and hash code depend on the string alone.
 */
package ru.torrobex.mobilelk.data.vcard;

public class UidType {
    private String uuid;
    private long id;

    public UidType(String uid) {
        this.uuid=uid;
    }

    /**
     * Leaves uuid null, so any instance built this way equals every other null-uuid instance,
     * whatever its id.
     */
    public UidType(long id) {
        this.id=id;
    }

    public UidType(long id, String uuid) {
        this.uuid=uuid;
        this.id=id;

    }

    public String getUid() {
        return uuid;
    }

    public void setUid(String uid) {
        this.uuid = uid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UidType uidType = (UidType) o;

        return uuid != null ? uuid.equals(uidType.uuid) : uidType.uuid == null;
    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }
}
