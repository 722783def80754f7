/*
 * Shows each friend update in the list as one row: a thumbnail, two lines of text chosen by the
 * update's category, and a third line with the update's time. getView inflates or reuses a row,
 * copies the update's contact id, name, lookup key and image path into a ViewHolder stored as the
 * row's tag, and lets the thumbnail creator fill the image. One click listener serves all rows; it
 * finds the ViewHolder through the clicked view's parents and opens either the contact card or a
 * full image preview. UpdateItemList swaps the list that getView and getCount read from.
 */
package com.ixnovio.me.app.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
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

/**
 * Rows are drawn from mSelfMeContactUpdateList, not from the list held by the ArrayAdapter base
 * class, so getCount and getView must stay in step with that field.
 */
public class UpdateFriendsListAdapter extends ArrayAdapter<SelfMeContactUpdate> {
    private static final Logger logger = LoggerFactory.getLogger(UpdateFriendsListAdapter.class);
    public static final int OLD_ITEM_ALPHA_LEVEL = 200;
    private LayoutInflater mLayoutInflater = null;

    /**
     * Starts as the same list object handed to the base class; it is replaced wholesale by
     * UpdateItemList and never copied.
     */
    List<SelfMeContactUpdate> mSelfMeContactUpdateList = null;
    BitmapFactory.Options mBitmapFactoryOptions = null;
    UpdateFriendsActivity mUpdateFriendsActivity = null;
    SharedPreferences mSharedPreferences = null;
    /**
     * One creator serves every row, so whatever state it keeps is shared across all rows.
     */
    private final FriendThumbnailCreator mFriendThumbnailCreator = new FriendThumbnailCreator();

    public UpdateFriendsListAdapter(UpdateFriendsActivity updateFriendsActivity,
                                    int resourceItemID,
                                    ArrayList<SelfMeContactUpdate> selfMeContactUpdateList) {
        super(updateFriendsActivity, resourceItemID, selfMeContactUpdateList);
        logger.debug("UpdateFriendsListAdapter(..) Invoked");
        mUpdateFriendsActivity = updateFriendsActivity;
        mSelfMeContactUpdateList = selfMeContactUpdateList;
        mBitmapFactoryOptions = new BitmapFactory.Options();
        // With inScaled off, BitmapFactory decodes at the file's pixel size instead of scaling for
        // screen density.
        mBitmapFactoryOptions.inScaled = false;

        mLayoutInflater = (LayoutInflater) mUpdateFriendsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The preferences are passed on to the thumbnail creator for each row.
        mSharedPreferences = mUpdateFriendsActivity.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
    }

    /**
     * A single touch listener is attached to both clickable parts of every row.
     */
    private DefaultButtonTouchListener onDefaultButtonTouchListener = new DefaultButtonTouchListener();

    //
    // Handles clicks on a list item's thumbnail and content area
    //
    private View.OnClickListener onClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logger.debug("OnClickListener:onClick(.) Invoked");
                    switch (view.getId()) {
                        // Tapping the text area opens the contact's entry in the device contacts.
                        // Analytics failures are caught and logged so they never stop the
                        // navigation that follows.
                        case R.id.linearlayout_listitem_content: {
                            logger.info("onClick: linearlayout_listitem_content clicked");
                            try {
                                if (mUpdateFriendsActivity.mTracker != null) {
                                    mUpdateFriendsActivity.mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("ui_action")
                                            .setAction("button_press")
                                            .setLabel("linearlayout_listitem_content")
                                            .build());
                                }
                            } catch(Exception ex) {
                                Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
                            }
                            //
                            // This will get the View's LinearLayout we are in and not the OnClick source
                            ViewHolder viewHolder = (ViewHolder) ((View) view.getParent()).getTag();
                            // The row's root view carries the tag. If the clicked view is not its
                            // direct child, the parent has no tag and the lookup goes one level
                            // higher.
                            if (viewHolder == null) {
                                // Try grabbing 2 levels up
                                viewHolder = (ViewHolder) ((View) view.getParent().getParent()).getTag();
                            }
                            // Position and name come from the holder as last bound in getView, so
                            // a recycled row reports the update it currently shows.
                            logger.info(String.format("onClick: Viewing contact '%s' at position '%d'", viewHolder.DisplayName, viewHolder.Position));
                            try {
                                // The lookup key is first turned into a contact id, and any
                                // failure in finding or showing the contact is logged with its
                                // cause and otherwise ignored.
                                final String contactId = ContactsHelper.GetContactIdFromLookupKey(mUpdateFriendsActivity, viewHolder.ContactLookupKey);
                                ContactsHelper.ShowContact(mUpdateFriendsActivity, contactId);
                                mUpdateFriendsActivity.overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
                            } catch (Exception ex) {
                                Helper.Error(logger, "EXCEPTION: When starting activity to view contact", ex);
                            }
                            break;
                        } //case Linear Layout
                        // Tapping the thumbnail opens ImagePreviewActivity for that row's image,
                        // passing along the contact's like counts.
                        case R.id.imageview_update_friends_listitem_thumbnail: {
                            logger.info("onClick: imageview_update_friends_listitem_thumbnail clicked");
                            try {
                                if (mUpdateFriendsActivity.mTracker != null) {
                                    mUpdateFriendsActivity.mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("ui_action")
                                            .setAction("list_item_press")
                                            .setLabel("imageview_update_friends_listitem_thumbnail")
                                            .build());
                                }
                            } catch(Exception ex) {
                                Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
                            }

