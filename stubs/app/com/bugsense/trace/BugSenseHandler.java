// Stand-in for the BugSense crash reporting SDK (com.bugsense.trace.BugSenseHandler).
// Sends nothing anywhere: initAndStartSession does nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
    public static void initAndStartSession(Context context, String apiKey) {
    }
}
