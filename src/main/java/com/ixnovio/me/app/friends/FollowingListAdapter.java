package com.ixnovio.me.app.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.ImagePreviewActivity;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.ContactThumbnailCreator;
import com.ixnovio.me.app.common.ContactsHelper;
import com.ixnovio.me.app.common.DefaultButtonTouchListener;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.SyncASAPAsyncTask;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContact;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for the list of contacts being followed, with a name-prefix filter and an
 * unfollow/follow-again toggle per row.
 */
public class FollowingListAdapter extends ArrayAdapter<ContactObject> implements Filterable
{
	private static final Logger logger = LoggerFactory.getLogger(FollowingListAdapter.class);
	
	/**
	 * The inflater of this adapter's Activity.
	 */
	private LayoutInflater mLayoutInflater = null;
	
	/**
	 * The list the rows are drawn from; filtering and UpdateItemList replace it, while
	 * mContactObjectOriginalList stays the unfiltered source.
	 */
	List<ContactObject> mContactObjectList = null;
	List<ContactObject> mContactObjectOriginalList = null;
	ContactObjectListFilter mContactObjectListFilter = null;
	BitmapFactory.Options mBitmapFactoryOptions = null;
	
	Activity mActivity = null;
	FriendsTabFollowing mFriendsTabFollowing = null;
	Tracker mTracker = null;
	Handler mHandler = null;
	SharedPreferences mSharedPreferences = null;
	
	ProgressDialog mProgressDialog = null;
	
	private final ContactThumbnailCreator mContactThumbnailCreator = new ContactThumbnailCreator();
	
	public FollowingListAdapter(Activity activity, FriendsTabFollowing friendsTabFollowing, Tracker tracker,
			Handler handler, int textViewResourceId, ArrayList<ContactObject> objects)
	{
		super(activity, textViewResourceId, objects);
		logger.debug("FollowingListAdapter(..) Invoked");
		
		mActivity = activity;
		mFriendsTabFollowing = friendsTabFollowing;
		mTracker = tracker;
		mHandler = handler;
		mContactObjectList = objects;
		// Both fields start as the same list object, so until a filter or UpdateItemList swaps
		// mContactObjectList, changes to one are seen by the other.
		mContactObjectOriginalList = objects;
		
		mBitmapFactoryOptions = new BitmapFactory.Options();
		// Decoded bitmaps keep their pixel size instead of being scaled to the screen density.
		mBitmapFactoryOptions.inScaled = false;
		
		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSharedPreferences = mActivity.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
	}
	
	private DefaultButtonTouchListener onDefaultButtonTouchListener = new DefaultButtonTouchListener();
	
	// Click handler for each list item, which uses the 'R.layout.friends_following_contactlist_item' layout
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			logger.debug("OnClickListener:onClick(.) Invoked");
			
			// The ViewHolder is tagged on either the parent or the grandparent of the clicked view
			ViewHolder viewHolder = (ViewHolder) ((View) v.getParent()).getTag();
			if (viewHolder == null)
				viewHolder = (ViewHolder) ((View) v.getParent().getParent()).getTag();
			
			String displayName = viewHolder.mContactObject.displayName;
			
			switch (v.getId())
			{
			case R.id.imageview_friends_following_listitem_thumbnail:
				logger.info("onClick: imageview_friends_following_listitem_thumbnail clicked");
				
				// Give feedback to analytics server
				try
				{
					if (mTracker != null)
					{
						mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("list_item_press")
								.setLabel("imageview_friends_following_listitem_thumbnail").build());
					}
				}
				catch (Exception e)
				{
					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
				}
				
				logger.info(String.format("onClick: Viewing image '%s'", displayName));
				
