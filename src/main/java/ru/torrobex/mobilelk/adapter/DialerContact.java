package ru.torrobex.mobilelk.adapter;

/**
 * One row of the dialer's hint list: a stored contact's name with one of its numbers, and the
 * avatar data passed on when that number is called.
 */
public class DialerContact {

    private String name;
    private String number;
    private int avatarColor;
    private String bitmapRef;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getAvatarColor() {
        return avatarColor;
    }

    public void setAvatarColor(int avatarColor) {
        this.avatarColor = avatarColor;
    }

    public String getBitmapRef() {
        return bitmapRef;
    }

    public void setBitmapRef(String bitmapRef) {
        this.bitmapRef = bitmapRef;
    }
}
