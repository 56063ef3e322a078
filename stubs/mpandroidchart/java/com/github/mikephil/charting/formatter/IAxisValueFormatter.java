// Stand-in for the MPAndroidChart library (3.0.x API), written for this app's calls only.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns an axis value into the label drawn beside the axis. */
public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
