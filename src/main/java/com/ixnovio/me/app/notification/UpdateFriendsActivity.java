/*
 * Shows the contact updates from the database, newest first, keeping only the new-contact and
 * photo categories, or shows an empty-list message when there are none. onCreate schedules the
 * first load through mHandler. A new intent reloads the list and then refreshes or creates the
 * adapter. GetList rebuilds mSelfMeContactUpdateList, and onPause marks every update in it as not
 * new and writes it back. The back key and the toolbar home button both log an analytics event and
 * finish the activity, and home also opens MainActivity.
 */
package com.ixnovio.me.app.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.MainActivity;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.common.FMAdapterView;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate.UpdateTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFriendsActivity extends ActionBarActivity
{
	private final static Logger logger							= LoggerFactory.getLogger(UpdateFriendsActivity.class);
	/**
	 * Created with the activity, so it posts to the main thread, where the list load has to run
	 * because it touches views.
	 */
	public Handler mHandler										= new Handler();
	public Tracker mTracker											= null;						
	/**
	 * Null until GetList first runs, which is why onPause and UpdateUI check for null.
	 */
	ArrayList<SelfMeContactUpdate> mSelfMeContactUpdateList		= null;
	
	FMAdapterView mFMAdapterViewUpdatesList			= null;
	UpdateFriendsListAdapter mUpdateFriendsListAdapter	= null;
	
	SharedPreferences mSharedPreferences			= null;
	boolean mFirstLoad								= true;
	
	/**
	 * The first load. An adapter is attached only when the list has entries, so with none it stays
	 * null until onNewIntent builds one, and UpdateUI shows the empty message.
	 */
	private Runnable mUpdateTimeTask = new Runnable()
	{
		@Override
		public void run()
		{
			logger.debug("Runnable mUpdateTimeTask::run() Invoked");
			
			GetList();
			
			mFMAdapterViewUpdatesList = (FMAdapterView)findViewById(R.id.listview_update_friends_list);
			
			if (mSelfMeContactUpdateList.size() > 0)
			{
				mUpdateFriendsListAdapter = new UpdateFriendsListAdapter(UpdateFriendsActivity.this,
						R.layout.update_friends_contactlist_item,
						mSelfMeContactUpdateList);
				mFMAdapterViewUpdatesList.setAdapter(mUpdateFriendsListAdapter);
			}
			
			UpdateUI();
		}
	};
	
	private void GetList()
	{
		logger.debug("GetList() Invoked");
		
		// A new list object is made on each call. An existing adapter receives it through
		// UpdateItemList in onNewIntent.
		mSelfMeContactUpdateList	= new ArrayList<SelfMeContactUpdate>();
		List<SelfMeContactUpdate> fullSelfMeContactUpdateList = DatabaseManager.getInstance().GetSelfMeContactUpdateListSortedByDateDescending();
		
		// Check for the update type
		UpdateTypeEnum updateType;
		for (SelfMeContactUpdate selfMeContactUpdate : fullSelfMeContactUpdateList)
		{
			// An update with no category stays none and falls to the default case, so it is
			// skipped.
			updateType = UpdateTypeEnum.none;
			HashMap<String, Object> updatesHash = selfMeContactUpdate.GetUpdatesHash();
			
			String category = (String)updatesHash.get(SelfMeContactUpdate.UPDATE_CATEGORY);
			
			if (category != null)
			{
				// valueOf needs the exact constant name and throws IllegalArgumentException for
				// any other string.
				updateType = UpdateTypeEnum.valueOf(category);
			}
			
			// Only newSelfMeContact and photo updates are kept, in the database's newest-first
			// order.
			switch (updateType)
			{
				case newSelfMeContact:
				case photo:
					mSelfMeContactUpdateList.add(selfMeContactUpdate);
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mTracker = Helper.GetAppTracker(this);
		logger.debug("onCreate(.) Invoked");
		setContentView(R.layout.activity_update_friends);
		Toolbar toolbar = (Toolbar)findViewById(R.id.activity_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// Set up before the delayed load, which reads through DatabaseManager.getInstance().
		DatabaseManager.init(this);
  		
  		mSharedPreferences = getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
		
		// Load the lists shortly after creation
		PostDelayedLoadLists();
	}
	
	private void PostDelayedLoadLists()
	{
		logger.debug("PostDelayedLoadLists() Invoked");
		   
		// Removing first leaves at most one load pending. The 1 ms delay lets onCreate return
		// before the list is read.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 1); 
	}
	
	@Override
	protected void onPause()
	{
		logger.debug("onPause() Invoked");
		
		// Mark the shown updates as no longer new
		if (mSelfMeContactUpdateList != null)
		{
			// Runs on every pause, so each update in the list at that time is saved as not new.
			for (SelfMeContactUpdate selfMeContactUpdate : mSelfMeContactUpdateList)
			{
				selfMeContactUpdate.SetIsNew(false);
				DatabaseManager.getInstance().UpdateSelfMeContactUpdate(selfMeContactUpdate);
			}
		}
		
		super.onPause();
	} 
	
	@Override
	protected void onResume()
	{
		logger.debug("onResume() Invoked");
		DatabaseManager.init(this);
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		logger.debug("onActivityResult(...) Invoked");
		
		super.onActivityResult(requestCode,resultCode,data);
		
		// Non-OK results are only logged; nothing else reacts to them.
		if (resultCode != Activity.RESULT_OK)
		{
			logger.warn(String.format("onActivityResult returned with resultCode = %d",resultCode));
		}
	}
	
	@Override
	protected void onDestroy()
	{
		logger.debug("onDestroy() Invoked");
		
		super.onDestroy();
	}
	
	@Override  
	protected void onStart() 
	{
		logger.debug("onStart() Invoked");
		super.onStart();
		
		// Analytics failures are caught and logged so they do not break onStart.
		try
		{
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		catch (Exception exception)
		{
			Helper.Error(logger,"EXCEPTION: When calling EasyTracker",exception);
		}
	}
	
	@Override  
	protected void onStop()
	{
		logger.debug("onStop() Invoked");
		super.onStop();
		
		try
		{
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		catch (Exception exception)
		{
			Helper.Error(logger,"EXCEPTION: When calling EasyTracker",exception);
		}
	}  
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		logger.debug("onNewIntent(.) Invoked");
		
		super.onNewIntent(intent);
		
		try
		{
			GetList();
			
			// The adapter can still be null if the first load found no updates, so it is built and
			// attached here.
			if (mUpdateFriendsListAdapter == null)
			{
				mUpdateFriendsListAdapter = new UpdateFriendsListAdapter(this, 
						R.layout.update_friends_contactlist_item,
						mSelfMeContactUpdateList);
				
				if (mFMAdapterViewUpdatesList == null)
				{
					mFMAdapterViewUpdatesList = (FMAdapterView)findViewById(R.id.listview_update_friends_list);
				}
				
				if (mFMAdapterViewUpdatesList != null)
				{
					mFMAdapterViewUpdatesList.setAdapter(mUpdateFriendsListAdapter);
				}
			}
			else
			{
				mUpdateFriendsListAdapter.UpdateItemList(mSelfMeContactUpdateList);
			}
			
			// notifyDataSetChanged is pushed to the UI thread and has its own guard, so an adapter
			// error there is only logged.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						mUpdateFriendsListAdapter.notifyDataSetChanged();
					}
					catch (Exception exception)
					{
						Helper.Error(logger,"EXCEPTION: When calling mUpdateFriendsListAdapter.notifyDataSetChanged()", exception);
					}
				}
			});
			
			// Marks the new-contact and photo categories as old through Helper; these are the same
			// two types GetList keeps.
			Helper.SetSelfMeContactUpdateAsOldByCategory(this, Arrays.asList(UpdateTypeEnum.newSelfMeContact.name(), UpdateTypeEnum.photo.name()));
			
			UpdateUI();
		}
		catch (Exception exception)
		{
			// Any failure during the reload, including an unknown category name, is only logged.
			Helper.Error(logger,"EXCEPTION: Inside onNewIntent(.)",exception);
		}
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
				try
				{
					// Sending is skipped when Helper gave no tracker in onCreate.
					if (mTracker != null)
					{
						mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("ui_action")
						.setAction("button_press")
						.setLabel("home")
						.build());
					}
				}
				catch (Exception exception)
				{
					Helper.Error(logger,"EXCEPTION: When calling EasyTracker",exception);
				}
				
				// Returns RESULT_OK to the caller, closes this screen, opens MainActivity and sets
				// the donothing and editprofileout transition animations.
				setResult(Activity.RESULT_OK, null);
				finish();
				
				Intent mainActivityIntent = new Intent(this, MainActivity.class);
				startActivity(mainActivityIntent);
				this.overridePendingTransition(R.anim.donothing, R.anim.editprofileout);
				
				returnValue = true;
				break;
			}
			default:
			{
				// Other items go to the default handling. Returning true for home marks the event
				// as consumed.
				returnValue = super.onOptionsItemSelected(item);
				break;
			}
		}
		return (returnValue);
	}
	
	@Override
	public void onBackPressed()
	{
		logger.debug("onBackPressed() Invoked");
		
		try
		{
			if (mTracker != null)
			{
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action")
				.setAction("back_button_press")
				.setLabel("back")
				.build());
			}
		}
		catch (Exception exception)
		{
			Helper.Error(logger,"EXCEPTION: When calling EasyTracker",exception);
		}
		
		// The result and the transition are set before the superclass back handling runs.
		setResult(Activity.RESULT_OK, null);
		finish();
		
		UpdateFriendsActivity.this.overridePendingTransition(R.anim.donothing, R.anim.editprofileout);
		
		super.onBackPressed();
	}
	
	private void UpdateUI()
	{
		logger.debug("UpdateUI() Invoked");
		
		try
		{
			// The list is shown only when it exists and has entries; otherwise the empty text is
			// shown. A missing view raises an exception, which is logged.
			if ((mSelfMeContactUpdateList != null) && (mSelfMeContactUpdateList.size() > 0))
			{
				findViewById(R.id.listview_update_friends_list).setVisibility(View.VISIBLE);
				findViewById(R.id.textview_update_friends_empty).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.listview_update_friends_list).setVisibility(View.GONE);
				findViewById(R.id.textview_update_friends_empty).setVisibility(View.VISIBLE);
			}
		}
		catch (Exception exception)
		{
			Helper.Error(logger, "EXCEPTION: Inside UpdateUI()", exception);
		}
	}
}
