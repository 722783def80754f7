/*
 * Main screen activity that shows the user's profile picture with like overlays, lets the user
 * replace it by camera or gallery followed by a crop screen, and routes share, notification and
 * link intents. onCreate either builds the UI through DoOnCreate at once or waits until the splash
 * screen returns when no account exists yet. A 10-second main-thread timer polls the stored
 * profile state, rebuilds the image when like counts change and offers to turn on sync. A separate
 * one-shot timer uploads a changed image. Shared preferences hold the flags, counts and
 * sampled-image state that these methods read and write.
 */
package com.ixnovio.me.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.common.Constants;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.ContactsHelper;
import com.ixnovio.me.app.common.DefaultButtonTouchListener;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.PerformUpdateAsyncTask;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.common.SendLogsAsyncTask;
import com.ixnovio.me.app.common.StrokeTextView;
import com.ixnovio.me.app.common.SyncASAPAsyncTask;
import com.ixnovio.me.app.crop.CropImageActivity;
import com.ixnovio.me.app.friends.FriendsActivity;
import com.ixnovio.me.app.notification.UpdateNotificationActivity;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContact;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 This is the Main Activity shown when the app launches. 
 It shows the profile image with the capture, gallery and share buttons and the "who else" link.
 There's also a left-swipe menu that opens to reveal:
 - Friends
 - Notifications
 - Widget (to launch WidgetActivity)
 - Camera (to capture a new profile image)
 
 LINKS FROM MAIN ACTIVITY:
 - Splash Activity - if no Self.Me account exists yet, launches Splash activity
 */

public class MainActivity extends ActionBarActivity
{
	private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so each value
	 * must stay distinct. RESULT_SPLASH also decides that a cancelled result finishes this
	 * activity rather than being ignored.
	 */
	private static final int RESULT_CROP = 1;
	private static final int RESULT_SPLASH = 2;
	private static final int RESULT_EDITPROFILE = 3;
	private static final int RESULT_INVITEFRIENDS = 4;
	private static final int RESULT_CAPTURE_IMAGE = 5;
    private static final int RESULT_PICK_IMAGE = 6;

	/**
	 * Handles to background tasks started here. Each save task sets its field back to null in
	 * onPostExecute, and the register task does the same, so a non-null value means that task has
	 * not yet finished.
	 */
	private AsyncTask<Void, Void, Void> mRegisterTask; 
	private AsyncTask<Bitmap, Void, Void> mSaveImageTask;
	private AsyncTask<Bitmap, Void, Void> mSaveSampledImageTask;
	
	/**
	 * Assigned in DoOnCreate, or on a splash result, only if still null. Profile state, like
	 * counts, first-use flags and the sampled-image flag are all read through it, so it must be
	 * set before LoadProfile starts the timer.
	 */
	public SharedPreferences mSharedPreferences = null;
	/**
	 * May stay null if the helper cannot build a tracker, which is why every analytics call below
	 * checks it first.
	 */
	public Tracker mTracker = null;
	ImageView mImageViewFace = null;

	/**
	 * Set from the edit-profile result and cleared once the matching upload task has been started,
	 * so a change is sent once. mHasImageChanged is set after a crop or a default avatar and
	 * consumed by PerformImageUpdate.
	 */
	public boolean mHaveDetailsChanged = false;
	public boolean mHaveQuickDetailsChanged = false;
	public boolean mHasImageChanged = false;
	/**
	 * Stays -1 until DoOnCreate reads the installed package info; it is only logged here.
	 */
	long mPackageInfoVersionCode = -1;
	/**
	 * Ensures the sync prompt in CheckAccountSynchronization is offered at most once per activity
	 * instance, even though that check runs on every timer tick.
	 */
	private boolean mAskSync = true;
	/**
	 * Set by ShowCreateAccountProgressDialog and cleared by DismissCreateAccountProgressDialog;
	 * AddContact checks it so a second call while the first add is pending does not start another
	 * upload or stack another dialog.
	 */
	private boolean mAddingContact = false;

	public ProgressDialog mProgressDialog = null;
	
	/**
	 * State seen by the previous CheckIsProfileActive call. Starting at None means the first call
	 * that finds Active does not restart the contact scan.
	 */
	public Constants.ProfileStateEnum mPreviousProfileStatus = Constants.ProfileStateEnum.None;
	/**
	 * Guards CheckIsProfileActive, which runs from onCreate and from the timer on the main looper;
	 * being reentrant, a nested call on the same thread would not block.
	 */
	private ReentrantLock mLockCheckIsProfileActive = new ReentrantLock();

