/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves. The analytics service
 * can't be had here: the tracker it hands out only writes the app's events to the log.
 */
package com.google.analytics.tracking.android;

public class EasyTracker {

    private static final Tracker sTracker = new Tracker();

    public static Tracker getTracker() {
        return sTracker;
    }
}
