/*
 * Mutable holder of call counters tied to a time value; the four counts start at zero and are
 * either set directly or raised one at a time. parseCallType maps a call direction code to the
 * incoming, outgoing or missed counter. allCallsCount changes only through its own setter and
 * increment.
 */
package ru.torrobex.mobilelk.data;

import ru.torrobex.mobilelk.Engine.EngineCodes;

public class CallStatsRecord {

    public CallStatsRecord() {}

    public CallStatsRecord(long time, int allCallsCount, int inCallsCount, int outCallsCount, int missCallsCount) {
        this.time = time;
        this.allCallsCount = allCallsCount;
        this.inCallsCount = inCallsCount;
        this.outCallsCount = outCallsCount;
        this.missCallsCount = missCallsCount;
    }

    private long time;
    private int allCallsCount;
    private int inCallsCount;
    private int outCallsCount;
    private int missCallsCount;

    {
        // Instance initializers run before any constructor body, so the five-argument constructor
        // overwrites these zeros.
        time = 0;
        allCallsCount = 0;
        inCallsCount = 0;
        outCallsCount = 0;
        missCallsCount = 0;
    }

    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
    public int getAllCallsCount() {
        return allCallsCount;
    }
    public void setAllCallsCount(int allCallsCount) {
        this.allCallsCount = allCallsCount;
    }
    public int getInCallsCount() {
        return inCallsCount;
    }
    public void setInCallsCount(int inCallsCount) {
        this.inCallsCount = inCallsCount;
    }
    public int getOutCallsCount() {
        return outCallsCount;
    }
    public void setOutCallsCount(int outCallsCount) {
        this.outCallsCount = outCallsCount;
    }
    public int getMissCallsCount() {
        return missCallsCount;
    }
    public void setMissCallsCount(int missCallsCount) {
        this.missCallsCount = missCallsCount;
    }

    /**
     * Plain int increment without synchronization; at Integer.MAX_VALUE it wraps to
     * Integer.MIN_VALUE.
     */
    public void incrementAllCallsCount() {
        allCallsCount++;
    }
    public void incrementInCallsCount() {
        inCallsCount++;
    }
    public void incrementOutCallsCount() {
        outCallsCount++;
    }
    public void incrementMissCallsCount() {
        missCallsCount++;
    }

    // Call types: 0 - outgoing, 1 - incoming, 2 and 3 - counted as missed
    public void parseCallType(int callType) {
        // Each call raises at most one counter, and both missed directions share missCallsCount.
        // Unknown codes change nothing. allCallsCount is never touched here, so a caller that
        // wants a total must also call incrementAllCallsCount.
        switch (callType) {
            case EngineCodes.CALL_DIRRECTION_OUT:
                incrementOutCallsCount();
                break;
            case EngineCodes.CALL_DIRRECTION_IN:
                incrementInCallsCount();
                break;
            case EngineCodes.CALL_DIRRECTION_IN_MISS:
                incrementMissCallsCount();
                break;
            case EngineCodes.CALL_DIRRECTION_OUT_MISS:
                incrementMissCallsCount();
                break;
            default:
                break;
        }
    }
}
