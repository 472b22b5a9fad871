package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's hit builder (com.google.analytics.tracking.android): it
 * puts an event's fields into the map that EasyTracker.send() takes. Fields that are null are left
 * out.
 */
public class MapBuilder {

    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.set("category", category);
        builder.set("action", action);
        builder.set("label", label);
        builder.set("value", value != null ? value.toString() : null);
        return builder;
    }

    private void set(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
