/*
 * Groups a phone-number pattern with contact-info holder types; the private constructor blocks
 * instances, so only static members are used.
 */
package ru.torrobex.mobilelk.data.Contacts;

import java.util.regex.Pattern;

public final class ContactSearchHelper {

    /**
     * Matches an optional leading '+' followed by digits only and captures the digits, so "+79123"
     * yields "79123" while "7 912" fails.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^(?:\\u002B)?([\\d]+)$");

    private ContactSearchHelper() {}


    public static class ContactInfo {

        // Constants
        public static final int TYPE_MOBILE = 0;
        public static final int TYPE_GROUP = 1;
        public static final int TYPE_INDIVIDUAL = 2;
        public static final int TYPE_UNKNOWN = -1;

        public int type = TYPE_UNKNOWN;
        public String username;
        public String description;
        public String cachedUri;

        public static ContactInfo EMPTY = new ContactInfo();
    }

    public static class MobileContactInfo extends ContactInfo {
        public long contactID;
        public String lookupKey;
    }
}
