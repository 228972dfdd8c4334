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
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/**
 * Base of LineChart and BarChart: an x axis, a y axis on each side (both over the same value
 * range, which always includes 0) and limit lines. Drag, zoom and deceleration settings are kept
 * but not acted on.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private boolean drawGridBackground;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoomEnabled = true;
    private boolean highlightPerDragEnabled = true;
    private boolean dragDecelerationEnabled = true;
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    /** The plot area of the last draw, and the value ranges mapped onto it. */
    protected final RectF content = new RectF();
    protected float xMin;
    protected float xMax;
    protected float yMin;
    protected float yMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    public boolean isDragDecelerationEnabled() {
        return dragDecelerationEnabled;
    }

    public void setDragDecelerationEnabled(boolean enabled) {
        this.dragDecelerationEnabled = enabled;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Extra x room on each side of the entries (half a bar for bar charts). */
    protected float xPadding() {
        return 0f;
    }

    /** Draws the data sets inside {@link #content}. */
    protected abstract void drawData(Canvas canvas);

    protected float xPx(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    protected float yPx(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        computeRanges();
        XAxis xAxis = getXAxis();
        content.set(area);
        content.top += dp(8f);
        content.left += yLabelWidth(axisLeft);
        content.right -= yLabelWidth(axisRight);
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            float h = dp(xAxis.getTextSize()) * 1.6f;
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                content.bottom -= h;
            } else {
                content.top += h;
            }
        }
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        drawXAxis(canvas, xAxis);
        canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restore();
        drawLimitLines(canvas, axisLeft);
        drawLimitLines(canvas, axisRight);
    }

    private void computeRanges() {
        boolean any = false;
        float x0 = 0f, x1 = 0f, y0 = 0f, y1 = 0f;
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                if (!any) {
                    x0 = x1 = e.getX();
                    any = true;
                }
                x0 = Math.min(x0, e.getX());
                x1 = Math.max(x1, e.getX());
                y0 = Math.min(y0, e.getY());
                y1 = Math.max(y1, e.getY());
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            for (LimitLine line : axis.getLimitLines()) {
                // Limit lines widen the value range here, so each one stays in view;
                // MPAndroidChart sizes an axis from the data and any set minimum or maximum, and a
                // limit line outside that range is not shown.
                y0 = Math.min(y0, line.getLimit());
                y1 = Math.max(y1, line.getLimit());
            }
        }
        float range = y1 - y0;
        if (range == 0f) {
            range = 1f;
            y1 = y0 + 1f;
        }
        // The larger spaceTop of the two axes applies to both, and it also serves as bottom space,
        // but only when values go below 0; MPAndroidChart applies each axis's own spaceTop and
        // spaceBottom.
        float space = Math.max(axisLeft.getSpaceTop(), axisRight.getSpaceTop()) / 100f;
        y1 += range * space;
        if (y0 < 0f) {
            y0 -= range * space;
        }
        x0 -= xPadding();
        x1 += xPadding();
        if (x1 - x0 == 0f) {
            x0 -= 0.5f;
            x1 += 0.5f;
        }
        xMin = x0;
        xMax = x1;
        yMin = y0;
        yMax = y1;
    }

    private float yValue(YAxis axis, int i) {
        // Labels are spread evenly from yMin to yMax, so they fall on unrounded values (for yMin
        // 0, yMax 110 and 6 labels: 0, 22, 44, ...); MPAndroidChart picks rounded steps unless
        // label count is forced.
        return yMin + i * (yMax - yMin) / (axis.getLabelCount() - 1);
    }

    private float yLabelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return dp(4f);
        }
        textPaint.setTextSize(dp(axis.getTextSize()));
        float width = 0f;
        for (int i = 0; i < axis.getLabelCount(); i++) {
            width = Math.max(width, textPaint.measureText(axis.getFormattedLabel(yValue(axis, i))));
        }
        return width + dp(8f);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float labelX = left ? content.left - dp(4f) : content.right + dp(4f);
        for (int i = 0; i < axis.getLabelCount(); i++) {
            float value = yValue(axis, i);
            float y = yPx(value);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.rgb(220, 220, 220));
                paint.setStrokeWidth(dp(0.7f));
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                canvas.drawText(axis.getFormattedLabel(value), labelX, y + textPaint.getTextSize() / 3f, textPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(dp(1f));
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
    }

    /** One label per whole x value; a label that would overlap the previous one is skipped. */
    private void drawXAxis(Canvas canvas, XAxis axis) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean bottom = axis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        paint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float labelY = bottom ? content.bottom + textPaint.getTextSize() * 1.2f : content.top - textPaint.getTextSize() * 0.5f;
        float lastRight = Float.NEGATIVE_INFINITY;
        for (float value = (float) Math.ceil(xMin); value <= xMax; value += 1f) {
            float x = xPx(value);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.rgb(220, 220, 220));
                paint.setStrokeWidth(dp(0.7f));
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                String label = axis.getFormattedLabel(value);
                float half = textPaint.measureText(label) / 2f;
                if (!label.isEmpty() && x - half > lastRight) {
                    canvas.drawText(label, x, labelY, textPaint);
                    lastRight = x + half + dp(4f);
                }
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(dp(1f));
            float y = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    private void drawLimitLines(Canvas canvas, AxisBase axis) {
        List<LimitLine> lines = axis.getLimitLines();
        for (LimitLine line : lines) {
            if (!line.isEnabled()) {
                continue;
            }
            float y = yPx(line.getLimit());
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(dp(1f));
            canvas.drawLine(content.left, y, content.right, y, paint);
            if (line.getLabel() != null) {
                textPaint.setTextSize(dp(line.getTextSize()));
                textPaint.setColor(line.getLineColor());
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(line.getLabel(), content.right - dp(4f), y - dp(3f), textPaint);
            }
        }
    }

    /** The entry whose x is nearest the tap (ties broken by y), over all data sets. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (content.isEmpty() || !content.contains(x, y)) {
            return null;
        }
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        List<? extends IDataSet<? extends Entry>> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            for (Entry e : sets.get(i).getEntries()) {
                float dx = Math.abs(xPx(e.getX()) - x);
                float dy = Math.abs(yPx(e.getY()) - y);
                if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    best = new Highlight(e.getX(), i);
                }
            }
        }
        return best;
    }
}
