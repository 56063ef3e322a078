package ru.torrobex.mobilelk.data.vcard;

/**
 * One type of a vCard tel entry, e.g. "voice" or "cell".
 */
public class UseType {
    private String type;

    public UseType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
