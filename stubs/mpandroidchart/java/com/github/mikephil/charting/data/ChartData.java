// Stand-in for the MPAndroidChart library (3.0.x API), written for this app's calls only.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.text.DecimalFormat;

/** What a chart draws: its data set and how value labels look (text size in dp). */
public abstract class ChartData<T extends DataSet<? extends Entry>> {

    private static final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("#,##0.0");

    private final T dataSet;
    private IValueFormatter valueFormatter;
    private float valueTextSize = 10f;
    private int valueTextColor = Color.BLACK;

    public ChartData(T dataSet) {
        this.dataSet = dataSet;
    }

    /** Only index 0 exists: the stand-in charts hold one data set. */
    public T getDataSetByIndex(int index) {
        if (index != 0)
            throw new IndexOutOfBoundsException("index " + index);
        return dataSet;
    }

    public void setValueFormatter(IValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public IValueFormatter getValueFormatter() {
        if (valueFormatter == null)
            return (value, entry, dataSetIndex, viewPortHandler) -> DEFAULT_FORMAT.format(value);
        return valueFormatter;
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
