/*
 * Shows the account's followers in a searchable list, with a count of those not blocked.
 * onCreateView inflates the tab, starts the progress animation and runs an AsyncTask whose
 * background step, GetList, fetches the list through SelfMeTransport using the stored account
 * username and password. Back on the UI thread, onPostExecute wraps a non-empty list in a
 * FollowersListAdapter and calls UpdateUI, which shows either the count, search box and list or
 * the empty message. mFollowersList is the shared state: GetList writes it, and UpdateUI,
 * UpdateBlockingState and the adapter, which is handed the fragment itself, then read it.
 */
package com.ixnovio.me.app.friends;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.ormlite.DatabaseManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendsTabFollowers extends Fragment
{
	private final static Logger logger = LoggerFactory.getLogger(FriendsTabFollowers.class);
	
	Activity	mActivity						= null;
	public Handler					mHandler								= new Handler();
	public Tracker					mTracker								= null;

	/**
	 * Null until GetList finds at least one follower; the adapter shows these same objects and
	 * UpdateBlockingState edits them in place.
	 */
	ArrayList<ContactObject>	mFollowersList					= null;

	ListView					mListViewFollowersList			= null;
	FollowersListAdapter		mFollowersListAdapter			= null;
	EditText					mSearchFollowersEditText		= null;

	private ArrayList<ContactObject>	mFollowersListFiltered	= new ArrayList<ContactObject>();

	SharedPreferences			mSharedPreferences				= null;

	/**
	 * For the framework, which re-creates the fragment by itself; onCreateView then takes the
	 * Activity and Tracker from the Activity the fragment is attached to.
	 */
	public FriendsTabFollowers()
	{
	}

	/**
	 * Used by ViewPagerAdapter; onCreateView overwrites both values, so the attached Activity and
	 * the app Tracker are what the tab finally uses.
	 */
	public FriendsTabFollowers(Activity activity, Tracker tracker)
	{
		this.mActivity = activity;
		this.mTracker = tracker;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		logger.debug("onCreateView(...) Invoked");
		View v = inflater.inflate(R.layout.tab_friends_followers, container, false);
		mActivity = getActivity();
		mTracker = Helper.GetAppTracker(mActivity);
		
		DatabaseManager.init(mActivity);

		mSearchFollowersEditText = (EditText) v.findViewById(R.id.friends_tab_followers_search_edittext);
		Helper.setTypeface(mActivity, mSearchFollowersEditText, Helper.FontTypeEnum.lightFont);
		mSearchFollowersEditText.addTextChangedListener(onTextChanged);
		mListViewFollowersList = (ListView) v.findViewById(R.id.listview_friends_tab_followers);
		
		// GetList passes these preferences on to SelfMeTransport.GetFollowersList.
		mSharedPreferences = mActivity.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
		
		//Show the progress animation
		final ImageView imageView = (ImageView) v.findViewById(R.id.friends_tab_followers_progress);
		// The start is posted to the ImageView's queue, so it runs once the view is attached,
		// after onCreateView returns; an ImageView without a background is skipped.
		imageView.post(new Runnable() 
		{
			public void run()
			{
				AnimationDrawable progressAnimation = (AnimationDrawable) imageView.getBackground();
				if (progressAnimation != null)
					progressAnimation.start();
			}
		});

		try
		{
			new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void ... params)
				{
					// Stays true for an empty or null reply, so only an exception from GetList
					// leads to the error message; an empty result reaches UpdateUI and shows the
					// empty text instead.
					Boolean dataObtained = true;
					
					try
					{
						GetList();
					}
					catch (Exception e)
					{
						dataObtained = false;
						Helper.Error(logger, "EXCEPTION: When trying to get Followers list", e);
					}

					return dataObtained;
				}

				protected void onPostExecute(Boolean result)
				{
					// A fragment detached while the list loaded has no screen left to show it on
					if (!isAdded())
						return;
					
					if (result)
					{
						// A reply with no followers gets no adapter, so mFollowersListAdapter
						// stays null and the search watcher does nothing.
						if (mFollowersList != null && mFollowersList.size() > 0)
						{
							mFollowersListAdapter = new FollowersListAdapter(mActivity, FriendsTabFollowers.this, mTracker, mHandler, R.layout.friends_followers_contactlist_item, mFollowersList);
							mListViewFollowersList.setAdapter(mFollowersListAdapter);
						}
						
						UpdateUI();
					}
					else
					{
						//Could not get the followers list, just show the error message to the user
						mActivity.findViewById(R.id.textview_friends_tab_followers_empty).setVisibility(View.VISIBLE);
						mActivity.findViewById(R.id.friends_tab_followers_progress).setVisibility(View.GONE);
						Helper.ErrorMessage(mActivity, mTracker, mHandler, getString(R.string.Error), getString(R.string.ok), getString(R.string.error_get_followers));
					}
				}
			}.execute();
		}
		catch (Exception e)
		{
			// Logs a failure to create or start the task; the view is still returned with the
			// progress animation running.
			Helper.Error(logger, "EXCEPTION: Exception when loading Followers list", e);
		}

		return v;
	}

	/**
	 * Runs on the background thread. Starts mFollowersList again and appends to it, creating it on
	 * the first element, so an empty or null reply leaves it null.
	 */
	private void GetList() throws Exception
	{
		logger.debug("GetList() Invoked");
		
		String username = Helper.GetSelfMeAccountUsername(mActivity);
		String password = Helper.GetSelfMeAccountPassword(mActivity);

		// Cleared first so each fetch starts from nothing rather than appending to an earlier
		// result; the loop copies the transport's elements into a list the fragment owns.
		mFollowersList = null;
		ArrayList<ContactObject> followersList = SelfMeTransport.GetFollowersList(mActivity, mTracker, username, password, mSharedPreferences);
		if (followersList != null)
		{
			for(ContactObject contactObject:followersList) 
			{
			    if (mFollowersList == null)
			    	mFollowersList = new ArrayList<ContactObject>();
			    
			    mFollowersList.add(contactObject);
			}
		}
	}

	/**
	 * Sets the blocked value on the first contact whose profileId matches ignoring case; a later
	 * duplicate keeps its old value and an unknown id changes nothing. A new adapter is then set
	 * over the same list and UpdateUI recounts, so setting a nonzero value on one of four
	 * unblocked followers drops the count from 4 to 3.
	 */
	void UpdateBlockingState(String profileId, int blockingState)
	{
		logger.debug("UpdateBlockingState(..) Invoked");
		
		for (ContactObject contactObject: mFollowersList)
		{
			if (contactObject.profileId.compareToIgnoreCase(profileId) == 0)
			{
				contactObject.blocked = blockingState;
				break;
			}
		}

		mFollowersListAdapter = new FollowersListAdapter(mActivity, FriendsTabFollowers.this, mTracker, mHandler, R.layout.friends_followers_contactlist_item, mFollowersList);
		mListViewFollowersList.setAdapter(mFollowersListAdapter);

		UpdateUI();
	}

	/**
	 * Both branches hide the progress view, so this is where loading visibly ends on success.
	 */
	private void UpdateUI()
	{
		logger.debug("UpdateUI() Invoked");
		
		try
		{
			TextView textviewFriendsTabNumberFollowers = (TextView)mActivity.findViewById(R.id.textview_friends_tab_number_followers);

			// Null and empty lists take the same path: count, search box, separator and list
			// hidden, empty message shown.
			if (mFollowersList == null || mFollowersList.size() <= 0)
			{
				textviewFriendsTabNumberFollowers.setVisibility(View.GONE);
				mActivity.findViewById(R.id.friends_tab_followers_search_relativelayout).setVisibility(View.GONE);
				mActivity.findViewById(R.id.separator_friends_tab_followers).setVisibility(View.GONE);
				mListViewFollowersList.setVisibility(View.GONE);
				mActivity.findViewById(R.id.textview_friends_tab_followers_empty).setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.friends_tab_followers_progress).setVisibility(View.GONE);
			}
			else
			{
				//Get number of followers
				String strNumberFollowers = GetNumberOfFollowers();
				
				// The resource string is a format pattern that receives the count already
				// formatted by Helper.
				textviewFriendsTabNumberFollowers.setText(String.format(mActivity.getString(R.string.friends_followers_number_followers), strNumberFollowers));
				Helper.setTypeface(mActivity, textviewFriendsTabNumberFollowers, Helper.FontTypeEnum.normalFont);
				textviewFriendsTabNumberFollowers.setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.friends_tab_followers_search_relativelayout).setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.separator_friends_tab_followers).setVisibility(View.VISIBLE);
				
				mListViewFollowersList.setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.textview_friends_tab_followers_empty).setVisibility(View.GONE);
				mActivity.findViewById(R.id.friends_tab_followers_progress).setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			// Any exception here, such as a view the Activity's findViewById cannot find, is
			// logged and leaves the views as they stood at that point.
			Helper.Error(logger, "EXCEPTION: Inside UpdateUI()", e);
		}
	}

	/**
	 * Counts only entries whose blocked value is 0: for blocked values 0, 2, 0 it counts 2 and
	 * returns Helper.GetFormattedNumberStr(2). UpdateUI checks that the list is non-null and
	 * non-empty before calling.
	 */
	private String GetNumberOfFollowers()
	{
		logger.debug("GetNumberOfFollowers() Invoked");
		
		int numberFollowers = 0;
		
		for (ContactObject contactObject: mFollowersList)
			if (contactObject.blocked == 0)
				numberFollowers++;
		
		return Helper.GetFormattedNumberStr(numberFollowers);
	}
	
	/**
	 * Filters the list as the search text changes
	 */
	private TextWatcher onTextChanged = new TextWatcher()
	{
		public void afterTextChanged(Editable arg0)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
            // mFollowersListAdapter is null until a non-empty list has loaded; text put in the
            // search box before then, as when its state is restored, has nothing to filter.
            if (mFollowersListAdapter != null)
                mFollowersListAdapter.getFilter().filter(s.toString());
		}
	};
}
