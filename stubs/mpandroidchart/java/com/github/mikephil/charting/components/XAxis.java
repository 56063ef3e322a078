// Stand-in for the MPAndroidChart library (3.0.x API), written for this app's calls only.
package com.github.mikephil.charting.components;

/** The horizontal axis; its labels go above or under the bars. */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
