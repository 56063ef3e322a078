/*
 * Two static comparators that order by name ascending with String.compareTo, which is
 * case-sensitive and compares character codes, so "b" sorts after "Z".
 */
package ru.torrobex.mobilelk.data.Contacts;

import android.util.Pair;

import java.util.Comparator;
import java.util.List;

public class NameComparator {
    /**
     * Orders group/contact-list pairs by the group card's name.
     */
    public static Comparator<Pair<GroupCard, List<ContactRecord>>> groupNameComparator = new Comparator<Pair<GroupCard, List<ContactRecord>>>() {
        @Override
        public int compare(Pair<GroupCard, List<ContactRecord>> folder1, Pair<GroupCard, List<ContactRecord>> folder2) {
            String name1 = folder1.first.getName();
            String name2 = folder2.first.getName();

            //ascending order
            return name1.compareTo(name2);
        }
    };

    /**
     * A null name on either record throws NullPointerException.
     */
    public static Comparator<ContactRecord> contactNameComparator = new Comparator<ContactRecord>() {
        @Override
        public int compare(ContactRecord contact1, ContactRecord contact2) {
            String name1 = contact1.getName();
            String name2 = contact2.getName();

            //ascending order
            return name1.compareTo(name2);
        }
    };
}
