/*
 * Shows each follower as a row with a thumbnail, a name and a block/unblock label, narrows the
 * rows to names that start with typed text, and handles taps on a row. getCount and getView read
 * only mContactObjectList, which the filter swaps between a filtered copy and the original list,
 * and which UpdateItemList replaces. A thumbnail tap opens an image preview with the contact's
 * image path and like counts. A block-label tap asks for confirmation, then shows a progress
 * dialog and blocks or unblocks the contact on a background task. The result is dismissed in
 * onPostExecute and reported to FriendsTabFollowers.
 */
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
import com.ixnovio.me.app.common.DefaultButtonTouchListener;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.SelfMeTransport;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FollowersListAdapter extends ArrayAdapter<ContactObject> implements Filterable
{
	private static final Logger logger = LoggerFactory.getLogger(FollowersListAdapter.class);
	
	/**
	 * The inflater of this adapter's Activity.
	 */
	private LayoutInflater mLayoutInflater 	= null;	
	
	/**
	 * mContactObjectList is the list the rows are drawn from; mContactObjectOriginalList is the
	 * full list every filter pass starts from and that clearing the filter restores.
	 */
	List<ContactObject> mContactObjectList 	   		= null;
	List<ContactObject> mContactObjectOriginalList 	= null;
	
	ContactObjectListFilter mContactObjectListFilter = null;
	
	/**
	 * Built in the constructor with density scaling switched off.
	 */
	BitmapFactory.Options mBitmapFactoryOptions = null;
	
	Activity mActivity 									= null;
	FriendsTabFollowers	mFriendsTabFollowers			= null;
	Tracker mTracker 									= null;
	Handler mHandler 									= null;
	
	SharedPreferences mSharedPreferences 				= null;
	/**
	 * Holds the dialog shown while a block or unblock request runs; DismissProgressDialog
	 * dismisses it and resets it to null.
	 */
	ProgressDialog mProgressDialog						= null;
	
	private final ContactThumbnailCreator mContactThumbnailCreator = new ContactThumbnailCreator();
	
	private DefaultButtonTouchListener onDefaultButtonTouchListener = new DefaultButtonTouchListener();
	
	public FollowersListAdapter(Activity activity, FriendsTabFollowers friendsTabFollowers, Tracker tracker, Handler handler, int itemResourceId, ArrayList<ContactObject> contactObjectList)
	{
		// ArrayAdapter receives the same list, but getCount is overridden and getView reads
		// mContactObjectList, so row count and content follow the adapter's own field.
		super(activity, itemResourceId, contactObjectList);
		
		logger.debug("FollowersListAdapter(..) Invoked");
		
		mActivity 			  = activity;
		mFriendsTabFollowers  = friendsTabFollowers;
		mTracker 			  = tracker;
		mHandler 			  = handler;
		mContactObjectList 		  = contactObjectList;
		// Both fields start as the same list object, so until a filter runs, the shown list and
		// the source list are one and the same.
		mContactObjectOriginalList = contactObjectList;
		
		mBitmapFactoryOptions 	= new BitmapFactory.Options();
		
		// With inScaled false, a bitmap decoded with these options keeps its pixel size instead of
		// being scaled to the screen density.
		mBitmapFactoryOptions.inScaled = false;
		
		mLayoutInflater 		= (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The same preferences object is later passed to the thumbnail creator and to the block
		// and unblock transport calls.
		mSharedPreferences 	= mActivity.getSharedPreferences("SelfMeSharedPreferences", Activity.MODE_PRIVATE); 
	}
	
	@Override
	public int getCount()
	{
		// Counts the current shown list, so after filtering the list view asks only for positions
		// within the filtered result.
		return mContactObjectList.size();
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		logger.debug("getView(...) Invoked");
		
		View 		 rowView = convertView;
		ViewHolder viewHolder = null;
		
		// A new row is inflated only when there is no view to recycle; its child views are looked
		// up once and cached in a ViewHolder stored as the row's tag.
		if(convertView == null)
		{
			rowView = mLayoutInflater.inflate(R.layout.friends_followers_contactlist_item, null);
			
			viewHolder 			   	  	 = new ViewHolder();
			viewHolder.mImageViewThumbnail 	 = (ImageView)rowView.findViewById(R.id.imageview_friends_followers_listitem_thumbnail);
			// Both clickable children share one listener, which finds the row's contact through
			// the ViewHolder tag rather than by position.
			viewHolder.mImageViewThumbnail.setOnClickListener(onClickListener);
			
			viewHolder.mTextViewTextRow  	 = (TextView)rowView.findViewById(R.id.textview_friends_followers_listitem);
			Helper.setTypeface(mActivity, viewHolder.mTextViewTextRow, Helper.FontTypeEnum.normalFont);
			
			viewHolder.mTextViewTextBlock    = (TextView)rowView.findViewById(R.id.textview_friends_followers_listitem_block);
			Helper.setTypeface(mActivity, viewHolder.mTextViewTextBlock, Helper.FontTypeEnum.boldFont);
			viewHolder.mTextViewTextBlock.setOnClickListener(onClickListener);
			
			rowView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Store for future use within onClickListener()
		viewHolder.mContactObject = mContactObjectList.get(position);
		
		// If the path lookup throws, the path is set to null so a recycled row never keeps the
		// previous contact's path; the preview then receives a null extra.
		try
		{
			// Store for future use within onClickListener()
			viewHolder.mContactBitmapPath = Helper.GetProfileImageFilePath(mActivity, viewHolder.mContactObject);
		}
		catch(Exception e)
		{
			Helper.Error(logger, String.format("EXCEPTION: When getting image path for %s", viewHolder.mContactObject.userNumber), e);
			viewHolder.mContactBitmapPath = null;
		}
		
		mContactThumbnailCreator.SetUpdateThumbnail(mActivity, mTracker, mSharedPreferences, viewHolder.mContactObject, viewHolder.mImageViewThumbnail);
		
		// A null or zero-length display name shows the anonymous-name string instead of a blank
		// row.
		if((viewHolder.mContactObject.displayName == null) || (viewHolder.mContactObject.displayName.length() == 0))
		{
			viewHolder.mTextViewTextRow.setText(R.string.friends_name_anonymous);
		}
		else
		{
			viewHolder.mTextViewTextRow.setText(viewHolder.mContactObject.displayName);
		}
		
		// Every binding sets the label and colour, so a recycled row never keeps an earlier one.
		if(viewHolder.mContactObject.blocked == 1)
		{
			viewHolder.mTextViewTextBlock.setText(R.string.friends_followers_unblock);
			viewHolder.mTextViewTextBlock.setTextColor(mActivity.getResources().getColorStateList(R.color.textcolororange));
		}
		else
		{
			viewHolder.mTextViewTextBlock.setText(R.string.friends_followers_block);
			viewHolder.mTextViewTextBlock.setTextColor(mActivity.getResources().getColorStateList(R.color.textcolordefault));
		}
		
		return rowView;
	}
	
	/**
	 * Besides the child views, it keeps the contact and image path last bound to the row, so a
	 * click handles whatever contact the row shows at that moment.
	 */
	private class ViewHolder
	{
		ImageView mImageViewThumbnail 	= null;
		TextView  mTextViewTextRow   	= null;
		TextView  mTextViewTextBlock    = null;
		
		ContactObject mContactObject   	 = null;
		String 		  mContactBitmapPath = null;
		
		public ViewHolder() {}
	};
	
	
	/**
	 * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so the
	 * shown list is swapped only on the UI thread.
	 */
	private class ContactObjectListFilter extends Filter
	{	
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			logger.debug("ContactObjectListFilter::performFiltering(.) Invoked");
			
			FilterResults results = new FilterResults();
			
			// An empty or null constraint returns the original list object itself as the result,
			// not a copy.
			if((constraint == null) || (constraint.length() == 0))
			{
				logger.info("performFiltering: constraint string is empty, clearing filter");
				
				results.values = mContactObjectOriginalList;
				results.count  = mContactObjectOriginalList.size();
			}
			else
			{
				logger.info(String.format("constraint string = '%s', filtering", constraint));
				
				// Copy for easy access
				final String filterText = constraint.toString();
				
				final ArrayList<ContactObject> filteredContactObjectList = new ArrayList<ContactObject>();
				
				ContactObject curContactObject = null;
				
				// The prefix length decides the comparison: for filter "an", the name "Anna" has
				// length 4 ≥ 2 and its first two characters "An" match ignoring case, so it is
				// kept. The name "A" has length 1 < 2, so it is skipped before subSequence could
				// go out of range.
				final int textLength = filterText.length();
				
				// Scans the original list, so each new constraint starts from all contacts rather
				// than from the previous filtered result.
				for (int i = 0; i < mContactObjectOriginalList.size(); i++)
				{
					curContactObject = mContactObjectOriginalList.get(i);
					
					// Keep contacts whose display name starts with the filter text (case-insensitive)
					if((curContactObject.displayName != null) && (textLength <= curContactObject.displayName.length()) && (filterText.equalsIgnoreCase((String)curContactObject.displayName.subSequence(0, textLength))))
					{
						filteredContactObjectList.add(curContactObject);
					}
				}
				
				results.values = filteredContactObjectList;
				results.count  = filteredContactObjectList.size();
				
				logger.info(String.format("constraint string = '%s', found %d objects", constraint, results.count));
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			logger.debug("ContactObjectListFilter::publishResults(..) Invoked");
			
			// Chooses the list again from the constraint, so an empty constraint always restores
			// the original list regardless of the results object.
			if((constraint == null) || (constraint.length() == 0))
			{
				logger.info("publishResults: constraint string is empty, clearing filter");
				
				mContactObjectList = mContactObjectOriginalList;
				FollowersListAdapter.this.notifyDataSetChanged();
			}
			else
			{
				logger.info(String.format("results.count == %d, showing filtered list", results.count));
				
				// The values object is the ArrayList built in performFiltering, so the cast to a
				// contact list holds.
				mContactObjectList = (List<ContactObject>)results.values;
				FollowersListAdapter.this.notifyDataSetChanged();
			}
        }
	}
	
	/**
	 * Replaces only the shown list, not the filter's source list, and does not call
	 * notifyDataSetChanged, so the list view refreshes only when that is called.
	 */
	public void UpdateItemList(List<ContactObject> selfMeContactUpdateList)
	{
		mContactObjectList = selfMeContactUpdateList;
	}
	
	@Override
	public Filter getFilter()
	{	
		// The filter is created lazily on first request and the same instance is returned
		// afterwards.
		if (mContactObjectListFilter == null)
		{
			mContactObjectListFilter = new ContactObjectListFilter();
		}
	
		return mContactObjectListFilter;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			logger.debug("OnClickListener:onClick(.) Invoked");
			
			// The ViewHolder is the tag of the row root; the clicked view's parent may be that
			// root or a nested layout, so the grandparent is tried when the parent carries no tag.
			ViewHolder viewHolder = (ViewHolder)((View)v.getParent()).getTag();
			
			if(viewHolder == null)
			{
				viewHolder = (ViewHolder)((View)v.getParent().getParent()).getTag();
			}
			
			final String contactName = viewHolder.mContactObject.displayName;
			
			// The two listened views are told apart by resource id; any other id does nothing.
			switch(v.getId())
			{
				case R.id.imageview_friends_followers_listitem_thumbnail:
				{
					logger.info("onClick: imageview_friends_followers_listitem_thumbnail clicked");
					
					try
					{
						// Analytics is skipped when no tracker was given, and a failure while
						// sending is logged so that the click still goes ahead.
						if(mTracker != null)
						{
							mTracker.send(new HitBuilders.EventBuilder().
									   setCategory("ui_action").setAction("list_item_press").
									   setLabel("imageview_friends_followers_listitem_thumbnail").build());
						}
					}
					catch(Exception e)
					{
						Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
					}
					
					logger.info(String.format("onClick: Viewing image '%s'", contactName));
					
					Intent viewImageIntent = new Intent(mActivity, ImagePreviewActivity.class);
					
					viewImageIntent.setAction(Intent.ACTION_VIEW);
					// The same string serves as both the intent type and the extra key for the
					// image path.
					viewImageIntent.setType("ImagePreviewPath");
					viewImageIntent.putExtra("ImagePreviewPath", viewHolder.mContactBitmapPath);
					
					// Like counts travel as decimal strings, for example 12 becomes "12".
					final String likesType1Str = String.format("%d", viewHolder.mContactObject.likesType1);
					final String likesType2Str = String.format("%d", viewHolder.mContactObject.likesType2);
					final String likesType3Str = String.format("%d", viewHolder.mContactObject.likesType3);
					
					viewImageIntent.putExtra("ImagePreviewLikesType1", likesType1Str);
					viewImageIntent.putExtra("ImagePreviewLikesType2", likesType2Str);
					viewImageIntent.putExtra("ImagePreviewLikesType3", likesType3Str);
					
					mActivity.startActivity(viewImageIntent);
					mActivity.overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
					
					break;
				}
				
				case R.id.textview_friends_followers_listitem_block:
				{
					logger.info("onClick: textview_friends_followers_listitem_block clicked");
					
					try
					{
						if(mTracker != null)
						{
							mTracker.send(new HitBuilders.EventBuilder().
									   setCategory("ui_action").setAction("button_press").
									   setLabel("textview_friends_followers_listitem_block").build());
						}
					}
					catch(Exception e)
					{
						Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
					}
					
					viewHolder = (ViewHolder)((View)v.getParent()).getTag();
					
					if(viewHolder == null)
					{
						viewHolder = (ViewHolder)((View)v.getParent().getParent()).getTag();
					}
					
					logger.info(String.format("onClick: UN/Blocking contact '%s'", viewHolder.mContactObject.displayName));
					
					// A final copy is needed because the anonymous dialog listener and task
					// capture it.
					final ViewHolder finalViewHolder = viewHolder;
					
					try
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
						
						// Setup the title of the dialog
						final String title   = mActivity.getString(R.string.friends_followers_areyousure_alert_title);
						
						// Setup the Prompt message
						final String message = String.format(mActivity.getString(R.string.friends_followers_areyousure_alert_message), viewHolder.mContactObject.displayName);
						
						alertDialogBuilder.setTitle(title);
						
						// Cancel only closes the dialog; OK starts the progress dialog and the
						// background block or unblock request.
						alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).
						setMessage(message).
						setCancelable(true).
						setNegativeButton(R.string.cancel, 
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						}).
						setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// The progress dialog cannot be cancelled by the user, so it stays
								// up until onPostExecute dismisses it.
								ShowCreateAccountProgressDialog(mActivity.getString(R.string.friends_followers_change_block_state_message));
								
								new AsyncTask<ViewHolder, Void, Integer>()
								{
									private ViewHolder mViewHolder = null;
									
									@Override
									protected Integer doInBackground(ViewHolder... params)
									{
										// The holder is kept in a task field because onPostExecute
										// needs its contact after the background call returns.
										mViewHolder = params[0];
										
										try
										{
											final String selfMeAccountUsername = Helper.GetSelfMeAccountUsername(mActivity);
											final String selfMeAccountPassword = Helper.GetSelfMeAccountPassword(mActivity);
											
											// The return value is the contact's new blocked state:
											// 0 leads to a block call and returns 1, 1 leads to an
											// unblock call and returns 0. Any other stored value
											// or an exception from either call returns -1.
											if(mViewHolder.mContactObject.blocked == 0)
											{
												SelfMeTransport.BlockContact(mActivity, mTracker, selfMeAccountUsername, selfMeAccountPassword, mViewHolder.mContactObject.profileId, mSharedPreferences);
												
												return 1;
											}
											else if(mViewHolder.mContactObject.blocked == 1)
											{
												SelfMeTransport.UnblockContact(mActivity, mTracker, selfMeAccountUsername, selfMeAccountPassword, mViewHolder.mContactObject.profileId, mSharedPreferences);
												
												return 0;
											}
										}
										catch(Exception e)
										{
											Helper.Error(logger, "EXCEPTION: When trying to block/unblock follower", e);
										}
										
										return -1;
									}
									
									@Override
									protected void onPostExecute(Integer result)
									{
										DismissProgressDialog();
										
										// A non-negative result is the new state and is handed,
										// with the profile id, to the followers tab; -1 shows an
										// error message instead.
										if(result >= 0)
										{
											 mFriendsTabFollowers.UpdateBlockingState(mViewHolder.mContactObject.profileId, result);
										}
										else
										{
											Helper.ErrorMessage(mActivity, mTracker, mHandler, mActivity.getString(R.string.Error), mActivity.getString(R.string.ok), mActivity.getString(R.string.friends_followers_error_change_block_state));
										}
									}
								}.execute(finalViewHolder);
							}
						});
						
						final AlertDialog alert = alertDialogBuilder.create();
						
						alert.show();
					}
					catch(Exception e)
					{
						Helper.Error(logger, "EXCEPTION: When starting activity to view contact");
					}
					
					break;
				}
			}
		}
	};
	
	private void ShowCreateAccountProgressDialog(String message)
	{
		logger.debug("ShowCreateAccountProgressDialog(.) Invoked");
		
		// Each call creates a fresh dialog and overwrites the field, so DismissProgressDialog acts
		// on the most recent one.
		mProgressDialog = new ProgressDialog(mActivity, 0);
 
 		mProgressDialog.setCancelable(false);
 		
 		mProgressDialog.setCanceledOnTouchOutside(false);
 		mProgressDialog.setIndeterminateDrawable(mActivity.getResources().getDrawable(R.drawable.progress));
 
 		mProgressDialog.setTitle(R.string.app_name);
 		mProgressDialog.setMessage(message);
 		
 		mProgressDialog.show();
	}
	
	void DismissProgressDialog()
	{
		logger.debug("DismissProgressDialog() Invoked");
		
		// The null check and the reset to null make repeated calls harmless.
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
