/*
 * Deletes any earlier log archive, zips every ".log" file in the app directory and uploads the zip
 * when one was written. Errors are returned rather than thrown, so onPostExecute on the UI thread
 * chooses the toast: a null result means success. When no zip file exists after compression, the
 * upload is skipped and success is still reported.
 */
package com.ixnovio.me.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.R;

import java.io.File;
import java.io.FilenameFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compresses the app's log files into a zip file and uploads it.
 */

public class SendLogsAsyncTask extends AsyncTask<Void, Integer, Exception> {

	private static final Logger logger = LoggerFactory.getLogger(SendLogsAsyncTask.class);

	Context mContext = null;
	Tracker mTracker = null;
	private SharedPreferences mSharedPreferences = null;
	
	public SendLogsAsyncTask(Context context, Tracker gaTracker, SharedPreferences sharedPreferences) {
		mContext = context;
		mSharedPreferences = sharedPreferences;
		mTracker = gaTracker;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		logger.debug("doInBackground(...) Invoked");
		File zipFile = null;
		// Starts empty so the delete error message below has a value even if the path lookup
		// throws.
		String zipFilePath = "";
		
		try {
			// Inner try: failing to delete the old zip is only logged, and the task carries on.
			try {
				zipFilePath = Helper.GetLogsZipFilePath(mContext);
				// Delete previous zip file
				zipFile = new File(zipFilePath);
				if (zipFile.exists()) {
					zipFile.delete();
				}
			} catch (Exception e) {
				Helper.Error(logger, String.format("EXCEPTION: When trying to delete '%s'", zipFilePath), e);
			}
			
			String selfMePath = Helper.GetSelfMePath(mContext);
			File selfMeDirectory = new File(selfMePath);
			FilenameFilter textFilter = new FilenameFilter() {
			    public boolean accept(File dir, String name) {
			       if (name.endsWith(".log")) {
			          return true;
			       } else {
			          return false;
			       }
			    }
			};
			// File.list returns null if the path is not a readable directory; the loop below then
			// throws and the exception is returned as a failure.
			String[] logFileNames = selfMeDirectory.list(textFilter);
			
			for (int i=0; i<logFileNames.length; i++) {
				// Names are joined with no separator, so selfMePath must end with one, e.g.
				// "/dir/" + "app.log".
				logFileNames[i] = selfMePath + logFileNames[i];
			}
			
			Compress selfMeLogFilesCompress = new Compress(logFileNames, zipFilePath);
			selfMeLogFilesCompress.Run();
			
			// zipFile stays null if the path lookup above failed, so this check then throws and
			// the task fails.
			if (zipFile.exists()) {
				String selfMeAccountUsername = Helper.GetSelfMeAccountUsername(mContext);
        		String selfMeAccountPassword = Helper.GetSelfMeAccountPassword(mContext);
        		
        		String contentName = String.format("%s_%s", "selfmeLogs", selfMeAccountUsername);

        		SelfMeTransport.UploadFile(mContext, mTracker, selfMeAccountUsername, selfMeAccountPassword, zipFile, contentName, "zip", mSharedPreferences);

			}
			
		} catch (Exception e) {
			// Returned rather than thrown so onPostExecute gets it and shows the failure toast.
			return e;
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Exception result) {
		logger.debug("onPostExecute(.) Invoked");
		try {
			if (result == null) {
				Toast.makeText(mContext, R.string.send_logs_success, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, R.string.send_logs_fail, Toast.LENGTH_LONG).show();
				Helper.Error(logger, "EXCEPTION: When compressing and sending logs", result);
			}
		} catch (Exception e) {
			Toast.makeText(mContext, R.string.send_logs_fail, Toast.LENGTH_LONG).show();
			Helper.Error(logger, "EXCEPTION: in onPostExecute", e);
		}
		super.onPostExecute(result);
	}

}
