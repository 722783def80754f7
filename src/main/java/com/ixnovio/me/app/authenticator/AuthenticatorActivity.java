/*
 * Drives sign-up as two background steps, each started by a button click behind a progress dialog
 * that the step's onPostExecute dismisses. The normalised number from the first step is held in
 * mUserName and reused by the code check, by the call request and as the account name. The stored
 * profile state moves to NotVerified after the first step and to NotFirstUpdate once the account
 * exists.
 */
package com.ixnovio.me.app.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.common.Constants;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.ResponseObject;
import com.ixnovio.me.app.common.SelfMeTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sign-up screen. The user enters the phone number, the server sends a code (or calls, through
 * "call me"), and the code is exchanged for the account password. The account is then created and
 * the screen finishes with RESULT_OK; Back finishes with RESULT_CANCELED.
 */
public class AuthenticatorActivity extends Activity
{
	private static final Logger logger = LoggerFactory.getLogger(AuthenticatorActivity.class);

	private static final String ACCOUNT_TYPE = "com.ixnovio.me.app";

	Tracker mTracker = null;
	/**
	 * Created with the activity, so it is bound to the UI thread's looper; Helper.ErrorMessage
	 * posts its dialogs through it.
	 */
	Handler mHandler = new Handler();
	SharedPreferences mSharedPreferences = null;
	ProgressDialog mProgressDialog = null;

	EditText mEditTextNumber = null;
	EditText mEditTextCode = null;
	View mLayoutCode = null;

	// The number in the server's form, set once the profile was created.
	String mUserName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mTracker = Helper.GetAppTracker(this);
		logger.debug("onCreate(.) Invoked");

		setContentView(R.layout.activity_authenticator);

		mSharedPreferences = getSharedPreferences("SelfMeSharedPreferences", MODE_PRIVATE);

		mEditTextNumber = (EditText) findViewById(R.id.authenticator_edittext_number);
		mEditTextCode = (EditText) findViewById(R.id.authenticator_edittext_code);
		mLayoutCode = findViewById(R.id.authenticator_linearlayout_code);

		Helper.setTypeface(this, (TextView) findViewById(R.id.authenticator_textview_message), Helper.FontTypeEnum.normalFont);
		Helper.setTypeface(this, mEditTextNumber, Helper.FontTypeEnum.normalFont);
		Helper.setTypeface(this, mEditTextCode, Helper.FontTypeEnum.normalFont);

