/*
 * Rewrites 11-digit numbers starting with 8 into +7 form: "89001234567" becomes "+79001234567".
 */
package ru.torrobex.mobilelk.data.Contacts;

public class PhoneStandart {

    private static String numbers = "1234567890";

    public static String makePhoneToStandart(String inputPhone) {
        // Any other length, an "@", a non-digit such as "8-900-123-45-6", or a null input that
        // throws here, leaves the number unconverted.
        if (!inputPhone.startsWith("8") || inputPhone.length() != 11 || inputPhone.contains("@"))
            return inputPhone;

        for (char ch : inputPhone.toCharArray()) {
            if (!numbers.contains(ch + ""))
                return inputPhone;
        }

        return "+7" + inputPhone.substring(1);
    }
}
