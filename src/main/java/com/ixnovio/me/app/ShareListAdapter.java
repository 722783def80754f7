/*
 * Fills each row of the share list from a SelfMeSendObject by resolving its package and activity
 * names through the package manager into an icon and a label. Rows are recycled through
 * convertView. A target whose activity can no longer be found still gets a row, showing its
 * package name.
 */
package com.ixnovio.me.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.ormlite.SelfMeSendObject;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rows of the share screen: the icon and label the package manager gives for each target activity.
 * The list is handed to super as is, so ShareActivity's list and the adapter's stay the same object.
 */
public class ShareListAdapter extends ArrayAdapter<SelfMeSendObject>
{
  private static final Logger logger = LoggerFactory.getLogger(ShareListAdapter.class);

  /**
   * Layout inflated for a row only when the list has no view to recycle.
   */
  int mResource = 0;
  PackageManager mPackageManager = null;

  public ShareListAdapter(Context context, int resource, ArrayList<SelfMeSendObject> selfMeSendObjectList)
  {
    super(context, resource, selfMeSendObjectList);

    mResource = resource;
    mPackageManager = context.getPackageManager();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View row = convertView;
    if (row == null)
      row = LayoutInflater.from(getContext()).inflate(mResource, parent, false);

    ImageView imageViewIcon = (ImageView)row.findViewById(R.id.share_list_item_icon);
    TextView textViewLabel = (TextView)row.findViewById(R.id.share_list_item_label);
    Helper.setTypeface(getContext(), textViewLabel, Helper.FontTypeEnum.normalFont);

    SelfMeSendObject selfMeSendObject = getItem(position);
    // getActivityInfo throws NameNotFoundException when the package or activity is gone. The catch
    // then clears the icon, because a recycled row could still show the previous target's icon,
    // and uses the package name as the label.
    try
    {
      ActivityInfo activityInfo = mPackageManager.getActivityInfo(
        new ComponentName(selfMeSendObject.PackageName, selfMeSendObject.ActivityName), 0);
      imageViewIcon.setImageDrawable(activityInfo.loadIcon(mPackageManager));
      textViewLabel.setText(activityInfo.loadLabel(mPackageManager));
    }
    catch (Exception ex)
    {
      Helper.Error(logger, "EXCEPTION: When loading the share target's icon and label", ex);
      imageViewIcon.setImageDrawable(null);
      textViewLabel.setText(selfMeSendObject.PackageName);
    }

    return row;
  }
}
