// Stand-in for the MPAndroidChart library (3.0.x API), written for this app's calls only.
package com.github.mikephil.charting.animation;

public class Easing {

    /** Named easing curves; the stand-in charts do not animate, so the curve is only passed along. */
    public enum EasingOption {
        EaseInOutCubic
    }
}
