package com.ixnovio.me.app.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.GlobalContactUpdateTime;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts one background thumbnail load per call and binds it to the given image view through a
 * placeholder drawable, so a later load for the same view supersedes an earlier one.
 */
public class ContactThumbnailCreator {
	
	private static final Logger logger = LoggerFactory.getLogger(ContactThumbnailCreator.class);
	
	Activity mActivity = null;
	Tracker mTracker = null;
	SharedPreferences mSharedPreferences = null;
	BitmapFactory.Options mBitmapFactoryOptions = null;
	
	
	public ContactThumbnailCreator() {
	}
	
	/**
	 * Stores the activity, tracker and preferences on this instance for the task to use, then
	 * starts the load. inScaled is false so bitmaps decode at file pixel size, without density
	 * scaling.
	 */
	public void SetUpdateThumbnail(Activity _activity, Tracker _tracker, SharedPreferences _sharedPreferences, ContactObject contact, ImageView updateThumbnailView) {
		logger.debug("SetUpdateThumbnail(..) Invoked");
		mActivity = _activity;
		mTracker = _tracker;
		mSharedPreferences = _sharedPreferences;
		
		mBitmapFactoryOptions = new BitmapFactory.Options();
		mBitmapFactoryOptions.inScaled = false;
		
		CreateThumbnail(contact, updateThumbnailView);
	}
	
	private void CreateThumbnail(ContactObject contact, ImageView updateThumbnailView) {
		logger.debug("CreateThumbnail(..) Invoked");
		// Create the task that will create the thumbnail on background, and when finished, will set the result in UI thread.
		ThumbnailCreatorTask thumbnailTask = new ThumbnailCreatorTask(mActivity, updateThumbnailView);
		
        // The placeholder is what links the view to this task; onPostExecute compares against it
        // to drop results from tasks that were replaced.
        CreateThumbnailDrawable createThumbnailDrawable = new CreateThumbnailDrawable(thumbnailTask);
        
        if (updateThumbnailView != null) {
			updateThumbnailView.setImageDrawable(createThumbnailDrawable);
		}
        
        // From here on, the thumbnail is created in background, and thumbnailTask.onPostExecute(.) shows the result in UI thread.
        thumbnailTask.execute(contact);
	}
	
    /*
     * Placeholder drawable set on the image view while the thumbnail is created; it keeps a weak reference to the creating task.
     */
	static class CreateThumbnailDrawable extends AnimationDrawable {
        private final WeakReference<ThumbnailCreatorTask> mThumbnailCreatorTaskReference;

        /**
         * Holds the task weakly so the drawable on the view does not keep a finished or abandoned
         * task alive.
         */
        public CreateThumbnailDrawable(ThumbnailCreatorTask thumbnailCreatorTask) {
        	logger.debug("CreateThumbnailDrawable::CreateThumbnailDrawable(.) Invoked");
            mThumbnailCreatorTaskReference = new WeakReference<ThumbnailCreatorTask>(thumbnailCreatorTask);
        }

        public ThumbnailCreatorTask GetThumbnailCreatorTask() {
        	logger.debug("CreateThumbnailDrawable::GetThumbnailCreatorTask() Invoked");
            return mThumbnailCreatorTaskReference.get();
        }
    }
	
	/**
	 * Returns null for a null view, for any drawable other than the placeholder, or once the
	 * weakly held task has been collected.
	 */
	private static ThumbnailCreatorTask GetThumbnailCreatorTask(ImageView updateThumbnailView) {
		logger.debug("GetThumbnailCreatorTask(.) Invoked");
		if (updateThumbnailView != null) {
			Drawable drawable = updateThumbnailView.getDrawable();
			if (drawable instanceof CreateThumbnailDrawable) {
				CreateThumbnailDrawable createThumbnailDrawable = (CreateThumbnailDrawable) drawable;
				return createThumbnailDrawable.GetThumbnailCreatorTask();
			}
		}
		
		return null;
	}
	
	/*
	 * The task that will create the thumbnail.
	 */
	class ThumbnailCreatorTask extends AsyncTask<ContactObject, Void, Bitmap> {
		private final WeakReference<ImageView> mImageViewReference;
		
		private ContactObject mContactObject = null;
		private Activity mActivity = null;
		
		private HashMap<String, GlobalContactUpdateTime> mGlobalContactUpdateTimeHash = null;

		/**
		 * Loads the whole update-time map once, on the calling thread, before the task runs;
		 * lookups in doInBackground read this snapshot.
		 */
		public ThumbnailCreatorTask(Activity _activity, ImageView updateThumbnailView) {
			logger.debug("ThumbnailCreatorTask::ThumbnailCreatorTask(..) Invoked");
			mImageViewReference = new WeakReference<ImageView>(updateThumbnailView);
			mActivity = _activity;
			
			DatabaseManager.init(mActivity);
			
			mGlobalContactUpdateTimeHash = DatabaseManager.getInstance().GetGlobalContactUpdateTimeHash();
		}
		
