/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which is not
 * served by Maven Central. Written from the money app's calls; it has only the members the app
 * uses. Nothing is sent anywhere: the objects just keep what they are given.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builders of the hit maps passed to Tracker.send. */
public final class HitBuilders {

    private HitBuilders() {
    }

    /** An event hit: category, action and label. */
    public static class EventBuilder {

        private final Map<String, String> params = new LinkedHashMap<>();

        public EventBuilder() {
        }

        public EventBuilder setCategory(String category) {
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(params);
        }
    }
}
