// Stand-in for the MPAndroidChart library (3.0.x API), written for this app's calls only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Bar chart: one bar per entry at its x, stacked values drawn bottom-up in the data set's colours,
 * x labels from the x axis formatter, y labels on both sides from the axis formatters.
 */
public class BarChart extends Chart<BarData> {

    private static final float BAR_WIDTH = 0.85f;
    private static final int Y_LABEL_COUNT = 6;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint gridPaint = new Paint();

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(0xFFDDDDDD);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    protected void drawData(Canvas canvas) {
        BarDataSet set = getData().getDataSetByIndex(0);
        int count = set.getEntryCount();
        if (count == 0)
            return;

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            BarEntry e = set.getEntryForIndex(i);
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            minY = Math.min(minY, e.getY());
            maxY = Math.max(maxY, e.getY());
        }
        if (axisLeft.isStartAtZero())
            minY = Math.min(0f, minY);
        if (maxY <= minY)
            maxY = minY + 1f;
        float step = niceStep((maxY - minY) * 1.1f / (Y_LABEL_COUNT - 1));
        minY = (float) Math.floor(minY / step) * step;
        int steps = (int) Math.ceil((maxY + (maxY - minY) * 0.1f - minY) / step);
        maxY = minY + steps * step;

        // Room for the y labels on both sides and the x labels above or below.
        float labelWidth = 0f;
        for (int k = 0; k <= steps; k++)
            labelWidth = Math.max(labelWidth, Math.max(
                    textPaint.measureText(axisLeft.getValueFormatter().getFormattedValue(minY + k * step, axisLeft)),
                    textPaint.measureText(axisRight.getValueFormatter().getFormattedValue(minY + k * step, axisRight))));
        float labelHeight = textPaint.descent() - textPaint.ascent();
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        viewPortHandler.setContentRect(
                extraLeft + labelWidth + dp(6f),
                extraTop + labelHeight / 2f + dp(2f) + (bottom ? 0f : labelHeight + dp(4f)),
                getWidth() - extraRight - labelWidth - dp(6f),
                getHeight() - extraBottom - legendHeight() - (bottom ? labelHeight + dp(4f) : 0f));
        RectF content = viewPortHandler.getContentRect();
        float xFrom = minX - BAR_WIDTH / 2f, xTo = maxX + BAR_WIDTH / 2f;
        float xScale = content.width() / (xTo - xFrom);
        float yScale = content.height() / (maxY - minY);

        // Grid lines and y labels.
        for (int k = 0; k <= steps; k++) {
            float v = minY + k * step;
            float y = content.bottom - (v - minY) * yScale;
            canvas.drawLine(content.left, y, content.right, y, gridPaint);
            float baseline = y - (textPaint.ascent() + textPaint.descent()) / 2f;
            textPaint.setColor(0xFF000000);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(v, axisLeft), content.left - dp(4f), baseline, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(axisRight.getValueFormatter().getFormattedValue(v, axisRight), content.right + dp(4f), baseline, textPaint);
        }

        // Bars, each stack drawn from 0 upward (negative values downward) and cut at the content
        // edges, and their x labels.
        textPaint.setTextAlign(Paint.Align.CENTER);
        int stackSize = 1;
        // Bars get no value text above them in this stub, unlike MPAndroidChart, whose bar charts
        // draw each entry's value by default.
        for (int i = 0; i < count; i++) {
            BarEntry e = set.getEntryForIndex(i);
            float[] vals = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
            stackSize = Math.max(stackSize, vals.length);
            float left = content.left + (e.getX() - BAR_WIDTH / 2f - xFrom) * xScale;
            float right = left + BAR_WIDTH * xScale;
            float pos = 0f, neg = 0f;
            for (int j = 0; j < vals.length; j++) {
                float from = vals[j] >= 0f ? pos : neg;
                float to = from + vals[j];
                if (vals[j] >= 0f) pos = to; else neg = to;
                fillPaint.setColor(set.getColor(j));
                float top = content.bottom - (Math.max(from, to) - minY) * yScale;
                float low = content.bottom - (Math.min(from, to) - minY) * yScale;
                canvas.drawRect(left, Math.max(top, content.top), right, Math.min(low, content.bottom), fillPaint);
            }
            // This stub puts one x label under (or over) every bar, while MPAndroidChart spaces
            // its x labels by the axis label count rather than by entry.
            String label = xAxis.getValueFormatter().getFormattedValue(e.getX(), xAxis);
            float y = bottom ? content.bottom + dp(4f) - textPaint.ascent() : content.top - dp(4f) - textPaint.descent();
            canvas.drawText(label, (left + right) / 2f, y, textPaint);
        }

        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        String[] stackLabels = set.getStackLabels();
        for (int j = 0; j < stackSize; j++) {
            labels.add(stackSize > 1 && j < stackLabels.length ? stackLabels[j] : set.getLabel());
            colors.add(set.getColor(j));
        }
        drawLegend(canvas, labels, colors);
    }

    /** 1, 2, 5 or 10 times a power of ten, at least the given step. */
    private static float niceStep(float rough) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double fraction = rough / magnitude;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return (float) (nice * magnitude);
    }
}
