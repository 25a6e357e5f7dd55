// Stand-in for Google Analytics for Android v2 (com.google.analytics.tracking.android.GoogleAnalytics).
// Sends nothing anywhere: it only hands out trackers that do nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker();
    }
}
