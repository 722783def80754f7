/*
 * Hosts the two-tab friends pager under a toolbar that shows an up arrow and no title, and handles
 * both ways of leaving the screen. onCreate has to set the content view before it looks up the
 * toolbar and the pager. It passes its analytics tracker to the adapter. Up and back each send an
 * analytics event when a tracker exists, set RESULT_OK with no data, finish, and play the same
 * exit transition. Up then starts MainActivity, while back also hands the press to the superclass.
 */
package com.ixnovio.me.app.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.MainActivity;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.common.Helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Friends screen: a pager with the followers tab and the following tab. The tabs' layouts are
 * inflated into the pager, which is part of this activity's view tree, so the tabs can find their
 * views through this activity.
 */
public class FriendsActivity extends ActionBarActivity
{
	private static final Logger logger = LoggerFactory.getLogger(FriendsActivity.class);

	Tracker mTracker = null;
	ViewPager mViewPager = null;
	ViewPagerAdapter mViewPagerAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched before the adapter is built, because the adapter is given this tracker; both
		// handlers below check it for null before sending events.
		mTracker = Helper.GetAppTracker(this);
		logger.debug("onCreate(.) Invoked");

		setContentView(R.layout.activity_friends);

		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
		setSupportActionBar(toolbar);
		// Shows the up arrow, whose press arrives in onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Tab titles in page order, followers at 0 and following at 1; the 2 passed next is the
		// page count and matches the two titles.
		CharSequence[] titles = { getString(R.string.friends_tab_followers_title), getString(R.string.friends_tab_following_title) };
		mViewPagerAdapter = new ViewPagerAdapter(this, mTracker, getSupportFragmentManager(), titles, 2);

		mViewPager = (ViewPager) findViewById(R.id.friends_viewpager);
		mViewPager.setAdapter(mViewPagerAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		logger.debug("onOptionsItemSelected() Invoked");

		boolean returnValue = false;

		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				logger.info("onOptionsItemSelected: 'home'");
				// An analytics failure is only logged, so it never blocks the navigation that
				// follows.
				try
				{
					if (mTracker != null)
						mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("home").build());
				}
				catch (Exception e)
				{
					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
				}
				setResult(RESULT_OK, null);
				// Finishes this screen and starts MainActivity in its place, so up always leads to
				// the main screen.
				finish();
				Intent mainActivityIntent = new Intent(this, MainActivity.class);
				startActivity(mainActivityIntent);
				// Called after finish and startActivity so that the transition applies to this
				// exit, using the donothing and editprofileout animations.
				overridePendingTransition(R.anim.donothing, R.anim.editprofileout);

				returnValue = true;
				break;
			}
			default:
			{
				// Any other item gets the default handling, and its result is returned.
				returnValue = super.onOptionsItemSelected(item);
				break;
			}
		}
		return returnValue;
	}

	@Override
	public void onBackPressed()
	{
		logger.debug("onBackPressed() Invoked");
		try
		{
			if (mTracker != null)
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("back_button_press").setLabel("back").build());
		}
		catch (Exception e)
		{
			Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
		}
		// The result and the exit transition are set before the superclass also handles the press.
		setResult(RESULT_OK, null);
		finish();
		overridePendingTransition(R.anim.donothing, R.anim.editprofileout);
		super.onBackPressed();
	}
}
