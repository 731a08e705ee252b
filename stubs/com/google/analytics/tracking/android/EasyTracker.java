/*
 * Stand-in for the Google Analytics v3 SDK's EasyTracker, which no registry serves. It is not the
 * analytics service: it only counts the activities in view and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private int activitiesInView;

	/**
	 * The context is ignored and one shared instance is always returned, whereas the SDK's
	 * getInstance also uses the context to load its settings.
	 */
	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
		activitiesInView++;
	}

	public void activityStop(Activity activity) {
		activitiesInView--;
	}
}
