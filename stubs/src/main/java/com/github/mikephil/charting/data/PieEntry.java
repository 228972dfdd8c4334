/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, 3.0.x API), which is not served by
 * Maven Central. Written from the money app's calls; it has only the members the app uses, plus the
 * few accessors its own simple drawing needs.
 */
package com.github.mikephil.charting.data;

/** One slice: its value (kept as y) and its label. */
public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label) {
        super(0f, value, null);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
