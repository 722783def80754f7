/*
 * Uploads the user's own profile picture and reports the result as a string tag. The work can run
 * two ways: as an AsyncTask, where doInBackground passes its first argument on, or by calling
 * DoInBackground directly on the caller's own thread. A static lock shared by every instance lets
 * only one update run at a time across threads. onPostExecute acts on the AddContact tags only.
 * The MainActivity reference may be null, which skips analytics, the activity flag and all UI
 * work.
 */
package com.ixnovio.me.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.MainActivity;
import com.ixnovio.me.app.R;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads local profile changes. EnumUpdateType.AddContact and Image upload the profile picture;
 * any other type falls through and returns "Success" without doing anything.
 */
public class PerformUpdateAsyncTask extends AsyncTask<Constants.EnumUpdateType, Integer, String> {
	public static final String PerformUpdateAsyncTaskTag = "PerformUpdateAsyncTask";
	private static final Logger logger = LoggerFactory.getLogger(PerformUpdateAsyncTask.class);
	/**
	 * Static, so one lock serves every instance; DoInBackground blocks until any other running
	 * update releases it.
	 */
	private static ReentrantLock lockPerformUpdate = new ReentrantLock();
	
	private Context mContext = null;
	private MainActivity mMainActivity = null;
	private SharedPreferences mSharedPreferences = null;
	private Tracker mTracker = null;

	public PerformUpdateAsyncTask(Context context, Tracker tracker, MainActivity mainActivity, SharedPreferences sharedPreferences) {
		mContext = context;
		mMainActivity = mainActivity;
		mSharedPreferences = sharedPreferences;
		mTracker = tracker;
	}

	@Override
	protected String doInBackground(Constants.EnumUpdateType... params) {
		// Only the first argument is used; calling with no arguments throws
		// ArrayIndexOutOfBoundsException.
		return DoInBackground(params[0]);
	}

	/**
	 * Public so a worker can run the update synchronously without starting an AsyncTask; returns
	 * "Success", "Success_AddContact", "Fail_AddContact", "Fail_Image" or "Fail".
	 */
	public String DoInBackground(Constants.EnumUpdateType updateType) {
		// Taken before the try so the finally block only unlocks a lock this thread actually
		// holds.
		lockPerformUpdate.lock();

		logger.debug("DoInBackground(.) Invoked");

		try {
			// A null updateType makes the switch throw NullPointerException, which the outer catch
			// turns into "Fail".
			switch (updateType) {
				case AddContact:
				case Image: {
					logger.info("doInBackground: EnumUpdateType.Image");
					try {
						String selfMeAccountUsername = Helper.GetSelfMeAccountUsername(mContext);
						String selfMeAccountPassword = Helper.GetSelfMeAccountPassword(mContext);

						// For example, the username "user1" gives the content name
						// "profileImage_user1".
						String contentName = String.format("%s_%s", "profileImage", selfMeAccountUsername);

						File profileImageFile = new File(Helper.GetSelfMeProfileImagePath(mContext));

						SelfMeTransport.UploadFile(mContext, mTracker, selfMeAccountUsername, selfMeAccountPassword, profileImageFile, contentName, "png", mSharedPreferences);

						// Notice! The changed flag is cleared here, so if something goes wrong below and a new attempt is made, this change will be lost.
						Helper.SetProfileImageHasChanged(mSharedPreferences.edit(), false);

						// The analytics event goes through the activity's tracker, not mTracker,
						// so it is sent only when an activity was supplied.
						if (mMainActivity != null) {
							// For analytics
							if (mMainActivity != null) {
								// Send event for GA
								try {
									if (mMainActivity.mTracker != null) {
										mMainActivity.mTracker.send(new HitBuilders.EventBuilder()
												.setCategory("ui_action")
												.setAction("perform_update_async_action")
												.setLabel("Image")
												.build());
									}
								} catch (Exception e) {
									Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
								}
							}
						}

						if (mMainActivity != null) {
							// Keeps the activity's in-memory flag in step with the preference
							// cleared above.
							mMainActivity.mHasImageChanged = false;
						}
						// AddContact returns its own tag; Image breaks out and ends with "Success"
						// after the finally block unlocks.
						if (updateType == Constants.EnumUpdateType.AddContact) {
							return "Success_AddContact";
						}
						break;
					} catch (Exception e) {
						Helper.Error(logger, "EXCEPTION: When calling PerformUpdateAsyncTask.doInBackground - EnumUpdateType.Image", e);
						// Upload failures keep the update type in the tag, so onPostExecute can
						// tell an AddContact failure apart.
						return (updateType == Constants.EnumUpdateType.AddContact) ? "Fail_AddContact" : "Fail_Image";
					}
				}
			}
		} catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: In PerformUpdateAsyncTask.DoInBackground", e);
			return "Fail";
		} finally {
			lockPerformUpdate.unlock();
		}

		// Reached after an Image upload succeeds and for every update type the switch does not
		// list.
		return "Success";
	}

	@Override
	protected void onPostExecute(String result) {
		// Every return in DoInBackground is a non-null literal, so compareTo is safe here;
		// "Success", "Fail" and "Fail_Image" cause no UI action.
		if (result.compareTo("Success_AddContact") == 0) {
			if (mMainActivity != null) {
				Toast.makeText(mMainActivity, R.string.create_profile_contact_created_successfully, Toast.LENGTH_LONG).show();
				mMainActivity.CheckIsProfileActive();
			}
		} else if (result.compareTo("Fail_AddContact") == 0) {
			if (mMainActivity != null) {
				Toast.makeText(mMainActivity, R.string.update_profile_error, Toast.LENGTH_LONG).show();
				mMainActivity.DismissCreateAccountProgressDialog();
			}
		}
		super.onPostExecute(result);
	}
}
