package ru.torrobex.mobilelk.helper;

/**
 * One audio codec row: its name and its priority (0 means switched off). Ordered by priority,
 * lowest first, so a reverse-order sort lists the preferred codec first.
 */
public class CodecsInfo implements Comparable<CodecsInfo> {
    private String nameCodec;
    private Integer priority = 0;

    public void setNameCodec(String nameCodec) {
        this.nameCodec = nameCodec;
    }

    public String getNameCodec() {
        return nameCodec;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Integer getPriority() {
        return priority;
    }

    @Override
    public int compareTo(CodecsInfo other) {
        return priority.compareTo(other.priority);
    }
}
