package com.ixnovio.me.app.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.ixnovio.me.app.ImagePreviewActivity;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.ContactThumbnailCreator;
import com.ixnovio.me.app.common.ContactsHelper;
import com.ixnovio.me.app.common.DefaultButtonTouchListener;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContact;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateListAdapter extends ArrayAdapter<SelfMeContactUpdate>
{
	//Logger controls
	private static final Logger logger = LoggerFactory.getLogger(UpdateListAdapter.class);
	/**
	 * The inflater of this adapter's Activity.
	 */
	private LayoutInflater mLayoutInflater = null;
	

	//Data lists
	List<SelfMeContactUpdate> mSelfMeContactUpdateList = null;
	BitmapFactory.Options mBitmapFactoryOptions = null;

	//Activity to notify with clicks etc
	UpdateNotificationActivity mUpdateNotificationActivity = null;
	SharedPreferences mSharedPreferences = null;

	//Lookup hash of known SelfMe contacts, keyed by user number
	HashMap<String, SelfMeContact> mSelfMeContactHash = null;
	
	//Creates the thumbnails for this list
	private final ContactThumbnailCreator mContactThumbnailCreator = new ContactThumbnailCreator();

	//This class is used to record fields in each row of this list
	private class ViewHolder
	{
		//Fields per-list-item
		ImageView mImageViewThumbnail = null;
		TextView mTextViewUpdateTextRow1 = null;
		TextView mTextViewUpdateTextRow2 = null;
		TextView mTextViewUpdateTextRow3 = null;
		ImageView mImageViewLikeType = null;
		LinearLayout mLinearLayout = null;
		String UserNumber = null;
		String DisplayName = null;
		String ContactBitmapPath = null;
	}

	public UpdateListAdapter(
			UpdateNotificationActivity updateNotificationActivity,
			int itemResourceId,
			ArrayList<SelfMeContactUpdate> selfMeContactUpdateList)
	{
		super(updateNotificationActivity, itemResourceId, selfMeContactUpdateList);
		logger.debug("UpdateListAdapter(..) Invoked");
		
		//Create database connection
		DatabaseManager.init(updateNotificationActivity);

		//Create lookup hash of profile data
		mSelfMeContactHash = DatabaseManager.getInstance().GetSelfMeContactHash();

		//Record reference to SelfMe activity
		mUpdateNotificationActivity = updateNotificationActivity;

		//Record this
		mSelfMeContactUpdateList = selfMeContactUpdateList;

		//Use unscaled images
		mBitmapFactoryOptions = new BitmapFactory.Options();
		// Keeps bitmaps at their stored pixel size instead of scaling them to screen density.
		mBitmapFactoryOptions.inScaled = false;

		// The inflater is read in getView.
		mLayoutInflater = (LayoutInflater) mUpdateNotificationActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//Get the preferences pointer
		mSharedPreferences = mUpdateNotificationActivity.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		logger.debug("getView(...) Invoked");
		ViewHolder viewHolder = null;
		View localRowView = convertView;

		if (convertView == null)
		{
			//Inflate the list item view
			localRowView = mLayoutInflater.inflate(R.layout.update_notification_contactlist_item, null);
			viewHolder = new ViewHolder();

			//Record fields in this list item view-holder
			viewHolder.mImageViewThumbnail = (ImageView) localRowView.findViewById(R.id.imageview_update_notification_listitem_thumbnail);
			viewHolder.mImageViewThumbnail.setOnTouchListener(onDefaultButtonTouchListener);

			viewHolder.mLinearLayout = (LinearLayout) localRowView.findViewById(R.id.linearlayout_listitem_content);
			// The touch listener gives pressed feedback, and clicks are dispatched by view id in
			// onClickListener. The ids here must match the switch cases there.
			viewHolder.mLinearLayout.setOnTouchListener(onDefaultButtonTouchListener);

			viewHolder.mTextViewUpdateTextRow1 = (TextView) localRowView.findViewById(R.id.textview_update_notification_listitem_updatetext_row1);
			viewHolder.mTextViewUpdateTextRow2 = (TextView) localRowView.findViewById(R.id.textview_update_notification_listitem_updatetext_row2);
			viewHolder.mTextViewUpdateTextRow3 = (TextView) localRowView.findViewById(R.id.textview_update_notification_listitem_updatetext_row3);

			viewHolder.mImageViewLikeType = (ImageView) localRowView.findViewById(R.id.imageview_update_notification_listitem_liketype);

			viewHolder.mImageViewThumbnail.setOnClickListener(onClickListener);
			viewHolder.mLinearLayout.setOnClickListener(onClickListener);

			//Record this view-holder for use in later-on calls
			localRowView.setTag(viewHolder);
		}
		else
		{
			// A recycled row always carries the holder set when it was first inflated. Every field
			// is rewritten below so no data from the previous position survives, except the
			// like-type views when the category is null.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		//Get the record in the UpdateList now
		SelfMeContactUpdate selfMeContactUpdate = mSelfMeContactUpdateList.get(position);
		
		//Get the userNumber glue for looking up this user
		String userNumber = selfMeContactUpdate.GetSelfMeContactId();
		viewHolder.UserNumber = userNumber;
		
		//Get the hash that stores the details of the update
		HashMap<String, Object> updateHashMap = selfMeContactUpdate.GetUpdatesHash();

		//Now find this user in ContactsDB data-structure
		SelfMeContact selfMeContact = mSelfMeContactHash.get(userNumber);
		
		ContactObject contactObject = null;
		
		// A contact may be in the hash with no ContactData. That case is handled the same as a
		// contact that is missing entirely.
		if (selfMeContact != null)
		{
			contactObject = selfMeContact.ContactData;
		}
		
		//Sanity check
		if (contactObject == null)
		{
			logger.warn(String.format("Could not find SelfMeContact with userNumber='%s'", userNumber));

			//Create a dummy Contact Object
			contactObject = new ContactObject(userNumber);
			
			//Fall back to the values stored with the update
			viewHolder.DisplayName = (String) updateHashMap.get(SelfMeContactUpdate.UPDATE_DISPLAYNAME);
			// Used only when the contact is not in the lookup hash. The thumbnail click then
			// previews the path saved with the update rather than the current profile image.
			viewHolder.ContactBitmapPath = (String) updateHashMap.get(SelfMeContactUpdate.UPDATE_IMAGE_PATH);
		}
		else
		{
			//Save the display name in the view-holder so that onClick can easily find it
			viewHolder.DisplayName = contactObject.displayName;

			//Get file path to profile image
			try
			{
				//Set the path for profile image
				viewHolder.ContactBitmapPath = Helper.GetProfileImageFilePath(mUpdateNotificationActivity, contactObject);
			}
			catch (Exception exception)
			{
				// On failure ContactBitmapPath is cleared, so a recycled row does not preview the
				// previous user's image.
				logger.error(String.format("EXCEPTION: Could not get image path for '%s'", userNumber), exception);
				viewHolder.ContactBitmapPath = null;
			}
		}

		//Set this view-holder's thumbnail
		mContactThumbnailCreator.SetUpdateThumbnail(
				mUpdateNotificationActivity,
				mUpdateNotificationActivity.mTracker,
				mSharedPreferences,
				contactObject,
				viewHolder.mImageViewThumbnail);

		//Now figure out the update time for display
		Date updateDate = new Date();
		
		long updateTime = selfMeContactUpdate.GetUpdateTime();
		
		//Sanity check
		if (updateTime <= 0)
		{
			// Non-positive timestamps are shown as "now" rather than the epoch. For example, 0
			// would otherwise display as the 1970 date.
			updateTime = Helper.GetCurrentTimeMillis();
		}
		
		updateDate.setTime(updateTime);
		// Locale time, then date, for example "3:05 PM 1/2/2015"; both formats come from the
		// activity's locale and user settings.
		String timeString = String.format("%s %s",
				DateFormat.getTimeFormat(mUpdateNotificationActivity).format(updateDate),
				DateFormat.getDateFormat(mUpdateNotificationActivity).format(updateDate));
		
		// SpannableString throws on a null source. The fallback path can leave DisplayName null if
		// the update hash has no display name; the number is shown then, as the notification does.
		SpannableString spannableString = new SpannableString(viewHolder.DisplayName != null ? viewHolder.DisplayName : userNumber);
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

		viewHolder.mTextViewUpdateTextRow1.setText(spannableString);
		
		//This is the type of update
		String typeString = (String) updateHashMap.get(SelfMeContactUpdate.UPDATE_CATEGORY);
		
		if (typeString != null)
		{
			// valueOf throws IllegalArgumentException for a category string that is not an enum
			// constant, which aborts the whole getView call. Unknown constants and a null category
			// leave Row2 and the like icon showing whatever the recycled row had.
			SelfMeContactUpdate.UpdateTypeEnum updateTypeEnum = SelfMeContactUpdate.UpdateTypeEnum.valueOf(typeString);
			
			switch (updateTypeEnum)
			{
			case likeFriendType1:
				viewHolder.mTextViewUpdateTextRow2.setText(R.string.thinks_you_are_chill);
				viewHolder.mTextViewUpdateTextRow2.setTextColor(mUpdateNotificationActivity.getResources().getColor(R.color.sm_blue));
				viewHolder.mImageViewLikeType.setImageResource(R.drawable.liketype1);
				break;
			case likeFriendType2:
				viewHolder.mTextViewUpdateTextRow2.setText(R.string.thinks_you_are_hilarious);
				viewHolder.mTextViewUpdateTextRow2.setTextColor(mUpdateNotificationActivity.getResources().getColor(R.color.sm_orange));
				viewHolder.mImageViewLikeType.setImageResource(R.drawable.liketype2);
				break;
			case likeFriendType3:
				viewHolder.mTextViewUpdateTextRow2.setText(R.string.thinks_you_are_hot);
				viewHolder.mTextViewUpdateTextRow2.setTextColor(mUpdateNotificationActivity.getResources().getColor(R.color.sm_darkorange));
				viewHolder.mImageViewLikeType.setImageResource(R.drawable.liketype3);
			}
		}
		
		viewHolder.mTextViewUpdateTextRow3.setText(timeString);

		//All done
		return localRowView;
	}

	//Touch listener giving button-style feedback on list item views
	private DefaultButtonTouchListener onDefaultButtonTouchListener =  new DefaultButtonTouchListener();

	//This clicklistener responds to onclick events
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			logger.debug("OnClickListener:onClick(.) Invoked");

			switch ( v.getId() )
			{
			case R.id.linearlayout_listitem_content:
				//Need to bring up contact information
				logger.info("onClick: linearlayout_listitem_content clicked");

				//Log this with Google Tracker
				try
				{
					if (mUpdateNotificationActivity.mTracker != null)
					{
						mUpdateNotificationActivity.mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("ui_action")
						.setAction("button_press")
						.setLabel("linearlayout_listitem_content")
						.build());
					}
				}
				catch (Exception e)
				{
					//Unable to send Google Analytics event
					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
				}

				//Get the tag associated with view. Note, the TAG is actually the 
				//class containing the viewholder, so we have to convert it explicitly.
				ViewHolder viewHolder = (ViewHolder)((View)v.getParent()).getTag();

				if (viewHolder == null)
				{
					// Fallback for layouts where the clicked view sits one level deeper. The
					// ViewHolder tag is set only on the inflated row root, so this walks up to the
					// grandparent. If neither ancestor holds the tag, viewHolder stays null and
					// the log line below throws.
					viewHolder = (ViewHolder)((View)v.getParent().getParent()).getTag();
				}
				
				logger.info(String.format("onClick: Viewing contact '%s'", viewHolder.DisplayName));

				try
				{
					//Now get the contactID for said contact
					String contactId = ContactsHelper.GetContactIDByNumber(mUpdateNotificationActivity,  viewHolder.UserNumber);

					//Bring up an Android activity to view this contact
					ContactsHelper.ShowContact(mUpdateNotificationActivity, contactId);

					// Must follow the activity start so the slide-in animation applies to that
					// transition.
					mUpdateNotificationActivity.overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
				}
				catch (Exception e)
				{
					Helper.Error(logger, "EXCEPTION: When starting activity to view contact", e);
				}

				break;

			case R.id.imageview_update_notification_listitem_thumbnail:
				//Bring up the image preview for this user
				logger.info("onClick: imageview_update_notification_listitem_thumbnail clicked");

				//Log this with Google Tracker
				try
				{
					if (mUpdateNotificationActivity.mTracker != null)
					{
						mUpdateNotificationActivity.mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("ui_action")
						.setAction("list_item_press")
						.setLabel("imageview_update_notification_listitem_thumbnail")
						.build());
					}
				}
				catch (Exception e)
				{
					//Unable to send Google Analytics event
					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
				}

				//Get the tag associated with view. Note, the TAG is actually the 
				//class containing the viewholder, so we have to convert it explicitly.
				viewHolder = (ViewHolder)((View)v.getParent()).getTag();

				if (viewHolder == null)
				{
					// Same grandparent fallback as the content click. The tag lives only on the
					// inflated row root.
					viewHolder = (ViewHolder)((View)v.getParent().getParent()).getTag();
				}
				
				logger.info(String.format("onClick: Viewing image '%s'", viewHolder.DisplayName));

				//Now bring up the ImagePreviewActivity for this user
				Intent viewImageIntent = new Intent(mUpdateNotificationActivity, ImagePreviewActivity.class);
				viewImageIntent.setAction(Intent.ACTION_VIEW);
				// The type string doubles as the extra key. Changing it affects how the preview
				// activity's intent matches.
				viewImageIntent.setType("ImagePreviewPath");
				viewImageIntent.putExtra("ImagePreviewPath", viewHolder.ContactBitmapPath);
				viewImageIntent.putExtra("ImagePreviewUserName", viewHolder.UserNumber);
				
				//Get the UserInfo SelfMeContact object
				SelfMeContact selfMeContact = mSelfMeContactHash.get(viewHolder.UserNumber);
				
				if (selfMeContact != null)
				{
					// The like counts are sent as decimal strings, for example 12 becomes "12". A
					// contact that is not in the hash sends no like extras.
					String likesType1Value = String.format("%d", selfMeContact.LikesType1);
					viewImageIntent.putExtra("ImagePreviewLikesType1", likesType1Value);
					
					String likesType2Value = String.format("%d", selfMeContact.LikesType2);
					viewImageIntent.putExtra("ImagePreviewLikesType2", likesType2Value);

					String likesType3Value = String.format("%d", selfMeContact.LikesType3);
					viewImageIntent.putExtra("ImagePreviewLikesType3", likesType3Value);
				}
				
				mUpdateNotificationActivity.startActivity(viewImageIntent);
				mUpdateNotificationActivity.overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
				break;
			}
		}
	};

	//This will allow others to update the list if new items become available
	public void UpdateItemList(List<SelfMeContactUpdate> selfMeContactUpdateList)
	{
		// Swaps the list getView reads from; getCount follows it.
		mSelfMeContactUpdateList = selfMeContactUpdateList;
	}

	@Override
	public int getCount()
	{
		return mSelfMeContactUpdateList.size();
	}

}
