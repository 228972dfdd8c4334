/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which is not
 * served by Maven Central. Written from the money app's calls; it has only the members the app
 * uses. Nothing is sent anywhere: the objects just keep what they are given.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps its flags, the last screen name and a copy of every hit it is given. */
public class Tracker {

    private final int configResId;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;
    private String screenName;
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public synchronized void enableExceptionReporting(boolean enable) {
        this.exceptionReporting = enable;
    }

    public synchronized void enableAdvertisingIdCollection(boolean enable) {
        this.advertisingIdCollection = enable;
    }

    public synchronized void enableAutoActivityTracking(boolean enable) {
        this.autoActivityTracking = enable;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        sentHits.add(params == null ? new HashMap<String, String>() : new HashMap<>(params));
    }
}
