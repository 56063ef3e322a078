/*
 * Holds two shared comparators, one ordering group and contact-list pairs by group name and one
 * ordering contacts by name. Both use String.compareTo, which compares UTF-16 code values and is
 * case-sensitive, so "Zeta" sorts before "alpha"; the names must be non-null.
 */
package ru.torrobex.mobilelk.helper;

import android.util.Pair;

import java.util.Comparator;
import java.util.List;

import ru.torrobex.mobilelk.data.Contacts.ContactItemRecord;
import ru.torrobex.mobilelk.data.Contacts.GroupCard;

public class NameComparator {

    /**
     * Only the GroupCard in each pair's first slot is compared; the contact lists do not affect
     * the order.
     */
    public static Comparator<Pair<GroupCard, List<ContactItemRecord>>> groupNameComparator = new Comparator<Pair<GroupCard, List<ContactItemRecord>>>() {
        @Override
        public int compare(Pair<GroupCard, List<ContactItemRecord>> o1, Pair<GroupCard, List<ContactItemRecord>> o2) {
            String group1 = o1.first.getName();
            String group2 = o2.first.getName();
            return group1.compareTo(group2);
        }
    };

    public static Comparator<ContactItemRecord> contactNameComparator = new Comparator<ContactItemRecord>() {
        @Override
        public int compare(ContactItemRecord o1, ContactItemRecord o2) {
            String name1 = o1.getName();
            String name2 = o2.getName();
            return name1.compareTo(name2);
        }
    };
}
