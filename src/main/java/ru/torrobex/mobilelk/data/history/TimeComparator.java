package ru.torrobex.mobilelk.data.history;

import java.util.Comparator;

/**
 * Orders call history newest first. Equal start times keep their incoming order in a stable sort.
 */
public class TimeComparator implements Comparator<CallHistoryRecord> {

    public static final Comparator<CallHistoryRecord> historyTimeComparator = new TimeComparator();

    @Override
    public int compare(CallHistoryRecord o, CallHistoryRecord o2) {
        return Long.compare(o2.getStartTime(), o.getStartTime());
    }
}
