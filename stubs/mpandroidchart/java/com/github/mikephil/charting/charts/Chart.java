// Stand-in for the MPAndroidChart library (3.0.x API), written for this app's calls only.
// The charts draw their data in onDraw without touch handling; animations just redraw.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/** Base of the chart views: data, description, offsets (dp) and the legend drawn along the bottom. */
public abstract class Chart<T extends ChartData<?>> extends View {

    private T data;
    private final Description description = new Description();
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected float extraLeft, extraTop, extraRight, extraBottom;
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(dp(10f));
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = dp(left);
        extraTop = dp(top);
        extraRight = dp(right);
        extraBottom = dp(bottom);
        invalidate();
    }

    public void animateY(int durationMillis) {
        invalidate();
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data != null)
            drawData(canvas);
    }

    protected abstract void drawData(Canvas canvas);

    /** Height the legend takes at the bottom of the view. */
    protected float legendHeight() {
        return dp(20f);
    }

    /** One row of colour squares with their labels; empty labels are skipped. */
    protected void drawLegend(Canvas canvas, List<String> labels, List<Integer> colors) {
        float size = dp(8f);
        float x = extraLeft + dp(5f);
        float y = getHeight() - extraBottom - legendHeight() / 2f;
        textPaint.setColor(0xFF000000);
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            if (label == null || label.isEmpty())
                continue;
            fillPaint.setColor(colors.get(i));
            canvas.drawRect(x, y - size / 2f, x + size, y + size / 2f, fillPaint);
            x += size + dp(4f);
            canvas.drawText(label, x, y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            x += textPaint.measureText(label) + dp(10f);
        }
    }
}
