/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, 3.0.x API), which is not served by
 * Maven Central. Written from the money app's calls; it has only the members the app uses, plus the
 * few accessors its own simple drawing needs.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Points joined by a line. The circle colour getters/setters are written so that the app's
 * {@code set.circleColor = ...} and {@code set.circleColorHole = ...} compile.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public enum Mode {
        LINEAR, CUBIC_BEZIER
    }

    private Mode mode = Mode.LINEAR;
    private float circleRadius = 4f;
    private int circleColor = Color.rgb(64, 128, 192);
    private int circleColorHole = Color.WHITE;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(float radius) {
        this.circleRadius = radius;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    @Override
    public int getCircleColorHole() {
        return circleColorHole;
    }

    public void setCircleColorHole(int color) {
        this.circleColorHole = color;
    }
}
