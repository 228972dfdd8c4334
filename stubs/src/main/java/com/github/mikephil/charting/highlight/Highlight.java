/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, 3.0.x API), which is not served by
 * Maven Central. Written from the money app's calls; it has only the members the app uses, plus the
 * few accessors its own simple drawing needs.
 */
package com.github.mikephil.charting.highlight;

/** A selected entry: its x value and the index of its data set. */
public class Highlight {

    private final float x;
    private final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Highlight)) {
            return false;
        }
        Highlight h = (Highlight) o;
        return Float.compare(x, h.x) == 0 && dataSetIndex == h.dataSetIndex;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + dataSetIndex;
    }
}
