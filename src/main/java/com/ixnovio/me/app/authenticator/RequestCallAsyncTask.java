/*
 * Runs the voice-verification request for a user name on a background thread and reports the
 * outcome back to the authenticator activity. doInBackground never throws: it returns any
 * exception from SelfMeTransport.StartVoiceVerification as its result. onPostExecute then runs on
 * the UI thread, shows an error dialog when that result is non-null, and dismisses the activity's
 * progress dialog in every case.
 */
package com.ixnovio.me.app.authenticator;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.SelfMeTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RequestCallAsyncTask extends AsyncTask<Void, Integer, Exception> {
    private static final Logger logger = LoggerFactory.getLogger(RequestCallAsyncTask.class);

    /*************************************************************************************
     * init functions
     *************************************************************************************/

    AuthenticatorActivity mAuthenticatorActivity = null;
    String mUserName = "";
    SharedPreferences mSharedPreferences = null;
    Tracker mTracker = null;

    public RequestCallAsyncTask(AuthenticatorActivity authenticatorActivity, String userName, SharedPreferences sharedPreferences) {
        super();

        mAuthenticatorActivity = authenticatorActivity;
        mUserName = userName;
        mSharedPreferences = sharedPreferences;
        // The analytics tracker is fetched once, here in the constructor on the caller's thread,
        // and later passed into the transport call.
        mTracker = Helper.GetAppTracker(authenticatorActivity);
    }

    @Override
    protected Exception doInBackground(Void... args) {
        logger.debug("doInBackground(...) Invoked");

        // Stays null on success, so a null result in onPostExecute means the verification request
        // went through.
        Exception result = null;

        try {
            SelfMeTransport.StartVoiceVerification(mAuthenticatorActivity, mTracker, mUserName, mSharedPreferences);
        } catch (Exception ex) {
            // The exception is handed back as the task result rather than thrown, because
            // doInBackground declares no checked exceptions.
            result = ex;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Exception ex) {
        logger.debug("onPostExecute(.) Invoked");

        try {
            if (ex != null) {
                // The dialog is shown before the exception is logged, so the user still sees the
                // error even if logging fails.
                mAuthenticatorActivity.ShowCreateAccountErrorDialog(R.string.error_verify_account);

                Helper.Error(logger, "EXCEPTION: Problem verifying account", ex);
            }
        } catch (Exception e) {
            Helper.Error(logger, "EXCEPTION: in onPostExecute", e);
        } finally {
            // Dismissal sits in finally so the progress dialog closes even when showing the error
            // dialog throws.
            logger.info("onPostExecute: Dismissing RequestCallAsyncTask progress dialog");
            mAuthenticatorActivity.DismissProgressDialog();
        }

        super.onPostExecute(ex);
    }
}
