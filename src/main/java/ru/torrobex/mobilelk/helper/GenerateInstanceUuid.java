/*
 * Produces a new random UUID as its standard 36-character hyphenated string.
 */
package ru.torrobex.mobilelk.helper;

import java.util.UUID;

public class GenerateInstanceUuid {
    public static String generateInstanceUuid() {
        return UUID.randomUUID().toString();
    }
}