		// All three buttons share one listener, which dispatches on the view id.
		int[] buttonIds = { R.id.authenticator_button_send_number, R.id.authenticator_button_verify_code, R.id.authenticator_button_call_me };
		for (int buttonId : buttonIds)
		{
			Button button = (Button) findViewById(buttonId);
			Helper.setTypeface(this, button, Helper.FontTypeEnum.boldFont);
			button.setOnClickListener(onClickListener);
		}
	}

	@Override
	protected void onDestroy()
	{
		logger.debug("onDestroy() Invoked");
		// Dismissing here keeps a dialog that is still showing from leaking its window when the
		// activity is destroyed in the middle of a request.
		DismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		logger.debug("onBackPressed() Invoked");
		// The caller gets RESULT_CANCELED even when a profile was already created but the code was
		// never verified.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.authenticator_button_send_number:
				{
					logger.info("onClick: authenticator_button_send_number");
					String number = mEditTextNumber.getText().toString().trim();
					// Empty input is rejected before any request is made; anything else is left to
					// GetSearchNumber to judge.
					if (number.length() == 0)
					{
						ShowCreateAccountErrorDialog(R.string.authenticator_error_number);
						break;
					}
					// The dialog cannot be cancelled, so the user cannot start a second request
					// until the task's onPostExecute dismisses it.
					ShowProgressDialog();
					new CreateProfileAsyncTask().execute(number);
					break;
				}
				case R.id.authenticator_button_verify_code:
				{
					logger.info("onClick: authenticator_button_verify_code");
					String code = mEditTextCode.getText().toString().trim();
					if (code.length() == 0)
					{
						ShowCreateAccountErrorDialog(R.string.authenticator_error_code);
						break;
					}
					ShowProgressDialog();
					new VerifyCodeAsyncTask().execute(code);
					break;
				}
				case R.id.authenticator_button_call_me:
				{
					logger.info("onClick: authenticator_button_call_me");
					ShowProgressDialog();
					new RequestCallAsyncTask(AuthenticatorActivity.this, mUserName, mSharedPreferences).execute();
					break;
				}
			}
		}
	};

	/**
	 * Normalises the number and asks the server to create the profile and send the code. The result
	 * is 0 on success, else the message to show.
	 */
	private class CreateProfileAsyncTask extends AsyncTask<String, Void, Integer>
	{
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs only
		 * after doInBackground has returned.
		 */
		String mNumber = null;

		@Override
		protected Integer doInBackground(String... params)
		{
			// result is moved ahead before each step, so an exception keeps the message of the
			// step that failed. A null or invalid number keeps the number error, a throwing
			// CreateProfile keeps the create-profile error, and 0 is set only after CreateProfile
			// returns.
			int result = R.string.authenticator_error_number;
			try
			{
				mNumber = Helper.GetSearchNumber(AuthenticatorActivity.this, params[0], mSharedPreferences);
				if (mNumber != null)
				{
					result = R.string.authenticator_error_create_profile;
					SelfMeTransport.CreateProfile(AuthenticatorActivity.this, mTracker, mNumber, mSharedPreferences);
					result = 0;
				}
			}
			catch (Exception e)
			{
				Helper.Error(logger, "EXCEPTION: When creating the profile", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			DismissProgressDialog();
			if (result != 0)
			{
				ShowCreateAccountErrorDialog(result);
				return;
			}

			// Only a successful step reaches this line, so mUserName holds only a number whose
			// profile creation did not throw.
			mUserName = mNumber;
			Helper.SetProfileState(mSharedPreferences.edit(), Constants.ProfileStateEnum.NotVerified);
			// Locks the number so the code is checked against the number the profile was created
			// for.
			mEditTextNumber.setEnabled(false);
			mLayoutCode.setVisibility(View.VISIBLE);
			mEditTextCode.requestFocus();
		}
	}

	/**
	 * Exchanges the code for the password and creates the account with it. The result is 0 on
	 * success, else the message to show.
	 */
	private class VerifyCodeAsyncTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... params)
		{
			// Stays the code error when the response or its password is null, or when the call
			// throws.
			int result = R.string.authenticator_error_code;
			try
			{
				ResponseObject response = SelfMeTransport.VerifySMSCode(AuthenticatorActivity.this, mTracker, mUserName, params[0], mSharedPreferences);
				if (response != null && response.password != null)
				{
					Account account = new Account(mUserName, ACCOUNT_TYPE);
					// addAccountExplicitly returns false when the account cannot be added, for
					// example when one with this name and type already exists. That case maps to
					// the account error instead of the code error.
					if (AccountManager.get(AuthenticatorActivity.this).addAccountExplicitly(account, response.password, null))
					{
						// Turns on automatic contacts sync for the new account, so its sync runs
						// without the user enabling it.
						ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
						// Written only after the account exists, so a failed add leaves the state
						// at NotVerified.
						Helper.SetProfileState(mSharedPreferences.edit(), Constants.ProfileStateEnum.NotFirstUpdate);
						result = 0;
					}
					else
					{
						result = R.string.authenticator_error_account;
					}
				}
			}
			catch (Exception e)
			{
				Helper.Error(logger, "EXCEPTION: When verifying the code", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			DismissProgressDialog();
			if (result != 0)
			{
				ShowCreateAccountErrorDialog(result);
				return;
			}

			setResult(RESULT_OK);
			finish();
		}
	}

	private void ShowProgressDialog()
	{
		logger.debug("ShowProgressDialog() Invoked");
		mProgressDialog = new ProgressDialog(this, 0);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
		mProgressDialog.setTitle(R.string.app_name);
		mProgressDialog.setMessage(getString(R.string.authenticator_progress_message));
		mProgressDialog.show();
	}

	void DismissProgressDialog()
	{
		logger.debug("DismissProgressDialog() Invoked");
		// Null-checked because onDestroy and every onPostExecute call this, possibly when no
		// dialog is showing.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	void ShowCreateAccountErrorDialog(int messageResId)
	{
		logger.debug("ShowCreateAccountErrorDialog(.) Invoked");
		// Helper shows the dialog only while this activity is not finishing.
		Helper.ErrorMessage(this, mTracker, mHandler, getString(R.string.Error), getString(R.string.ok), getString(messageResId));
	}
}
