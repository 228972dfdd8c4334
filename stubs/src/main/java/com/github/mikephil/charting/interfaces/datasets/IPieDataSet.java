/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, 3.0.x API), which is not served by
 * Maven Central. Written from the money app's calls; it has only the members the app uses, plus the
 * few accessors its own simple drawing needs.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/** A data set drawn as pie slices, one colour per slice. */
public interface IPieDataSet extends IDataSet<PieEntry> {

    List<Integer> getColors();

    float getSliceSpace();
}
