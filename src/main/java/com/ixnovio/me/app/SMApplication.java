package com.ixnovio.me.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class SMApplication extends Application {
	public static int GENERAL_TRACKER = 0;

	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg:
						// roll-up tracking.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a
							// company.
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	private static final String PROPERTY_ID = "UA-00000000-0";

	/**
	 * Synchronized so concurrent callers cannot build two trackers for the same name; each name
	 * gets one tracker, created on first request and reused after.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// APP_TRACKER and GLOBAL_TRACKER come from XML configs; any other name,
			// ECOMMERCE_TRACKER here, is built from PROPERTY_ID.
			Tracker tracker = (trackerId == TrackerName.APP_TRACKER) ? analytics
					.newTracker(R.xml.app_tracker)
					: (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics
							.newTracker(R.xml.global_tracker) : analytics
							.newTracker(PROPERTY_ID);

			mTrackers.put(trackerId, tracker);
		}
		return mTrackers.get(trackerId);
	}
}
