// Stand-in for the MPAndroidChart library (3.0.x API), written for this app's calls only.
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(dataSet);
    }
}
