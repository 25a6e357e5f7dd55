// Stand-in for Google Analytics for Android v2 (com.google.analytics.tracking.android.Tracker).
// Sends nothing anywhere: sendEvent does nothing.
package com.google.analytics.tracking.android;

public class Tracker {
    public void sendEvent(String category, String action, String label, Long value) {
    }
}