                            // The same parent-then-grandparent tag lookup as in the contact case
                            // finds the row's ViewHolder.
                            ViewHolder viewHolder = (ViewHolder) ((View) view.getParent()).getTag();
                            if (viewHolder == null) {
                                // Try grabbing 2 levels up
                                viewHolder = (ViewHolder) ((View) view.getParent().getParent()).getTag();
                            }
                            logger.info(String.format("onClick: Viewing image '%s' at position '%d'", viewHolder.DisplayName, viewHolder.Position));

                            // Extras are keyed by plain strings. The receiving activity must read
                            // the same names: the path, the user id and the three like counts.
                            Intent intentViewImage = new Intent(mUpdateFriendsActivity, ImagePreviewActivity.class);
                            intentViewImage.setAction(Intent.ACTION_VIEW);
                            // The type is a fixed label string, not a MIME type derived from the
                            // image.
                            intentViewImage.setType("ImagePreviewPath");
                            intentViewImage.putExtra("ImagePreviewPath", viewHolder.ContactBitmapPath);
                            // Add the likes information to make things work dynamically
                            intentViewImage.putExtra("ImagePreviewUserName", viewHolder.ContactID);

                            // The contact is looked up by the update's contact id. If it is not in
                            // the hash, the preview starts without any like extras.
                            HashMap<String, SelfMeContact> selfMeContactHash = DatabaseManager.getInstance().GetSelfMeContactHash();
                            SelfMeContact selfMeContact = selfMeContactHash.get(viewHolder.ContactID);
                            if (selfMeContact != null) {
                                // Counts are sent as decimal strings, so a LikesType1 of 7 travels
                                // as the extra "7".
                                String likesValStr = String.format("%d", selfMeContact.LikesType1);
                                intentViewImage.putExtra("ImagePreviewLikesType1", likesValStr);
                                likesValStr = String.format("%d", selfMeContact.LikesType2);
                                intentViewImage.putExtra("ImagePreviewLikesType2", likesValStr);
                                likesValStr = String.format("%d", selfMeContact.LikesType3);
                                intentViewImage.putExtra("ImagePreviewLikesType3", likesValStr);
                            }

