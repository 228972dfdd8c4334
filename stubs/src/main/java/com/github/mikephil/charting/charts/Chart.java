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
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Base of the three chart views. It keeps the data and settings it is given, draws the no-data
 * text or the legend, and leaves the plot to the subclass. A tap selects the entry nearest to it
 * (tapping the selected entry again, or a spot with no entry, clears the selection) and tells the
 * listener. Animations are not played: the chart is simply redrawn.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T data;

    private Description description = new Description();
    private String noDataText = "No data";
    private boolean touchEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private OnChartValueSelectedListener selectionListener;
    private Highlight[] highlighted;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public T getData() {
        return data;
    }

    /** Replaces the data and clears the selection, without telling the listener. */
    public void setData(T data) {
        this.data = data;
        this.highlighted = null;
        invalidate();
    }

    /** Sets the selection; null or an empty array clears it. The listener is not told. */
    public void highlightValues(Highlight[] highs) {
        this.highlighted = (highs == null || highs.length == 0) ? null : highs.clone();
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Redraws at once; the stand-in does not animate. */
    public void animateX(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    /** Redraws at once; the stand-in does not animate. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /** Whether the entry at {@code x} of data set {@code dataSetIndex} is selected. */
    protected boolean isHighlighted(int dataSetIndex, float x) {
        if (highlighted == null) {
            return false;
        }
        for (Highlight h : highlighted) {
            if (h != null && h.getDataSetIndex() == dataSetIndex && Float.compare(h.getX(), x) == 0) {
                return true;
            }
        }
        return false;
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Draws the plot inside {@code area} (the view minus its padding and the legend). */
    protected abstract void drawChart(Canvas canvas, RectF area);

    /** The entry nearest to a tap, or null when there is none. */
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF area = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (data == null) {
            if (noDataText != null && !noDataText.isEmpty()) {
                textPaint.setColor(Color.rgb(247, 189, 51));
                textPaint.setTextSize(dp(12f));
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, area.centerX(), area.centerY(), textPaint);
            }
            return;
        }
        area.bottom -= drawLegend(canvas, area);
        drawChart(canvas, area);
    }

    /** Draws the legend along the bottom of {@code area}; returns the height it took. */
    private float drawLegend(Canvas canvas, RectF area) {
        List<? extends IDataSet<? extends Entry>> sets = data.getDataSets();
        if (!legend.isEnabled() || sets.isEmpty()) {
            return 0f;
        }
        float size = dp(legend.getTextSize());
        float height = size * 1.8f;
        float baseline = area.bottom - size * 0.5f;
        float markerSize = size * 0.8f;
        float x = area.left;
        textPaint.setTextSize(size);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.BLACK);
        for (IDataSet<? extends Entry> set : sets) {
            paint.setColor(set.getColor());
            float markerMiddle = baseline - size * 0.35f;
            if (legend.getForm() == Legend.LegendForm.LINE) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2f));
                canvas.drawLine(x, markerMiddle, x + markerSize * 1.5f, markerMiddle, paint);
                x += markerSize * 1.5f;
            } else {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, markerMiddle - markerSize / 2, x + markerSize, markerMiddle + markerSize / 2, paint);
                x += markerSize;
            }
            x += size * 0.4f;
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, baseline, textPaint);
            x += textPaint.measureText(label) + size;
        }
        return height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            if (highlightPerTapEnabled && data != null) {
                onTap(event.getX(), event.getY());
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void onTap(float x, float y) {
        Highlight h = getHighlightByTouchPoint(x, y);
        Entry e = h == null ? null : data.getEntryForHighlight(h);
        if (e == null || (highlighted != null && h.equals(highlighted[0]))) {
            highlightValues(null);
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
        } else {
            highlightValues(new Highlight[]{h});
            if (selectionListener != null) {
                selectionListener.onValueSelected(e, h);
            }
        }
    }
}
