/*
 * Lets the user create a shareable follow link from a nickname and two switches, include-number
 * and make-global, then closes the screen. onCreate fills the views from the saved display name
 * and global flag, and UpdateUI keeps the screen consistent: the nickname decides which of the two
 * create buttons is shown, and the global switch decides whether include-number can be changed.
 * The text watcher and the global switch both call UpdateUI, so the screen stays in step while the
 * user types or toggles. Tapping create shows a blocking progress dialog, saves the choices,
 * requests the link on a background thread, stores the returned link and finishes with RESULT_OK;
 * on failure it shows an error and stays open.
 */
package com.ixnovio.me.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.ResponseObject;
import com.ixnovio.me.app.common.SelfMeTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FollowMeLinkActivity extends ActionBarActivity {

    private static final Logger logger = LoggerFactory.getLogger(FollowMeLinkActivity.class);

    //shared preference
    public SharedPreferences mSharedPreferences = null;
    /**
     * A no-argument Handler binds to the thread that builds the activity, which is the main
     * thread, so the error dialog gets a main-thread handler.
     */
    public Handler mHandler = new Handler();

    ShareListAdapter mShareListAdapter = null;
    ProgressDialog mProgressDialog = null;


    EditText mEditTextNickname = null;
    TextView mFollowmeTextviewIncludeNumber = null;
    Switch mSwitchIncludeNumber = null;
    Switch mSwitchMakeGlobal = null;
    /**
     * Only one of this pair is visible at a time; UpdateUI swaps them, and only the enabled button
     * gets a click listener.
     */
    Button mShareButtonCreateFollowmeLink = null;
    Button mShareButtonCreateFollowmeLinkDisabled = null;

    // Obtain the Tracker class that can be used to log and measure this instance of
    // the app.
    Tracker mTracker = null;

    /**
     * Only the make-global switch registers this listener, so the switch has a single case and any
     * other id is ignored.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // get the value
            switch(buttonView.getId()){
                case R.id.followme_switch_make_global:
                    logger.info("onCheckChanged: followme_switch_make_global");
                    try{
                        if(mTracker != null){
                            // The analytics hit is wrapped in its own try so that a tracking
                            // failure never stops the UI update below.
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_action")
                                    .setAction("switch_press")
                                    .setLabel("followme_switch_make_global")
                                    .build());
                        }
                    }
                    catch(Exception ex){
                        Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
                    }

                    try{
                        // UpdateUI runs first so that, when global is turned on, include-number is
                        // enabled before it is unchecked; when global is turned off, UpdateUI
                        // forces include-number back to checked and disabled.
                        UpdateUI();

                        // when made global, start with the number excluded
                        if (isChecked == true){
                            // Only a change to on resets include-number: switching global on
                            // always leaves it unchecked, whatever it was before.
                            mSwitchIncludeNumber.setChecked(false);
                        }
                    }
                    catch (Exception ex){
                        Helper.Error(logger, "EXCEPTION: Exception when clicking the create follow me link button", ex);
                    }
                    break;
            }
        }
    };
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            logger.debug("OnClickListener:onClick(.) Invoked");

            // get the value
            switch(v.getId()){
                // Reached only through the enabled create button, which UpdateUI shows only when
                // the trimmed nickname is not empty.
                case R.id.share_button_create_followme_link:
                    logger.info("onClick: share_button_create_followme_link");
                    try{
                        if(mTracker != null){
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ui_action")
                                    .setAction("button_press")
                                    .setLabel("activity_main_share")
                                    .build());
                        }
                    }
                    catch(Exception ex){
                        Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
                    }

                    try{
                        // The dialog cannot be cancelled, so the user cannot tap again while the
                        // request is in flight; onPostExecute closes it on both outcomes.
                        ShowCreateAccountProgressDialog(getString(R.string.create_followme_link_progress_message));
                        new AsyncTask<Void, Void, Boolean>(){

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                try{
                                    // The nickname is trimmed, so "  Sam " is sent and saved as
                                    // "Sam", which matches the check UpdateUI uses.
                                    String displayName = mEditTextNickname.getText().toString().trim();
                                    boolean includeNumber = mSwitchIncludeNumber.isChecked();
                                    boolean isGlobal = mSwitchMakeGlobal.isChecked();

                                    // The display name and global flag are saved before the
                                    // request, so they persist even if it fails; the
                                    // include-number choice is only sent with the request and not
                                    // saved.
                                    Helper.SetShareFollowMeLinkDisplayName(mSharedPreferences.edit(), displayName);
                                    Helper.SetShareFollowMeLinkIsGlobal(mSharedPreferences.edit(), isGlobal);
                                    String username = Helper.GetSelfMeAccountUsername(FollowMeLinkActivity.this);
                                    String password = Helper.GetSelfMeAccountPassword(FollowMeLinkActivity.this);
                                    // The stored account username and password are sent together
                                    // with the chosen options; a null response counts as failure.
                                    ResponseObject responseObject = SelfMeTransport.GetFollowMeLink(FollowMeLinkActivity.this, mTracker, username, password, displayName, includeNumber, isGlobal, mSharedPreferences);
                                    // if successful
                                    if (responseObject != null){
                                        // Every "+" is removed from the returned link before it is
                                        // saved, so a value like "a+b" is stored as "ab".
                                        Helper.SetShareFollowMeLink(mSharedPreferences.edit(), responseObject.followMeLink.replace("+", ""));
                                        return true;

                                    }
                                }
                                catch(Exception ex){
                                    Helper.Error(logger, "EXCEPTION: When trying to get Follow.Me link", ex);
                                }
                                // Reached when the response is null or any step throws, which
                                // makes onPostExecute show the error message.
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // The dialog is closed before either branch, so it never remains
                                // over the finished screen or the error message.
                                DismissProgressDialog();
                                if (result == true){
                                    // Success reports RESULT_OK to the calling activity and closes
                                    // with the same exit animation as home and back.
                                    FollowMeLinkActivity.this.setResult(RESULT_OK, null);
                                    finish();
                                    // animation
                                    overridePendingTransition(R.anim.donothing, R.anim.editprofileout);
                                }
                                else{
                                    // show a proper message
                                    Helper.ErrorMessage(FollowMeLinkActivity.this, mTracker, mHandler, getString(R.string.Error), getString(R.string.ok), getString(R.string.create_followme_link_error));
                                }
                            }
                        }.execute();
                    }
                    catch (Exception ex){
                        Helper.Error(logger, "EXCEPTION: Exception when clicking the create follow me link button", ex);
                    }
                    break;
            }

        }
    };

    /**
     * Only afterTextChanged acts, so every edit to the nickname re-runs UpdateUI once the new text
     * is in place.
     */
    private TextWatcher onTextChanged = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            UpdateUI();
        }
    };

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get tracker.
        mTracker = Helper.GetAppTracker(FollowMeLinkActivity.this);

        logger.debug("onCreate(.) Invoked");

        // set layout
        setContentView(R.layout.activity_followme_link);

        // get shared preference
        mSharedPreferences = getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);

        // Get a support ActionBar corresponding to this toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);

        // Set the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);

        // show home as up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // make title invisible
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        String displayName = Helper.GetShareFollowMeLinkDisplayName(mSharedPreferences);

        // the include-number switch always starts unchecked
        Boolean includeNumber = false;

        // The global flag comes from what the last create attempt saved, while include-number does
        // not, so it is set fresh each time the screen opens.
        Boolean isGlobal = Helper.GetShareFollowMeLinkIsGlobal(mSharedPreferences);

        // Set font for views
        TextView followmeTextviewTitle = (TextView) findViewById(R.id.followme_textview_title);
        Helper.setTypeface(FollowMeLinkActivity.this, followmeTextviewTitle, Helper.FontTypeEnum.normalFont);

        TextView followmeTextviewMessage = (TextView) findViewById(R.id.followme_textview_message);
        Helper.setTypeface(FollowMeLinkActivity.this, followmeTextviewMessage, Helper.FontTypeEnum.normalFont);

        mEditTextNickname = (EditText) findViewById(R.id.followme_edittext_nickname);
        mEditTextNickname.setText(displayName);
        Helper.setTypeface(FollowMeLinkActivity.this, mEditTextNickname, Helper.FontTypeEnum.normalFont);
        // The watcher is added after setText, so filling the saved name does not run UpdateUI
        // before the switches and buttons below have been found.
        mEditTextNickname.addTextChangedListener(onTextChanged);

        mFollowmeTextviewIncludeNumber = (TextView) findViewById(R.id.followme_textview_include_number);
        Helper.setTypeface(FollowMeLinkActivity.this, mFollowmeTextviewIncludeNumber, Helper.FontTypeEnum.normalFont);

        mSwitchIncludeNumber = (Switch) findViewById(R.id.followme_switch_include_number);
        // This starting value holds only if global is on: UpdateUI at the end of onCreate checks
        // include-number whenever global is off.
        mSwitchIncludeNumber.setChecked(includeNumber);

        TextView followmeTextviewMakeGlobal = (TextView) findViewById(R.id.followme_textview_make_global);
        Helper.setTypeface(FollowMeLinkActivity.this, followmeTextviewMakeGlobal, Helper.FontTypeEnum.normalFont);

        mSwitchMakeGlobal = (Switch) findViewById(R.id.followme_switch_make_global);
        mSwitchMakeGlobal.setChecked(isGlobal);
        // The listener is attached after setChecked, so restoring the saved value does not send an
        // analytics hit or run UpdateUI early.
        mSwitchMakeGlobal.setOnCheckedChangeListener(onCheckedChangeListener);

        mShareButtonCreateFollowmeLinkDisabled = (Button) findViewById(R.id.share_button_create_followme_link_disabled);
        Helper.setTypeface(FollowMeLinkActivity.this, mShareButtonCreateFollowmeLinkDisabled, Helper.FontTypeEnum.normalFont);

        mShareButtonCreateFollowmeLink = (Button) findViewById(R.id.share_button_create_followme_link);
        Helper.setTypeface(FollowMeLinkActivity.this, mShareButtonCreateFollowmeLink, Helper.FontTypeEnum.normalFont);
        mShareButtonCreateFollowmeLink.setOnClickListener(onClickListener);

        // Sets the starting state once every view is bound; for example, with an empty saved name
        // and global off, the disabled button shows and include-number ends checked and locked.
        UpdateUI();
    }

    @Override
    protected void onStart() {
        logger.debug("onStart() Invoked");

        super.onStart();
        // Analytics start and stop calls are caught and logged so a tracking error cannot break
        // the activity lifecycle.
        try{
            // Google Analytics
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
        catch (Exception ex){
            Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
        }
    }

    @Override
    protected void onStop() {
        logger.debug("onStop() Invoked");

        super.onStop();
        try{
            // Google Analytics
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        catch (Exception ex){
            Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug("onOptionsItemSelected() Invoked");

        switch(item.getItemId()){
            // home/up button was clicked
            case android.R.id.home:
                logger.info("onOptionsItemSelected: 'home'");
                try{
                    if(mTracker != null){
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ui_action")
                                .setAction("button_press")
                                .setLabel("home")
                                .build());
                    }
                }
                catch(Exception ex){
                    Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
                }

                // The home button, the back button and a successful create all set RESULT_OK, so
                // the caller gets the same result however this screen closes itself.
                FollowMeLinkActivity.this.setResult(RESULT_OK, null);

                finish();

                // animation
                overridePendingTransition(R.anim.donothing, R.anim.editprofileout);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        logger.debug("onBackPressed() Invoked");

        try{
            if(mTracker != null){
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("back_button_press")
                        .setLabel("back")
                        .build());
            }
        }
        catch(Exception ex){
            Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
        }

        FollowMeLinkActivity.this.setResult(RESULT_OK, null);

        finish();

        // animation
        overridePendingTransition(R.anim.donothing, R.anim.editprofileout);
        // The superclass is still called after finish and the animation.
        super.onBackPressed();
    }

    private void ShowCreateAccountProgressDialog(String message){
        logger.debug("ShowCreateAccountProgressDialog(.) Invoked");
        // A new dialog object is created on each call; DismissProgressDialog only closes the one
        // held in the field.
        mProgressDialog = new ProgressDialog(this, 0);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        mProgressDialog.setTitle(R.string.app_name);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    void DismissProgressDialog(){
        logger.debug("DismissProgressDialog() Invoked");
        // The null check and reset make a second call harmless, so dismissing twice does nothing.
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Called from onCreate, the text watcher and the global switch; it reads the current views, so
     * the views must be bound before it runs.
     */
    private void UpdateUI(){
        // the create button is enabled only when a nickname other than spaces is entered
        Boolean hasNickname = (mEditTextNickname.getText().toString().trim().length() > 0 ? true : false);

        if (hasNickname == true){
            mShareButtonCreateFollowmeLinkDisabled.setVisibility(View.GONE);
            mShareButtonCreateFollowmeLink.setVisibility(View.VISIBLE);
        }
        else{
            mShareButtonCreateFollowmeLink.setVisibility(View.GONE);
            mShareButtonCreateFollowmeLinkDisabled.setVisibility(View.VISIBLE);
        }

        // if we set the account to be global, then we either include the number or not
        if (mSwitchMakeGlobal.isChecked() == true){
            mSwitchIncludeNumber.setEnabled(true);
            mFollowmeTextviewIncludeNumber.setTextColor(getResources().getColor(R.color.sm_white));
        }
        // we make it local only, but we always include the number.
        else{
            // With global off, include-number is forced on and locked, and the label is greyed, so
            // a local link is always requested with the number included.
            mSwitchIncludeNumber.setChecked(true);
            mSwitchIncludeNumber.setEnabled(false);
            mFollowmeTextviewIncludeNumber.setTextColor(getResources().getColor(R.color.sm_lightgray));
        }
    }
}