	    @Override
	    protected Bitmap doInBackground(ContactObject... params) {
	    	logger.debug("ThumbnailCreatorTask::doInBackground(.) Invoked");
        	mContactObject = params[0];
        	
        	// This is used by logger, to print out the user number, if exception is thrown.
    		String hashKey = null;
    		
    		try {
 
                // userNumber is the key of contacts in the global contact update times
                hashKey = mContactObject.userNumber;
                
                // If no userNumber, use profileId instead
                if (hashKey == null || hashKey.isEmpty()) {
                    // Falls back to profileId; if both are null or empty the key stays that way,
                    // and the database update below is skipped with an error.
                    hashKey = mContactObject.profileId;
                }
                
                // Create if does not exist in globalContactUpdateTimeHash, update if it exists
                // Get the corresponding GlobalContactUpdateTime object
                GlobalContactUpdateTime globalContactUpdateTime = mGlobalContactUpdateTimeHash.get(hashKey);
                
                String profileImageFilePath = Helper.GetProfileImageFilePath(mActivity, mContactObject);
                String profileImageThumbnailFilePath = Helper.GetProfileImageThumbnailFilePath(mActivity, mContactObject);
        		
    			Bitmap profileBitmap = BitmapFactory.decodeFile(profileImageFilePath, mBitmapFactoryOptions);
    			
                // Download if the image is missing or older than the one on the server
                if (profileBitmap == null || (globalContactUpdateTime != null && globalContactUpdateTime.PhotoServerTime < mContactObject.photoServerTime)) {
    				
                	String accountName = Helper.GetSelfMeAccountUsername(mActivity);
                	String password = Helper.GetSelfMeAccountPassword(mActivity);
                	Helper.DownloadProfileImage(mActivity, mTracker, accountName, password, mContactObject, true, false, null);
                }
                

                // A missing entry is added with the contact's current time, so the next load
                // compares against it.
                if (globalContactUpdateTime == null) {
                    logger.info(String.format("globalContactUpdateTime is null for %s, creating a new one with PhotoServerTime = %d", hashKey, mContactObject.photoServerTime));
                	GlobalContactUpdateTime newGlobalContactUpdateTime = new GlobalContactUpdateTime(hashKey, mContactObject.photoServerTime);
                	DatabaseManager.getInstance().AddGlobalContactUpdateTime(newGlobalContactUpdateTime);
                } else {
                    // The stored photo time differs from the contact's, so update globalContactUpdateTime
                    if (globalContactUpdateTime.PhotoServerTime != mContactObject.photoServerTime) {

                        // Update GlobalContact in database
                        if (hashKey != null && !hashKey.isEmpty()) { // Check if hashKey empty before updating GlobalContact in database
                            logger.info(String.format("updateing globalContactUpdateTime for %s with PhotoServerTime = %d", hashKey, mContactObject.photoServerTime));
                        globalContactUpdateTime.PhotoServerTime = mContactObject.photoServerTime;
                        DatabaseManager.getInstance().UpdateGlobalContactUpdateTime(globalContactUpdateTime);
                        } else {
                            Helper.Error(logger, "hashKey is empty! That means no userName and no profileId!!");
                        }
                    }
                }

                
                // The saved thumbnail is preferred; it is built from the full image only when it
                // can't be decoded.
                Bitmap thumbnailBitmap = BitmapFactory.decodeFile(profileImageThumbnailFilePath, mBitmapFactoryOptions);
                
                if (thumbnailBitmap == null) {
                	thumbnailBitmap = CreateThumbnailBitmap(mContactObject); 
                }
                
                return thumbnailBitmap;
    		} catch (Exception e) {
    			Helper.Error(logger, String.format("EXCEPTION: When trying to vreate thumbnail for %s", hashKey), e);
    			return null;
    		}
	    }
	    
	    /*
	     * onPostExecute(.) - After creating thumbnail, here set it to the appropriate image view in UI thread.
	     */
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	    	logger.debug("ThumbnailCreatorTask::onPostExecute(.) Invoked");
	        // A cancelled task still runs the view check, but sets a null bitmap.
	        if (isCancelled()) {
	            bitmap = null;
	        }

	        if (mImageViewReference != null) {
	        	ImageView updateThumbnailView = mImageViewReference.get();
	        	ThumbnailCreatorTask thumbnailTask = GetThumbnailCreatorTask(updateThumbnailView);
	            // Change the image view only if this task is still associated with it.
                // If they do not match, another instance of the ThumbnailCreatorTask has set it into updateThumbnailView;
                // take no action in onPostExecute in this case.
	            if (this == thumbnailTask) {
					// Clears any background resource so the decoded bitmap shows alone before the
					// fade-in.
					updateThumbnailView.setBackgroundResource(0);
	            	updateThumbnailView.setImageBitmap(bitmap);
					
					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.fadein);
			        updateThumbnailView.setAnimation(anim);
			        anim.start();
	            }
	        }
	    }
	}
	
	/**
	 * Builds an 80 by 80 thumbnail from the full profile image, passing the contact's three like
	 * counts through to the helper.
	 */
	Bitmap CreateThumbnailBitmap(ContactObject contactObject) throws Exception {
		logger.debug("CreateThumbnailBitmap(.) Invoked");
		String profileImageFilePath = Helper.GetProfileImageFilePath(mActivity, contactObject);
		String profileImageThumbnailFilePath = Helper.GetProfileImageThumbnailFilePath(mActivity, contactObject);
		
		return Helper.CreateThumbnailBitmap(mActivity, mSharedPreferences, profileImageFilePath, profileImageThumbnailFilePath, contactObject.likesType1, contactObject.likesType2, contactObject.likesType3, 80, 80);
	}
}
