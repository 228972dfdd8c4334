/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, 3.0.x API), which is not served by
 * Maven Central. Written from the money app's calls; it has only the members the app uses, plus the
 * few accessors its own simple drawing needs.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Draws each entry as a rectangle from 0 to its value; several sets share each x slot. */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    @Override
    protected float xPadding() {
        return 0.5f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<IBarDataSet> sets = data.getDataSets();
        if (sets.isEmpty()) {
            return;
        }
        // Each data set gets an equal share of a 0.85-wide slot, so several sets sit side by side
        // at each x; in MPAndroidChart, bars of several sets overlap at the same x unless
        // groupBars is called.
        float slot = 0.85f / sets.size();
        float zero = yPx(0f);
        textPaint.setTextSize(dp(data.getValueTextSize()));
        textPaint.setColor(data.getValueTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < sets.size(); i++) {
            IBarDataSet set = sets.get(i);
            for (BarEntry e : set.getEntries()) {
                float start = e.getX() - 0.425f + i * slot;
                float left = xPx(start);
                float right = xPx(start + slot);
                float top = Math.min(zero, yPx(e.getY()));
                float bottom = Math.max(zero, yPx(e.getY()));
                if (drawBarShadow) {
                    paint.setColor(Color.argb(30, 0, 0, 0));
                    canvas.drawRect(left, content.top, right, content.bottom, paint);
                }
                paint.setColor(set.getColor());
                canvas.drawRect(left, top, right, bottom, paint);
                if (isHighlighted(i, e.getX())) {
                    paint.setColor(Color.argb(100, 0, 0, 0));
                    canvas.drawRect(left, top, right, bottom, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    float y = drawValueAboveBar ? top - dp(3f) : top + textPaint.getTextSize() + dp(2f);
                    canvas.drawText(data.formatValue(e.getY(), e, i), (left + right) / 2f, y, textPaint);
                }
            }
        }
    }
}
