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
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.List;

/**
 * Draws the slices as arcs of a ring, clockwise from the top, each with its value and label, and
 * the center text inside the ring. Taps select nothing.
 */
public class PieChart extends Chart<PieData> {

    private boolean usePercentValues;
    private int entryLabelColor = Color.WHITE;
    private CharSequence centerText = "";

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether slice values are shown as percentages of the total. */
    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
        invalidate();
    }

    public void setEntryLabelColor(int color) {
        this.entryLabelColor = color;
        invalidate();
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        this.centerText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        float radius = Math.min(area.width(), area.height()) / 2f - dp(4f);
        if (radius <= 0f) {
            return;
        }
        float cx = area.centerX();
        float cy = area.centerY();
        // The hole is always half the radius, with no transparent circle around it; the library
        // lets the hole size be set (default 50 percent) and draws that circle by default.
        float hole = radius * 0.5f;
        float ring = (radius + hole) / 2f;
        if (!data.getDataSets().isEmpty()) {
            drawSlices(canvas, data.getDataSets().get(0), cx, cy, ring, radius - hole);
        }
        drawCenterText(canvas, cx, cy, hole);
    }

    private void drawSlices(Canvas canvas, IPieDataSet set, float cx, float cy, float ring, float thickness) {
        List<PieEntry> entries = set.getEntries();
        float total = 0f;
        for (PieEntry e : entries) {
            total += Math.abs(e.getY());
        }
        if (total <= 0f) {
            return;
        }
        List<Integer> colors = set.getColors();
        RectF oval = new RectF(cx - ring, cy - ring, cx + ring, cy + ring);
        float gap = (float) Math.toDegrees(dp(set.getSliceSpace()) / ring);
        float angle = -90f;
        float textSize = dp(data.getValueTextSize());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = 360f * Math.abs(e.getY()) / total;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(thickness);
            paint.setColor(colors.isEmpty() ? set.getColor() : colors.get(i % colors.size()));
            if (sweep > gap) {
                canvas.drawArc(oval, angle + gap / 2f, sweep - gap, false, paint);
            }
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) (ring * Math.cos(middle));
            float y = cy + (float) (ring * Math.sin(middle));
            if (set.isDrawValuesEnabled()) {
                float value = usePercentValues ? Math.abs(e.getY()) / total * 100f : e.getY();
                textPaint.setColor(data.getValueTextColor());
                canvas.drawText(data.formatValue(value, e, 0), x, y, textPaint);
            }
            if (e.getLabel() != null) {
                textPaint.setColor(entryLabelColor);
                canvas.drawText(e.getLabel(), x, y + textSize * 1.2f, textPaint);
            }
            angle += sweep;
        }
    }

    private void drawCenterText(Canvas canvas, float cx, float cy, float hole) {
        int width = (int) (hole * 1.4f);
        if (centerText.length() == 0 || width <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(dp(12f));
        paint.setColor(Color.BLACK);
        StaticLayout layout = StaticLayout.Builder.obtain(centerText, 0, centerText.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();
        canvas.save();
        canvas.translate(cx - width / 2f, cy - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}
