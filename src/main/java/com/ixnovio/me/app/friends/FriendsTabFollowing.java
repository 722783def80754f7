/*
 * Shows the accounts being followed in a searchable list, with a count of those not marked as
 * unfollowed. onCreateView inflates the tab, starts the progress animation and runs an AsyncTask
 * whose background step, GetList, reads the stored SelfMeContact rows through DatabaseManager
 * rather than the network. On the UI thread, onPostExecute wraps a non-empty list in a
 * FollowingListAdapter and calls UpdateUI, which shows either the count, search box and list or
 * the empty message. mFollowingList is the shared state: GetList writes it, and UpdateUI,
 * UpdateFollowingState and the adapter, which is handed the fragment itself, then read it.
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
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContact;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendsTabFollowing extends Fragment
{
	private final static Logger logger = LoggerFactory.getLogger(FriendsTabFollowing.class);
	
	Activity	mActivity						= null;
	public Handler					mHandler	= new Handler();
	public Tracker					mTracker	= null;

	/**
	 * Null until GetList finds at least one stored row; UpdateFollowingState edits these objects
	 * in place.
	 */
	ArrayList<ContactObject>	mFollowingList					= null;

	ListView					mListViewFollowingList			= null;
	FollowingListAdapter		mFollowingListAdapter			= null;
	EditText					mSearchFollowingEditText		= null;

	private ArrayList<ContactObject>	mFollowingListFiltered	= new ArrayList<ContactObject>();

	SharedPreferences			mSharedPreferences				= null;

	/**
	 * As with the followers tab: for the framework, which re-creates the fragment by itself;
	 * onCreateView then takes the Activity and Tracker from the Activity it is attached to.
	 */
	public FriendsTabFollowing()
	{
	}

	/**
	 * Used by ViewPagerAdapter; onCreateView overwrites both values with the attached Activity and
	 * the app Tracker.
	 */
	public FriendsTabFollowing(Activity activity, Tracker tracker)
	{
		this.mActivity = activity;
		this.mTracker = tracker;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		logger.debug("onCreateView(...) Invoked");
		View v = inflater.inflate(R.layout.tab_friends_following, container, false);
		mActivity = getActivity();
		mTracker = Helper.GetAppTracker(mActivity);
		
		// Has to run before the task starts, because GetList calls DatabaseManager.getInstance()
		// on the background thread.
		DatabaseManager.init(mActivity);

		mSearchFollowingEditText = (EditText) v.findViewById(R.id.friends_tab_following_search_edittext);
		Helper.setTypeface(mActivity, mSearchFollowingEditText, Helper.FontTypeEnum.lightFont);
		mSearchFollowingEditText.addTextChangedListener(onTextChanged);
		mListViewFollowingList = (ListView) v.findViewById(R.id.listview_friends_tab_following);

		mSharedPreferences = mActivity.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);

		//Show the progress animation
		final ImageView imageView = (ImageView) v.findViewById(R.id.friends_tab_following_progress);
		// Started right away on the background of the freshly inflated view; an ImageView without
		// a background is skipped.
		AnimationDrawable progressAnimation = (AnimationDrawable) imageView.getBackground();
		if (progressAnimation != null)
			progressAnimation.start();

		try
		{
			new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void ... params)
				{
					// Stays true when the database has no rows, so only an exception from GetList
					// leads to the error message; an empty table reaches UpdateUI and shows the
					// empty text.
					Boolean dataObtained = true;
					
					try
					{
						GetList();
					}
					catch (Exception e)
					{
						dataObtained = false;
						Helper.Error(logger, "EXCEPTION: When trying to get Following list", e);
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
						// With no rows there is no adapter, so mFollowingListAdapter stays null
						// and the search watcher does nothing.
						if (mFollowingList != null && mFollowingList.size() > 0)
						{
							mFollowingListAdapter = new FollowingListAdapter(mActivity, FriendsTabFollowing.this, mTracker, mHandler, R.layout.friends_following_contactlist_item, mFollowingList);
							mListViewFollowingList.setAdapter(mFollowingListAdapter);
						}
						
						UpdateUI();
					}
					else
					{
						//Could not get the following list, just show the error message to the user
						mActivity.findViewById(R.id.textview_friends_tab_following_empty).setVisibility(View.VISIBLE);
						mActivity.findViewById(R.id.friends_tab_following_progress).setVisibility(View.GONE);
						Helper.ErrorMessage(mActivity, mTracker, mHandler, getString(R.string.Error), getString(R.string.ok), getString(R.string.error_get_following));
					}
				}
			}.execute();
		}
		catch (Exception e)
		{
			// Logs a failure to create or start the task; the view is still returned with the
			// progress animation running.
			Helper.Error(logger, "EXCEPTION: Exception when loading Following list", e);
		}

		return v;
	}

	/**
	 * Reads the stored SelfMeContact rows on the background thread and keeps each one's
	 * ContactData in a new list. mFollowingList stays null when there are no rows.
	 */
	private void GetList() throws Exception
	{
		logger.debug("GetList() Invoked");
		
		// Reset so each run rebuilds the list from the current rows; if GetSelfMeContactList
		// throws, the field stays null and onPostExecute shows the error.
		mFollowingList = null;
		List<SelfMeContact> contacts = DatabaseManager.getInstance().GetSelfMeContactList();
		for(SelfMeContact contact:contacts) 
		{
		    if (mFollowingList == null)
		    	mFollowingList = new ArrayList<ContactObject>();
		    
			// Each row's ContactData object is stored as is, so the adapter and
			// UpdateFollowingState work on those same objects.
			mFollowingList.add(contact.ContactData);
		}
	}

	/**
	 * Sets the unfollow value on the first contact whose profileId matches ignoring case; a later
	 * duplicate keeps its old value and an unknown id changes nothing. A new adapter is set over
	 * the same list and UpdateUI recounts, so setting a nonzero value on one of three followed
	 * accounts drops the count from 3 to 2.
	 */
	void UpdateFollowingState(String profileId, int followingState)
	{
		logger.debug("UpdateFollowingState(..) Invoked");
		
		for (ContactObject contactObject: mFollowingList)
		{
			if (contactObject.profileId.compareToIgnoreCase(profileId) == 0)
			{
				contactObject.unfollow = followingState;
				break;
			}
		}

		mFollowingListAdapter = new FollowingListAdapter(mActivity, FriendsTabFollowing.this, mTracker, mHandler, R.layout.friends_following_contactlist_item, mFollowingList);
		mListViewFollowingList.setAdapter(mFollowingListAdapter);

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
			TextView textviewFriendsTabNumberFollowing = (TextView)mActivity.findViewById(R.id.textview_friends_tab_number_following);

			// Null and empty lists take the same path: count, search box, separator and list
			// hidden, empty message shown.
			if (mFollowingList == null || mFollowingList.size() <= 0)
			{
				textviewFriendsTabNumberFollowing.setVisibility(View.GONE);
				mActivity.findViewById(R.id.friends_tab_following_search_relativelayout).setVisibility(View.GONE);
				mActivity.findViewById(R.id.separator_friends_tab_following).setVisibility(View.GONE);
				mListViewFollowingList.setVisibility(View.GONE);
				mActivity.findViewById(R.id.textview_friends_tab_following_empty).setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.friends_tab_following_progress).setVisibility(View.GONE);
			}
			else
			{
				//Get number of followings
				String strNumberFollowings = GetNumberOfFollowing();
				
				textviewFriendsTabNumberFollowing.setText(String.format(mActivity.getString(R.string.friends_following_number_following), strNumberFollowings));
				Helper.setTypeface(mActivity, textviewFriendsTabNumberFollowing, Helper.FontTypeEnum.normalFont);
				textviewFriendsTabNumberFollowing.setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.friends_tab_following_search_relativelayout).setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.separator_friends_tab_following).setVisibility(View.VISIBLE);
				
				mListViewFollowingList.setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.textview_friends_tab_following_empty).setVisibility(View.GONE);
				mActivity.findViewById(R.id.friends_tab_following_progress).setVisibility(View.GONE);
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
	 * Counts only entries whose unfollow value is 0: for values 0, 1, 0 it returns
	 * Helper.GetFormattedNumberStr(2). UpdateUI checks that the list is non-null and non-empty
	 * first.
	 */
	private String GetNumberOfFollowing()
	{
		logger.debug("GetNumberOfFollowing() Invoked");
		
		int numberFollowing = 0;
		
		for (ContactObject contactObject: mFollowingList)
			if (contactObject.unfollow == 0)
				numberFollowing++;
		
		return Helper.GetFormattedNumberStr(numberFollowing);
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
            // Null until a non-empty list has loaded; search text put in earlier, as when its
            // state is restored, has nothing to filter.
            if (mFollowingListAdapter != null)
                mFollowingListAdapter.getFilter().filter(s.toString());
		}
	};
}
