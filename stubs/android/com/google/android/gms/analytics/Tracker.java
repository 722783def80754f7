// Stand-in for Google Analytics' Tracker (not served by any registry here): logs each hit, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracker {
	private static final Logger logger = LoggerFactory.getLogger(Tracker.class);
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		logger.debug("Tracker {} hit: {}", mTrackingId, params);
	}
}
