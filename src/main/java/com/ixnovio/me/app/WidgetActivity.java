/*
 * Shows the widget instructions under a toolbar whose up button and Back both record an analytics
 * event and close the screen with RESULT_OK. Up also starts MainActivity, while Back returns to
 * whatever was beneath. Both play the same exit animation.
 */
package com.ixnovio.me.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.common.Helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the user how to place the home-screen widget.
 */
public class WidgetActivity extends ActionBarActivity {
	private static final Logger logger = LoggerFactory.getLogger(WidgetActivity.class);

	Tracker mTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// May be null, because GetAppTracker turns failures into null; that is why every send
		// below checks it first.
		mTracker = Helper.GetAppTracker(this);
		logger.debug("onCreate(.) Invoked");

		setContentView(R.layout.activity_widget);

		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
		setSupportActionBar(toolbar);
		// Shows the up arrow; a tap on it arrives in onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		Helper.setTypeface(this, (TextView) findViewById(R.id.widget_textview_title), Helper.FontTypeEnum.boldFont);
		Helper.setTypeface(this, (TextView) findViewById(R.id.widget_textview_message), Helper.FontTypeEnum.normalFont);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		logger.debug("onOptionsItemSelected() Invoked");

		boolean returnValue = false;

		switch (item.getItemId()) {
			case android.R.id.home: {
				logger.info("onOptionsItemSelected: 'home'");
				try {
					if (mTracker != null) {
						mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("home").build());
					}
				} catch (Exception e) {
					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
				}
				// Finishes before starting MainActivity, so this screen leaves the back stack and
				// Back from MainActivity does not come here again.
				setResult(RESULT_OK, null);
				finish();
				Intent mainActivityIntent = new Intent(this, MainActivity.class);
				startActivity(mainActivityIntent);
				// Called after finish and startActivity so it replaces the transition those calls
				// trigger.
				overridePendingTransition(R.anim.donothing, R.anim.editprofileout);

				returnValue = true;
				break;
			}
			default: {
				// Any other item goes to the default handling, which decides the returned flag.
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
}
