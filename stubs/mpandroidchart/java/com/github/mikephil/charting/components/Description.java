// Stand-in for the MPAndroidChart library (3.0.x API), written for this app's calls only.
package com.github.mikephil.charting.components;

/** The chart's description label; the stand-in charts draw none, so it is never shown. */
public class Description {

    /** The app only turns it off, which is how the stand-in charts always draw. */
    public void setEnabled(boolean enabled) {
    }
}
