/*
 * Keeps one Analytics tracker per TrackerName for the whole process, built on first request from
 * the ga_trackingId string and then returned on every later call.
 */
package com.caldalix.skinbetter;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application; hands each screen the Analytics tracker that it sends its screen view to.
 */
public class AppContext extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * One tracker a name, made on first use and kept.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		// Only the first call for a name builds a tracker. The method is synchronized, so two
		// threads asking at once cannot both build one for the same name.
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTrackers.put(trackerId, analytics.newTracker(getString(R.string.ga_trackingId)));
		}
		return mTrackers.get(trackerId);
	}
}
