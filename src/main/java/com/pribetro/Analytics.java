/*
 * Names the notification event category and its actions, and forwards events unchanged to
 * EasyTracker's tracker.
 */
package com.pribetro;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class Analytics {
	public static final String CATEGORY_NOTIFICATIONS = "notifications";
	public static final String NOTIFICATIONS_ACTION_ACCEPT = "accept";
	public static final String NOTIFICATIONS_ACTION_VIEW = "view";
	public static final String NOTIFICATIONS_ACTION_SUBSCRIBE = "subscribe";

	/**
	 * The value may be null, since it is passed through as a Long.
	 */
	public static void sendEvent(final String category, final String action, final String label, final Long value) {
		final Tracker tracker = EasyTracker.getTracker();
		tracker.sendEvent(category, action, label, value);
	}
}
