/*
 * Supplies the pager with its tabs: position 0 builds a FriendsTabFollowers and every other
 * position a FriendsTabFollowing, each given the stored Activity and Tracker, while the titles and
 * tab count come from the constructor.
 */
package com.ixnovio.me.app.friends;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.google.android.gms.analytics.Tracker;

public class ViewPagerAdapter extends FragmentPagerAdapter
{
	Activity         mActivity  = null;
	Tracker          mTracker = null;
	
	CharSequence[]	mTitles;
	int				mNumbOfTabs;

	public ViewPagerAdapter(Activity activity, Tracker tracker, FragmentManager fm, CharSequence[] titles, int numbOfTabs)
	{
		super(fm);
		
		this.mActivity = activity;
		this.mTracker = tracker;

		this.mTitles = titles;
		this.mNumbOfTabs = numbOfTabs;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// The titles array needs an entry for each position from 0 to mNumbOfTabs - 1, or this
		// indexing throws.
		return mTitles[position];
	}

	@Override
	public Fragment getItem(int position)
	{
		Fragment returnFragment = null;
		
		if (position == 0)
		{
			returnFragment = new FriendsTabFollowers(mActivity, mTracker);
		}
		else
		{
			returnFragment = new FriendsTabFollowing(mActivity, mTracker);
		}
		
		return returnFragment;
	}

	@Override
	public int getCount()
	{
		return mNumbOfTabs;
	}
}