                            // Unlike the contact case, this launch is not wrapped in a try, so an
                            // exception here propagates out of onClick.
                            mUpdateFriendsActivity.startActivity(intentViewImage);
                            mUpdateFriendsActivity.overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
                            break;
                        } //case ImageView
                    }
                }
            };

    /**
     * Binds the update at position to a row, creating views only when no recycled convertView is
     * given. All per-row data is rewritten on every call, so a reused row never keeps the previous
     * item's ids or path.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        logger.debug("getView(...) Invoked");
        View view = convertView;
        ViewHolder viewHolder = null;
        // Views are looked up once per row; a recycled convertView is bound again below.
        if (convertView == null) {
            // A null parent means the layout's root parameters are not applied against the
            // ListView during inflation.
            view = mLayoutInflater.inflate(R.layout.update_friends_contactlist_item, null);

            viewHolder = new ViewHolder();
            // ------------------ IMAGE THUMBNAIL -------------------
            viewHolder.mImageViewThumbnail = (ImageView) view.findViewById(R.id.imageview_update_friends_listitem_thumbnail);
            // The touch listener gives pressed feedback, and clicks are handled by the click
            // listener set here too.
            viewHolder.mImageViewThumbnail.setOnTouchListener(onDefaultButtonTouchListener);
            // ------------------ LINEAR LAYOUT -------------------
            viewHolder.mLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_listitem_content);
            viewHolder.mLinearLayout.setOnTouchListener(onDefaultButtonTouchListener);
            // ------------------ UPDATE TEXT ROWS -------------------
            viewHolder.mTextViewUpdateTextRow1 = (TextView) view.findViewById(R.id.textview_update_friends_listitem_updatetext_row1);
            viewHolder.mTextViewUpdateTextRow2 = (TextView) view.findViewById(R.id.textview_update_friends_listitem_updatetext_row2);
            viewHolder.mTextViewUpdateTextRow3 = (TextView) view.findViewById(R.id.textview_update_friends_listitem_updatetext_row3);
            // The click handler reads the viewHolder from the parent's tag
            view.setTag(viewHolder);

            // Click listeners are set once, at creation. They stay valid on reuse because they
            // read the current ViewHolder from the tag instead of capturing a position.
            viewHolder.mImageViewThumbnail.setOnClickListener(onClickListener);
            viewHolder.mLinearLayout.setOnClickListener(onClickListener);
        } else {
            // A recycled row already has its child views and listeners; only the data fields below
            // are refreshed.
            viewHolder = (ViewHolder) view.getTag();
        }

        // The position indexes this adapter's own list, which getCount also sizes, so it is in
        // range while the two agree.
        final SelfMeContactUpdate selfMeContactUpdate = mSelfMeContactUpdateList.get(position);
        final String contactID = selfMeContactUpdate.GetSelfMeContactId();

        // Name, lookup key, image path and category all come from the update's hash. A missing key
        // yields null, which is stored as is.
        HashMap<String, Object> hashMapUpdate = selfMeContactUpdate.GetUpdatesHash();
        final String displayName = (String) hashMapUpdate.get(SelfMeContactUpdate.UPDATE_DISPLAYNAME);
        final String contactLookupKey = (String) hashMapUpdate.get(SelfMeContactUpdate.UPDATE_CONTACTLOOKUP);
        final String contactBitmapPath = (String) hashMapUpdate.get(SelfMeContactUpdate.UPDATE_IMAGE_PATH);

        // These fields are what the click handler reads later, so they must be set before the row
        // can be tapped.
        viewHolder.ContactID = contactID;
        viewHolder.Position = position;
        viewHolder.DisplayName = displayName;
        viewHolder.ContactLookupKey = contactLookupKey;
        viewHolder.ContactBitmapPath = contactBitmapPath;

        //
        // Image retrieval routines
        mFriendThumbnailCreator.SetUpdateThumbnail(mUpdateFriendsActivity, mSharedPreferences, selfMeContactUpdate, viewHolder.mImageViewThumbnail);

        // A stored time of zero or less is treated as unknown and replaced with the current time.
        // For example, an update saved with 0 shows the moment the row was drawn.
        Date updateDateTime = new Date();
        long updateTime = selfMeContactUpdate.GetUpdateTime();
        if (updateTime <= 0) {
            updateTime = Helper.GetCurrentTimeMillis();

        }
        updateDateTime.setTime(updateTime);
        // Time first, then date, separated by a space. Both use the device's locale formats,
        // including its 12- or 24-hour setting.
        String updateDateTimeFormatted = String.format("%s %s",
                DateFormat.getTimeFormat(mUpdateFriendsActivity).format(updateDateTime),
                DateFormat.getDateFormat(mUpdateFriendsActivity).format(updateDateTime));

        // With no category, rows 1 and 2 are not set in this call; only the time row is written.
        String updateCategory = (String) hashMapUpdate.get(SelfMeContactUpdate.UPDATE_CATEGORY);
        if (updateCategory != null) {
            // What type of data is this?
            SelfMeContactUpdate.UpdateTypeEnum updateTypeEnum = SelfMeContactUpdate.UpdateTypeEnum.valueOf(updateCategory);
            // The category string must exactly match an enum constant's name, including case, for
            // valueOf to succeed.
            switch (updateTypeEnum) {
                // For a new follow, the small first line reads "you are now following" and the
                // name is shown large beneath it.
                case newSelfMeContact: {
                    viewHolder.mTextViewUpdateTextRow1.setText(R.string.you_are_now_following);
                    viewHolder.mTextViewUpdateTextRow1.setTextSize(16.0F);

                    viewHolder.mTextViewUpdateTextRow2.setText(displayName);
                    viewHolder.mTextViewUpdateTextRow2.setTextSize(24.0F);
                    break;
                }
                // For a photo change, the order is reversed: the name comes first in large type,
                // and the smaller message follows.
                case photo: {
                    viewHolder.mTextViewUpdateTextRow1.setText(displayName);
                    viewHolder.mTextViewUpdateTextRow1.setTextSize(24.0F);

                    viewHolder.mTextViewUpdateTextRow2.setText(R.string.has_changed_picture);
                    viewHolder.mTextViewUpdateTextRow2.setTextSize(16.0F);
                    break;
                }
            }
        }

        // The time row is written for every item, whatever its category.
        viewHolder.mTextViewUpdateTextRow3.setText(updateDateTimeFormatted);

        return view;
    }

    //
    // This is called when we get a list of self me updates
    public void UpdateItemList(List<SelfMeContactUpdate> selfMeContactUpdateList) {
        // Swaps the list getView reads from; getCount follows it.
        mSelfMeContactUpdateList = selfMeContactUpdateList;
    }

    /**
     * The count comes from the list set by the constructor or by UpdateItemList, so swapping lists
     * changes how many rows the ListView asks for.
     */
    @Override
    public int getCount() {
        return mSelfMeContactUpdateList.size();
    }

    //
    //  ViewHolder class.  Used to provide information to event callbacks
    //
    private class ViewHolder {
        /**
         * The view references are filled once per inflated row and reused while the row is
         * recycled.
         */
        ImageView mImageViewThumbnail = null;
        TextView mTextViewUpdateTextRow1 = null;
        TextView mTextViewUpdateTextRow2 = null;
        TextView mTextViewUpdateTextRow3 = null;
        LinearLayout mLinearLayout = null;
        /**
         * These data fields are rewritten on each bind and read only by the click listener.
         */
        String ContactID = null;
        String DisplayName = null;
        /**
         * Stays -1 until getView binds the holder for the first time.
         */
        int Position = -1;
        String ContactLookupKey = null;
        String ContactBitmapPath = null;
    }
}
