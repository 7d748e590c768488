/*
 * Keeps the app's analytics Trackers in one map keyed by TrackerName, so every caller asking for
 * the same name shares one instance.
 */
package com.velriza.my5;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class My5Application extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * One analytics Tracker for each name, made on first use.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		// Check and put both run under the method's lock, so two threads cannot each create a
		// tracker for one name.
		if (!mTrackers.containsKey(trackerId))
			mTrackers.put(trackerId, new Tracker());
		return mTrackers.get(trackerId);
	}
}
