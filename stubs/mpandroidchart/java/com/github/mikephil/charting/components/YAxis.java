// Stand-in for the MPAndroidChart library (3.0.x API), written for this app's calls only.
package com.github.mikephil.charting.components;

/** A vertical axis (left or right side of a bar chart). */
public class YAxis extends AxisBase {

    private boolean startAtZero;

    /** When true the axis starts at 0 even if every value is above it. */
    @Deprecated
    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public boolean isStartAtZero() {
        return startAtZero;
    }
}
