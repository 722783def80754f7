/*
 * Feeds a spinner from a list of strings, using one layout for the closed spinner and another for
 * the rows of its open drop-down. Android calls getView for the selected item shown while the
 * spinner is collapsed and getDropDownView for each row of the open list. Both delegate to helpers
 * that inflate their layout and set the label to the string at that position.
 */
package com.ixnovio.me.app.notification;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixnovio.me.app.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateSpinnerAdapter extends ArrayAdapter<String> {
    private static final Logger logger = LoggerFactory.getLogger(UpdateSpinnerAdapter.class);

    Activity mActivity = null;
    /**
     * The same list given to the ArrayAdapter constructor. Labels are read from it by position, so
     * every position must be below its size.
     */
    List<String> mItemStrings;

    public UpdateSpinnerAdapter(Activity activity, int textViewResourceId, List<String> spinnerItemsList) {
        super(activity, textViewResourceId, spinnerItemsList);
        this.mActivity = activity;
        this.mItemStrings = spinnerItemsList;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        logger.debug("getDropDownView(...) Invoked");
        return getExpandedDropDownItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        logger.debug("getView(...) Invoked");
        return getCollapsedDropDownItemView(position, convertView, parent);
    }

    /**
     * Inflates a new row on every call and does not reuse convertView. With attachToRoot false,
     * the parent only supplies layout parameters and the spinner adds the row itself.
     */
    public View getCollapsedDropDownItemView(int position, View convertView, ViewGroup parent) {
        logger.debug("getCollapsedDropDownItemView(...) Invoked");
        // Inflating the layout for the custom Spinner
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View row = inflater.inflate(R.layout.update_spinner_item_collapsed, parent, false);
        TextView label = (TextView) row.findViewById(R.id.textview_update_notification_spinner_item_collapsed);
        label.setText(mItemStrings.get(position));
        return row;
    }

    /**
     * Works like the collapsed helper but uses the drop-down layout and label id; for example,
     * position 2 shows the third string of mItemStrings.
     */
    public View getExpandedDropDownItemView(int position, View convertView, ViewGroup parent) {
        logger.debug("getExpandedDropDownItemView(...) Invoked");
        // Inflating the layout for the custom Spinner
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View row = inflater.inflate(R.layout.update_spinner_item, parent, false);
        TextView label = (TextView) row.findViewById(R.id.textview_update_notification_spinner_item);
        label.setText(mItemStrings.get(position));
        return row;
    }
}
