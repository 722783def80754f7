package com.ixnovio.me.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.common.Helper;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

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

	private static final Logger logger = LoggerFactory.getLogger(SMApplication.class);

	/**
	 * Configures logging from assets/logback.xml with the app's folder, so the log files land where
	 * SendLogsAsyncTask collects them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
			loggerContext.reset();
			loggerContext.putProperty("LOG_DIR", Helper.GetSelfMePath(this));
			new ContextInitializer(loggerContext).autoConfig();
		} catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: When configuring logging", e);
		}
	}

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
