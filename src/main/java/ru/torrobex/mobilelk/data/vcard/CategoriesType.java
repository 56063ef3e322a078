/*
 * Keeps one category string, set only in the constructor; null is stored as given.
 */
package ru.torrobex.mobilelk.data.vcard;

/**
 * One vCard category, e.g. "ATC".
 */
public class CategoriesType {
    private String category;

    public CategoriesType(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