	//Scheduler
	public Handler mTimerHandler = new Handler();
	/**
	 * Period of the profile poll below; the first run is scheduled by LoadProfile one interval
	 * after it loads.
	 */
	int mTimerIntervalMillis = 10000; //10 seconds
	/**
	 * Periodic poll on the main looper. It reposts itself after each run, so one chain keeps
	 * running until onDestroy removes it; LoadProfile removes any pending run before posting, so
	 * loading the profile again does not start a second chain.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() 
		{
			// State is checked first so a newly Active profile dismisses the add-contact dialog
			// before the image and sync checks run in the same tick.
			CheckIsProfileActive();
			CheckApplyProfileImageWithOverlays();
			CheckAccountSynchronization();
			
			/* repeat */
			mTimerHandler.postDelayed(this, mTimerIntervalMillis);
		}
	};
	
	//Scheduler
	public Handler mTimerUpdateImageHandler = new Handler();
	/**
	 * Delay between a successful crop and the upload of the new image. Each crop removes and
	 * re-posts the runnable, so several crops within 30 seconds lead to a single upload of the
	 * last one.
	 */
	int mTimerUpdateImageIntervalMillis = 1000 * 30; //30 seconds
	/**
	 * One-shot task: unlike the profile poll it does not repost itself, so it runs only when a
	 * crop or SaveAvatarAsDefault schedules it.
	 */
	private Runnable mUpdateTimeUpdateImageTask = new Runnable() {
		public void run() 
		{
			PerformImageUpdate();
		}
	};
	
    /**
     * The ordinal of each value travels in Message.arg1 and is decoded by HandleMessage with
     * values()[arg1], so the declaration order is part of the message format and arg1 must lie
     * between 0 and 3.
     */
    enum HandlerMessage
    {
    	showStatusMessage,
    	toggleEditModeDisplayName,
    	toEditModeDetails,
    	fromEditModeDetails
    }
    
    /**
     * Created during field initialisation, so it is bound to the main looper; helpers and
     * AccountManager receive it as their callback target.
     */
    final IncomingHandler mHandler = new IncomingHandler(this);
    private DefaultButtonTouchListener onDefaultButtonTouchListener = new DefaultButtonTouchListener();
    private DrawerLayout mDrawerLayout = null;
    private ActionBarDrawerToggle mDrawerToggle = null;
    private ListView mDrawerList = null;
    /**
     * Kept in a field so PerformImageUpdate can call notifyDataSetChanged after it stores a new
     * image-changed time.
     */
    private DrawerListAdapter mDrawerListAdapter = null;
    
    private AdapterView.OnItemSelectedListener onItemSelectedListener = new android.widget.AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {
        	logger.debug(String.format("OnItemSelectedListener:onItemSelected(Spinner=%s,Position=%d)", parent.getTag().toString(), position));
        	try
			{
				if (mTracker!=null)
				{
	        		mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("ui_action")
				           	.setAction("spinner_press")
				           	.setLabel(parent.getTag().toString())
				           	.setValue(position)
				           	.build());

				}
			}
			catch(Exception ex)
			{
				Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
			}
        	
        	Helper.LoadSelfMeContact(MainActivity.this, Constants.DEFAULT_CONTACT_NAME);
		}
		
		@Override
		public void onNothingSelected(android.widget.AdapterView<?> parent) {
		}
	};
     
    /**
     * One listener serves the who-else link, the gallery, capture and share buttons and the drawer
     * logo, dispatched on view id. Each branch sends its analytics event in its own try block
     * first, so a tracker failure is only logged and never blocks the action that follows.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(final View v) 
        {
        	logger.debug("OnClickListener:onClick(.) Invoked");
            switch (v.getId()) 
            {
            case R.id.activity_main_textview_whoelse_link:
                //Who Else
            	logger.info("onClick: activity_main_textview_whoelse_link clicked");
            	try
    			{
    				if (mTracker!=null)
    				{
    	        		mTracker.send(new HitBuilders.EventBuilder()
    							.setCategory("ui_action")
    				           	.setAction("button_press")
    				           	.setLabel("activity_main_textview_whoelse_link")
    				           	.build());

    				}
    			}
    			catch(Exception ex)
    			{
    				Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
    			}

    			try
    			{
	                //Discovery Panel
					findViewById(R.id.activity_main_linearlayout_first_whoelse).setVisibility(View.GONE);
	                
	                // The first-use panel is hidden just above so it is gone when the user
	                // returns; CLEAR_TOP brings back an existing GlobalListActivity from the back
	                // stack instead of stacking a new one.
	                Intent globalListIntent = new Intent(MainActivity.this, GlobalListActivity.class);
	                globalListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(globalListIntent);
	                overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
    			}
    			catch(Exception ex)
    			{
    				Helper.Error(logger, "EXCEPTION: Exception when clicking who else link", ex);
    			}
                
            	break;
            case R.id.activity_main_button_gallery:
                //Gallery
            	logger.info("onClick: activity_main_button_gallery clicked");
            	try
    			{
    				if (mTracker!=null)
    				{
    	        		mTracker.send(new HitBuilders.EventBuilder()
    							.setCategory("ui_action")
    				           	.setAction("button_press")
    				           	.setLabel("activity_main_button_gallery")
    				           	.build());

    				}
    			}
    			catch(Exception ex)
    			{
    				Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
    			}

            	try
            	{
            		// The picked image comes back to onActivityResult as RESULT_PICK_IMAGE, is
            		// copied by DoCropImageFromUri into the temporary crop file and then goes to
            		// the crop screen.
            		PickFromGallery(); 
            	}
            	catch (Exception e) 
			    {
			    	Helper.Error(logger, "EXCEPTION: When trying to pick image from gallery", e);
			    }
            	
            	break;
            case R.id.activity_main_button_capture:
            	//Capture
            	logger.info("onClick: activity_main_button_capture clicked");
            	try
    			{
    				if (mTracker!=null)
    				{
    	        		mTracker.send(new HitBuilders.EventBuilder()
    							.setCategory("ui_action")
    				           	.setAction("button_press")
    				           	.setLabel("activity_main_button_capture")
    				           	.build());

    				}
    			}
    			catch(Exception ex)
    			{
    				Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
    			}

			    try
			    {
			    	// Camera flow: ChangeProfileImageAction opens the camera, the shot returns as
			    	// RESULT_CAPTURE_IMAGE, StartCropImage opens the crop screen, and RESULT_CROP
			    	// saves the result as the profile image.
			    	findViewById(R.id.activity_main_linearlayout_first_capture).setVisibility(View.GONE);
			    	
			    	ChangeProfileImageAction();
			    }
			    catch(IOException ex)
			    {
			    	Helper.Error(logger, "EXCEPTION: IOException when trying to change the profile image", ex);
			    }
            	break;
            case R.id.activity_main_button_share:
                //Share
            	logger.info("onClick: activity_main_button_share");
            	try
    			{
    				if (mTracker!=null)
    				{
    	        		mTracker.send(new HitBuilders.EventBuilder()
    							.setCategory("ui_action")
    				           	.setAction("button_press")
    				           	.setLabel("activity_main_share")
    				           	.build());

    				}
    			}
    			catch(Exception ex)
    			{
    				Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
    			}

    			try
    			{
                    //Discovery Panel
					findViewById(R.id.activity_main_linearlayout_first_share).setVisibility(View.GONE);
					DoShareButton();
    			}
    			catch(Exception ex)
    			{
    				Helper.Error(logger, "EXCEPTION: Exception when clicking the share button", ex);
    			}
                
            	break;
            case R.id.activity_main_left_drawer_logo:
            	logger.info("onClick: activity_main_left_drawer_logo clicked");
            	// Tapping the drawer logo sends the app's logs in the background with the current
            	// tracker and preferences.
            	new SendLogsAsyncTask(MainActivity.this, mTracker, mSharedPreferences).execute();
            	break;
            default:
            	break;
            };
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // The tracker is obtained before anything else so the account check and later helpers can
	    // report through it.
	    mTracker = Helper.GetAppTracker(this);
		logger.debug("onCreate(.) Invoked");
	    
	    //Determine if Self.Me account already exists
	    DatabaseManager.init(this);
	    // The database manager is initialised before this check. With an account the UI is built
	    // at once; otherwise the splash screen is started for a result, and the layout is only
	    // built when RESULT_SPLASH returns OK, while any other result finishes this activity.
	    if (Helper.DoesSelfMeAccountExist(this, mTracker, mHandler))
	    {
	    	DoOnCreate();
	    }
	    else
	    {
	    	//Start Splash Activity
	    	Intent intent = new Intent(this, SplashActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivityForResult(intent, RESULT_SPLASH);
		}
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	logger.info("onNewIntent(.) Invoked");
        // setIntent comes first so getIntent matches the intent being handled; the handled
        // branches of ProcessIntent then replace it through ClearIntent.
        setIntent(intent);
        ProcessIntent(intent);
        super.onNewIntent(intent);
    }
    
    /**
     * Replaces the current intent with a bare one for this class. It has no action, type or
     * extras, so a later ProcessIntent on it, for example from DoOnCreate, matches no branch and
     * does nothing.
     */
    private void ClearIntent()
    {
    	logger.debug("ClearIntent() Invoked");
    	//Clear Intent
    	setIntent(new Intent(this, MainActivity.class));
    }
    
    /**
     * Routes an incoming intent by action: SEND crops a shared image, VIEW is split by MIME type
     * (own profile, like, added-public, all updates, image preview) or else by the data Uri's
     * scheme, and any other action looks at the Widget extra. The whole body sits in one try so a
     * failure in any branch is logged instead of ending the activity.
     */
    private void ProcessIntent(Intent intent)
    {
    	logger.debug("ProcessIntent(.) Invoked");
    	String intentAction = null;
    	
		//Handle intent to share an image to crop
		if (intent != null)
		{
			try
			{
				//Determine the action, e.g.:
				//- android.intent.action.SEND
				//- android.intent.action.VIEW
				intentAction = intent.getAction();
				
				//Determine if we have any data
		        Bundle extras = intent.getExtras();
		        // Stays 0 unless the NotificationId extra parses; the notification branches cancel
		        // this id once they are done.
		        int notificationID = 0;
		        
		        if (extras != null)
		        {
		        	try
		        	{
		        		// The id arrives as a string, so "17" becomes 17; when the extra is
		        		// missing, parseInt(null) throws NumberFormatException, which is logged,
		        		// and the id stays 0.
		        		String notificationIDStr = extras.getString("NotificationId");
		        		logger.info(String.format("Received notificationIDStr = '%s'. Attempting to parseInt...", notificationIDStr));
	    	        	notificationID = Integer.parseInt(notificationIDStr);
	    	        	logger.info(String.format("...Successfully parsed Int: notificationID = '%d'.", notificationID));
		        	}
		        	catch (Exception ex)
		        	{
		        		Helper.Error(logger, "EXCEPTION: when trying to get notificationID from intent", ex);
		        	}
		        }
		        
				// A share from another app: the image Uri is in EXTRA_STREAM rather than in the
				// intent data.
				if (intentAction != null && intentAction.equals(Intent.ACTION_SEND)) 
				{
					logger.info("Processing Share Image Intent");
		    		
					if ( mTracker!=null )
					{
			    		mTracker.send(new HitBuilders.EventBuilder()
			    			.setCategory("ui_action")
			            	.setAction("receive_intent")
			            	.setLabel("send_image")
			            	.build());
	
					}
	    		
		    		try
		    		{
		    			//Get the image from the intent
		    			Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

		    			// Cleared before cropping, so the share is not handled a second time even
		    			// if the copy or the crop screen throws.
		    			ClearIntent();
		    			
						if (imageUri!=null)
						{
							// Copies the shared content into the temporary crop file and opens the
							// crop screen; setResult then reports success to any caller waiting
							// for a result.
							DoCropImageFromUri(imageUri);
							setResult(RESULT_OK);
						}
		    		}
					catch (Exception e) 
					{
						Helper.Error(logger, "EXCEPTION: When trying to load image to crop from intent", e);
						Toast.makeText(this, getString(R.string.error_image_from_intent), Toast.LENGTH_LONG).show();
					}
			    }
				else if (intentAction != null && intentAction.equals(Intent.ACTION_VIEW)) 
				{
					//Handle intent to view contact profile
					logger.info("Processing View Contact Intent");
		    		
			        String intentType = intent.getType();
			        // Exact match on this activity's profile MIME type, used when the user opens
			        // the profile row of a contact.
			        if (intentType != null && intentType.compareTo("vnd.android.cursor.item/vnd.self.me.profile") == 0)
			        {
						if ( mTracker!=null )
						{
				    		//Analytics Tracking
				    		mTracker.send(new HitBuilders.EventBuilder()
				    			.setCategory("ui_action")
				            	.setAction("receive_intent")
				            	.setLabel("mimetype_profile")
				            	.build());
						}

						//Retrieve the Contact details
						ContactsHelper contactsHelper = new ContactsHelper(this, mTracker, mHandler, mSharedPreferences);
				        
				        // Looks up the username for the contact data Uri; a null result means the
				        // row could not be resolved, which shows an error toast instead of a
				        // preview.
				        String contactUserName = contactsHelper.GetSelfMeUserNameFromDataUri(intent.getData());
		    			
		    			ClearIntent();
		    			
		    			if (contactUserName == null)
					        Toast.makeText(this, R.string.update_notification_notification_like_error, Toast.LENGTH_LONG).show();	
		    			else
		    			{
					        //Start the Image Preview Activity
					        try
					        {
					        	//Image Preview
					        	Intent intentImagePreview = new Intent(this, ImagePreviewActivity.class);

					        	//Determine the profileBitmapPath
						    	String profileBitmapPath = Helper.GetResponseSelfMePhotoFilePath(this, contactUserName);
					        	// The preview reads the local photo path computed for this
					        	// username together with the username itself.
					        	intentImagePreview.putExtra("ImagePreviewPath", profileBitmapPath);
					        	intentImagePreview.putExtra("ImagePreviewUserName", contactUserName);
					        	logger.info(String.format("profileBitmapPath = '%s', contactUserName = '%s'.", profileBitmapPath, contactUserName));
					        	
					        	// Like counts come from the local contact table and are passed as
					        	// decimal strings, for example 3 becomes "3"; an unknown username
					        	// leaves the three like extras off the preview intent.
					        	HashMap<String, SelfMeContact> selfMeContactHash = DatabaseManager.getInstance().GetSelfMeContactHash();
					        	SelfMeContact selfMeContact = selfMeContactHash.get(contactUserName);
					        	if (selfMeContact != null)
					        	{
						        	intentImagePreview.putExtra("ImagePreviewLikesType1", String.format("%d", selfMeContact.LikesType1));
						        	intentImagePreview.putExtra("ImagePreviewLikesType2", String.format("%d", selfMeContact.LikesType2));
						        	intentImagePreview.putExtra("ImagePreviewLikesType3", String.format("%d", selfMeContact.LikesType3));
					        	}
					        	
					        	startActivity(intentImagePreview);
						        overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
						        setResult(RESULT_OK);
					        }
							catch (Exception e) 
							{
								Helper.Error(logger, "EXCEPTION: When starting activity to view contact");
							}
		    			}
			        }
			        else if (intentType != null && intentType.startsWith(SelfMeContactUpdate.UpdateTypeEnum.getLikeFriendTypeStr()))	
			        {
						logger.info("Processing LikeType Intent");
			    		
						if ( mTracker!=null )
						{
				    		//Analytics Tracking
				    		mTracker.send(new HitBuilders.EventBuilder()
				    			.setCategory("ui_action")
				            	.setAction("receive_intent")
				            	.setLabel("notification_like")
				            	.build());
						}
						
						String likeUserName = intent.getStringExtra("UsernameSelfMeLike");

		    			ClearIntent();
		    			
		    			if (likeUserName == null)
					        Toast.makeText(this, R.string.update_notification_notification_like_error, Toast.LENGTH_LONG).show();	
		    			else
		    			{

					        try
					        {
						        // The like is sent in the background while DidLike is set locally
						        // at once so other screens see the new state; onPostExecute sets
						        // it again only after a successful send.
						        DoAsyncLike(likeUserName, intentType);
						        setResult(RESULT_OK);
						        
						        //Update LikeStatus
						        SelfMeContact selfMeContact = DatabaseManager.getInstance().GetSelfMeContact(likeUserName);
						        if (selfMeContact != null)
						        {
						        	selfMeContact.DidLike = true;
									DatabaseManager.getInstance().UpdateSelfMeContact(selfMeContact);
						        }
					        }
							catch (Exception e) 
							{
								Helper.Error(logger, "EXCEPTION: When starting activity to view contact");
							}
							finally
							{
								// Runs whether or not the like started, so this activity closes
								// after handling a like notification.
								finish();
							}
		    			}
		    			
		    			//Clear Notification
		    			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    			// Cancels the notification even when the username was missing, so the
		    			// failed notification does not stay on screen.
		    			notificationManager.cancel(notificationID);
			        }
			        else if (intentType != null && intentType.compareTo(SelfMeContactUpdate.UpdateTypeEnum.addedPublic.name()) == 0)	
			        {
						logger.info("Processing AddedPublic Intent");
			    		
						if ( mTracker!=null )
						{
				    		//Analytics Tracking
				    		mTracker.send(new HitBuilders.EventBuilder()
				    			.setCategory("ui_action")
				            	.setAction("receive_intent")
				            	.setLabel("notification_added_public")
				            	.build());
						}
						
						String followUserName = intent.getStringExtra("FollowUsername");
						String followDisplayName = intent.getStringExtra("FollowDisplayName");
						String followProfileId = intent.getStringExtra("FollowProfileId");

						ClearIntent();
		    			
		    			if (followUserName == null)
					        Toast.makeText(this, R.string.update_notification_public_follow_error, Toast.LENGTH_LONG).show();	
		    			else
		    			{
				        	// Only the username is checked; the display name and profile id are
				        	// forwarded as they came, which may be null.
				        	Helper.FollowGlobal(this, mTracker, followDisplayName, followUserName, followProfileId);
		    			}
		    			
		    			//Clear Notification
		    			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    			notificationManager.cancel(notificationID);
			        }
			        else if (intentType != null && intentType.compareTo("AllUpdates") == 0)	
			        {
						logger.info("Processing History Intent");
			    		
						if ( mTracker!=null )
						{
				    		//Analytics Tracking
				    		mTracker.send(new HitBuilders.EventBuilder()
				    			.setCategory("ui_action")
				            	.setAction("receive_intent")
				            	.setLabel("notification_history")
				            	.build());
						}

		    			ClearIntent();
		    			
				        setResult(RESULT_OK);
				        
				        //Start UpdateNotificationActivity
		    			Intent updateNotificationIntent = new Intent(this, UpdateNotificationActivity.class);
		    			updateNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(updateNotificationIntent);
		    			overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
		    			
		    			//Clear Notification
		    			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    			notificationManager.cancel(notificationID);
			        }
			        else if (intentType != null && intentType.compareTo("ImagePreviewPath") == 0)	
			        {
						logger.info("Processing ImagePreview Intent");
			    		
						if ( mTracker!=null )
						{
				    		//Analytics Tracking
				    		mTracker.send(new HitBuilders.EventBuilder()
				    			.setCategory("ui_action")
				            	.setAction("receive_intent")
				            	.setLabel("notification_image_preview")
				            	.build());
						}

				        //Start the Image Preview Activity
				        //Image Preview
			        	Intent intentImagePreview = new Intent(this, ImagePreviewActivity.class);
						
						//Determine the profileBitmapPath
				    	String profileBitmapPath = intent.getStringExtra("ImagePreviewPath"); 
				    	intentImagePreview.putExtra("ImagePreviewPath", profileBitmapPath);
				    	
				    	//UserName
				    	String userName = intent.getStringExtra("ImagePreviewUserName");
				    	intentImagePreview.putExtra("ImagePreviewUserName", userName);
				    	logger.info(String.format("profileBitmapPath = '%s', contactUserName = '%s'.", profileBitmapPath, userName));
				    	
				    	intentImagePreview.putExtra("ImagePreviewLikesType1", intent.getStringExtra("ImagePreviewLikesType1"));
				    	
				    	intentImagePreview.putExtra("ImagePreviewLikesType2", intent.getStringExtra("ImagePreviewLikesType2"));
				    	
				    	intentImagePreview.putExtra("ImagePreviewLikesType3", intent.getStringExtra("ImagePreviewLikesType3"));
		    			
		    			ClearIntent();
		    			
				        setResult(RESULT_OK);

				        //Start ImagePreviewActivity
		    			startActivity(intentImagePreview);
		    			overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
		    			
		    			//Clear Notification
		    			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    			notificationManager.cancel(notificationID);
			        }
			        else
			        {
					    //If the intent is a custom scheme link that wants to follow someone global
						Uri uri = intent.getData();
						String displayNameValue = null;
						String numberValue = null;
						
						//Handle http followme link
						if (uri.getScheme().compareToIgnoreCase("http")==0 &&
							uri.getHost().compareToIgnoreCase("followme.example")==0)
						{
							logger.info("Processing http://followme.example schema Intent");
							
				    		if (mTracker!=null)
				            {
				        		mTracker.send(new HitBuilders.EventBuilder()
			        			.setCategory("ui_action")
			            		.setAction("receive_intent")
			            		.setLabel("followme: followme.example")
			            		.build());
				            }
				            
							// Needs at least two path segments: /Team_Blue/15551234567 gives the
							// display name "Team Blue" and the number "15551234567". A link with
							// only one segment is ignored.
							List<String> pathSegmentArray = uri.getPathSegments();
							if (pathSegmentArray.size()>1)
							{
								// Segments from getPathSegments are decoded again with URLDecoder,
								// and underscores in the name are then turned into spaces.
								displayNameValue = URLDecoder.decode(pathSegmentArray.get(0), "UTF-8");
								if (displayNameValue!=null)
									displayNameValue = displayNameValue.replace('_', ' ');
								numberValue = pathSegmentArray.get(1);
								
								ProcessCustomSchema(displayNameValue, numberValue);
							}
						}
						//Handle selfme://
						else if (uri.getScheme().compareToIgnoreCase("selfme")==0)
						{
							logger.info("Processing selfme custom schema Intent");
							
				    		if (mTracker!=null)
				            {
				        		mTracker.send(new HitBuilders.EventBuilder()
			        			.setCategory("ui_action")
			            		.setAction("receive_intent")
			            		.setLabel("followme: selfme://")
			            		.build());
				            }
				            
							String schema = "selfme://";
							String path = uri.toString().substring(schema.length());
							String[] pathSegmentArray = path.split("/");
							if (pathSegmentArray.length==1)
							{
								displayNameValue = URLDecoder.decode(pathSegmentArray[0], "UTF-8");
								numberValue = pathSegmentArray[0];
							}
							else if (pathSegmentArray.length>1)
							{
								displayNameValue = URLDecoder.decode(pathSegmentArray[0], "UTF-8");
								numberValue = pathSegmentArray[1];
							}
								
							ProcessCustomSchema(displayNameValue, numberValue);
						}
			        }
				}
				else if (extras != null)
				{
					String openWidget = extras.getString("Widget");
			        // Only the value "crop", in any case, opens the camera; any other value is
			        // ignored.
			        if (openWidget.equalsIgnoreCase("crop"))
			        {
			        	logger.info("Processing widget Intent");
						if ( mTracker!=null )
						{
				    		mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("ui_action")
				            	.setAction("receive_intent")
				            	.setLabel("widget_image")
				            	.build());

						}

		    			ClearIntent();
		    			
					    try
					    {
					    	// Opens the camera exactly as the capture button does, so the normal
					    	// capture and crop flow follows.
					    	PickFromCamera();
					        setResult(RESULT_OK);
					    }
						catch (Exception e) 
						{
							Helper.Error(logger, "EXCEPTION: When trying to capture image from intent", e);
							Toast.makeText(this, getString(R.string.error_image_from_intent), Toast.LENGTH_LONG).show();
						}
			        }
				}
			}
			catch (Exception ex)
			{
				Helper.Error(logger, "EXCEPTION: When processing an intent", ex);
			}
		}
		
    }
    
    /**
     * Turns a follow link into a sync request: a number without a leading "+" gets one, so
     * "15551234567" is sent as "+15551234567". A null name or number is only logged.
     */
    private void ProcessCustomSchema(String displayName, String number)
    {
    	logger.debug("ProcessCustomSchema(..) Invoked");
		if (displayName != null && number != null)
		{
			if (!number.startsWith("+"))
			{
				number = String.format("+%s", number);
			}
			
			new SyncASAPAsyncTask(this, mTracker, displayName, number, null).execute();
		}
		else
		{
			Helper.Error(logger, "ERROR: displayName or number is null");
		}
    }
    
    /**
     * Sends a like to another user off the main thread. On success the contact's DidLike is stored
     * and a confirmation toast shown; on failure the like is queued as unsent in preferences and a
     * not-sent toast is shown.
     */
    private void DoAsyncLike(final String userName, final String likeTypeStr)
    {
		logger.debug("DoAsyncLike(.) Invoked");
		new AsyncTask<String, Void, String>() {

			String mSelfMeUserName = null;
			
    		@Override
    		protected String doInBackground(String... params) 
    		{
    			// params[0] is the target username and params[1] the like type name; valueOf only
    			// accepts an exact constant name, for example the same string the like branch of
    			// ProcessIntent received as its type.
    			mSelfMeUserName = params[0];
    			SelfMeContactUpdate.UpdateTypeEnum likeType = SelfMeContactUpdate.UpdateTypeEnum.valueOf(params[1]);

				try 
				{
					if (mSelfMeUserName != null)
					{
				        //Send the other account a like
						String selfMeAccountUsername = Helper.GetSelfMeAccountUsername(MainActivity.this);
						String selfMeAccountPassword = Helper.GetSelfMeAccountPassword(MainActivity.this);
						SharedPreferences sharedPreferences = getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
				        SelfMeTransport.SendLikeType(MainActivity.this, mTracker, selfMeAccountUsername, selfMeAccountPassword, mSelfMeUserName, likeType, sharedPreferences);
						
						// Any non-null result means the send returned without throwing; a null
						// username or an exception falls through to the null return.
						return "success";
					}
				} 
				catch (Exception e) 
				{
		        	Helper.Error(logger, "EXCEPTION: When saving to Self.Me folder", e);
		        	
		        	//Add to unsent likes
		        	try
		        	{
		        		// Stores the like so it can be sent later; a failure here is logged as
		        		// well, so the task still completes.
		        		Helper.AddUnsentLike(mSharedPreferences, mSelfMeUserName, likeType);
		        	}
		        	catch (Exception ex)
		        	{
		        		Helper.Error(logger, "EXCEPTION: When saving unsent like", ex);
		        	}
				}

    		    return null;
    		}
    		
		    // Runs on the main thread, so toasts and database updates are done here rather than in
		    // doInBackground.
		    protected void onPostExecute(String result) 
		    {   
		    	if (result != null)
		    	{
			        Toast.makeText(MainActivity.this, R.string.update_notification_notification_like_sent, Toast.LENGTH_LONG).show();
		    		try
		        	{
				        //Update LikeStatus
				        SelfMeContact selfMeContact = DatabaseManager.getInstance().GetSelfMeContact(mSelfMeUserName);
				        if (selfMeContact != null)
				        {
				        	selfMeContact.DidLike = true;
							DatabaseManager.getInstance().UpdateSelfMeContact(selfMeContact);
				        }
			        }
			        catch (Exception ex) 
			        {
			        	Helper.Error(logger, "EXCEPTION: When trying to update selfMeContact.DidLike", ex);
			        }
		    	}
		    	else
		    	{
		    		//Unable to send like message
			        Toast.makeText(MainActivity.this, R.string.update_notification_notification_like_not_sent, Toast.LENGTH_LONG).show();
		    	}
		    }
    		
		}.execute(new String[] { userName, likeTypeStr });

    }
    
	/**
	 * Builds the main screen once an account exists. setContentView must come before any
	 * findViewById, and LoadProfile must follow the preference and image view setup because it
	 * draws the image and starts the 10-second timer.
	 */
	private void DoOnCreate()
	{
		logger.debug("DoOnCreate() Invoked");

		//Initialize GCM
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        
        setContentView(R.layout.activity_main);
        
        // "NA" is only used in the error log if the package name lookup itself throws.
        String pkgName = "NA";
	    try
	    {
	    	pkgName = getApplication().getPackageName();
	    	PackageInfo packageInfo = getApplication().getPackageManager().getPackageInfo(pkgName, 0);
	    	mPackageInfoVersionCode = packageInfo.versionCode;
	    	logger.info(String.format("DoOnCreate: ====== App Version: %s : %d : %s ======", packageInfo.versionName, mPackageInfoVersionCode, pkgName));
	    	
			TextView textViewVersion = (TextView)findViewById(R.id.activity_main_left_drawer_version);
			// Shows the installed version name in the drawer beneath the menu.
			textViewVersion.setText(String.format("%s %s", getString(R.string.version), packageInfo.versionName));
			Helper.setTypeface(this, textViewVersion, Helper.FontTypeEnum.normalFont);
	    }
	    catch (Exception ex)
	    {
	    	Helper.Error(logger, String.format("EXCEPTION: When trying to get app version for %s", pkgName), ex);
	    }
	    
	    //Configure Navigation Drawer
	    try
	    {
	    	//Set up ActionBar Drawer Toggle
	    	Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
	        setSupportActionBar(toolbar);
	        // The toolbar only carries the drawer toggle, so its title is hidden here and again
	        // whenever the drawer closes.
	        getSupportActionBar().setDisplayShowTitleEnabled(false);
			
			//Set up ListAdapter
			String[] drawerListNames = getResources().getStringArray(R.array.drawerList);
			// Image slots are parallel to the drawerList string array; the order Friends,
			// Notifications, Widget matches positions 0 to 2 in OnDrawerItemClickListener.
			int[] drawerListImages = new int[4];
			drawerListImages[0] = R.drawable.menu_friends;
			drawerListImages[1] = R.drawable.menu_notifications;
			drawerListImages[2] = R.drawable.menu_widget;
			
			mDrawerList = (ListView) findViewById(R.id.activity_main_left_drawer_list);
			mDrawerListAdapter = new DrawerListAdapter(this, R.layout.drawer_list_item, drawerListNames, drawerListImages);
			
			mDrawerList.setAdapter(mDrawerListAdapter);
			mDrawerList.setOnItemClickListener(new OnDrawerItemClickListener());

		    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		    
			//Set up toggle enabled
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open_settings_drawer,
					R.string.close_settings_drawer) {
			    /** Called when a drawer has settled in a completely closed state. */
			    public void onDrawerClosed(View view) {
			        super.onDrawerClosed(view);
			        getSupportActionBar().setDisplayShowTitleEnabled(false);
			        mDrawerToggle.syncState();
			    }
			
			    /** Called when a drawer has settled in a completely open state. */
			    public void onDrawerOpened(View drawerView) {
			        super.onDrawerOpened(drawerView);
			        mDrawerToggle.syncState();
			    }
			};
			
			//Set the icon toggle listener
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			// Synced once after the listener is set so the icon shows the drawer's starting state.
			mDrawerToggle.syncState();
		}
		catch (Exception ex)
		{
	    	Helper.Error(logger, "EXCEPTION: When trying to set up toolbar and drawer", ex);
		}
	    
	    //Get the shared preferences
        if (mSharedPreferences == null) {
            mSharedPreferences =
                    getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
        }
        
        //Image View over Profile pic
        mImageViewFace = (ImageView) findViewById(R.id.activity_main_image_profile);
		
		//Set the Who Else link 
		TextView textViewWhoElseLink = (TextView) findViewById(R.id.activity_main_textview_whoelse_link);
		Helper.setTypeface(this, textViewWhoElseLink, Helper.FontTypeEnum.boldFont);
		textViewWhoElseLink.setOnClickListener(onClickListener);
		
		//Set Image Button
	    ImageView imageButtonGallery = (ImageView) findViewById(R.id.activity_main_button_gallery);
	    imageButtonGallery.setOnClickListener(onClickListener);
	    ImageView imageButtonCapture = (ImageView) findViewById(R.id.activity_main_button_capture);
	    imageButtonCapture.setOnClickListener(onClickListener);
	    ImageView imageButtonShare = (ImageView) findViewById(R.id.activity_main_button_share);
	    imageButtonShare.setOnClickListener(onClickListener);
	    
	    //Drawer Logo so it can be clicked
	    ImageView drawerLogoImageView = (ImageView) findViewById(R.id.activity_main_left_drawer_logo);
	    drawerLogoImageView.setOnClickListener(onClickListener);
	    
	    //First-use Info Popups
	    StrokeTextView strokeTextViewFirstCapture1 = (StrokeTextView) findViewById(R.id.activity_main_stroketextview_first_capture_1);
	    // Bold font for the first-use popups, which DoFirstTime reveals on later resumes.
	    Helper.setTypeface(this, strokeTextViewFirstCapture1, Helper.FontTypeEnum.boldFont);
	    StrokeTextView strokeTextViewFirstCapture2 = (StrokeTextView) findViewById(R.id.activity_main_stroketextview_first_capture_2);
	    Helper.setTypeface(this, strokeTextViewFirstCapture2, Helper.FontTypeEnum.boldFont);
	    StrokeTextView strokeTextViewFirstShare1 = (StrokeTextView) findViewById(R.id.activity_main_stroketextview_first_share_1);
	    Helper.setTypeface(this, strokeTextViewFirstShare1, Helper.FontTypeEnum.boldFont);
	    StrokeTextView strokeTextViewFirstShare2 = (StrokeTextView) findViewById(R.id.activity_main_stroketextview_first_share_2);
	    Helper.setTypeface(this, strokeTextViewFirstShare2, Helper.FontTypeEnum.boldFont);

	    // The image view and preferences are set by now, which LoadProfile needs; the state and
	    // sync checks run once here so the user does not wait 10 seconds for the first timer tick.
	    LoadProfile();
	    CheckIsProfileActive();
	    CheckAccountSynchronization();
	    
	    // Registration runs after the layout so any failure is only logged and the screen is still
	    // shown.
	    DoGCMRegistration();

	    //Make sure the widget is set up properly
	    Helper.RefreshWidgetUri(MainActivity.this, mSharedPreferences);
    	
	    //Determine if profile is new
	    Constants.ProfileStateEnum profileStateEnum = Helper.GetProfileState(mSharedPreferences);
	    // A profile still waiting for its first upload is added now; in that case the launch
	    // intent is not processed and stays in place.
	    if (profileStateEnum == Constants.ProfileStateEnum.NotFirstUpdate)
	    {
	    	AddContact();
	    }
	    else
	    {
	    	//Handle intent to share an image to crop
	    	try
	    	{
				logger.info("DoOnCreate: Trying to get intent");
				Intent intent = getIntent();
				// ProcessIntent only clears the intent in the branches it handles, so it is
				// cleared again here to keep this intent from being handled on a later call.
				ProcessIntent(intent);
				ClearIntent();
			}
			catch (Exception e) 
			{
				Helper.Error(logger, "EXCEPTION: When trying to load/capture image from intent", e);
			}
	    }

	    // Last step, so the buttons animate in over a fully built screen.
	    LoadLowerButtons();
	}
	
    @Override
    protected void onResume() 
    {
        logger.debug("onResume() Invoked");
        // Re-initialised on each resume before DoFirstTime, since the database may be used after
        // the activity returns from other screens.
        DatabaseManager.init(this);
        DoFirstTime();
              
        super.onResume();
    }
 
    @Override
    protected void onPause() 
    { 
        logger.debug("onPause() Invoked");
        
        try
	    {
        	// Writes a default avatar if no profile image exists yet, so leaving the screen never
        	// leaves an account without a picture.
        	SaveAvatarAsDefault();
	    }
		catch (Exception e) 
		{
			Helper.Error(logger, "EXCEPTION: When trying to save and send avatar image", e);
		}
                
        //Hide the first-time panels
		HideFirstViews();
        CloseDrawer();

        super.onPause();
        
    }
    
    @Override
    protected void onDestroy() 
    {
        logger.debug("onDestroy() Invoked");
        
        //Stop the repeating profile checks
        mTimerHandler.removeCallbacks(mUpdateTimeTask);
        
        //Try to unregister if app is killed
        try
        {
        	// Wrapped because it only needs to release the registrar's resources; a failure is
        	// only logged before the base class runs.
        	GCMRegistrar.onDestroy(this);
        }
        catch (Exception ex)
        {
        	logger.warn("EXCEPTION: in onDestroy", ex);
        }

        //Let Base do onDestroy
        super.onDestroy();
    }
    
    @Override
    protected void onStart() 
    {
        logger.debug("onStart() Invoked");

        super.onStart();
        
        try
        {
            //Analytics Tracking
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		catch (Exception ex)
		{
			Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
		}
    }
    
    @Override
    protected void onStop() 
    {
        logger.debug("onStop() Invoked");
        
        super.onStop();
        
        //Analytics Tracking
        try
        {
	        // Stop the analytics tracking
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		catch (Exception ex)
		{
			Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
		}
    }
    
    @Override
	public void onBackPressed() 
    {
		logger.debug("onBackPressed() Invoked");
		
		// The first back press closes an open drawer; only a press with the drawer closed finishes
		// the activity.
		boolean handledCloseDrawer = CloseDrawer();
		if (!handledCloseDrawer)
		{
	        //Finish the activity
			super.onBackPressed();
		}
        
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        // The menu key toggles the drawer and reports the key as consumed; every other key goes to
        // the base class.
        boolean result = true;
        
        switch (keyCode) {

            case KeyEvent.KEYCODE_MENU:
                
                //Toggle the Drawer open
                ToggleDrawer();
                break;
        
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        
        return result;
    }
    
    /**
     * The views are null-checked because onPause can run before DoOnCreate has set the layout, for
     * example while the splash screen is shown.
     */
    private void HideFirstViews()
    {
	    logger.debug("HideFirstViews() Invoked");
	    View linearlayoutFirstCapture = findViewById(R.id.activity_main_linearlayout_first_capture);
	    View linearlayoutFirstWhoElse = findViewById(R.id.activity_main_linearlayout_first_whoelse);
	    View linearlayoutFirstShare = findViewById(R.id.activity_main_linearlayout_first_share);
	    
	    if (linearlayoutFirstCapture != null)
	    	linearlayoutFirstCapture.setVisibility(View.GONE);
	    
	    if (linearlayoutFirstWhoElse != null)
	    	linearlayoutFirstWhoElse.setVisibility(View.GONE);
	    
	    if (linearlayoutFirstShare != null)
	    	linearlayoutFirstShare.setVisibility(View.GONE);
    }
    
    /**
     * Shows at most one first-use panel per resume, in the order who-else, capture, share. Each
     * flag is cleared as its panel is shown, so the three panels appear on three successive
     * resumes.
     */
    private void DoFirstTime()
    {
	    logger.debug("DoFirstTime() Invoked");
	    try
	    {
		    View linearlayoutFirstCapture = findViewById(R.id.activity_main_linearlayout_first_capture);
		    View linearlayoutFirstWhoElse = findViewById(R.id.activity_main_linearlayout_first_whoelse);
		    View linearlayoutFirstShare = findViewById(R.id.activity_main_linearlayout_first_share);
		    
		    if (linearlayoutFirstCapture != null)
		    	linearlayoutFirstCapture.setVisibility(View.GONE);
		    
		    if (linearlayoutFirstWhoElse != null)
		    	linearlayoutFirstWhoElse.setVisibility(View.GONE);
		    
		    if (linearlayoutFirstShare != null)
		    	linearlayoutFirstShare.setVisibility(View.GONE);
		    
		    //WhoElse for the first time
		    if (Helper.GetFirstWhoElse(mSharedPreferences))
		    {
		    	//Clear the flag
		    	Helper.SetFirstWhoElse(mSharedPreferences.edit(), false);
	
		    	Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
		    	// The fade-in starts one second after the resume so the panel appears once the
		    	// screen has settled.
		    	animationFadeIn.setStartOffset(1000);
		    	linearlayoutFirstWhoElse.setAnimation(animationFadeIn);
		    	linearlayoutFirstWhoElse.setVisibility(View.VISIBLE);
		    }
		    else if (Helper.GetFirstCapture(mSharedPreferences))
		    {
		    	//Clear the flag
		    	Helper.SetFirstCapture(mSharedPreferences.edit(), false);
		    	
		    	Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
		    	animationFadeIn.setStartOffset(1000);
		    	linearlayoutFirstCapture.setAnimation(animationFadeIn);
		    	linearlayoutFirstCapture.setVisibility(View.VISIBLE);
		    }
		    else if (Helper.GetFirstShare(mSharedPreferences))
		    {
		    	//Clear the flag
		    	Helper.SetFirstShare(mSharedPreferences.edit(), false);
	
		    	Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
		    	animationFadeIn.setStartOffset(1000);
		    	linearlayoutFirstShare.setAnimation(animationFadeIn);
		    	linearlayoutFirstShare.setVisibility(View.VISIBLE);
		    }
	    }
        catch (Exception e)
        {
    		Helper.Error(logger, "EXCEPTION: in DoFirstTime()", e);
        }
    }
    
    /**
     * Returns true only when it actually closed an open drawer; onBackPressed relies on this to
     * decide whether to finish.
     */
    public boolean CloseDrawer()
    {
    	logger.debug("CloseDrawer() Invoked");
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START))
        {
        	mDrawerLayout.closeDrawers();
        	return true;
        }
        else return false;
    }
    
    public void ToggleDrawer()
    {
    	logger.debug("ToggleDrawer() Invoked");
        // Null until DoOnCreate has built the drawer, so the menu key does nothing before the
        // layout exists.
        if (mDrawerLayout != null)
        {
        	if (mDrawerLayout.isDrawerOpen(Gravity.START))
        		mDrawerLayout.closeDrawers();
        	else
        		mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	logger.debug("onOptionsItemSelected() Invoked");
    	
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
	 /**
	  * Called on the UI thread by IncomingHandler. msg.arg1 must be an ordinal from 0 to 3,
	  * otherwise values()[arg1] throws ArrayIndexOutOfBoundsException; every case currently only
	  * logs.
	  */
	 public void HandleMessage(Message msg) 
	    {
		 	logger.debug("HandleMessage(.) Invoked");
		 	
	    	//Called from IncomingHandler on the UI thread
	    	HandlerMessage handlerMessage = HandlerMessage.values()[msg.arg1];
	    	
	    	switch (handlerMessage)
	    	{
	    		case showStatusMessage:
	    			logger.info("HandleMessage: showStatusMessage");
	    			break;
	    			
	    		case toggleEditModeDisplayName:
	    			logger.info("HandleMessage: toggleEditModeDisplayName");
	    			break;
	    			
	    		case toEditModeDetails:
	    			logger.info("HandleMessage: toEditModeDetails");
	    			break;
	    			
	    		case fromEditModeDetails:
	    			logger.info("HandleMessage: fromEditModeDetails");
	    			break;

    			default:
    				logger.info("HandleMessage: default");
	    	}
	    }
    
    /**
     * Static with a weak reference, so a message still queued after the activity is destroyed does
     * not keep it in memory; such a message is dropped once the activity has been collected.
     */
    static class IncomingHandler extends Handler 
    {
    	//Use WeakReference because the GC should be allowed to destroy resources
        private final WeakReference<MainActivity> mActivityWeakReference; 

        IncomingHandler(MainActivity activity) 
        {
            mActivityWeakReference = new WeakReference<MainActivity>(activity);
        }
		
		@Override
        public void handleMessage(Message msg) 
		{
			MainActivity activity = mActivityWeakReference.get();
			if (activity != null)
			{
				activity.HandleMessage(msg);
			}
        }
    } 
    
    /**
     * Registers the device for push messages. An empty registration id means no GCM registration
     * yet, so one is requested; otherwise the id is sent to the app server in the background
     * unless the registrar already marks it as registered there.
     */
    private void DoGCMRegistration()
    {
    	logger.debug("DoGCMRegistration() Invoked");
    	
    	//Register for GCM
        final String regId = GCMRegistrar.getRegistrationId(this);
        
        if (regId.equals("")) 
        {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID"); //this is the project number
        }
        else 
        {
            if (GCMRegistrar.isRegisteredOnServer(this)) 
            {
            	logger.info("DoGCMRegistration: GCM already registered");
            } 
            else
            {
                // Try to register again, but not on the UI thread.
                final Context activity = this;
                // Captured as finals so the anonymous task uses the activity and preferences as
                // they were when it was created.
                final SharedPreferences sharedPreferences = mSharedPreferences;
                mRegisterTask = new AsyncTask<Void, Void, Void>() 
                {

                    @Override
                    protected Void doInBackground(Void... params) 
                    {
                        boolean registered = false;
                        
                        try
                        {
                        	//retrieve the credentials
                        	String username = Helper.GetSelfMeAccountUsername(activity);
                        	String password = Helper.GetSelfMeAccountPassword(activity);
                        	
                        	//Perform the register
                        	registered = SelfMeTransport.GCMRegister(activity, mTracker, username, password, regId, sharedPreferences);
	                        
                            // Registering with the app server failed, so
                            // unregister the device from GCM - the app will
                            // try to register again when it is restarted.
                            if (!registered) 
                            {
                                GCMRegistrar.unregister(activity);
                            }
                        }
                		catch (Exception ex)
                		{
                			Helper.Error(logger, "EXCEPTION: When calling SelfMeTransport.GCMRegister", ex);
                		}
                        
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) 
                    {
                        // Cleared when the task finishes, so the field is non-null only while a
                        // registration is running.
                        mRegisterTask = null;
                    }

                };
                
            	mRegisterTask.execute(null, null, null);

            }
        }
    }
    
    /**
     * Rebuilds the displayed image when the like counts in preferences differ from those stored
     * with the profile contact. For example, stored 2,0,1 against preferences 3,0,1 clears the
     * cache, redraws, and stores 3,0,1 so the next tick finds no change.
     */
    private void CheckApplyProfileImageWithOverlays()
    {
    	logger.debug("CheckApplyProfileImageWithOverlays() Invoked");

		try
		{
		    ContactObject selfMeContact = Helper.LoadSelfMeContact(this, Constants.DEFAULT_CONTACT_NAME);
			if (selfMeContact != null)
			{
				int numberOfLikesType1 = Helper.GetLikesType1(mSharedPreferences);
				int numberOfLikesType2 = Helper.GetLikesType2(mSharedPreferences);
				int numberOfLikesType3 = Helper.GetLikesType3(mSharedPreferences);
				
				if (numberOfLikesType1 != selfMeContact.likesType1 ||
					numberOfLikesType2 != selfMeContact.likesType2 ||
					numberOfLikesType3 != selfMeContact.likesType3)
				{
					try
	    			{
	    				// Deleting the cached sampled image forces the next load to redraw the
	    				// overlays from the full image.
	    				ClearSampledProfileImage();
	    			}
	    			catch (Exception e) 
	    			{
	    				Helper.Error(logger, "EXCEPTION: while trying to clear sampled profile image", e);
	    			}

					// false: a timer-driven redraw does not write a new backup copy to the picture
					// folder.
					LoadProfileImageWithOverlays(false);
					
					selfMeContact.likesType1 = numberOfLikesType1;
					selfMeContact.likesType2 = numberOfLikesType2;
					selfMeContact.likesType3 = numberOfLikesType3;
					Helper.SaveSelfMeContact(this, Constants.DEFAULT_CONTACT_NAME, selfMeContact);
				}
			}
		}
		catch (Exception ex)
		{
	    	Helper.Error(logger, "EXCEPTION: while in CheckApplyProfileImageWithMoodAndStatus.", ex);
		}
		
    }
    
    /**
     * Returns true only when the stored profile state is Active. Each state is logged; Active may
     * restart the contact scan and dismisses the add-contact dialog, and Blocked resets the state
     * and offers to remove the account.
     */
    public boolean CheckIsProfileActive()
    {
    	logger.debug("CheckIsProfileActive() Invoked - before lock");
    	boolean result = false;
    	
		mLockCheckIsProfileActive.lock();
		try
		{
	    	logger.debug("CheckIsProfileActive() Invoked - inside lock");

			// Read fresh from preferences on each call, since the state is changed elsewhere, for
			// example by the update tasks.
			Constants.ProfileStateEnum profileStateEnum = Helper.GetProfileState(mSharedPreferences);
    		
			switch (profileStateEnum)
			{
				case NotVerified:
					logger.info("CheckIsProfileActive: profileStateEnum = NotVerified");
					break;
				case None:
					logger.info("CheckIsProfileActive: profileStateEnum = None");
					break;
				case NotFirstUpdate:
					logger.info("CheckIsProfileActive: profileStateEnum = NotFirstUpdate");
					break;
				case Active:
					logger.info("CheckIsProfileActive: profileStateEnum = Active");
					result = true;
					
					//If the previous state was neither None, Active nor Blocked,
					//restart the full contact scan to pick up any new Self.Me contact
					if (!(mPreviousProfileStatus == Constants.ProfileStateEnum.None || 
						  mPreviousProfileStatus == Constants.ProfileStateEnum.Active || 
						  mPreviousProfileStatus == Constants.ProfileStateEnum.Blocked))
					{
						//Fresh start - clear all old contacts, so they are all re-added
						Helper.SetOldContactCursorCount(mSharedPreferences.edit(), 0);
						// The stored cursor count is set to 0 first so the scan treats every
						// contact as new and adds them all again.
						Helper.StartFullContactScan(this, true, true);
					}

					// Closes the progress dialog shown by AddContact and clears mAddingContact
					// once the server has made the profile Active.
					DismissCreateAccountProgressDialog();
					break;
				case Blocked:
					logger.error("CheckIsProfileActive: profileStateEnum = Blocked");
					// The state is reset to None before the dialog opens so the next tick does not
					// raise a second dialog; mPreviousProfileStatus then records Blocked.
					Helper.SetProfileState(mSharedPreferences.edit(), Constants.ProfileStateEnum.None);
					try
			        {
						logger.info("Attemtping to remove Self.Me account");
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setTitle(getString(R.string.Error));
						alert.setMessage(getString(R.string.update_profile_blocked));
						alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
						{
					            public void onClick(DialogInterface dialog, int id) 
					            {
					            	//Clear Self.Me content
						        	DatabaseManager.getInstance().ClearAllSelfMeContacts();
						            Helper.SetShareFollowMeLink(mSharedPreferences.edit(), null);
						            
									//Remove the SelfMe Account
					            	AccountManager accountManager = AccountManager.get(MainActivity.this);
					            	Account[] accountList = accountManager.getAccountsByType("com.ixnovio.me.app");
					            	if (accountList != null && accountList.length > 0 && accountList[0] != null)
					            	{
					            		logger.info("Found Self.Me account - removing");
					    				accountManager.removeAccount(accountList[0], null, mHandler);
					    				
					    				//Start Splash Activity
								    	Intent intent = new Intent(MainActivity.this, SplashActivity.class);
								    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								    	startActivityForResult(intent, RESULT_SPLASH);
					            	}
					            	
					                dialog.cancel();
					            }
						});
						alert.show();
			        }
					catch (Exception ex)
					{
						Helper.Error(logger, "Could not remove Self.Me account", ex);
					}
		    		break;
				default:
					break;
			}
			
			//Store this for the next time the function is called
			mPreviousProfileStatus = profileStateEnum;
		}
		finally
		{
			// Released in finally so an exception inside the switch cannot leave later ticks
			// blocked on the lock.
			mLockCheckIsProfileActive.unlock();
	    	logger.debug("CheckIsProfileActive() Invoked - after unlock");
		}

		return result;
    }
    
    /**
     * Checks whether contact sync for the app's account is on, both the device-wide master switch
     * and the account's own switch, and offers once to enable whichever is off.
     */
    private void CheckAccountSynchronization()
    {
    	logger.debug("CheckAccountSynchronization() Invoked");

		try
		{
			//Check the master Sync
			final Account selfMeAccount = Helper.GetSelfMeAccount(this);
			if (selfMeAccount != null)
			{
				final boolean isMasterSyncAutomatically = ContentResolver.getMasterSyncAutomatically();
				final boolean isSyncAutomatically  = ContentResolver.getSyncAutomatically(selfMeAccount, ContactsContract.AUTHORITY);
	
				// Prompts only while mAskSync is true and at least one switch is off; with no
				// account nothing is checked.
				if (mAskSync && (isMasterSyncAutomatically == false || isSyncAutomatically == false))
				{
					// Cleared before the dialog is shown, so later ticks skip the prompt whatever
					// the user answers.
					mAskSync = false;
					
					//Create an AlertDialog.Builder and set the message, and click listeners
					//for the positive and negative buttons on the dialog.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle(R.string.nosync_title);
					
					// With master sync off the message is about the master switch; with only the
					// account switch off it is about the account.
					int stringResID = R.string.nosync_master_not_on;
					if (isMasterSyncAutomatically == true)
						stringResID = R.string.nosync_account_not_on;
					
					alertDialogBuilder
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(stringResID)
						.setCancelable(false)
						.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									// Yes turns on only the switch or switches that were off when
									// the dialog was built.
									if( isMasterSyncAutomatically == false )
									{
										ContentResolver.setMasterSyncAutomatically(true);
									}
									
									if( isSyncAutomatically == false )
									{
										// enable sync by default
										ContentResolver.setSyncAutomatically(selfMeAccount, ContactsContract.AUTHORITY, true);
									}
									
									dialog.cancel();
								}
							  })
						.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							  });
					
					//Create the alert dialog and show it
					alertDialogBuilder.create().show();
				}
			}
		}
		catch (Exception ex)
		{
	    	Helper.Error(logger, "EXCEPTION: while checking account sync.", ex);
		}
    }
    
    /**
     * Puts the profile picture in the image view. It uses the cached sampled file when the flag
     * says it exists and it decodes; otherwise it decodes the full image, optionally backs it up,
     * draws like overlays, downsamples it and caches the result for next time.
     */
    private void LoadProfileImageWithOverlays(boolean saveToSelfMeFolder)
    {
    	logger.debug("ApplyProfileImageOverlays() Invoked");
    	
		BitmapFactory.Options bmpFromPathOptions = new BitmapFactory.Options();
		// inScaled false decodes files at their stored pixel size without density scaling.
		bmpFromPathOptions.inScaled = false;
		
		try
		{
	    	//If not using sampled image, then try to apply overlays to the image
	    	Boolean useSampledImage = Helper.GetUseSampledImage(mSharedPreferences);
	    	Bitmap workingBitmap = null;
	    	// The cached file already has the overlays drawn in, so using it skips the whole
	    	// redraw.
	    	if (useSampledImage)
	    	{
				//Prepare the Bitmap
				String profileSampledBitmapPath = Helper.GetSelfMeProfileSampledImagePath(this);
				workingBitmap = BitmapFactory.decodeFile(profileSampledBitmapPath, bmpFromPathOptions);
	    	}
	    	
	    	//Be sure workingBitmap == null because it might have had errors. Also could not be using sampled image
	    	if (useSampledImage == false || workingBitmap == null)
	    	{
				//Set Default Image
				String profileBitmapPath = Helper.GetSelfMeProfileImagePath(this);
		    	// Reached when there is no cache or the cached file failed to decode, so a broken
		    	// cache falls back to the full image.
		    	Bitmap bmpFromPath = BitmapFactory.decodeFile(profileBitmapPath, bmpFromPathOptions);
				
			    ContactObject selfMeContact = Helper.LoadSelfMeContact(this, Constants.DEFAULT_CONTACT_NAME);
				
				//Also save the bitmap to the Self.Me folder
				if (selfMeContact != null && saveToSelfMeFolder)
				{
					// A backup copy is only written when the caller asks, which is the crop path,
					// and a profile contact exists.
					SaveImageToSelfMeFolder(bmpFromPath);
				}
				
				//Apply the like overlays, if there are any likes
				int likesType1 = Helper.GetLikesType1(mSharedPreferences);
				int likesType2 = Helper.GetLikesType2(mSharedPreferences);
				int likesType3 = Helper.GetLikesType3(mSharedPreferences);
				
				// Overlays are drawn only if at least one count is above 0; 0,0,0 leaves the photo
				// plain.
				if (likesType1 > 0 || likesType2 > 0 || likesType3 > 0)
				{
					bmpFromPath = Helper.ApplyOverlays(this, bmpFromPath, likesType1, likesType2, likesType3);
				}
				
				// The overlaid image is downsampled with a 200 by 200 request and saved in the
				// background, so the next load can use the cache.
				workingBitmap = Helper.DecodeSampledBitmap(this, mSharedPreferences, bmpFromPath, 200, 200, true);
				SaveSampledProfileImage(workingBitmap);
	    	}
	    	
			// Whichever bitmap was produced, cached or rebuilt, is shown.
			mImageViewFace.setImageBitmap(workingBitmap);
		}
		catch (Exception e) 
		{
    		Helper.Error(logger, "EXCEPTION: Could not overlay mood and status images", e);
		}
		
    }
    
	/**
	 * The flag is set false whether or not the delete succeeded, so the next load redraws from the
	 * full image instead of trusting the old file.
	 */
	private void ClearSampledProfileImage() throws Exception
    {
    	logger.debug("ClearSampledProfileImage() Invoked");
    	                    
		//Build filename and delete it
        String sampledImagePath = Helper.GetSelfMeProfileSampledImagePath(this);
        File sampledImageFile = new File(sampledImagePath);
        sampledImageFile.delete();
        
        //Store shared preference
        Helper.SetUseSampledImage(mSharedPreferences.edit(), false);
    }
	
	/**
	 * Writes the overlaid, downsampled bitmap to the sampled path off the main thread; the flag is
	 * set true only after compress and close return without exception, so a failed write leaves
	 * the cache marked unused.
	 */
	private void SaveSampledProfileImage(Bitmap sampledBitmap)
    {
    	logger.debug("SaveImageToSelfMeFolder(.) Invoked");

    	//Save the Overlaid bitmap to a temp sampled bitmap file
    	mSaveSampledImageTask = new AsyncTask<Bitmap, Void, Void>() {
    		@Override
    		protected Void doInBackground(Bitmap... params) 
    		{
    			Bitmap workingBitmap = params[0];
    			
    			if (workingBitmap!=null)
    			{
	    			try
		    		{
	    	    		//Build filename and save it
	                    String sampledImagePath = Helper.GetSelfMeProfileSampledImagePath(MainActivity.this);
	                    FileOutputStream sampledOut = new FileOutputStream(sampledImagePath);
						// PNG is lossless, so the quality value has no effect on the saved file.
						workingBitmap.compress(Bitmap.CompressFormat.PNG, 100, sampledOut);
						sampledOut.close();
	                    
	                    //Store shared preference
	                    Helper.SetUseSampledImage(mSharedPreferences.edit(), true);
		    		}
		    		catch (Exception e) 
		    		{
		        		Helper.Error(logger, "EXCEPTION: When saving sampled image to Self.Me folder", e);
		    		}
    			}

    		    return null;
    		}
    		
		    protected void onPostExecute(Void v) 
		    {   
		    	mSaveSampledImageTask = null;
		    }
    		
    	}.execute(Bitmap.createBitmap(sampledBitmap),null,null);

    }
	
    /**
     * In the background, saves a timestamped backup of the full profile image to the picture
     * folder and refreshes the widget image; both files are passed to the media scanner so they
     * show up as media.
     */
    private void SaveImageToSelfMeFolder(Bitmap profileBitmap)
    {
    	logger.debug("SaveImageToSelfMeFolder(.) Invoked");
    	
    	mSaveImageTask = new AsyncTask<Bitmap, Void, Void>() {
    		@Override
    		protected Void doInBackground(Bitmap... params) 
    		{
    			Bitmap bmp = params[0];
    			
    			if (bmp!=null)
    			{
        			//Also, save a backup copy to the Self.Me folder
	    			try
		    		{
		        		String selfMeFolder = Helper.GetSelfMeImagePath(MainActivity.this);
		            
		                // Names follow profileImage_yyyyMMdd_HHmmss.png, so two saves within the
		                // same second share a name and the later one overwrites the earlier.
		                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("_yyyyMMdd_HHmmss");
		                String timeStampFileNamePart = simpleDateFormat.format(Calendar.getInstance().getTime());
		    		                            
		                //TODO: Consider adding SD Card path so that image can be supersize, without fear of running out of device memory
		                String selfMeImageFullFileName = selfMeFolder + "profileImage" + timeStampFileNamePart +".png";
		                FileOutputStream out = new FileOutputStream(selfMeImageFullFileName);
	
		               	bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		               	out.close();
		               	
		               	//Update the Gallery
		               	MediaScannerConnection.scanFile(MainActivity.this, new String[]{selfMeImageFullFileName}, null, 
		               		new MediaScannerConnection.OnScanCompletedListener() {
		                   public void onScanCompleted(String path, Uri uri) {
		                	   logger.info("SaveImageToSelfMeFolder: Gallery Scanned " + path + ":");
		                	   logger.info("SaveImageToSelfMeFolder: -> uri = " + uri);
		                   }
		               	});
		    		}
		    		catch (Exception e) 
		    		{
		        		Helper.Error(logger, "EXCEPTION: When saving to Self.Me folder", e);
		    		}
    			}
    			
    			//Save to the widget folder
    			try
    			{
                    //Also, save a copy of the widget image for the widget
                    Bitmap widgetBmp = Helper.GetWidgetImage(MainActivity.this);
                        
                    // The widget image is built by the helper rather than from bmp, so this part
                    // runs even when the backup above was skipped.
                    String widgetImageFullFileName = Helper.GetWidgetFilePath(MainActivity.this);
                    FileOutputStream widgetOut = new FileOutputStream(widgetImageFullFileName);
       
                   	widgetBmp.compress(Bitmap.CompressFormat.PNG, 100, widgetOut);
                   	widgetOut.close();
                   	
                   	MediaScannerConnection.scanFile(MainActivity.this, new String[]{widgetImageFullFileName}, null, 
                    	new MediaScannerConnection.OnScanCompletedListener() {
                         public void onScanCompleted(String path, Uri uri) 
                         {
                      	   logger.info("SaveImageToSelfMeFolder: Gallery Scanned " + path + ":");
                      	   logger.info("SaveImageToSelfMeFolder: -> uri = " + uri);
                      	   
                      	   // The content Uri from the scan is stored for the widget before it is
                      	   // told to refresh, so the widget loads the newly written image.
                      	   Helper.SetWidgetImageContentUri(mSharedPreferences.edit(), uri.toString());
                           Helper.UpdateWidget(MainActivity.this);
                         }
                    });
    			}
	    		catch (Exception e) 
	    		{
	        		Helper.Error(logger, "EXCEPTION: When saving image to widget temp folder", e);
	    		}

		    	return null;
		    }
    		
		    protected void onPostExecute(Void v) 
		    {   
		    	mSaveImageTask = null;
		    }
    		
    	}.execute(Bitmap.createBitmap(profileBitmap),null,null);

    }
    
    /**
     * Opens the share screen with the same slide-in transition as the other screens started here.
     */
    private void DoShareButton()
    {
    	logger.debug("DoShareButton() Invoked");

    	//Share Intent
    	Intent shareIntent = new Intent(this, ShareActivity.class);
        startActivity(shareIntent);
        overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
    }
    
    /**
     * Reveals the three buttons and the who-else link with staggered start offsets of 0, 100, 200
     * and 500 ms, so they appear one after another.
     */
    private void LoadLowerButtons()
    {
    	logger.debug("LoadLowerButtons() Invoked");
    	
    	//Animate the capture button
        View viewCapture = findViewById(R.id.activity_main_button_capture);
        Animation animationZoomInCapture = AnimationUtils.loadAnimation(this, R.anim.zoomin);
        animationZoomInCapture.setStartOffset(0);
        viewCapture.setAnimation(animationZoomInCapture);
        viewCapture.setVisibility(View.VISIBLE);
	    
        //Animate the gallery button
        View viewGallery = findViewById(R.id.activity_main_button_gallery);
        Animation animationZoomInGallery = AnimationUtils.loadAnimation(this, R.anim.zoomin);
        animationZoomInGallery.setStartOffset(100);
        viewGallery.setAnimation(animationZoomInGallery);
        viewGallery.setVisibility(View.VISIBLE);
	    
        //Animate the share button
        View viewShare = findViewById(R.id.activity_main_button_share);
        Animation animationZoomInShare = AnimationUtils.loadAnimation(this, R.anim.zoomin);
        animationZoomInShare.setStartOffset(200);
        viewShare.setAnimation(animationZoomInShare);
        viewShare.setVisibility(View.VISIBLE);
	    
        //Animate the Who Else? link button
        View viewLinkWhoElse = findViewById(R.id.activity_main_textview_whoelse_link);
        Animation animationFadeInWhoElse = AnimationUtils.loadAnimation(this, R.anim.fadein);
        animationFadeInWhoElse.setStartOffset(500);
        viewLinkWhoElse.setAnimation(animationFadeInWhoElse);
        viewLinkWhoElse.setVisibility(View.VISIBLE);
    }
    
    /**
     * Sends the first profile upload with a modal progress dialog. The dialog stays open until
     * CheckIsProfileActive sees the Active state, or until a failure here dismisses it.
     */
    private void AddContact()
    {
    	logger.debug("AddContact() Invoked");

        try 
        {
        	//Only do this if not already adding contact
        	if( !mAddingContact )
        	{
	        	//Show a progress dialog box
	        	ShowCreateAccountProgressDialog(getString(R.string.profile_create_new_contact));
	        	
	        	// The contact file is saved again before the upload so the task reads the current
	        	// details.
	        	UpdateProfileDetails();
	        	
	        	//Set Flags
	        	Helper.SetProfileDetailsHaveChanged(mSharedPreferences.edit(), true);
	        	// Both flags are set so the add-contact update sends the details and the image
	        	// together.
	        	Helper.SetProfileImageHasChanged(mSharedPreferences.edit(), true);
	        	
	        	//Show the Progress Dialog, and Do the Async Update
	        	new PerformUpdateAsyncTask(this, mTracker, MainActivity.this, mSharedPreferences).execute(Constants.EnumUpdateType.AddContact);
        	}
        }
        catch (Exception ex) 
        {
        	// Dismissing also clears mAddingContact, so a later call can try again.
        	Helper.Error(logger, "EXCEPTION: When trying to change the profile details", ex);
        	DismissCreateAccountProgressDialog();
        }
        finally
        {
        	//Make sure keyboard is hidden after profile saved
        	Helper.HideVirtualKeyboard(MainActivity.this);
        }
    }
    
    /**
     * Loads or creates the profile contact, makes sure a profile image file exists, drops the
     * cached sampled image if like counts changed, draws the image and restarts the 10-second
     * timer. Any failure shows an error dialog that exits.
     */
    private void LoadProfile()
    {
    	logger.debug("LoadProfile() Invoked");

		try
		{
	    	//Load the Contact Object
		    ContactObject selfMeContact = Helper.LoadSelfMeContact(this, Constants.DEFAULT_CONTACT_NAME);
		    if( selfMeContact == null)
		    {
		    	logger.info("LoadProfile: No Profile Contact Info file was found.");
		    	// A fresh contact exists only in memory until the save at the end of the block
		    	// writes it.
		    	selfMeContact = new ContactObject(Constants.ContactTypeEnum.profile); 
		    }
		    
	    	//Check profile image file
		    if (selfMeContact != null)
		    {
				//Set Default Image
				String contactImagePath = Helper.GetSelfMeProfileImagePath(this);
				File contactImageFile = new File(contactImagePath);
			    	
			   	//Load the Contact Image
			   	if( !contactImageFile.exists() )
			   	{
			    	// With no image file the bundled first picture is written as the profile
			    	// image, so later loads and uploads always find a file.
			    	logger.info("LoadProfile: No Profile Contact Image file was found.");
			    	
		    		//Set First Profile Image
		    		BitmapFactory.Options bmpFromPathOptions = new BitmapFactory.Options();
		    		bmpFromPathOptions.inScaled = false;
		    		Bitmap bmpFromPath = BitmapFactory.decodeResource(this.getResources(), R.drawable.first_profile_pic, bmpFromPathOptions);
			    	
					//Save image to file
			        Helper.SaveBitmapToProfileImage(this, bmpFromPath);
			   	}
			   	
				//Check to see if anything has changed
				int likesType1 = Helper.GetLikesType1(mSharedPreferences);
				int likesType2 = Helper.GetLikesType2(mSharedPreferences);
				int likesType3 = Helper.GetLikesType3(mSharedPreferences);
				
				//If likes changed, remove saved sampled bitmap
				if (likesType1 != selfMeContact.likesType1 || 
					likesType2 != selfMeContact.likesType2 || 
					likesType3 != selfMeContact.likesType3)
				{
					// A count mismatch means the cached overlays are stale, so the cache is
					// dropped before the redraw below.
					try
	    			{
						ClearSampledProfileImage();
	    			}
	    			catch (Exception e) 
	    			{
	    				Helper.Error(logger, "EXCEPTION: while trying to clear sampled profile image", e);
	    			}
				}

		   		//Load the Profile Image and Related Overlays
				LoadProfileImageWithOverlays(false);

	   			//Save the profile to file
				Helper.SaveSelfMeContact(this, Constants.DEFAULT_CONTACT_NAME, selfMeContact);
		    }
		    
	   		//Start the Timers
	   		mTimerHandler.removeCallbacks(mUpdateTimeTask);
	   		// Removing first keeps a single timer chain even when LoadProfile runs again, for
	   		// example after an edit-profile result.
	   		mTimerHandler.postDelayed(mUpdateTimeTask, mTimerIntervalMillis);
		}
		catch (Exception ex)
		{
	    	Helper.Error(logger, "EXCEPTION: Could not load profile",ex);
	    	// The screen cannot work without a profile, so the user gets an error dialog with an
	    	// exit button instead of a half-built screen.
	    	Helper.ErrorMessageWithExit(this,
	    			mTracker,
	    			mHandler,
					getString(R.string.Error),
					getString(R.string.Exit),
					getString(R.string.error_cannot_load_profile));
		}
    	
    }
    
	/**
	 * On pause, writes the bundled avatar as the profile image when an account exists but no image
	 * file does, then schedules the image upload at once.
	 */
	private void SaveAvatarAsDefault() throws Exception
    {
    	logger.debug("SaveAvatarAsDefault() Invoked");

    	String profileImagePath = Helper.GetSelfMeProfileImagePath(this);
		File profileImageFile = new File(profileImagePath);
		if(!profileImageFile.exists() && Helper.DoesSelfMeAccountExist(this, mTracker, mHandler))
		{
			//Set First Profile Image
			BitmapFactory.Options bmpFromPathOptions = new BitmapFactory.Options();
			bmpFromPathOptions.inScaled = false;
			Bitmap bmpFromPath = BitmapFactory.decodeResource(this.getResources(), R.drawable.avatar01, bmpFromPathOptions);
	    	
			Helper.SaveBitmapToProfileImage(this, bmpFromPath);
			Helper.SetProfileImageHasChanged(mSharedPreferences.edit(), true);
			mHasImageChanged = true;

	   		//Start the timer
			mTimerUpdateImageHandler.removeCallbacks(mUpdateTimeUpdateImageTask);
			// A delay of 0 runs PerformImageUpdate on the next pass of the main loop instead of
			// waiting the usual 30 seconds.
			mTimerUpdateImageHandler.postDelayed(mUpdateTimeUpdateImageTask, 0);
		}
    }
	
    /**
     * Saves the contact file and then sends either a full or a quick update depending on which
     * flag is set, with a toast for each outcome, including no changes.
     */
    private void UpdateProfile()
    {
    	logger.debug("UpdateProfile() Invoked");

        try 
        {
        	UpdateProfileDetails();
        	
        	if (mHaveDetailsChanged)
        	{
        		PerformFullUpdate();
        		Toast.makeText(MainActivity.this, R.string.update_profile_successful, Toast.LENGTH_LONG).show();
        	}
        	else if (mHaveQuickDetailsChanged)
        	{
        		PerformQuickFieldsUpdate();
        		Toast.makeText(MainActivity.this, R.string.update_statuses_successful, Toast.LENGTH_LONG).show();
        	}
        	else
        	{
            	Toast.makeText(MainActivity.this, getString(R.string.update_no_changes_detected), Toast.LENGTH_LONG).show();
        	}
        }
        catch (Exception ex) 
        {
        	Helper.Error(logger, "EXCEPTION: in UpdateProfile", ex);
        	Toast.makeText(MainActivity.this, getString(R.string.update_profile_error), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Reloads the stored contact and saves it back unchanged when present; failures are logged and
     * rethrown so callers can show their own error.
     */
    void UpdateProfileDetails() throws Exception
    {
    	logger.debug("UpdateProfileDetails() Invoked");

    	try
    	{
	        ContactObject selfMeContact = Helper.LoadSelfMeContact(MainActivity.this, Constants.DEFAULT_CONTACT_NAME);
	        if (selfMeContact != null)
	        {
		        //Save the profile to file
			    Helper.SaveSelfMeContact(MainActivity.this, Constants.DEFAULT_CONTACT_NAME, selfMeContact);
	        }

    	}
        catch (Exception ex) 
        {
        	Helper.Error(logger, "EXCEPTION: When trying to save profile data to file", ex);
        	throw ex;
        }
    }
    
    /**
     * Sends the changed details when an account exists; with no account an error dialog exits. The
     * details flag is cleared before the task starts so the same change is not sent twice.
     */
    private void PerformFullUpdate()
    {
    	logger.debug("PerformFullUpdate() Invoked");
    	
    	//Determine if Self.Me account already exists
	    if (Helper.DoesSelfMeAccountExist(this, mTracker, mHandler))
	    {
		    if (mHaveDetailsChanged)
		    {
		    	//Reset the flag, so it is not done again until details really change
		    	mHaveDetailsChanged = false;
		    	
		    	//Update the profile to the server
				Helper.SetProfileDetailsHaveChanged(mSharedPreferences.edit(), true);
		    	new PerformUpdateAsyncTask(this, mTracker, MainActivity.this, mSharedPreferences).execute(Constants.EnumUpdateType.Details);
		    }
		    else if (mHaveQuickDetailsChanged)
		    {
				//Update status
		    	PerformQuickFieldsUpdate();
		    }
	    }
	    else
	    {
    		Helper.ErrorMessageWithExit(this,
			mTracker,
			mHandler,
			getString(R.string.Error),
			getString(R.string.Exit),
			getString(R.string.error_no_account));
	    }
    }
    
    /**
     * Sends the quick fields when an account exists; with none it does nothing. The flag is
     * cleared only after execute returns, so a failure to start leaves it set.
     */
    private void PerformQuickFieldsUpdate()
    {
    	logger.debug("PerformQuickFieldsUpdate() Invoked");

    	//Determine if Self.Me account already exists
	    if (Helper.DoesSelfMeAccountExist(this, mTracker, mHandler))
	    {
		    try
		    {
		    	//Update the quick fields to the server
		    	new PerformUpdateAsyncTask(this, mTracker, MainActivity.this, mSharedPreferences).execute(Constants.EnumUpdateType.QuickDetails);

				//Reset the flag, so it is not done again until details really change
				mHaveQuickDetailsChanged = false;
		    }
		    catch (Exception ex)
			{
				Helper.Error(logger, "EXCEPTION: when calling SelfMeTransport.PerformQuickFieldsUpdate", ex);
			}
	    }
    }
    
    /**
     * Runs from the one-shot image timer. It consumes mHasImageChanged, records the change date,
     * and uploads the image when Active or adds the contact when NotFirstUpdate; in any other
     * state the local flag is cleared and nothing is sent.
     */
    private void PerformImageUpdate()
    {
    	logger.debug("PerformImageUpdate() Invoked");

    	if (mHasImageChanged)
		{
	    	//Reset the flag, so it is not done again until image really changes
	    	mHasImageChanged = false;
	    	
    		//Update the profile image time
			Helper.SetProfileImageHasChanged(mSharedPreferences.edit(), true);
			// Only the date is stored, formatted for the default locale, with no time of day.
			Helper.SetProfileImageChangedTime(mSharedPreferences.edit(), DateFormat.getDateInstance().format(new Date()));
	        if (mDrawerListAdapter != null)
	        	mDrawerListAdapter.notifyDataSetChanged();
			
        	try
        	{
		    	Constants.ProfileStateEnum profileStateEnum = Helper.GetProfileState(mSharedPreferences);
			    if (profileStateEnum == Constants.ProfileStateEnum.Active)
				{
			    	logger.debug("profileStateEnum = Active");
		    		new PerformUpdateAsyncTask(this, mTracker, MainActivity.this, mSharedPreferences).execute(Constants.EnumUpdateType.Image);
				}
			    else if (profileStateEnum == Constants.ProfileStateEnum.NotFirstUpdate)
			    {
					logger.info("PerformImageUpdate: profileStateEnum = NotFirstUpdate, calling AddContact");
		    		AddContact();
			    }
        	}
		    catch (Exception ex) 
		    {
		    	Helper.Error(logger, "EXCEPTION: When trying to change the profile details", ex);
		    	DismissCreateAccountProgressDialog();
		    }
			
		}
    }
	
    /**
     * Marks a contact add as running and shows a dialog that cannot be cancelled by back or an
     * outside tap, so the user waits for the server.
     */
    private void ShowCreateAccountProgressDialog(String message)
	{
		logger.debug("ShowCreateAccountProgressDialog(.) Invoked");
		
    	mAddingContact = true;
	    mProgressDialog = new ProgressDialog(this, 0);
	    mProgressDialog.setCancelable(false);
	    mProgressDialog.setCanceledOnTouchOutside(false);
	    mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
	    mProgressDialog.setTitle(R.string.app_name);
	    mProgressDialog.setMessage(message);
	    mProgressDialog.show();
	}

    /**
     * Safe to call with no dialog showing; it always clears mAddingContact.
     */
    public void DismissCreateAccountProgressDialog()
    {
		logger.debug("DismissCreateAccountProgressDialog() Invoked");
		
    	if (mProgressDialog != null) 
	    {
	    	mProgressDialog.dismiss();
    		mProgressDialog = null;
	    }
    	mAddingContact = false;
    }
    
    public void ChangeProfileImageAction() throws IOException
    {
		logger.debug("ChangeProfileImageAction() Invoked");
		
    	PickFromCamera();
    }
    
    /**
     * Starts the camera with the temporary crop file as its output, so the photo lands where
     * StartCropImage reads it. With no camera app the method returns without a message; a missing
     * temp file or any exception shows an error dialog.
     */
    private void PickFromCamera() 
	{ 
		logger.debug("PickFromCamera() Invoked");

	    try
	    {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        //Ensure that there's a camera activity to handle the intent
	        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
	        {
	        	// The same temporary file is the camera output and the crop input, and later the
	        	// crop output that onActivityResult reads back.
	        	File tempCaptureFile = Helper.GetTempCropFile(this);
	            if (tempCaptureFile != null) 
	            {
	            	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempCaptureFile));
	            	
	            	//Start the image capture activity (RESULT_CAPTURE_IMAGE will be received in OnActivityResult)
	                startActivityForResult(takePictureIntent, RESULT_CAPTURE_IMAGE);
	            }
	            else
		    	{
			    	Helper.Error(logger,this.getString(R.string.error_image_capture));
			    	Helper.ErrorMessage(this,
			    			mTracker,
			    			mHandler,
							getString(R.string.Error),
							getString(R.string.ok),
							getString(R.string.error_image_capture));
		    	}
	        }
        }
        catch (Exception e) 
        {
	    	Helper.Error(logger,this.getString(R.string.error_image_capture), e);
	    	Helper.ErrorMessage(this,
	    			mTracker,
	    			mHandler,
					getString(R.string.Error),
					getString(R.string.ok),
					getString(R.string.error_image_capture));
        }
    }
    
    /**
     * Asks for any image from the device's image content; the result comes back as
     * RESULT_PICK_IMAGE. NO_HISTORY keeps the picker off the back stack once it is left.
     */
    private void PickFromGallery()
    {
		logger.debug("PickFromGallery() Invoked");
		
        try 
        {
        	Intent intent = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        	intent.setType("image/*");

        	startActivityForResult(intent, RESULT_PICK_IMAGE);
        } 
        catch (Exception e) 
        {
	    	Helper.Error(logger,this.getString(R.string.error_image_capture), e);
	    	Helper.ErrorMessage(this,
	    			mTracker,
	    			mHandler,
					getString(R.string.Error),
					getString(R.string.ok),
					getString(R.string.error_image_capture));
        }
    }
    
    /**
     * Opens the crop screen on the temporary crop file with a 1:1 aspect and a 500 by 500 output,
     * scaling up smaller images; the crop comes back as RESULT_CROP.
     */
    private void StartCropImage() throws Exception
    {
		logger.debug("StartCropImage() Invoked");
		
    	// Start Crop Activity to crop the image captured
    	Intent intent = new Intent(this, CropImageActivity.class);
        intent.putExtra("image-path", Helper.GetTempCropFilePath(this));
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, RESULT_CROP);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	logger.debug("onActivityResult(...) Invoked");
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Any non-OK result ends here: a cancelled splash finishes the activity, a failed gallery
    	// pick shows an error, and other requests are dropped without a message.
    	if (resultCode != RESULT_OK) 
    	{
    		logger.warn(String.format("onActivityResult returned with resultCode = %d or data was null", resultCode));
    		
    		if (requestCode == RESULT_SPLASH)
            {
                logger.info("onActivityResult: requestCode == RESULT_SPLASH, calling finish()");
                finish();
            }
            else if(requestCode == RESULT_PICK_IMAGE)
            {
            	logger.info("onActivityResult: requestCode == RESULT_PICK_IMAGE, showing error message");
            	Helper.ErrorMessage(this,
		    			mTracker,
		    			mHandler,
						getString(R.string.Error),
						getString(R.string.ok),
						getString(R.string.error_image_from_gallery));
            }
    		return;
        }
        
        //OK. What was the result of the activity
        switch (requestCode) 
        {
            case RESULT_CROP:
            	logger.info("onActivityResult: requestCode = 'RESULT_CROP'");
            	//Crop Completed. Save the image to the Profile Folder
            	try
            	{
	                BitmapFactory.Options bmpFromPathOptions = new BitmapFactory.Options();
	                bmpFromPathOptions.inScaled = false;
	                String cropImagePath = Helper.GetTempCropFilePath(this);
	                // The crop screen writes its result over the temporary file, so the cropped
	                // image is read back from that path.
	                Bitmap cropBitmap = BitmapFactory.decodeFile(cropImagePath, bmpFromPathOptions);
	                
	                if (cropBitmap != null)
                	{
		                //Scale the image before saving it
                		if (cropBitmap.getWidth() != 500)
		                	cropBitmap = Bitmap.createScaledBitmap(cropBitmap, 500, 500, false);
		                
		                if (cropBitmap != null)
	                	{
			                // A new picture starts with no likes, so all three counts are set to 0
			                // after saving and the cached overlaid image is dropped.
			                Helper.SaveBitmapToProfileImage(this, cropBitmap);
	                        
	                        //Set likesType
	                        Helper.SetLikesType1(mSharedPreferences.edit(), 0);
	                        Helper.SetLikesType2(mSharedPreferences.edit(), 0);
	                        Helper.SetLikesType3(mSharedPreferences.edit(), 0);

	                        //Clear sampled image saved file
	            			try
	            			{
	            				ClearSampledProfileImage();
	            			}
	            			catch (Exception e) 
	            			{
	            				Helper.Error(logger, "EXCEPTION: while trying to clear sampled profile image", e);
	            			}
	                        
	            			//Apply the overlays to the image and send data to server
			                LoadProfileImageWithOverlays(true);

			                // true: this redraw also writes a timestamped backup and refreshes the
			                // widget image, since the picture itself changed.
			                Helper.SetProfileImageHasChanged(mSharedPreferences.edit(), true);
			                mHasImageChanged = true;

	                		//Start timer to update image
					   		mTimerUpdateImageHandler.removeCallbacks(mUpdateTimeUpdateImageTask);
					   		// The upload is deferred by 30 seconds; a new crop within that window
					   		// restarts the wait.
					   		mTimerUpdateImageHandler.postDelayed(mUpdateTimeUpdateImageTask, mTimerUpdateImageIntervalMillis);
			            	
			            	Toast.makeText(MainActivity.this, R.string.update_image_successful, Toast.LENGTH_LONG).show();
			            	
			            	Helper.UpdateWidget(MainActivity.this);
	                	}
                	}
	                
            	}
            	catch (Exception e) 
            	{
					Helper.Error(logger, "EXCEPTION: while trying to save cropped image", e);
			    	Helper.ErrorMessage(this, 
			    			mTracker,
			    			mHandler,
							getString(R.string.Error),
							getString(R.string.ok),
							getString(R.string.error_cannot_crop_image));
				}
                
                break;
            case RESULT_CAPTURE_IMAGE:
            	logger.info("onActivityResult: requestCode = 'RESULT_CAPTURE_IMAGE'");
            	
            	//Start the crop activity
            	try
            	{
	            	// The captured photo is already in the temporary file, so the crop screen can
	            	// open directly on it.
	            	StartCropImage();
            	}
            	catch (Exception e) 
            	{
					Helper.Error(logger, "EXCEPTION: while trying to process captured image", e);
			    	Helper.ErrorMessage(this,
			    			mTracker,
			    			mHandler,
							getString(R.string.Error),
							getString(R.string.ok),
							getString(R.string.error_cannot_crop_image));
				}
            	
                break;
            case RESULT_PICK_IMAGE:
            	logger.info("onActivityResult: requestCode = 'RESULT_PICK_IMAGE'");
            	
            	//Start the crop activity
            	try
            	{
            		// The picked content is copied into the temporary file first, since the crop
            		// screen works on that file path.
            		DoCropImageFromUri(data.getData());
            	}
            	catch (Exception e) 
            	{
					Helper.Error(logger, "EXCEPTION: while trying to process picked image", e);
			    	Helper.ErrorMessage(this,
			    			mTracker,
			    			mHandler,
							getString(R.string.Error),
							getString(R.string.ok),
							getString(R.string.error_cannot_crop_image));
				}
            	
                break;
            case RESULT_SPLASH:
            	//This is called when a user completes the login screens
            	logger.info("onActivityResult: requestCode = 'RESULT_SPLASH'");
            	
            	// Preferences may not be set yet when the activity started without an account, and
            	// DoOnCreate needs them.
            	if (mSharedPreferences == null)
                {
                    mSharedPreferences =
                            getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
                }
            	
            	//Call DoOnCreate
    	    	DoOnCreate();
    	    	
            	break;
            case RESULT_EDITPROFILE:
            	logger.info("onActivityResult: requestCode = 'RESULT_EDITPROFILE'");
            	//This is called when a user updates the details in edit profile
            	if (data != null)
            	{
	            	// A missing DetailsChanged extra counts as changed, so the profile is reloaded
	            	// and sent.
	            	mHaveDetailsChanged = data.getBooleanExtra("DetailsChanged", true);
	            	
	            	if (mHaveDetailsChanged)
	            	{
		                // Reloaded first so the image and counts match the edited profile before
		                // the update is sent.
		                LoadProfile();
	            		UpdateProfile();
	            	}
            	}
            	
            	break;
            case RESULT_INVITEFRIENDS:
            	logger.info("onActivityResult: requestCode = 'RESULT_INVITEFRIENDS'");
            	//This is called when a user completes Invite Friends

        		break;
        }
        
    }
    
    /**
     * Copies the content at the Uri into the temporary crop file and opens the crop screen. Both
     * streams are closed by try-with-resources before cropping starts; a failure to open or copy
     * propagates to the caller.
     */
    private void DoCropImageFromUri(Uri data) throws Exception
    {
    	logger.debug("DoCropImageFromUri(.) Invoked");
    	
    	ContentResolver cr = getContentResolver();
    	try (InputStream is = cr.openInputStream(data);
    		FileOutputStream dest = new FileOutputStream(Helper.GetTempCropFilePath(MainActivity.this)))
    	{
    		Helper.CopyStream(is, dest);
    	}

    	StartCropImage();
    }
    
    /**
     * Drawer positions 0 to 3 open Friends, Notifications, the widget screen and the camera; each
     * handled item closes the drawer afterwards and any other position is ignored.
     */
    private class OnDrawerItemClickListener implements ListView.OnItemClickListener 
    {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
    		logger.debug("OnDrawerItemClickListener:onItemClick(....) Invoked");
    		
    		switch (position)
    		{
    		case 0:
        		logger.info("OnDrawerItemClickListener:onItemClick: Friends");
                //Friends
                Intent friendsIntent = new Intent(MainActivity.this, FriendsActivity.class);
                friendsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(friendsIntent);
                overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
                CloseDrawer();
                break;

            case 1:
        		logger.info("OnDrawerItemClickListener:onItemClick: Notifications");
                //Notifications
                Intent updateNotificationIntent = new Intent(MainActivity.this, UpdateNotificationActivity.class);
                updateNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(updateNotificationIntent);
                overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
                CloseDrawer();
                break;
                
            case 2:
        		logger.info("OnDrawerItemClickListener:onItemClick: Widget");
                //Widget
                Intent widgetIntent = new Intent(MainActivity.this, WidgetActivity.class);
                startActivity(widgetIntent);
                overridePendingTransition(R.anim.editprofilein, R.anim.donothing);
                CloseDrawer();
                break;
                
            case 3:
                //Camera
                try 
                {
                    //Perform the image capture
                    ChangeProfileImageAction();
                } 
                catch (Exception e) 
                {
                    // The camera path reports its own errors, so here an exception is only logged
                    // and the drawer still closes.
                    Helper.Error(logger,"EXCEPTION: When trying to capture from camera", e);
                }
                CloseDrawer();
                break;


    		}
        }
    }
}
