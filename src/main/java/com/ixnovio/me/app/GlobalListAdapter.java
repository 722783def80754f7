/*
 * Binds ContactObject entries to list rows that show a thumbnail, a display name and a follow
 * text, and filters those rows by a case-insensitive prefix of the display name. getView inflates
 * or reuses a row, caches its widgets in a ViewHolder stored as the row's tag, and refreshes that
 * holder with the contact at the current position. The shared click listener later reads the
 * holder back through the clicked view's parent, so it knows which contact was touched. Two list
 * references are kept: mContactObjectList is what the rows show, and mContactObjectOriginalList is
 * what filtering searches; UpdateItemList resets both, while the filter replaces only the shown
 * one.
 */
package com.ixnovio.me.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.ContactThumbnailCreator;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.SyncASAPAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalListAdapter extends ArrayAdapter<ContactObject> implements Filterable {
    private static final Logger logger = LoggerFactory.getLogger(GlobalListAdapter.class);
    /**
     * Static, so it is shared by every adapter instance; each constructor call reassigns it.
     */
    private static LayoutInflater mLayoutInflater = null;
    /**
     * The list the rows currently show, either the full list or the latest filter result.
     */
    List<ContactObject> mContactObjectList = null;
    /**
     * The unfiltered list; every filter pass searches this, never the shown list.
     */
    List<ContactObject> mContactObjectOriginalList = null;
    ContactObjectListFilter mContactObjectListFilter = null;
    BitmapFactory.Options mBitmapFactoryOptions = null;
    GlobalListActivity mGlobalListActivity = null;
    SharedPreferences mSharedPreferences = null;
    private final ContactThumbnailCreator mContactThumbnailCreator = new ContactThumbnailCreator();

    public GlobalListAdapter(GlobalListActivity globalListActivity, int itemResourceId, ArrayList<ContactObject> contactObjectList) {
        super(globalListActivity, itemResourceId, contactObjectList);
        logger.debug("GlobalListAdapter(..) Invoked");

        mGlobalListActivity = globalListActivity;
        mContactObjectList = contactObjectList;
        // Both fields start as the same list object, so until a filter publishes results the shown
        // and searched lists are one instance.
        mContactObjectOriginalList = contactObjectList;
        mBitmapFactoryOptions = new BitmapFactory.Options();
        // Turns off density scaling for any bitmap decoded with these options.
        mBitmapFactoryOptions.inScaled = false;
        mLayoutInflater = (LayoutInflater) mGlobalListActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Opened once in private mode and handed to the thumbnail creator on every getView call.
        mSharedPreferences = mGlobalListActivity.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        // Counts the shown list, so the list view sizes itself to the current filter result rather
        // than to the original list.
        return mContactObjectList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        logger.debug("getView(...) Invoked");

        View view = convertView;
        ViewHolder viewHolder;

        // Only a freshly inflated row has its widgets looked up, fonts set and listeners attached;
        // a recycled row already carries its ViewHolder as its tag.
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.globals_contactlist_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mImageViewThumbnail = (ImageView) view.findViewById(R.id.imageview_globals_listitem_thumbnail);
            // One listener instance serves both the thumbnail and the follow text and tells them
            // apart by view id.
            viewHolder.mImageViewThumbnail.setOnClickListener(onClickListener);
            viewHolder.mTextViewTextRow = (TextView) view.findViewById(R.id.textview_globals_listitem);
            Helper.setTypeface(mGlobalListActivity, viewHolder.mTextViewTextRow, Helper.FontTypeEnum.normalFont);
            TextView textViewglobalsTextFollow = (TextView) view.findViewById(R.id.textview_globals_listitem_follow);
            Helper.setTypeface(mGlobalListActivity, textViewglobalsTextFollow, Helper.FontTypeEnum.boldFont);
            textViewglobalsTextFollow.setOnClickListener(onClickListener);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // These are reassigned on every call because a recycled row may now stand for a different
        // position; the click listener relies on them being current.
        viewHolder.Position = position;
        viewHolder.mContactObject = mContactObjectList.get(position);

        try {
            // If this throws, ContactBitmapPath keeps whatever a recycled row held before, or null
            // on a newly inflated row.
            viewHolder.ContactBitmapPath = Helper.GetResponseSelfMePhotoFilePath(mGlobalListActivity, viewHolder.mContactObject.userNumber);
        } catch (Exception e) {
            Helper.Error(logger, String.format("EXCEPTION: When getting image path for %s", viewHolder.mContactObject.userNumber), e);
        }
        // Thumbnail loading is delegated to the creator, which gets the tracker, preferences,
        // contact and target image view.
        mContactThumbnailCreator.SetUpdateThumbnail(mGlobalListActivity, mGlobalListActivity.mTracker, mSharedPreferences, viewHolder.mContactObject, viewHolder.mImageViewThumbnail);
        viewHolder.mTextViewTextRow.setText(viewHolder.mContactObject.displayName);

        return view;
    }

    /**
     * Per-row cache of widget references plus the contact, position and photo path last bound to
     * that row.
     */
    private class ViewHolder {
        ImageView mImageViewThumbnail = null;
        TextView mTextViewTextRow = null;
        ContactObject mContactObject = null;
        /**
         * Stays -1 until getView binds the row for the first time.
         */
        int Position = -1;
        String ContactBitmapPath = null;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("OnClickListener:onClick(.) Invoked");
            // The tag sits on the row's root view, so the holder is looked up on the clicked
            // view's parent and, if that has no tag, on the grandparent.
            ViewHolder viewHolder = (ViewHolder) ((View) v.getParent()).getTag();
            if (viewHolder == null)
                viewHolder = (ViewHolder) ((View) v.getParent().getParent()).getTag();
            // A final copy is needed so the dialog's anonymous OK listener can reach the holder.
            final ViewHolder finalViewHolder = viewHolder;

            switch (v.getId()) {
                case R.id.imageview_globals_listitem_thumbnail:
                    logger.info("onClick: imageview_globals_listitem_thumbnail clicked");
                    try {
                        // Analytics is sent only when a tracker exists, and any exception is
                        // logged so the preview still opens.
                        if (mGlobalListActivity.mTracker != null)
                            mGlobalListActivity.mTracker.send(new HitBuilders.EventBuilder("ui_action", "list_item_press")
                                    .setLabel("imageview_globals_listitem_thumbnail")
                                    .build());
                    } catch (Exception e) {
                        Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
                    }
                    logger.info(String.format("onClick: Viewing image '%s' at position '%d'", viewHolder.mContactObject.displayName, viewHolder.Position));
                    Intent viewImageIntent = new Intent(mGlobalListActivity, ImagePreviewActivity.class);
                    viewImageIntent.setAction(Intent.ACTION_VIEW);
                    viewImageIntent.setType("ImagePreviewPath");
                    viewImageIntent.putExtra("ImagePreviewPath", viewHolder.ContactBitmapPath);
                    viewImageIntent.putExtra("ImagePreviewUserName", viewHolder.mContactObject.userNumber);
                    viewImageIntent.putExtra("FollowDisplayName", viewHolder.mContactObject.displayName);
                    viewImageIntent.putExtra("FollowProfileId", viewHolder.mContactObject.profileId);

                    // Like counts travel as decimal strings, for example 42 becomes "42".
                    viewImageIntent.putExtra("ImagePreviewLikesType1", String.format("%d", viewHolder.mContactObject.likesType1));
                    viewImageIntent.putExtra("ImagePreviewLikesType2", String.format("%d", viewHolder.mContactObject.likesType2));
                    viewImageIntent.putExtra("ImagePreviewLikesType3", String.format("%d", viewHolder.mContactObject.likesType3));

                    mGlobalListActivity.startActivity(viewImageIntent);
                    // Called right after startActivity, so the custom enter animation applies to
                    // this transition.
                    mGlobalListActivity.overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
                    break;
                case R.id.textview_globals_listitem_follow:
                    logger.info("onClick: textview_globals_listitem_follow clicked");

                    try {
                        if (mGlobalListActivity.mTracker != null)
                            mGlobalListActivity.mTracker.send(new HitBuilders.EventBuilder("ui_action", "button_press")
                                    .setLabel("textview_globals_listitem_follow")
                                    .build());
                    } catch (Exception e) {
                        Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
                    }

                    // The holder is looked up again in the same way, but the dialog's OK action
                    // still uses finalViewHolder, captured above.
                    viewHolder = (ViewHolder) ((View) v.getParent()).getTag();
                    if (viewHolder == null)
                        viewHolder = (ViewHolder) ((View) v.getParent().getParent()).getTag();

                    logger.info(String.format("onClick: Viewing contact '%s' at position '%d'", viewHolder.mContactObject.displayName, viewHolder.Position));
                    try {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mGlobalListActivity);
                        String title = mGlobalListActivity.getString(R.string.globals_areyousure_alert_title);
                        // The contact's display name is substituted into the format string from
                        // the message resource.
                        String message = String.format(mGlobalListActivity.getString(R.string.globals_areyousure_alert_message), viewHolder.mContactObject.displayName);

                        alertDialogBuilder.setTitle(title);
                        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(message)
                                .setCancelable(true)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // On confirmation, a sync task is started with the
                                        // contact's name, number and profile id, and then the
                                        // activity is asked to drop the contact from its list.
                                        SyncASAPAsyncTask syncASAPAsyncTask = new SyncASAPAsyncTask(mGlobalListActivity, mGlobalListActivity.mTracker, finalViewHolder.mContactObject.displayName, finalViewHolder.mContactObject.userNumber, finalViewHolder.mContactObject.profileId);
                                        syncASAPAsyncTask.execute();
                                        mGlobalListActivity.RemoveItemFromList(finalViewHolder.mContactObject);
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } catch (Exception e) {
                        // Any failure while building or showing the dialog is logged and the click
                        // is otherwise ignored.
                        Helper.Error(logger, "EXCEPTION: When starting activity to view contact");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public Filter getFilter() {
        // Created lazily on first request and reused after that, so every caller shares one
        // filter.
        if (mContactObjectListFilter == null)
            mContactObjectListFilter = new ContactObjectListFilter();

        return mContactObjectListFilter;
    }

    /**
     * Replaces both the shown list and the original list that filtering starts from, and refreshes
     * the view.
     */
    public void UpdateItemList(List<ContactObject> contactObjectList) {
        // Pointing both fields at the new list discards the effect of any earlier filter until the
        // filter runs again.
        mContactObjectList = contactObjectList;
        mContactObjectOriginalList = contactObjectList;
        notifyDataSetChanged();
    }

    private class ContactObjectListFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            logger.debug("ContactObjectListFilter::performFiltering(.) Invoked");
            FilterResults results = new FilterResults();

            // We implement here the filter logic
            if (constraint == null || constraint.length() == 0)
            {
                // No filter implemented we return all the list
                logger.info("performFiltering: constraint string is empty, clearing filter");
                // An empty or null constraint returns the original list object itself, not a copy.
                results.values = mContactObjectOriginalList;
                results.count = mContactObjectOriginalList.size();
            }
            else
            {
                logger.info(String.format("constraint string = '%s', filtering", constraint));
                // We perform filtering operation
                String filterText = constraint.toString();
                // Matches go into a new list, so the original list is never changed by filtering.
                ArrayList<ContactObject> filteredContactObjectList = new ArrayList<ContactObject>();

                int textLength = filterText.length();
                // Each pass scans the full original list, so narrowing the filter from "a" to "an"
                // searches every contact again rather than the previous result.
                for (int i=0; i<mContactObjectOriginalList.size(); i++)
                {
                    ContactObject curContactObject = mContactObjectOriginalList.get(i);

                    // Names shorter than the filter text cannot match and are skipped, which also
                    // keeps the subSequence call below in range.
                    if (textLength <= curContactObject.displayName.length())
                    {
                        // Compares the first textLength characters of the name to the filter
                        // ignoring case; for example "an" matches "Anna" because "An" equals it,
                        // while "A" was already skipped for being too short.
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

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            logger.debug("ContactObjectListFilter::publishResults(..) Invoked");

            // Now we have to inform the adapter about the new list filtered
            if (constraint == null || constraint.length() == 0) {
                logger.info("publishResults: constraint string is empty, clearing filter");
                mContactObjectList = mContactObjectOriginalList;
                notifyDataSetChanged();
            }
            else {
                logger.info(String.format("results.count == %d, showing filtered list", results.count));
                // Shows the filtered list computed in performFiltering; the original list is left
                // as it was for later passes.
                mContactObjectList = (List<ContactObject>) results.values;
                notifyDataSetChanged();
            }
        }

    }

}
