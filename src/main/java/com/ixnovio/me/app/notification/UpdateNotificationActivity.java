/*
 * Shows the user's like-friend contact updates as a list, or an empty-state message when there are
 * none. onCreate sets up the toolbar and database access, then posts a task that loads the updates
 * through GetList, attaches an UpdateListAdapter and lets UpdateUI switch between the list and the
 * empty text. mSelfMeContactUpdateList is the shared state: onNewIntent rebuilds it and refreshes
 * the adapter, and onPause writes every item in it back as no longer new. Back and home presses
 * send an analytics event, finish with RESULT_OK and play the same exit animation, and home also
 * opens MainActivity.
 */
package com.ixnovio.me.app.notification;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.MainActivity;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateNotificationActivity extends ActionBarActivity {
    private static final Logger logger = LoggerFactory.getLogger(UpdateNotificationActivity.class);

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main looper
     * and mUpdateTimeTask can touch views when it runs.
     */
    public Handler mHandler = new Handler();

    /**
     * Filtered updates currently shown. It is null until the first GetList call, and each call
     * replaces it with a new list object, so any adapter must be handed the new reference (see
     * onNewIntent).
     */
    ArrayList<SelfMeContactUpdate> mSelfMeContactUpdateList = null;
    ListView mListViewUpdatesList = null;
    UpdateListAdapter mUpdateListAdapter = null;

    // Shared Preferences
    SharedPreferences mSharedPreferences = null;

    boolean mFirstLoad = true;

    // GA tracker
    public Tracker mTracker = null;

    /**
     * Runs once after onCreate through PostDelayedLoadLists. The adapter is attached only when at
     * least one update was loaded; with zero items the list view gets no adapter and UpdateUI
     * shows the empty text instead.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            logger.debug("Runnable mUpdateTimeTask::run() Invoked");
            GetList();
            mListViewUpdatesList = (ListView) findViewById(R.id.listview_update_notification_list);

            if (mSelfMeContactUpdateList.size() > 0) {
                mUpdateListAdapter = new UpdateListAdapter(
                        UpdateNotificationActivity.this, R.layout.update_notification_contactlist_item, mSelfMeContactUpdateList);
                mListViewUpdatesList.setAdapter(mUpdateListAdapter);
            }

            UpdateUI();
        }
    };

    // Loads the like-friend updates from the database, newest first.
    private void GetList() {
        logger.debug("GetList() Invoked");

        SelfMeContactUpdate selfMeContactUpdate;
        SelfMeContactUpdate.UpdateTypeEnum updateTypeEnum;
        HashMap<String, Object> updatesHash;
        String itemUpdateTypeString;

        // A fresh list is built on every call, so references taken earlier keep their old
        // contents.
        mSelfMeContactUpdateList = new ArrayList<SelfMeContactUpdate>();
        List<SelfMeContactUpdate> itemList = DatabaseManager.getInstance().GetSelfMeContactUpdateListSortedByDateDescending();
        Iterator<SelfMeContactUpdate> itr = itemList.iterator();

        while(itr.hasNext()) {
            // Reset for each item so that an update with no category stays none and is skipped.
            updateTypeEnum = SelfMeContactUpdate.UpdateTypeEnum.none;
            selfMeContactUpdate = itr.next();

            updatesHash = selfMeContactUpdate.GetUpdatesHash();
            // The category is stored as the enum constant's name; the cast throws
            // ClassCastException if the stored value is not a String.
            itemUpdateTypeString = (String) updatesHash.get(SelfMeContactUpdate.UPDATE_CATEGORY);

            // valueOf throws IllegalArgumentException for a name that matches no constant, and it
            // propagates out of GetList to the caller.
            if (itemUpdateTypeString != null)
                updateTypeEnum = SelfMeContactUpdate.UpdateTypeEnum.valueOf(itemUpdateTypeString);

            // Only the three like-friend categories are kept, in the database's newest-first
            // order. For example, an update with category likeFriendType2 is added, while one with
            // none or any other constant is dropped.
            switch (updateTypeEnum) {
                case likeFriendType1:
                case likeFriendType2:
                case likeFriendType3:
                    mSelfMeContactUpdateList.add(selfMeContactUpdate);
                    break;
                case none:
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        mTracker = Helper.GetAppTracker(this);
        logger.debug("onCreate(.) Invoked");

        setContentView(R.layout.activity_update_notification);

        // For material design toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        setSupportActionBar(toolbar);

        // Show back-arrow on the actual toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Hide title text - app name
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // init db
        DatabaseManager.init(this);

        // Shared Preferences
        mSharedPreferences = getSharedPreferences("SelfMeSharedPreferences", MODE_PRIVATE);

        // Loading goes through the handler so it runs on a later pass of the main looper, after
        // onCreate has returned.
        PostDelayedLoadLists();
    }

    private void PostDelayedLoadLists() {
        logger.debug("PostDelayedLoadLists() Invoked");
        // Load the lists with a short delay after the activity is created
        mHandler.removeCallbacks(mUpdateTimeTask);
        // removeCallbacks first drops any pending copy of the task, so at most one load is queued.
        // The 1 ms delay only moves the work to a later looper pass.
        mHandler.postDelayed(mUpdateTimeTask, 1);
    }

    @Override
    protected void onPause() {
        logger.debug("onPause() Invoked");
        // Still null if the activity pauses before the posted load has run.
        if (mSelfMeContactUpdateList != null) {
            // Every loaded update, whether or not it was new, is cleared and saved one at a time,
            // so leaving the screen marks all shown like-friend updates as seen.
            for (SelfMeContactUpdate selfMeContactUpdate: mSelfMeContactUpdateList) {
                selfMeContactUpdate.SetIsNew(false);
                DatabaseManager.getInstance().UpdateSelfMeContactUpdate(selfMeContactUpdate);
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        logger.debug("onResume() Invoked");
        // Obtain a reference to the DatabaseHelper.
        DatabaseManager.init(this);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("onActivityResult(...) Invoked");
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result is only logged; nothing else reacts to it.
        if (resultCode != RESULT_OK) {
            logger.warn(String.format("onActivityResult returned with resultCode = %d", resultCode));
        }
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy() Invoked");
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        logger.debug("onStart() Invoked");
        super.onStart();
        try {
            // Reports the screen start to Google Analytics. Any failure is logged instead of
            // escaping the lifecycle call.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
        catch (Exception e) {
            Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
        }
    }

    @Override
    protected void onStop()
    {
        logger.debug("onStop() Invoked");
        super.onStop();
        try {
            // Pairs with reportActivityStart in onStart; failures are only logged.
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        catch (Exception e) {
            Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        logger.debug("onNewIntent(.) Invoked");
        super.onNewIntent(intent);

        // The whole refresh is wrapped so that an error, such as an unknown category name in
        // GetList, is logged and the activity stays open.
        try {
            // If we came here with the activity already loaded, let's refresh the adapter based on the updated notifications db.
            GetList();

            // No adapter exists yet if the first load found no items or has not run, so one is
            // built here and attached to the list view when that view can be found.
            if (mUpdateListAdapter == null) {
                mUpdateListAdapter = new UpdateListAdapter(
                        this, R.layout.update_notification_contactlist_item, mSelfMeContactUpdateList);

                if (mListViewUpdatesList == null) mListViewUpdatesList =
                        (ListView) findViewById(R.id.listview_update_notification_list);

                if (mListViewUpdatesList != null) mListViewUpdatesList.setAdapter(mUpdateListAdapter);
            }
            else {
                // GetList replaced the list object, so the existing adapter is given the new
                // reference before it is told to redraw.
                mUpdateListAdapter.UpdateItemList(mSelfMeContactUpdateList);
            }

            // notifyDataSetChanged is sent to the UI thread; runOnUiThread runs it at once when
            // the caller is already on that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mUpdateListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Helper.Error(logger, "EXCEPTION: When calling mUpdateListAdapter.notifyDataSetChanged()", e);
                    }
                }
            });

            // Mark these notification categories as old in the db
            Helper.SetSelfMeContactUpdateAsOldByCategory(
                    this, Arrays.asList(
                               SelfMeContactUpdate.UpdateTypeEnum.likeFriendType1.name(),
                               SelfMeContactUpdate.UpdateTypeEnum.likeFriendType2.name(),
                               SelfMeContactUpdate.UpdateTypeEnum.likeFriendType3.name()));

            // Visibility follows the freshly loaded list; for example, a reload that finds zero
            // updates hides the list and shows the empty text.
            UpdateUI();
        }
        catch (Exception e) {
            Helper.Error(logger, "EXCEPTION: Inside onNewIntent(.)", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        logger.debug("onOptionsItemSelected() Invoked");
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                logger.info("onOptionsItemSelected: 'home'");

                try {
                    // mTracker comes from Helper.GetAppTracker and is checked before use. A failed
                    // send is logged and navigation still goes ahead.
                    if (mTracker != null) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ui_action")
                                .setAction("button_press")
                                .setLabel("home")
                                .build());
                    }
                }
                catch (Exception e) {
                    Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
                }

                // The screen finishes and then explicitly starts MainActivity, so home opens the
                // main screen instead of only returning to the previous activity.
                setResult(RESULT_OK, null);
                finish();

                Intent mainActivityIntent = new Intent(this, MainActivity.class);
                startActivity(mainActivityIntent);
                // Same exit transition as the back press.
                overridePendingTransition(R.anim.donothing, R.anim.editprofileout);

                returnValue = true;
                break;
            }

            default:
                // Any other menu item falls back to the default handling.
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return (returnValue);
    }

    @Override
    public void onBackPressed() {
        logger.debug("onBackPressed() Invoked");

        try {
            if (mTracker != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("back_button_press")
                        .setLabel("back")
                        .build());
            }
        }
        catch (Exception e) {
            Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
        }

        // The result and exit animation match the home path, but no activity is started, so the
        // user goes back to the screen below this one.
        setResult(RESULT_OK, null);
        finish();

        overridePendingTransition(R.anim.donothing, R.anim.editprofileout);

        super.onBackPressed();
    }

    /**
     * Shows the list when at least one update is loaded; otherwise it shows the empty-state text,
     * which also covers a null list before any load. Errors such as a view missing from the layout
     * are logged rather than thrown.
     */
    private void UpdateUI()
    {
        logger.debug("UpdateUI() Invoked");

        try
        {
            if (mSelfMeContactUpdateList != null && mSelfMeContactUpdateList.size() > 0) {
                findViewById(R.id.listview_update_notification_list).setVisibility(View.VISIBLE);
                findViewById(R.id.textview_update_notification_empty).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.listview_update_notification_list).setVisibility(View.GONE);
                findViewById(R.id.textview_update_notification_empty).setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            Helper.Error(logger, "EXCEPTION: Inside UpdateUI()", e);
        }
    }
}
