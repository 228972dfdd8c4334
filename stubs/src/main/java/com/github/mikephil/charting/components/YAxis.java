/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, 3.0.x API), which is not served by
 * Maven Central. Written from the money app's calls; it has only the members the app uses, plus the
 * few accessors its own simple drawing needs.
 */
package com.github.mikephil.charting.components;

/** A vertical axis (a chart has one on each side). */
public class YAxis extends AxisBase {

    /** Room left above the highest value, in percent of the value range. */
    private float spaceTop = 10f;

    public YAxis() {
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }
}
