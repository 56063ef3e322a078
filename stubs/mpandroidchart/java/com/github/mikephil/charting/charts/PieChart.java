// Stand-in for the MPAndroidChart library (3.0.x API), written for this app's calls only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie chart: slices clockwise from the top in the data set's colours with a hole in the middle;
 * each slice shows its value (through the data's value formatter, in percent when asked) and its
 * entry label.
 */
public class PieChart extends Chart<PieData> {

    private static final float HOLE_RADIUS = 50f;

    private boolean usePercentValues;
    private float transparentCircleRadius = 55f;
    private int holeColor = Color.WHITE;
    private int entryLabelColor = Color.WHITE;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Values are drawn as percent of the total instead of as given. */
    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
        invalidate();
    }

    /** The stand-in does not turn on drag, so this has nothing to slow down. */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** Radius, in percent of the pie radius, of the half-transparent ring around the hole. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
        invalidate();
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
        invalidate();
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieData data = getData();
        PieDataSet set = data.getDataSetByIndex(0);
        int count = set.getEntryCount();
        float total = 0f;
        for (int i = 0; i < count; i++)
            total += set.getEntryForIndex(i).getValue();

        viewPortHandler.setContentRect(extraLeft, extraTop, getWidth() - extraRight,
                getHeight() - extraBottom - legendHeight());
        RectF content = viewPortHandler.getContentRect();
        float cx = content.centerX(), cy = content.centerY();
        float radius = Math.min(content.width(), content.height()) / 2f - dp(set.getSelectionShift());
        if (total <= 0f || radius <= 0f)
            return;

        // Slices, each made shorter by the slice space unless it is the only one.
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float gap = count > 1 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0f;
        float angle = 270f;
        for (int i = 0; i < count; i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = e.getValue() / total * 360f;
            if (sweep > gap) {
                fillPaint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle + gap / 2f, sweep - gap, true, fillPaint);
            }
            angle += sweep;
            labels.add(e.getLabel());
            colors.add(set.getColor(i));
        }

        fillPaint.setColor(holeColor);
        fillPaint.setAlpha(100);
        canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, fillPaint);
        fillPaint.setAlpha(255);
        canvas.drawCircle(cx, cy, radius * HOLE_RADIUS / 100f, fillPaint);

        // Value and entry label in the middle of each slice's ring.
        float labelRadius = radius * (1f + HOLE_RADIUS / 100f) / 2f;
        textPaint.setTextSize(dp(data.getValueTextSize()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        float lineHeight = textPaint.descent() - textPaint.ascent();
        angle = 270f;
        for (int i = 0; i < count; i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = e.getValue() / total * 360f;
            double middle = Math.toRadians(angle + sweep / 2f);
            angle += sweep;
            float x = cx + labelRadius * (float) Math.cos(middle);
            float y = cy + labelRadius * (float) Math.sin(middle);
            float value = usePercentValues ? e.getValue() / total * 100f : e.getValue();
            textPaint.setColor(data.getValueTextColor());
            canvas.drawText(data.getValueFormatter().getFormattedValue(value, e, 0, viewPortHandler), x, y, textPaint);
            if (e.getLabel() != null) {
                textPaint.setColor(entryLabelColor);
                canvas.drawText(e.getLabel(), x, y + lineHeight, textPaint);
            }
        }
        textPaint.setTextSize(dp(10f));
        drawLegend(canvas, labels, colors);
    }
}
