/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, 3.0.x API), which is not served by
 * Maven Central. Written from the money app's calls; it has only the members the app uses, plus the
 * few accessors its own simple drawing needs.
 */
package com.github.mikephil.charting.components;

/** The chart's description. The app only switches it off or replaces it with null. */
public class Description extends ComponentBase {

    public Description() {
    }
}
