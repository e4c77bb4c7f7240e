/*
 * Stand-in for Google Analytics v2's Tracker (see EasyTracker): events and exceptions go to the log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    private static final String TAG = "Tracker";

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendException(String description, boolean fatal) {
        Log.i(TAG, "exception " + description + (fatal ? " (fatal)" : ""));
    }
}
