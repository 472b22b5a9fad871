package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the analytics service's tracker (com.google.analytics.tracking.android). The
 * service can't be had here, so send() records nothing and sends nothing; the connector's events
 * only reach its own log.
 */
public class EasyTracker {

    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void send(Map<String, String> params) {
    }
}
