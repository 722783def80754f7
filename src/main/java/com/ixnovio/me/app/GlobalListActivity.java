/*
 * Shows the public list fetched from the server for the stored account. onCreate starts an
 * AsyncTask whose background step fills mGlobalList; its onPostExecute builds a sorted
 * GlobalListAdapter and calls UpdateUI, which switches between the list, the empty text and the
 * progress image. The search box filters through that adapter once it exists. onPause and onResume
 * flip a shared Helper flag for fetching global images online. A "NotificationId" extra cancels
 * the matching notification, and RemoveItemFromList drops an entry and redraws.
 */
package com.ixnovio.me.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.ormlite.DatabaseManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalListActivity extends ActionBarActivity  {
	private static final Logger logger = LoggerFactory.getLogger(GlobalListActivity.class);

	public Handler mHandler = new Handler();
	public Tracker mTracker = null;

	/**
	 * Filled once by GetList on the background thread and read on the UI thread afterwards. It
	 * stays null until the task finishes, or if the fetch fails, and the adapter is built on this
	 * same list.
	 */
	ArrayList<ContactObject> mGlobalList = null;

	ListView mListViewGlobalsList = null;
	/**
	 * Created only when the fetched list has entries or an item is removed; otherwise it stays
	 * null, which the text watcher checks.
	 */
	GlobalListAdapter mGlobalListAdapter = null;
	
	EditText mSearchGlobalListEditText = null;
	
	private ArrayList<ContactObject> mGlobalListFiltered = new ArrayList<ContactObject>();
	
	// Preference data store
	SharedPreferences mSharedPreferences = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTracker = Helper.GetAppTracker(this);
		logger.debug("onCreate(.) Invoked");
		
		setContentView(R.layout.activity_global_list);
		
		DatabaseManager.init(this);
		
		// Get a Toolbar from XML
		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
		// Set the Toolbar as ActionBar and customize it
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		logger.info("Calling Helper.SetOfflineGetGlobalsImages(false)");
		// Images may be fetched online while this screen is visible. onPause sets the offline flag
		// back to true and onResume clears it again.
		Helper.SetOfflineGetGlobalsImages(false);
		
		mSearchGlobalListEditText = (EditText) findViewById(R.id.globals_list_search_edittext);
		Helper.setTypeface(this, mSearchGlobalListEditText, Helper.FontTypeEnum.lightFont);
		mSearchGlobalListEditText.addTextChangedListener(onTextChanged);

		// Animating progress
		final ImageView imageView = (ImageView) findViewById(R.id.globals_progress);
		// post runs this on the UI thread after onCreate returns; the null check skips an image
		// view that has no background.
		imageView.post(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable progressAnimation = (AnimationDrawable) imageView.getBackground();
				if (progressAnimation != null)
					progressAnimation.start();
			}
		});

		mListViewGlobalsList = (ListView) findViewById(R.id.listview_globals_list);

		// Creates the variable to store settings
		// get a SharedPreferences instance
		mSharedPreferences = getSharedPreferences("SelfMeSharedPreferences", MODE_PRIVATE);

		// Starts up the background process to get the global list
		try {
			AsyncTask<Void, Void, Boolean> asyncTaskGetGlobalList = new AsyncTask<Void, Void, Boolean>() {
	
				@Override
				protected Boolean doInBackground(Void... params) {
					// true only when GetList returned without throwing; an empty or null list
					// still counts as success and is handled by UpdateUI.
					Boolean success = false;
					try {
						GetList();
						success = true;
					} catch (Exception e) {
						Helper.Error(logger, "EXCEPTION: When trying to get Follow.Me link", e);
						success = false;
					}
					return success;
				}
	
				@Override
				protected void onPostExecute(final Boolean success) {
					if (success) {
						// An adapter is made only for a list with entries; with zero entries,
						// UpdateUI shows the empty text instead. GlobalListComparator is applied
						// here only.
						if (mGlobalList != null && mGlobalList.size() > 0) {
							mGlobalListAdapter = new GlobalListAdapter(GlobalListActivity.this, R.layout.globals_contactlist_item, mGlobalList);
							mGlobalListAdapter.sort(new GlobalListComparator());
							mListViewGlobalsList.setAdapter(mGlobalListAdapter);
						}
						UpdateUI();
					} else {
						// UpdateUI is not called on this path, so the views are set here directly:
						// the empty text shows behind the error dialog and the progress image is
						// hidden.
						findViewById(R.id.textview_globals_empty).setVisibility(View.VISIBLE);
						findViewById(R.id.globals_progress).setVisibility(View.GONE);
						Helper.ErrorMessage(GlobalListActivity.this, mTracker, mHandler, getString(R.string.Error),
								getString(R.string.ok), getString(R.string.error_get_globals));					
					}
				}
			};
			
			asyncTaskGetGlobalList.execute();
		} catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: Exception when clicking the create follow me link button", e);
		}
				
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				try {
					// The extra is a string; a missing or non-numeric value makes parseInt throw
					// NumberFormatException, which is only logged and leaves the notification in
					// place.
					String notificationIDStr = extras.getString("NotificationId");
					logger.info(String.format("Received notificationIDStr = '%s'. Attempting to parseInt...", notificationIDStr));
					int notificationID = Integer.parseInt(notificationIDStr);
					logger.info(String.format("...Successfully parsed Int: notificationID = '%d'.", notificationID));
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(notificationID);
				} catch (Exception e) {
					Helper.Error(logger, "EXCEPTION: when trying to get notificationID from intent", e);
				}
			}
		}
	}
		
	/**
	 * Runs inside doInBackground, off the UI thread. Any exception, including from the credential
	 * lookups, propagates there and becomes a false result.
	 */
	private void GetList() throws Exception {
		logger.debug("GetList() Invoked");
		String username = Helper.GetSelfMeAccountUsername(this);
		String password = Helper.GetSelfMeAccountPassword(this);
		mGlobalList = SelfMeTransport.GetPublicList(this, mTracker, username, password, mSharedPreferences);
	}

	@Override
	protected void onPause() {
		logger.debug("onPause() Invoked");
		logger.info("Calling Helper.SetOfflineGetGlobalsImages(true)");
		// Sets the shared Helper flag to true while this screen is paused; onResume sets it back
		// to false, so the two calls must stay paired.
		Helper.SetOfflineGetGlobalsImages(true);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		logger.debug("onResume() Invoked");
		Helper.SetOfflineGetGlobalsImages(false);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		logger.debug("onDestroy() Invoked");
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		logger.debug("onStart() Invoked");
		super.onStart();
		try {
			// Paired with reportActivityStop in onStop; failures are only logged, so analytics
			// errors do not break the lifecycle call.
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		} catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
		}
	}

	@Override
	protected void onStop() {
		logger.debug("onStop() Invoked");
		super.onStop();
		try {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		} catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		logger.debug("onOptionsItemSelected() Invoked");
		
		boolean returnValue = false;
		
		switch (item.getItemId()) {
			case android.R.id.home: {
				logger.info("onOptionsItemSelected: 'home'");
				// track this action
				try {
					if (mTracker != null) {
						mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("home").build());
					}
				} catch (Exception e) {
					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
				}
				// Home finishes this activity and then starts MainActivity explicitly, with the
				// same exit animations as the back button.
				setResult(RESULT_OK, null);
				// closes the activity and returns to first screen
				finish();
				Intent mainActivityIntent = new Intent(this, MainActivity.class);
				startActivity(mainActivityIntent);
				
				overridePendingTransition(R.anim.donothing, R.anim.editprofileout);
				
				returnValue = true;
				break;
			}
			default: {
				returnValue = super.onOptionsItemSelected(item);
				break;
			}
		}
		return returnValue;
	}

	@Override
	public void onBackPressed() {
		logger.debug("onBackPressed() Invoked");
		try {
			if (mTracker != null) {
				// Back records its own event label, then finishes with RESULT_OK and the same exit
				// animations as home, without starting MainActivity.
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("back_button_press").setLabel("back").build());
			}
		} catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
		}
		setResult(RESULT_OK, null);
		finish();
		overridePendingTransition(R.anim.donothing, R.anim.editprofileout);
		super.onBackPressed();
	}

	private TextWatcher onTextChanged = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {	}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filtering goes through the adapter's filter. mGlobalListAdapter is null until a
            // list with entries has loaded, e.g. for text restored after a rotation.
            if (mGlobalListAdapter != null)
                mGlobalListAdapter.getFilter().filter(s.toString());
		}
	};
	
	/**
	 * Removing an entry rebuilds the adapter from mGlobalList, so the list and count stay in step.
	 */
	void RemoveItemFromList(ContactObject contactObject) {
		logger.debug("RemoveItemFromList() Invoked");
		try {
			// remove relies on ContactObject equality and drops only the first equal entry. If
			// mGlobalList is still null, this throws and the error is only logged.
			mGlobalList.remove(contactObject);
			mGlobalListAdapter = new GlobalListAdapter(this, R.layout.globals_contactlist_item,
					mGlobalList);
			mListViewGlobalsList.setAdapter(mGlobalListAdapter);
			UpdateUI();
		} catch (Exception e) {
			Helper.Error(logger, String.format("EXCEPTION: When trying to remove '%s'", contactObject.userNumber), e);
		}
	}
	
	private void UpdateUI() {
		logger.debug("UpdateUI() Invoked");
		
		try {
			TextView textviewGlobalsListNumber = (TextView) findViewById(R.id.textview_globals_list_number);
			// Both branches hide the progress image. With at least one entry, the count, search
			// bar, separator and list are shown; otherwise only the empty text is.
			if (mGlobalList != null && mGlobalList.size() > 0) {
				String numberOfGlobals = GetNumberOfGlobals();
				// The count arrives as Helper's formatted String, so the globals_list_number
				// resource's placeholder receives a String, not an int.
				textviewGlobalsListNumber.setText( String.format(getString(R.string.globals_list_number), numberOfGlobals) );
				Helper.setTypeface(this, textviewGlobalsListNumber, Helper.FontTypeEnum.normalFont);
				textviewGlobalsListNumber.setVisibility(View.VISIBLE);
				findViewById(R.id.globals_list_search_relativelayout).setVisibility(View.VISIBLE);
				findViewById(R.id.separator_globals_list).setVisibility(View.VISIBLE);
				mListViewGlobalsList.setVisibility(View.VISIBLE);
				findViewById(R.id.textview_globals_empty).setVisibility(View.GONE);
				findViewById(R.id.globals_progress).setVisibility(View.GONE);
			} else {
				textviewGlobalsListNumber.setVisibility(View.GONE);
				findViewById(R.id.globals_list_search_relativelayout).setVisibility(View.GONE);
				findViewById(R.id.separator_globals_list).setVisibility(View.GONE);
				mListViewGlobalsList.setVisibility(View.GONE);
				findViewById(R.id.textview_globals_empty).setVisibility(View.VISIBLE);
				findViewById(R.id.globals_progress).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: Inside UpdateUI()", e);
		}
	}
	
	private String GetNumberOfGlobals() {
		logger.debug("GetNumberOfGlobals() Invoked");
		// Called only from UpdateUI's non-empty branch, where mGlobalList has already been checked
		// for null and size.
		return Helper.GetFormattedNumberStr(mGlobalList.size());		
	}
		
}