				Intent viewImageIntent = new Intent(mActivity, ImagePreviewActivity.class);
				viewImageIntent.setAction(Intent.ACTION_VIEW);
				viewImageIntent.setType("ImagePreviewPath");
				viewImageIntent.putExtra("ImagePreviewPath", viewHolder.mContactBitmapPath);
				// Pass the user name and likes data as extras
				viewImageIntent.putExtra("ImagePreviewUserName", viewHolder.mContactObject.userNumber);
				// The like counts go into the intent as decimal strings, e.g. 42 becomes "42", so
				// the receiving activity reads them as strings rather than ints.
				String likesType1Str = String.format("%d", viewHolder.mContactObject.likesType1);
				String likesType2Str = String.format("%d", viewHolder.mContactObject.likesType2);
				String likesType3Str = String.format("%d", viewHolder.mContactObject.likesType3);
				viewImageIntent.putExtra("ImagePreviewLikesType1", likesType1Str);
				viewImageIntent.putExtra("ImagePreviewLikesType2", likesType2Str);
				viewImageIntent.putExtra("ImagePreviewLikesType3", likesType3Str);
				mActivity.startActivity(viewImageIntent);
				
				// New animation to expand the new activity
				mActivity.overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
				break;
				
			case R.id.textview_friends_following_listitem:
				logger.info("onClick: textview_friends_following_listitem clicked");
				
