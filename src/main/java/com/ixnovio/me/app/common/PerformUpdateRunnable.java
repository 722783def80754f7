/*
 * Runs a profile update synchronously on whatever thread executes it, with no activity attached,
 * so no UI or analytics work happens. The preferences are opened by a fixed name at construction.
 * Because DoInBackground holds the shared static lock, this run waits for any update already in
 * progress.
 */
package com.ixnovio.me.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PerformUpdateRunnable implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(PerformUpdateRunnable.class);
	Handler mHandler = null;
	Context mContext = null;
	Tracker mTracker = null;
	SharedPreferences mSharedPreferences = null;

	public PerformUpdateRunnable(Context context, Tracker gaTracker, Handler handler) {
		logger.debug("PerformUpdateRunnable(..) ctor Invoked");
		mContext = context;
		mHandler = handler;
		mTracker = gaTracker;

		mSharedPreferences = mContext.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
	}

	@Override
	public void run() {
		logger.debug("run(.) Invoked");

		// A thread may call Looper.prepare only once; running this again on the same thread throws
		// before the try block.
		Looper.prepare();

		try {
			// A null activity means no toast, analytics event or activity flag is touched.
			PerformUpdateAsyncTask performUpdateAsyncTask = new PerformUpdateAsyncTask(mContext, mTracker, null, mSharedPreferences);

			// This performs the update only for QuickDetails.
			performUpdateAsyncTask.DoInBackground(Constants.EnumUpdateType.QuickDetails);
		} catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: when calling PerformUpdateAsyncTask::DoInBackground(EnumUpdateType.QuickDetails)", e);
		} finally {
			logger.info("run: Worker thread: PerformUpdateAsyncTask::DoInBackground completed");
		}
	}
}
