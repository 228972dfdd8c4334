/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which is not
 * served by Maven Central. Written from the money app's calls; it has only the members the app
 * uses. Nothing is sent anywhere: the objects just keep what they are given.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/** One instance per process; hands out trackers. */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A new tracker for the configuration in the given XML resource (the resource is not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