				// Give feedback to analytics server
				try
				{
					if (mTracker != null)
					{
						mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press")
								.setLabel("textview_friends_following_listitem").build());
					}
				}
				catch (Exception e)
				{
					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
				}
				
				// The ViewHolder is tagged on either the parent or the grandparent of the clicked view
				viewHolder = (ViewHolder) ((View) v.getParent()).getTag();
				if (viewHolder == null)
					viewHolder = (ViewHolder) ((View) v.getParent().getParent()).getTag();
				
				logger.info(String.format("onClick: Viewing contact '%s'", viewHolder.mContactObject.displayName));
				
				try
				{
					String contactIdStr = ContactsHelper.GetContactIDByNumber(mActivity, viewHolder.mContactObject.userNumber);
					ContactsHelper.ShowContact(mActivity, contactIdStr);
					
					// New animation to expand the new activity
					mActivity.overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
				}
				catch (Exception e)
				{
					Helper.Error(logger, "EXCEPTION: When starting activity to view contact", e);
				}
				break;
				
			case R.id.textview_friends_following_listitem_unfollow:
				logger.info("onClick: textview_friends_following_listitem_unfollow clicked");
				
				// Give feedback to analytics server
				try
				{
					if (mTracker != null)
					{
						mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press")
								.setLabel("textview_friends_following_listitem_unfollow").build());
					}
				}
				catch (Exception e)
				{
					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
				}
				
				// The ViewHolder is tagged on either the parent or the grandparent of the clicked view
				viewHolder = (ViewHolder) ((View) v.getParent()).getTag();
				if (viewHolder == null)
					viewHolder = (ViewHolder) ((View) v.getParent().getParent()).getTag();
				
				logger.info(String.format("onClick: UN/Following contact '%s'", viewHolder.mContactObject.displayName));
				
				// Pop up a notification to make sure the selfme user meant what they did.
				final ViewHolder finalViewHolder = viewHolder;
				try
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
					
					String title = mActivity.getString(R.string.friends_following_areyousure_alert_title);
					String message = String.format(mActivity.getString(R.string.friends_following_areyousure_alert_message),
							viewHolder.mContactObject.displayName);
					
					alertDialogBuilder.setTitle(title);
					alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).setCancelable(true)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									// Put up a progress spinner
									ShowCreateAccountProgressDialog(mActivity
											.getString(R.string.friends_following_change_block_state_message));
									
									// Returns the new unfollow flag (1 = now unfollowed, 0 =
									// following again) or -1 if the update threw, so onPostExecute
									// knows whether to refresh or report an error.
									class ChangeFollowStateTask extends AsyncTask<ViewHolder, Void, Integer>
									{
										ViewHolder mViewHolder = null;
										
										@Override
										protected Integer doInBackground(ViewHolder... params)
										{
											mViewHolder = params[0];
											
											// Initialize the databasemanager singleton object
											DatabaseManager.init(mActivity);
											
											ContactsHelper contactsHelper = new ContactsHelper(mActivity, mTracker, mHandler,
													mSharedPreferences);
											
											SelfMeContact selfMeContact = DatabaseManager.getInstance().GetSelfMeContact(
													mViewHolder.mContactObject.userNumber);
											
											try
											{
												// The new state is decided from the row's
												// ContactObject, but the stored record is what gets
												// written, so the two must agree on the current
												// flag.
												if (mViewHolder.mContactObject.unfollow == 0)
												{
													// Update the flag
													selfMeContact.ContactData.unfollow = 1;
													
													// Update the local database to reflect the change
													DatabaseManager.getInstance().UpdateSelfMeContact(selfMeContact);
													
													// Remove this SelfMe user from the client's contact list
													ArrayList<ContactObject> contactObjectDeleteList = new ArrayList<ContactObject>();
													// Unfollowing also removes the contact from the
													// device's contact list; following again only clears
													// the flag, and the server sync below restores the
													// rest.
													contactObjectDeleteList.add(selfMeContact.ContactData);
													contactsHelper.DeleteSelfMeContacts(contactObjectDeleteList, true);
													
													// The contact is now unfollowed
													return 1;
												}
												else if (mViewHolder.mContactObject.unfollow == 1)
												{
													// Update the flag
													selfMeContact.ContactData.unfollow = 0;
													
													// Update the local database to reflect the change
													DatabaseManager.getInstance().UpdateSelfMeContact(selfMeContact);
													
													return 0;
												}
											}
											catch (Exception e)
											{
												Helper.Error(logger, "EXCEPTION: When trying to block/unblock follower", e);
											}
											
											// Reached when the update threw, or when the flag was
											// neither 0 nor 1.
											return -1;
										}
										
										@Override
										protected void onPostExecute(Integer unfollowState)
										{
											DismissProgressDialog();
											
											// Any value of 0 or more means the database write
											// succeeded and the tab must redraw with the new
											// state.
											if (unfollowState >= 0)
											{
												// Now update the button to reflect the new state of the contact
												mFriendsTabFollowing.UpdateFollowingState(mViewHolder.mContactObject.profileId,
														unfollowState);
												
												// Only following again needs a server sync;
												// unfollowing has already done its local delete.
												if (unfollowState == 0)
												{
													// Following again, so sync this contact with the server as soon as possible
													String displayName = mViewHolder.mContactObject.displayName;
													String phoneNumber = mViewHolder.mContactObject.userNumber;
													String profileId = mViewHolder.mContactObject.profileId;
													SyncASAPAsyncTask syncASAPTask = new SyncASAPAsyncTask(mActivity, mTracker,
															displayName, phoneNumber, profileId);
													syncASAPTask.execute();
												}
											}
											else
											{
												// Something went wrong when trying to update the follow state of the
												// conact.
												Helper.ErrorMessage(mActivity, mTracker, mHandler,
														mActivity.getString(R.string.Error), mActivity.getString(R.string.ok),
														mActivity.getString(R.string.friends_following_error_change_follow_state));
											}
										}
									}
									
									new ChangeFollowStateTask().execute(finalViewHolder);
								}
							});
					
					// Show the dialog
					AlertDialog alert = alertDialogBuilder.create();
					alert.show();
				}
				catch (Exception e)
				{
					Helper.Error(logger, "EXCEPTION: When starting activity to view contact");
				}
				break;
			
			default:
				break;
			}
		}
	};
	
	private class ViewHolder
	{
		ImageView mImageViewThumbnail = null;
		TextView mTextViewTextRow = null;
		TextView mTextViewTextUnfollow = null;
		ContactObject mContactObject = null;
		String mContactBitmapPath = null;
	}
	
	/**
	 * Counts the current, possibly filtered, list rather than the list passed to the superclass.
	 */
	@Override
	public int getCount()
	{
		return mContactObjectList.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		logger.debug("getView(...) Invoked");
		
		View rowView = convertView;
		// Rows are recycled: the views and listeners are set up only on first inflation, and the
		// holder is refilled with the contact for this position on every call.
		if (rowView == null)
		{
			rowView = mLayoutInflater.inflate(R.layout.friends_following_contactlist_item, null);
			
			ViewHolder viewHolder = new ViewHolder();
			
			// Cache the ImageView allocation for the thumbnail so we don't have to allocate this every time
			viewHolder.mImageViewThumbnail = (ImageView) rowView.findViewById(R.id.imageview_friends_following_listitem_thumbnail);
			
			// Register the call back so we are notified once it is clicked
			viewHolder.mImageViewThumbnail.setOnClickListener(onClickListener);
			
			// Assign the TextView for the contact entry text and set its font
			viewHolder.mTextViewTextRow = (TextView) rowView.findViewById(R.id.textview_friends_following_listitem);
			Helper.setTypeface(mActivity, viewHolder.mTextViewTextRow, Helper.FontTypeEnum.normalFont);
			
			// Set the clickable text button and font
			viewHolder.mTextViewTextUnfollow = (TextView) rowView.findViewById(R.id.textview_friends_following_listitem_unfollow);
			Helper.setTypeface(mActivity, viewHolder.mTextViewTextUnfollow, Helper.FontTypeEnum.boldFont);
			// Register the call back so we are notified once it is clicked
			viewHolder.mTextViewTextUnfollow.setOnClickListener(onClickListener);
			
			rowView.setTag(viewHolder);
		}
		
		ViewHolder viewHolder = (ViewHolder) rowView.getTag();
		viewHolder.mContactObject = mContactObjectList.get(position);
		
		try
		{
			// If the path lookup throws, the catch clears mContactBitmapPath so the row's
			// previous contact's path is not kept.
			viewHolder.mContactBitmapPath = Helper.GetProfileImageFilePath(mActivity, viewHolder.mContactObject);
		}
		catch (Exception e)
		{
			Helper.Error(logger, String.format("EXCEPTION: When getting image path for %s", viewHolder.mContactObject.userNumber), e);
			viewHolder.mContactBitmapPath = null;
		}
		
		// Update the thumbnail image
		mContactThumbnailCreator.SetUpdateThumbnail(mActivity, mTracker, mSharedPreferences, viewHolder.mContactObject,
				viewHolder.mImageViewThumbnail);
		
		// The text display for this contact
		if (viewHolder.mContactObject.unfollow == 0)
		{
			SpannableString content = new SpannableString(viewHolder.mContactObject.displayName);
			// The underline covers the whole name, from 0 to its length.
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			viewHolder.mTextViewTextRow.setText(content);
			viewHolder.mTextViewTextRow.setOnClickListener(onClickListener);
			viewHolder.mTextViewTextRow.setOnTouchListener(onDefaultButtonTouchListener);
			viewHolder.mTextViewTextUnfollow.setText(R.string.friends_following_unfollow);
			viewHolder.mTextViewTextUnfollow.setTextColor(mActivity.getResources().getColorStateList(R.color.textcolordefault));
		}
		// If it is unfollowed then show a plain name and offer to follow again
		else if (viewHolder.mContactObject.unfollow == 1)
		{
			viewHolder.mTextViewTextRow.setText(viewHolder.mContactObject.displayName);
			viewHolder.mTextViewTextRow.setOnClickListener(null);
			viewHolder.mTextViewTextRow.setOnTouchListener(null);
			viewHolder.mTextViewTextUnfollow.setText(R.string.friends_following_follow);
			viewHolder.mTextViewTextUnfollow.setTextColor(mActivity.getResources().getColorStateList(R.color.textcolorblue));
		}
		
		// At this point we have set this list item to show the name and thumbnail of the contact, and whatever
		// text is necessary underneath
		return rowView;
	}
	
	@Override
	public Filter getFilter()
	{
		// Instantiate the contact object filter if we haven't already
		if (mContactObjectListFilter == null)
			mContactObjectListFilter = new ContactObjectListFilter();
		
		return mContactObjectListFilter;
	}
	
	/**
	 * Replaces only the displayed list; the filter still searches and restores
	 * mContactObjectOriginalList.
	 */
	public void UpdateItemList(List<ContactObject> selfMeContactUpdateList)
	{
		// Now we store a new list
		mContactObjectList = selfMeContactUpdateList;
	}
	
	/*
	 * NOTE - this ContactObjectListFilter nstance is used to apply a filter to the entire data set of the list.
	 */
	private class ContactObjectListFilter extends Filter
	{
		/**
		 * Runs off the UI thread, so it only reads the original list and builds a new one.
		 */
		protected FilterResults performFiltering(CharSequence constraint)
		{
			logger.debug("ContactObjectListFilter::performFiltering(.) Invoked");
			
			FilterResults results = new FilterResults();
			
			if ((constraint == null) || (constraint.length() == 0))
			{
				logger.info("performFiltering: constraint string is empty, clearing filter");
				
				results.values = mContactObjectOriginalList;
				results.count = mContactObjectOriginalList.size();
			}
			else
			{
				logger.info(String.format("constraint string = '%s', filtering", constraint));
				
				// We've got a filter constraint, so now use this to filter the elements
				String filterText = constraint.toString();
				
				// Allocate the return list
				ArrayList<ContactObject> filteredContactObjectList = new ArrayList<ContactObject>();
				
				// Search the original list for the contacts matching the filter text
				ContactObject curContactObject = null;
				// Example: "an" keeps "Anna" and "andy" but not "Dan" or "A", because the names
				// are compared only by their first textLength characters.
				int textLength = filterText.length();
				for (int i = 0; i < mContactObjectOriginalList.size(); i++)
				{
					curContactObject = mContactObjectOriginalList.get(i);
					
					// If length of new search string indexes are still within the current display name then see if the
					// search is finding anything new
					if ((textLength <= curContactObject.displayName.length()))
					{
						// The cast to String relies on subSequence of a String returning a String.
						if (filterText.equalsIgnoreCase((String) curContactObject.displayName.subSequence(0, textLength)))
							filteredContactObjectList.add(curContactObject);
					}
				}
				
				results.values = filteredContactObjectList;
				results.count = filteredContactObjectList.size();
				
				logger.info(String.format("constraint string = '%s', found %d objects", constraint, results.count));
			}
			
			return results;
		}
		
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			logger.debug("ContactObjectListFilter::publishResults(..) Invoked");
			
			// Clearing the constraint always restores and redraws the full original list.
			if ((constraint == null) || (constraint.length() == 0))
			{
				logger.info("publishResults: constraint string is empty, clearing filter");
				
				// Set the list to the original cached list
				mContactObjectList = mContactObjectOriginalList;
				
				// Update the display view
				notifyDataSetChanged();
			}
			else
			{
				logger.info(String.format("results.count == %d, showing filtered list", results.count));
				
				// We've applied the filter so refresh the array list
				mContactObjectList = (List<ContactObject>) results.values;
				
				// Update the display view
				notifyDataSetChanged();
			}
		}
	}
	
	private void ShowCreateAccountProgressDialog(String message)
	{
		logger.debug("ShowCreateAccountProgressDialog(.) Invoked");
		
		// Not cancellable by back or an outside touch, so it stays up until DismissProgressDialog
		// is called.
		mProgressDialog = new ProgressDialog(mActivity, 0);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		// Assign the indeterminate spinner drawable to the progress dialog
		mProgressDialog.setIndeterminateDrawable(mActivity.getResources().getDrawable(R.drawable.progress));
		mProgressDialog.setTitle(R.string.app_name);
		mProgressDialog.setMessage(message);
		
		mProgressDialog.show();
	}
	
	/**
	 * Setting the field to null makes a second call do nothing.
	 */
	void DismissProgressDialog()
	{
		logger.debug("DismissProgressDialog() Invoked");
		
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
