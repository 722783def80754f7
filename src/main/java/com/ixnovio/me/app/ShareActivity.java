package com.ixnovio.me.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeSendObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen that lists every activity on the device able to receive a send intent, ordered by
 * SelfMeSendObjectComparator, and shares the widget image to the one picked. It also shows,
 * creates and edits the follow me link and can append it to the shared text.
 */
public class ShareActivity extends ActionBarActivity
{
  private static final Logger logger = LoggerFactory.getLogger(ShareActivity.class);

  public SharedPreferences mSharedPreferences = null;
  public Handler mHandler = new Handler();
  ShareListAdapter mShareListAdapter = null;
  PackageManager mPackageManager = null;
  Button mShareButtonCreateFollowmeLink = null;
  TextView mShareFollowmeLink = null;
  Switch mShareAddLinkToShare = null;
  Tracker mTracker = null;

  private static final int RESULT_FOLLOWMELINK = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mTracker = Helper.GetAppTracker(this);

    logger.debug("onCreate(.) Invoked");

    setContentView(R.layout.activity_share);

    // Get shared preferences
    mSharedPreferences = getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);

    // Init the ormlite database
    DatabaseManager.init(this);

    // Get context package manager
    mPackageManager = getPackageManager();

    // Init the toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    // Setup the follow me link UI
    mShareButtonCreateFollowmeLink = (Button)findViewById(R.id.share_button_create_followme_link);
    Helper.setTypeface(this, mShareButtonCreateFollowmeLink, Helper.FontTypeEnum.normalFont);
    mShareButtonCreateFollowmeLink.setOnClickListener(onClickListener);

    mShareFollowmeLink = (TextView)findViewById(R.id.share_textview_followme_link);
    mShareFollowmeLink.setMovementMethod(LinkMovementMethod.getInstance());
    Helper.setTypeface(this, mShareFollowmeLink, Helper.FontTypeEnum.normalFont);
    mShareFollowmeLink.setOnClickListener(onClickListener);

    ImageView buttonEditFollowMeLink = (ImageView)findViewById(R.id.share_button_edit_followme_link);
    buttonEditFollowMeLink.setOnClickListener(onClickListener);

    // Setup the add follow me link to shares
    boolean includeLink = Helper.GetShareFollowMeIncludeLink(mSharedPreferences);
    mShareAddLinkToShare = (Switch)findViewById(R.id.share_switch_add_to_share);
    mShareAddLinkToShare.setChecked(includeLink);
    mShareAddLinkToShare.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Persist the current status of this switch
        Helper.SetShareFollowMeIncludeLink(mSharedPreferences.edit(), isChecked);
      }
    });

    final ArrayList<SelfMeSendObject> selfMeSendObjectList = (ArrayList<SelfMeSendObject>)
      DatabaseManager.getInstance().GetSelfMeSendObjectList();

    // Create the share list adapter
    mShareListAdapter = new ShareListAdapter(this, R.layout.share_list_item, selfMeSendObjectList);

    // Sort the entries
    mShareListAdapter.sort(new SelfMeSendObjectComparator());

    // Find the list view in our containing view
    ListView listView = (ListView)findViewById(R.id.activity_share_list);

    // Attach the adapter to the list - this populates the list...
    listView.setAdapter(mShareListAdapter);

    // Set on item click listener
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The position indexes the list captured at creation time. The adapter was built on this
        // same list, so its clear, addAll and sort calls change this list too and the two stay
        // aligned.
        String selectedSharePackageName = selfMeSendObjectList.get(position).PackageName;
        String selectedShareActivityName = selfMeSendObjectList.get(position).ActivityName;

        DoShare(selectedSharePackageName, selectedShareActivityName);

      } // end onItemClick(.)

    }); // end new AdapterView.OnItemClickListener(.)

    // Load the send filter activities
    LoadSendFilterActivitiesAsync(false);

    // Update the UI
    UpdateUI();

  } // end onCreate(.)

  ///////////////////////////////////////////////////////////
  @Override
  protected void onStart()
  {
    logger.debug("onStart() Invoked");

    super.onStart();

    try
    {
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    catch (Exception ex)
    {
      Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
    }

  } // end onStart()

  ///////////////////////////////////////////////////////////
  @Override
  protected void onStop()
  {
    logger.debug("onStop() Invoked");

    super.onStop();

    try
    {
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    catch (Exception ex)
    {
      Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
    }

  } // end onStop()

  ///////////////////////////////////////////////////////////
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    logger.debug("onActivityResult(...) Invoked");

    super.onActivityResult(requestCode, resultCode, data);

    // Cancelled or failed returns leave the UI as it was.
    if (resultCode != RESULT_OK)
    {
      logger.warn(String.format("onActivityResult returned with resultCode = %d", resultCode));
      return;
    }

    switch (requestCode)
    {
    case RESULT_FOLLOWMELINK:
      logger.info("onActivityResult requestCode = 'RESULT_FOLLOWMELINK'");
      try
      {
        // Update the views
        UpdateUI();
      }
      catch (Exception ex)
      {
        Helper.Error(logger, "EXCEPTION: When trying to process RESULT_FOLLOWMELINK");
      }
      break;

    } // end switch(.)

  } //end onActvityResult(.)

  ///////////////////////////////////////////////////////////
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    logger.debug("onOptionsItemSelected() Invoked");

    switch(item.getItemId())
    {
    case android.R.id.home:
      logger.info("onOptionsItemSelected: 'home'");

      try
      {
        if (null != mTracker)
          mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press")
            .setLabel("home").build());
      }
      catch (Exception ex)
      {
        Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
      }

      // Inform the calling activity of what happened
      setResult(RESULT_OK, null);

      // Finish this current activity
      finish();

      // Launch the new activity
      Intent mainActivityIntent = new Intent(this, MainActivity.class);
      startActivity(mainActivityIntent);
      overridePendingTransition(R.anim.donothing, R.anim.editprofileout);
      return true;

    default:
      return super.onOptionsItemSelected(item);
    }

  } // end onOptionsItemSelected(.[])

  ///////////////////////////////////////////////////////////
  @Override
  public void onBackPressed()
  {
    logger.debug("onBackPressed() Invoked");

    try
    {
      if (null != mTracker)
        mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("back_button_press")
          .setLabel("back").build());
    }
    catch (Exception ex)
    {
      Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
    }

    // Inform the calling activity of what happened
    setResult(RESULT_OK, null);

    finish();

    // finish is called before super.onBackPressed, which finishes again, so the custom exit
    // animation is applied here.
    overridePendingTransition(R.anim.donothing, R.anim.editprofileout);

    super.onBackPressed();

  } // end onBackPressed()

  ///////////////////////////////////////////////////////////
  private void DoShare(String SharePackageName, String ShareActivityName)
  {
    logger.debug("DoShare(.) Invoked");

    // Get the hash map
    HashMap<String, SelfMeSendObject> selfMeSendObjectHashMap
      = DatabaseManager.getInstance().GetSelfMeSendObjectHash();

    // Looked up by activity name alone, so two packages exposing the same activity class name
    // share one counter. If the row was deleted by a background sync (the app is gone), nothing
    // is shared; that sync refreshes the list.
    SelfMeSendObject selfMeSendObject = selfMeSendObjectHashMap.get(ShareActivityName);
    if (null == selfMeSendObject)
      return;

    // Increment this object
    selfMeSendObject.NumberOfUses++;

    // Update this instance in the database
    DatabaseManager.getInstance().UpdateSelfMeSendObject(selfMeSendObject);

    // Load the send filter activities
    LoadSendFilterActivitiesAsync(true);

    Uri shareImageUri = Uri.parse(Helper.GetWidgetImageContentUri(mSharedPreferences));
    String shareText = getString(R.string.share_text);

    if (mShareAddLinkToShare.isChecked())
    {
      String followMeLink = Helper.GetShareFollowMeLink(mSharedPreferences);
      if (null != followMeLink)
      {
        // Spaces are replaced with underscores so the link stays one token in the shared text,
        // e.g. "my name" becomes "my_name".
        followMeLink = followMeLink.replace(' ', '_');
        shareText = String.format("%s\n%s %s"
          , shareText, getString(R.string.share_followme_text), followMeLink);
      }
    }

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("image/png");
    shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    // An explicit component sends the intent straight to the tapped app and skips the system
    // chooser.
    shareIntent.setComponent(new ComponentName(SharePackageName, ShareActivityName));
    // NO_HISTORY keeps the target's activity off the back stack once the user leaves it, so
    // returning lands back on this screen.
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    startActivity(shareIntent);

  } // end DoShare(.)

  ///////////////////////////////////////////////////////////
  private void LoadSendFilterActivitiesAsync(boolean forceUpdate)
  {
    logger.debug("LoadSendFilterActivitiesAsync() Invoked");

    new AsyncTask<Boolean, Void, Boolean>()
    {
      boolean mForceUpdate = false;

      ///////////////////////////////////////////////////////////
      @Override
      protected Boolean doInBackground(Boolean... params)
      {
        // params[0] is the forceUpdate argument passed to execute. It is forced to true when the
        // caller demands a reload even if nothing changed.
        mForceUpdate = params[0];

        try
        {
          // Sync the send filter activities with the database
          boolean result = LoadSendFilterActivities();

          // A forced reload stays forced, otherwise a reload happens only if the sync added or
          // deleted rows.
          if (false == mForceUpdate)
            mForceUpdate = result;

          return mForceUpdate;
        }
        catch (Exception ex)
        {
          Helper.Error(logger, "EXCEPTION: When saving to Self.Me folder", ex);
          // On failure the list is left as it is and nothing is reloaded.
          return false;
        }

      } // end doInBackground(.[])

      ///////////////////////////////////////////////////////////
      @Override
      protected void onPostExecute(Boolean result)
      {
        // If the result is false or our array adapter is null
        // then just get out of here
        if (false == result || null == mShareListAdapter)
          return;

        // Get the list
        ArrayList<SelfMeSendObject> selfMeSendObjectList = (ArrayList<SelfMeSendObject>)
          DatabaseManager.getInstance().GetSelfMeSendObjectList();

        // Clear the adapter
        mShareListAdapter.clear();

        // Add all
        mShareListAdapter.addAll(selfMeSendObjectList);

        // Sort them
        mShareListAdapter.sort(new SelfMeSendObjectComparator());

        // Notify the adapter that things have changed
        mShareListAdapter.notifyDataSetChanged();

      } // end onPostExecute(.)

    } // end new AsyncTask<Boolean, ...>(.)

    .execute(forceUpdate); // end .execute(.)

  } // end LoadSendFilterActivitiesAsync()

  ///////////////////////////////////////////////////////////
  private boolean LoadSendFilterActivities()
  {
    logger.debug("LoadSendFilterActivities() Invoked");

    // Flag that we might have done something
    boolean didUpdate = false;

    // Get a list of all activities which have a send intent filter
    ArrayList<ResolveInfo> allSendables = Helper.GetSendables(this);

    // Get the hash map
    HashMap<String, SelfMeSendObject> selfMeSendObjectHashMap
      = DatabaseManager.getInstance().GetSelfMeSendObjectHash();

    // Create a list of 'actual' send intent activities
    HashMap<String, ResolveInfo> actualSelfMeSendObjectHashMap = new HashMap<String, ResolveInfo>();

    // Duplicate activity names collapse here, so the last ResolveInfo seen wins.
    for (ResolveInfo resolveInfo : allSendables)
    {
      // Add this the actual hash map
      actualSelfMeSendObjectHashMap.put(resolveInfo.activityInfo.name, resolveInfo);
    }

    // At this point we have an idea what is actually be supported
    // as well as whats in the database as objects
    // first lets check the 'objects' in the database and see if
    // they really still exist

    if (0 != selfMeSendObjectHashMap.size())
    {
      for (SelfMeSendObject selfMeSendObject : selfMeSendObjectHashMap.values())
      {
        // If we don't have this object then delete
        if (false == actualSelfMeSendObjectHashMap.containsKey(selfMeSendObject.ActivityName))
        {
          logger.info(String.format("LoadSendFilterActivities: SelfMeSendObject package = '%s' not found, deleting from ORMLite DB"
            , selfMeSendObject.ActivityName));

          // Delete this object
          DatabaseManager.getInstance().DeleteSelfMeSendObject(selfMeSendObject);

          didUpdate = true;
        }   // end if(.)
      } // end for(SelfMeSendObject selfMeSendObject : selfMeSendObjectHashMap.values())
    } // end if(0 != selfMeSendObjectHashMap.size())
    else
    {
      logger.info("LoadSendFilterActivities: No SelfMeSendObjects were found in the ormlite DB");

      // The error dialog is shown only when the database is empty and the device has no send
      // targets. If the database has rows but no targets exist, every row is deleted silently.
      if (null == allSendables || 0 == allSendables.size())
      {
        logger.warn("LoadSendFilterActivities: No 'sendables' were found on the devide, quick return");

        // The handler is passed in because this method runs off the UI thread.
        Helper.ErrorMessage(this, mTracker, mHandler, getString(R.string.Error), getString(R.string.ok)
          , getString(R.string.error_no_share_apps));
        return false;
      } // end if(null == allSendables || 0 == ...)
    } // end else -(if (0 != selfMeSendObjectHashMap.size()))

    // At this point we can check to see if there are any 'new' objects
    // we need to save them all here in ORMLite

    for (ResolveInfo resolveInfo : actualSelfMeSendObjectHashMap.values())
    {
      // If we don't have this object then add
      if (false == selfMeSendObjectHashMap.containsKey(resolveInfo.activityInfo.name))
      {
        logger.info(String.format("LoadSendFilterActivities: Found new ResolveInfo activity = '%s'", resolveInfo.activityInfo.name));

        // Create a SelfMeSendObject based on this activity and save it
        SelfMeSendObject selfMeSendObject = new SelfMeSendObject(mPackageManager, resolveInfo);

        // Add this object
        DatabaseManager.getInstance().AddSelfMeSendObject(selfMeSendObject);

        // Flag this updated
        didUpdate = true;
      } // end if(.)
    } // end for(ResolveInfo resolveInfo : actualSelfMeSendObjectHashMap.values())

    // This is true when at least one row was added or deleted.
    return didUpdate;

  } // end LoadSendFilterActivities()

  ///////////////////////////////////////////////////////////
  private void UpdateUI()
  {
    logger.debug("UpdateUI() Invoked");

    // Determine which layout we should be displaying...
    String followMeLink = Helper.GetShareFollowMeLink(mSharedPreferences);
    if (null == followMeLink)
    {
      mShareButtonCreateFollowmeLink.setVisibility(View.VISIBLE);
      findViewById(R.id.share_linearlayout_followme_link).setVisibility(View.GONE);
    }
    else
    {
      mShareButtonCreateFollowmeLink.setVisibility(View.GONE);
      findViewById(R.id.share_linearlayout_followme_link).setVisibility(View.VISIBLE);

      SpannableString spannableString = new SpannableString(followMeLink);
      spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
      mShareFollowmeLink.setText(spannableString);
    }

  } // end UpdateUI()

  ///////////////////////////////////////////////////////////
  private View.OnClickListener onClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      logger.debug("OnClickListener:onClick(.) Invoked");

      switch(v.getId())
      {
      case R.id.share_button_create_followme_link:
        logger.info("onClick: share_button_create_followme_link");

        try
        {
          if (null != mTracker)
            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press")
              .setLabel("share_button_create_followme_link").build());
        }
        catch (Exception ex)
        {
          Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
        }

        try
        {
          // Launch the follow me link activity
          Intent intent = new Intent(ShareActivity.this, FollowMeLinkActivity.class);
          startActivityForResult(intent, RESULT_FOLLOWMELINK);
          overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
        }
        catch (Exception ex)
        {
          Helper.Error(logger, "EXCEPTION: Exception when clicking the create follow me link button", ex);
        }

        break;

      case R.id.share_textview_followme_link:
        logger.info("onClick: share_textview_followme_link");

        try
        {
          if (null != mTracker)
            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press")
              .setLabel("share_textview_followme_link").build());
        }
        catch (Exception ex)
        {
          Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
        }

        try
        {
          // Get the followme link and replace spaces
          String followMeLink = Helper.GetShareFollowMeLink(mSharedPreferences);
          if (null != followMeLink)
            followMeLink = followMeLink.replace(' ', '_');

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/html");
          intent.putExtra(Intent.EXTRA_TEXT, followMeLink);

          // The link is shared as plain text through the system chooser. If no link is stored, the
          // extra is null.
          startActivity(Intent.createChooser(intent, getString(R.string.share_followme_link_title)));
        }
        catch (Exception ex)
        {
          Helper.Error(logger, "EXCEPTION: Exception when clicking the follow me link", ex);
        }

        break;

      case R.id.share_button_edit_followme_link:
        logger.info("onClick: share_button_edit_followme_link");

        try
        {
          if (null != mTracker)
            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press")
              .setLabel("share_button_edit_followme_link").build());
        }
        catch (Exception ex)
        {
          Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
        }

        try
        {
          // Launch the follow me link activity
          Intent intent = new Intent(ShareActivity.this, FollowMeLinkActivity.class);
          startActivityForResult(intent, RESULT_FOLLOWMELINK);
          overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
        }
        catch (Exception ex)
        {
          Helper.Error(logger, "EXCEPTION: Exception when clicking the edit follow me link button", ex);
        }

        break;

      } // end switch(.)
    } // end onClick(.)

  }; // end onClickListener

} // end ShareActivity.java
