/*
 * Shows a contact's image from a file path in the launching intent, with three like counts, three
 * like buttons and an optional follow link. onCreate binds the views and passes the intent to
 * ProcessIntent, and onNewIntent passes any later intent, so the same views are refilled for each
 * new contact. ProcessIntent shows the like bar only for a contact found in the database that is
 * not yet marked as liked. A tap on a like button hides the bar and calls DoLikeType, which sends
 * the like on a background task and may then mark the contact as liked.
 */
package com.ixnovio.me.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.common.TouchImageView;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContact;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePreviewActivity extends ActionBarActivity {
	
	private static final Logger logger = LoggerFactory.getLogger(ImagePreviewActivity.class);
	
	/**
	 * Opened in onCreate under the name "SelfMeSharedPreferences" and passed on to the image
	 * decode, the like transport and Helper.AddUnsentLike.
	 */
	public SharedPreferences mSharedPreferences = null;
	TouchImageView mTouchImageView = null;
	LinearLayout mLinearLayoutButtonLikeBar = null;
	LinearLayout mLinearLayoutButtonLikeType1 = null;
	LinearLayout mLinearLayoutButtonLikeType2 = null;
	LinearLayout mLinearLayoutButtonLikeType3 = null;
	TextView mTextViewLikeMessage = null;
	TextView mTextViewglobalsTextFollow = null;
	/**
	 * Set from the "ImagePreviewUserName" extra on every ProcessIntent. When it is null, the like
	 * bar stays hidden and DoLikeType only shows a failure toast.
	 */
	String mContactUserNameToLike = null;
	/**
	 * Both follow fields come from intent extras, and the follow link is shown only when both are
	 * non-null.
	 */
	String mFollowDisplayName = null;
	String mFollowProfileId = null;
	
	/**
	 * May be null, so every send below checks for null first and catches its own exceptions; a
	 * failed send does not stop the action that follows it.
	 */
	Tracker mTracker = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fetched first so the tracker exists before any handler that sends events can run.
		mTracker = Helper.GetAppTracker(this);

		logger.debug("onCreate() Invoked");
		
		setContentView(R.layout.activity_image_preview);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // Makes the toolbar's up button arrive in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

		//-------------------------------------------------------------
		// Shared preferences
		//-------------------------------------------------------------
		mSharedPreferences = getSharedPreferences("SelfMeSharedPreferences", MODE_PRIVATE);
		
        // Must run before ProcessIntent and DoLikeType's task, because both call
        // DatabaseManager.getInstance().
        DatabaseManager.init(this);

		// All views are bound before ProcessIntent runs, because it fills them and shows or hides
		// them.
		mTouchImageView = (TouchImageView) findViewById(R.id.imagepreview_touchimage);
		mLinearLayoutButtonLikeBar = (LinearLayout) findViewById(R.id.imagepreview_linearlayout_like);
		mLinearLayoutButtonLikeType1 = (LinearLayout) findViewById(R.id.imagepreview_linearlayout_liketype1);
		// The three like buttons and the follow text share one listener, which dispatches on the
		// view id.
		mLinearLayoutButtonLikeType1.setOnClickListener(onClickListener);
		mLinearLayoutButtonLikeType2 = (LinearLayout) findViewById(R.id.imagepreview_linearlayout_liketype2);
		mLinearLayoutButtonLikeType2.setOnClickListener(onClickListener);
		mLinearLayoutButtonLikeType3 = (LinearLayout) findViewById(R.id.imagepreview_linearlayout_liketype3);
		mLinearLayoutButtonLikeType3.setOnClickListener(onClickListener);
		mTextViewLikeMessage = (TextView) findViewById(R.id.imagepreview_textview_like);
		mTextViewglobalsTextFollow = (TextView) findViewById(R.id.imagepreview_textview_global_follow);
		Helper.setTypeface(this, mTextViewglobalsTextFollow, Helper.FontTypeEnum.boldFont);
		mTextViewglobalsTextFollow.setOnClickListener(onClickListener);
		

		// Called last, so the views it fills are already bound.
		ProcessIntent(getIntent());
    }
    
    /**
     * setIntent makes later getIntent calls return this intent. ProcessIntent then refills the
     * views for the new contact, including the like listeners that a previous tap removed.
     */
    protected void onNewIntent(Intent intent) {
    	logger.info("onNewIntent(.) Invoked");
    	setIntent(intent);
		ProcessIntent(intent);
    	super.onNewIntent(intent);
    }
    
	/**
	 * Does nothing for a null intent. A failure while loading the counts, the image or the contact
	 * shows a toast and finishes the activity. Any other failure is only logged, and the activity
	 * stays open.
	 */
	private void ProcessIntent(Intent intent) {
		
    	logger.debug("ProcessIntent(.) Invoked");
	
	    // Check intent properties
	    if (intent != null) {
	    	    
		    try {

				mContactUserNameToLike = intent.getStringExtra("ImagePreviewUserName");

				logger.info(String.format("ContactUserName = '%s'.", mContactUserNameToLike));

				mFollowDisplayName = intent.getStringExtra("FollowDisplayName");
				mFollowProfileId = intent.getStringExtra("FollowProfileId");
				// Example: a display name with no profile id hides the follow link with GONE,
				// which also frees its layout space.
				if (mFollowDisplayName != null && mFollowProfileId != null) {
					mTextViewglobalsTextFollow.setVisibility(View.VISIBLE);
				}
				else {
					mTextViewglobalsTextFollow.setVisibility(View.GONE);
				}

			    String contactImageFilePath = null;
			    
			    // Any exception from here through the like-bar setup lands in the catch below,
			    // which closes the activity.
			    try {

			    	// Set Likes for each type
					String likesType1 = intent.getStringExtra("ImagePreviewLikesType1");
					// A missing count is shown as "0". A count that is present is displayed as
					// given, without parsing.
					if (likesType1 == null) {
						likesType1="0";
					}
					TextView imagepreview_textview_liketype1_likes = (TextView)findViewById(R.id.imagepreview_textview_liketype1_likes);
					imagepreview_textview_liketype1_likes.setText(likesType1);
					Helper.setTypeface(this, imagepreview_textview_liketype1_likes, Helper.FontTypeEnum.boldFont);
					
					String likesType2 = intent.getStringExtra("ImagePreviewLikesType2");
					if (likesType2 == null) {
						likesType2="0";
					}
					TextView imagepreview_textview_liketype2_likes = (TextView)findViewById(R.id.imagepreview_textview_liketype2_likes);
					imagepreview_textview_liketype2_likes.setText(likesType2);
					Helper.setTypeface(this, imagepreview_textview_liketype2_likes, Helper.FontTypeEnum.boldFont);

					String likesType3 = intent.getStringExtra("ImagePreviewLikesType3");
					if (likesType3 == null) {
						likesType3="0";
					}
					TextView imagepreview_textview_liketype3_likes = (TextView)findViewById(R.id.imagepreview_textview_liketype3_likes);
					imagepreview_textview_liketype3_likes.setText(likesType3);
					Helper.setTypeface(this, imagepreview_textview_liketype3_likes, Helper.FontTypeEnum.boldFont);
			    		    	
			    	// The path of the image file is passed in the intent and the image is loaded from there.
	    			contactImageFilePath = intent.getStringExtra("ImagePreviewPath");

	    			logger.info(String.format("contactImageFilePath = '%s'.", contactImageFilePath));

	    			
	    			// A decode failure is caught inside ApplyPreviewImageOverlays, which then
	    			// returns null, so that failure does not reach the catch below.
	    			Bitmap imagePreview = ApplyPreviewImageOverlays(contactImageFilePath);
   		    		mTouchImageView.setImageBitmap(imagePreview);
   		    		
       		    	SelfMeContact selfMeContact = null;
       		    	// Without a user name there is no lookup, so selfMeContact stays null and the
       		    	// like bar is hidden.
       		    	if (mContactUserNameToLike != null) {
           		    	selfMeContact = DatabaseManager.getInstance().GetSelfMeContact(mContactUserNameToLike);
       		    	}
       		    	
   					// DidLike is set by DoLikeType's background task, so a contact that was liked
   					// once opens later with the bar hidden.
   					if ((selfMeContact == null)||(selfMeContact.DidLike)) {
	   					// Unknown contact or user already liked.
	   					findViewById(R.id.imagepreview_linearlayout_like).setVisibility(View.GONE);
	   					findViewById(R.id.imagepreview_linearlayout_liketype1).setVisibility(View.GONE);
	   					findViewById(R.id.imagepreview_linearlayout_liketype2).setVisibility(View.GONE);	
	   					findViewById(R.id.imagepreview_linearlayout_liketype3).setVisibility(View.GONE);	
	   					mTextViewLikeMessage.setVisibility(View.GONE);	
	   				}					
   					else {
	   					// Visibility is set explicitly because a tap on an earlier contact left
	   					// the bar, the tapped button and the message INVISIBLE.
	   					findViewById(R.id.imagepreview_linearlayout_like).setVisibility(View.VISIBLE);	
	   					findViewById(R.id.imagepreview_linearlayout_liketype1).setVisibility(View.VISIBLE);
	   					findViewById(R.id.imagepreview_linearlayout_liketype2).setVisibility(View.VISIBLE);	
	   					findViewById(R.id.imagepreview_linearlayout_liketype3).setVisibility(View.VISIBLE);	
	   					mTextViewLikeMessage.setVisibility(View.VISIBLE);	
	   					// A like on an earlier contact took the listeners off the other buttons.
	   					mLinearLayoutButtonLikeType1.setOnClickListener(onClickListener);
	   					mLinearLayoutButtonLikeType2.setOnClickListener(onClickListener);
	   					mLinearLayoutButtonLikeType3.setOnClickListener(onClickListener);

	   					TextView imagepreview_textview_liketype1 = (TextView)findViewById(R.id.imagepreview_textview_liketype1);
	   					Helper.setTypeface(this, imagepreview_textview_liketype1, Helper.FontTypeEnum.boldFont);
	   					
	   					TextView imagepreview_textview_liketype2 = (TextView)findViewById(R.id.imagepreview_textview_liketype2);
	   					Helper.setTypeface(this, imagepreview_textview_liketype2, Helper.FontTypeEnum.boldFont);
	   					
	   					TextView imagepreview_textview_liketype3 = (TextView)findViewById(R.id.imagepreview_textview_liketype3);
	   					Helper.setTypeface(this, imagepreview_textview_liketype3, Helper.FontTypeEnum.boldFont);

	   					Helper.setTypeface(this, mTextViewLikeMessage, Helper.FontTypeEnum.normalFont);
	   				}
   				
			    }
			    catch (Exception e) {
			    	// contactImageFilePath is still null here if the failure happened before the
			    	// path was read.
			    	Helper.Error(logger, String.format("EXCEPTION: When trying to load image from %s", contactImageFilePath), e);
			    	// Show a message to the user
			        Toast.makeText(this, R.string.image_preview_error, Toast.LENGTH_LONG).show();
			        // Cancel activity
			    	finish();
			    }
		    } catch (Exception e) {
		    	// Only logs; the activity stays open with whatever was set before the failure.
		    	Helper.Error(logger, "EXCEPTION: When processing an intent", e);
		    }
	    }
	}
	
	/**
	 * Paired with reportActivityStop in onStop, so analytics gets matching start and stop reports
	 * for this activity.
	 */
	@Override
	protected void onStart() {

    	logger.debug("onStart() Invoked");

    	super.onStart();
		
		try {
			// Register activity for google analytics
		    GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
		}


		
	}
	
	@Override
	protected void onStop() {

    	logger.debug("onStop() Invoked");

    	super.onStop();
			
		try {
			// Unregister activity for google analytics
		    GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
		}
	}

	@Override
	protected void onPause() {
		logger.debug("onPause() Invoked");
		super.onPause();
	}

	@Override
	protected void onResume() {
		logger.debug("onResume() Invoked");
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	logger.debug("onOptionsItemSelected() Invoked");

		// Home returns true; any other item returns whatever the superclass returns.
		boolean bReturn = false;
		
		switch (item.getItemId()) {
		    case android.R.id.home:
		    {
				logger.info("onOptionsItemSelected: 'home'");

				try {
					if (mTracker != null)
			    		mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("home").build());
				}
				catch (Exception e) {
					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
				}
				// Closes this screen with RESULT_OK and no data, then starts MainActivity. The
				// transition is overridden right after, so it applies to this switch.
				setResult(Activity.RESULT_OK, null);
				
				finish();

		    	Intent mainActivityIntent = new Intent(this, MainActivity.class);

		    	startActivity(mainActivityIntent);

				// The arguments are the enter and exit animations: donothing for MainActivity
				// coming in and editprofileout for this screen leaving.
				overridePendingTransition(R.anim.donothing, R.anim.editprofileout);
				
				bReturn = true;
				break;
		    }
		    default:
		    	bReturn = super.onOptionsItemSelected(item);
		    break;
		}

		return bReturn;
	}
	
	/**
	 * Sends its analytics event, finishes with RESULT_OK and the exit animation, and only then
	 * calls the superclass handler.
	 */
	@Override
	public void onBackPressed() {
    	logger.debug("onBackPressed() Invoked");

		try {
			if (mTracker != null)
		    	mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("back_button_press").setLabel("back").build());
		}
		catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
		}
		setResult(Activity.RESULT_OK, null);
		
		finish();

		overridePendingTransition(R.anim.donothing, R.anim.editprofileout);
		
    	super.onBackPressed();
    }
    
    /**
     * Decodes the file at its stored pixel size, passes the bitmap to Helper.DecodeSampledBitmap
     * with the preferences, 200, 200 and true, and returns that result. Any exception is logged
     * and null is returned.
     */
    private Bitmap ApplyPreviewImageOverlays(String imagePreviewPath) {

    	logger.debug("ApplyProfileImageOverlays(.) Invoked");

    	// Create return variable
		Bitmap bitmapOverlayed = null;
	
    	// Decode without density scaling
    	BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
    	// With inScaled false the decoded size equals the file's pixel size instead of being
    	// scaled by screen density.
    	bitmapFactoryOptions.inScaled = false;

		try {

	    	// Decode the bitmap from the file.
	    	Bitmap bitmap;
		
			// decodeFile returns null for a missing or undecodable file, and that null is passed
			// on as is.
			bitmap = BitmapFactory.decodeFile(imagePreviewPath, bitmapFactoryOptions);
			
			bitmapOverlayed = Helper.DecodeSampledBitmap(this,
											mSharedPreferences,
						    			    bitmap, 
						    			    200,
						    			    200,
						    			    true);
		} catch (Exception e) {
	    	Helper.Error(logger, "EXCEPTION: Could not overlay mood and status images", e);
		}
		
		return bitmapOverlayed;
	}
	
	/**
	 * Animations are loaded fresh on each click. Each like type follows the same order: send the
	 * analytics event, take the listeners off the other two buttons so those types can't be sent
	 * after this one, animate the tapped button, the bar and the message out, then call
	 * DoLikeType.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
        @Override
        public void onClick(View v) {

        	logger.debug("OnClickListener:onClick(.) Invoked");

        	final Animation animationZoomOut = AnimationUtils.loadAnimation(ImagePreviewActivity.this, R.anim.zoomout);
        	final Animation animationFadeOut = AnimationUtils.loadAnimation(ImagePreviewActivity.this, R.anim.fadeout);

        	switch (v.getId()) {
    			case R.id.imagepreview_linearlayout_liketype1:
    				logger.info("onClick: imagepreview_linearlayout_liketype1");

    				try {
    					if (mTracker != null)
    			    		mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("imagepreview_linearlayout_liketype1").build());
    				}
    				catch (Exception e) {
    					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
    				}
    				try {
    					// ProcessIntent puts these listeners back when a new contact is shown.
    					mLinearLayoutButtonLikeType2.setOnClickListener(null);
    					mLinearLayoutButtonLikeType3.setOnClickListener(null);
        				// setAnimation comes before INVISIBLE so the zoom-out plays as the button
        				// is hidden. INVISIBLE keeps its layout space.
        				mLinearLayoutButtonLikeType1.setAnimation(animationZoomOut);
        				mLinearLayoutButtonLikeType1.setVisibility(View.INVISIBLE);
        				// The bar and the message share one fade-out Animation instance.
        				mLinearLayoutButtonLikeBar.setAnimation(animationFadeOut);
        				mLinearLayoutButtonLikeBar.setVisibility(View.INVISIBLE);
        				mTextViewLikeMessage.setAnimation(animationFadeOut);
        				mTextViewLikeMessage.setVisibility(View.INVISIBLE);

        				// Runs after the UI change, so the bar is gone even when DoLikeType only
        				// shows a failure toast.
        				DoLikeType(SelfMeContactUpdate.UpdateTypeEnum.likeFriendType1);

    				} catch (Exception e) {
    					Helper.Error(logger, "EXCEPTION: Exception when clicking the like type 1 button", e);
    				}
    				break;
    			// Same steps as type 1, with types 1 and 3 losing their listeners.
    			case R.id.imagepreview_linearlayout_liketype2:
    				logger.info("onClick: imagepreview_linearlayout_liketype2");

    				try {
    					if (mTracker != null)
    			    		mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("imagepreview_linearlayout_liketype2").build());
    				}
    				catch (Exception e) {
    					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
    				}
    				try {
    	    			mLinearLayoutButtonLikeType1.setOnClickListener(null);
    					mLinearLayoutButtonLikeType3.setOnClickListener(null);
    					mLinearLayoutButtonLikeType2.setAnimation(animationZoomOut);
    					mLinearLayoutButtonLikeType2.setVisibility(View.INVISIBLE);
        				mLinearLayoutButtonLikeBar.setAnimation(animationFadeOut);
        				mLinearLayoutButtonLikeBar.setVisibility(View.INVISIBLE);
        				mTextViewLikeMessage.setAnimation(animationFadeOut);
        				mTextViewLikeMessage.setVisibility(View.INVISIBLE);
        				
        				DoLikeType(SelfMeContactUpdate.UpdateTypeEnum.likeFriendType2);

        			} catch (Exception e) {
    					Helper.Error(logger, "EXCEPTION: Exception when clicking the like type 2 button", e);
    				}
    				break;
    			// Same steps as type 1, with types 1 and 2 losing their listeners.
    			case R.id.imagepreview_linearlayout_liketype3:
    				logger.info("onClick: imagepreview_linearlayout_liketype3");
    				
    				try {
    					if (mTracker != null)
    			    		mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("imagepreview_linearlayout_liketype3").build());
    				}
    				catch (Exception e) {
    					Helper.Error(logger, "EXCEPTION: When calling EasyTracker", e);
    				}
    				try {
    	    			mLinearLayoutButtonLikeType1.setOnClickListener(null);
    					mLinearLayoutButtonLikeType2.setOnClickListener(null);
    					mLinearLayoutButtonLikeType3.setAnimation(animationZoomOut);
    					mLinearLayoutButtonLikeType3.setVisibility(View.INVISIBLE);
        				mLinearLayoutButtonLikeBar.setAnimation(animationFadeOut);
        				mLinearLayoutButtonLikeBar.setVisibility(View.INVISIBLE);
        				mTextViewLikeMessage.setAnimation(animationFadeOut);
        				mTextViewLikeMessage.setVisibility(View.INVISIBLE);
        				
        				DoLikeType(SelfMeContactUpdate.UpdateTypeEnum.likeFriendType3);

        			} catch (Exception e) {
    					Helper.Error(logger, "EXCEPTION: Exception when clicking the like type 3 button", e);
    				}
    				break;
    			// Hands the display name, user name and profile id to Helper.FollowGlobal, then
    			// fades the link out and removes it with GONE.
    			case R.id.imagepreview_textview_global_follow:
    				logger.info("onClick: imagepreview_textview_global_follow");

    				Helper.FollowGlobal(ImagePreviewActivity.this,
    									mTracker,
    									mFollowDisplayName,
    									mContactUserNameToLike,
    									mFollowProfileId);

    				mTextViewglobalsTextFollow.setAnimation(animationFadeOut);
    				mTextViewglobalsTextFollow.setVisibility(View.GONE);
    				break;
    			}
        }
    };

	/**
	 * With no contact name it only shows a failure toast. Otherwise an AsyncTask gets the name as
	 * its parameter, sends the like and updates the contact off the main thread, and returns
	 * "success" or null. onPostExecute then shows the matching toast.
	 */
	private void DoLikeType(final SelfMeContactUpdate.UpdateTypeEnum likeType) {

		logger.debug("DoLikeType(.) Invoked");

		try {
			if (mContactUserNameToLike == null) {
		        Toast.makeText(this, R.string.update_notification_notification_like_fail, Toast.LENGTH_LONG).show();
			}
			else {
		        new AsyncTask<String, Void, String>() {
		        	// Shadows the activity field and is set from the task parameter. A later
		        	// onNewIntent that changes the activity field therefore does not change which
		        	// contact this task likes.
		        	String mContactUserNameToLike = null;
		        	@Override
		        	protected String doInBackground(String... contactUserNames) {
		        		mContactUserNameToLike = contactUserNames[0];
		        	    
		        		try {
			        		if (mContactUserNameToLike != null) {

			        			// The value -1 marks that no contact was stored before sending.
			        			long originalPhotoServerTime = -1;
			        			SelfMeContact originalSelfMeContact = DatabaseManager.getInstance().GetSelfMeContact(mContactUserNameToLike);
			        			if (originalSelfMeContact != null) {
			        				originalPhotoServerTime = originalSelfMeContact.ContactData.photoServerTime;
			        			}
			        			logger.info(String.format("originalPhotoServerTime before SelfMeTransport.SendLikeType = %d", originalPhotoServerTime));

			    	        	String selfMeAccountUsername = Helper.GetSelfMeAccountUsername(ImagePreviewActivity.this);
					        	String selfMeAccountPassword = Helper.GetSelfMeAccountPassword(ImagePreviewActivity.this);
	
					        	// Runs on the background thread. If it throws, the outer catch
					        	// logs the error, hands the like to Helper.AddUnsentLike, and the
					        	// task returns null.
					        	SelfMeTransport.SendLikeType(ImagePreviewActivity.this, 
					        								mTracker,
					        								selfMeAccountUsername, 
					        								selfMeAccountPassword, 
					        								mContactUserNameToLike,
					        								likeType,
					        								mSharedPreferences);
					        	
					        	// After the transport we try to load the contact again.
        		    	    	try {
        		    	    		// Reloaded so that its photoServerTime can be compared with
        		    	    		// the value read before sending.
        		    	    		SelfMeContact selfMeContact = DatabaseManager.getInstance().GetSelfMeContact(mContactUserNameToLike);
        		    	    		
        		    	    		if (selfMeContact != null) {
        		    	    			long afterPhotoServerTime = selfMeContact.ContactData.photoServerTime;
        		    	    			logger.info(String.format("afterPhotoServerTime after SelfMeTransport.SendLikeType = %d", afterPhotoServerTime));
        		    	    			
        		    	    			// Only mark the like when there was no earlier photoServerTime
        		    	    			// or the photoServerTime didn't change during the transport.
					        			if ((originalPhotoServerTime == -1) || (afterPhotoServerTime == originalPhotoServerTime)) {
	        		    	    			// Example: before 1500 and after 1500 marks the like.
	        		    	    			// Before 1500 and after 1800 leaves DidLike as stored,
	        		    	    			// so ProcessIntent can show the bar again. Before -1
	        		    	    			// marks the like whatever the new time is.
	        		    	    			selfMeContact.DidLike = true;
	        	  		    	    		DatabaseManager.getInstance().UpdateSelfMeContact(selfMeContact);
					        			}
        		    	    			
        		    	    		}
        		    	    	} catch (Exception e) {
        		    	    		// Only logged; the like was already sent, so the task still
        		    	    		// returns "success".
        		    	    		Helper.Error(logger, "EXCEPTION: When trying to update selfMeContact.DidLike", e);
        		    	    	}
					        	
					        	return "success";
			        		}
		        		} catch (Exception e) {
			        		Helper.Error(logger, "EXCEPTION: When sending a like", e);
			        		try {
			        			Helper.AddUnsentLike(mSharedPreferences,
					        						mContactUserNameToLike,
					        						likeType);
			        		} catch (Exception e2) {
				        		Helper.Error(logger, "EXCEPTION: When saving unsent like", e2);
			        		}
			        	}
		        		
		        		return null;
		        	}
		        	// Runs on the main thread. A non-null result shows the sent toast, and null
		        	// shows the not-sent toast.
		        	@Override
		        	protected void onPostExecute(String result) {
			        	// Here we display the text.
			        	if (result != null) {
		        			Toast.makeText(ImagePreviewActivity.this, R.string.update_notification_notification_like_sent, Toast.LENGTH_LONG).show();
			        	}
			        	else {
		        			Toast.makeText(ImagePreviewActivity.this, R.string.update_notification_notification_like_not_sent, Toast.LENGTH_LONG).show();
		        		}
		        	}
		        	 }.execute(mContactUserNameToLike);
			 }
		} catch (Exception e) {
			// Catches failures in starting the task; they are only logged, with no toast.
			Helper.Error(logger, "EXCEPTION: When doing like", e);
		}
	}
}
