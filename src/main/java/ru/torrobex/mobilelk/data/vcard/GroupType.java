package ru.torrobex.mobilelk.data.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * Group vCard: instead of an own uid it holds the uids of its members.
 */
public class GroupType extends VcardComplexType {
    private List<UidType> uids = new ArrayList<>();

    public GroupType() {

    }

    public void addUid(UidType uid) {
        uids.add(uid);
    }

    public List<UidType> getUids() {
        return uids;
    }
}
