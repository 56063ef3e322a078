package ru.torrobex.mobilelk.data;

/**
 * State of one row in the ringtone list: its name, whether it is the chosen ringtone and whether
 * its preview is playing.
 */
public class Ringtone {
    private String name;
    private boolean isSelected;
    private boolean isPlay;

    public Ringtone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean getIsPlay() {
        return isPlay;
    }

    public void setIsPlay(boolean isPlay) {
        this.isPlay = isPlay;
    }
}
