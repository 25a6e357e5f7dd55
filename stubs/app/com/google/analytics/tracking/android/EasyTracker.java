// Stand-in for Google Analytics for Android v2 (com.google.analytics.tracking.android.EasyTracker).
// Sends nothing anywhere: activityStart/activityStop do nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
    private static EasyTracker instance;

    public static EasyTracker getInstance() {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
