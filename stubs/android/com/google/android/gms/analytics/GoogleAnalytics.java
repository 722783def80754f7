// Stand-in for Google Analytics (not served by any registry here): makes trackers that send nothing
// anywhere and only log their hits.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance = null;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/**
	 * The resource id itself serves as the tracking id.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker(String.valueOf(configResId));
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
