package com.ixnovio.me.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.me.app.common.Helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for the navigation drawer; the last entry is treated as the profile picture item and
 * shows its last update time and an update link.
 */
public class DrawerListAdapter extends ArrayAdapter<String> {

    private static final Logger logger = LoggerFactory.getLogger(DrawerListAdapter.class);

    MainActivity mMainActivity = null;
    SharedPreferences mSharedPreferences = null;

    int mLastItemIndex = -1;

    String mImageChangedTimeStr = null;

    int[] mListItemImages = null;

    String[] mListItemNames = null;

    /**
     * listItemImages is indexed by the same position as listItemLabels, so it must be at least as
     * long.
     */
    public DrawerListAdapter(MainActivity mainActivity, int itemResourceId, String[] listItemLabels, int[] listItemImages){
        super(mainActivity, itemResourceId, listItemLabels);
        mMainActivity = mainActivity;
        mListItemImages = listItemImages;
        mListItemNames = listItemLabels;
        // The profile entry is always the last label, so its index is length - 1, e.g. 4 for five
        // labels; an empty array gives -1 and no row gets the profile treatment.
        mLastItemIndex = mListItemNames.length -1;
        mSharedPreferences  = mMainActivity.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
    }

    private class ViewHolder {
        ImageView mImageViewIcon;
        TextView mTextViewLabel;
        TextView mTextViewLastUpdateTime;
        TextView mTextViewLastUpdateTimeLink;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) mMainActivity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_list_item, null);

            // Create a ViewHolder for faster setting
            holder = new ViewHolder();

            // Find the ImageView
            holder.mImageViewIcon = (ImageView) convertView.findViewById(R.id.drawer_list_item_image);

            // Find the TextView for the label of list item
            holder.mTextViewLabel = (TextView) convertView.findViewById(R.id.drawer_list_item_label);
            Helper.setTypeface(mMainActivity, holder.mTextViewLabel, Helper.FontTypeEnum.normalFont);

            // Find the TextView for the last time when the profile picture was updated
            holder.mTextViewLastUpdateTime = (TextView) convertView.findViewById(R.id.drawer_list_item_last_update_time);
            Helper.setTypeface(mMainActivity, holder.mTextViewLastUpdateTime, Helper.FontTypeEnum.normalFont);

            // Find the TextView for the label of update link
            holder.mTextViewLastUpdateTimeLink = (TextView) convertView.findViewById(R.id.drawer_list_item_update_link);
            Helper.setTypeface(mMainActivity, holder.mTextViewLastUpdateTimeLink, Helper.FontTypeEnum.normalFont);

            // attach the holder to the view so that we can recall when necessary.
            convertView.setTag(holder);
        }
        else {
            // recall the holder.
            holder = (ViewHolder) convertView.getTag();
        }

        // In view holder, set the label
        holder.mTextViewLabel.setText(mListItemNames[position]);

        // In case of the last item, which is being used for the profile picture
        if (position == mLastItemIndex){

            // Read again on every bind, so the time shown follows the stored value without
            // rebuilding the adapter.
            mImageChangedTimeStr = Helper.GetProfileImageChangedTime(mSharedPreferences);

            holder.mImageViewIcon.setImageResource(mListItemImages[position]);

            // if no update is found
            if (mImageChangedTimeStr == null){
                // With no stored time the label is replaced by the no-update text instead of the
                // item name.
                holder.mTextViewLabel.setText(R.string.menu_no_update);
                holder.mTextViewLastUpdateTime.setVisibility(View.GONE);
            }
            else{
                // Rows are recycled, so visibility must be set on every bind; other rows hide
                // these views again below.
                holder.mTextViewLastUpdateTime.setVisibility(View.VISIBLE);
                holder.mTextViewLastUpdateTime.setText(mImageChangedTimeStr);
            }
            // show the link view
            holder.mTextViewLastUpdateTimeLink.setVisibility(View.VISIBLE);
        }
        else{
            holder.mImageViewIcon.setImageResource(mListItemImages[position]);
            // A recycled view may have been the profile row, so both extra views are hidden
            // explicitly here.
            holder.mTextViewLastUpdateTime.setVisibility(View.GONE);
            holder.mTextViewLastUpdateTimeLink.setVisibility(View.GONE);
        }
        return convertView;
    }
}
