/*
 * Loads a thumbnail bitmap for a contact update into an ImageView, off the UI thread.
 * SetUpdateThumbnail stores the context, preferences and decode options that the background task
 * reads later. CreateThumbnail then puts a placeholder drawable and a progress background on the
 * view and starts a ThumbnailCreatorTask. The placeholder holds a weak link back to its task. When
 * the task finishes, it writes its bitmap only if the view still shows that same placeholder, so a
 * view reused for another update drops the older result.
 */
package com.ixnovio.me.app.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixnovio.me.app.R;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FriendThumbnailCreator
{
	private final static Logger logger						= LoggerFactory.getLogger(FriendThumbnailCreator.class);
	
	/**
	 * These fields are shared by every task this instance starts. Each SetUpdateThumbnail call
	 * overwrites them, and the tasks read them in doInBackground and onPostExecute.
	 */
	Context mContext										= null;
	SharedPreferences mSharedPreferences					= null;
	BitmapFactory.Options mBitmapFactoryOptions				= null;
	
	public void SetUpdateThumbnail(final Context context, final SharedPreferences sharedPreferences, SelfMeContactUpdate selfMeUpdate, ImageView postImageView)
	{						
		logger.debug("SetUpdateThumbnail(..) Invoked");
		
		mContext			= context;
		mSharedPreferences	= sharedPreferences;
		
		// Decode at the file's own pixel size, with no density scaling.
		mBitmapFactoryOptions			= new BitmapFactory.Options();
		mBitmapFactoryOptions.inScaled	= false;
		
		CreateThumbnail(selfMeUpdate, postImageView);
	}
	
	private void CreateThumbnail(SelfMeContactUpdate selfMeUpdate, final ImageView postImageView)
	{
		logger.debug("CreateThumbnail(..) Invoked");
		
		final ThumbnailCreatorTask thumbnailCreatorTask = new ThumbnailCreatorTask(postImageView);
		final CreateThumbnailDrawable createThumbnailDrawable = new CreateThumbnailDrawable(thumbnailCreatorTask);
		
		// The placeholder marks the view as owned by this task, and onPostExecute checks that mark
		// through GetThumbnailCreatorTask.
		postImageView.setImageDrawable(createThumbnailDrawable);
		postImageView.setBackgroundResource(R.drawable.progress);
		// Starting the progress animation is posted to the view's queue, so it runs on the UI
		// thread after the background has been set and this call has returned.
		postImageView.post(new Runnable()
		{
			@Override
			public void run()
			{
				AnimationDrawable progressAnimation = (AnimationDrawable)postImageView.getBackground();
				if (progressAnimation != null)
				{
					progressAnimation.start();
				}
			}
		});
		
		thumbnailCreatorTask.execute(selfMeUpdate);
	}
	
	/**
	 * Returns null for a null view, such as a cleared weak reference, or for a view whose drawable
	 * is not a placeholder, such as one already showing a bitmap.
	 */
	private static ThumbnailCreatorTask GetThumbnailCreatorTask(ImageView postImageView)
	{
		logger.debug("GetThumbnailCreatorTask(.) Invoked");
		if (postImageView != null)
		{
			final Drawable drawable = postImageView.getDrawable();
			if (drawable instanceof CreateThumbnailDrawable)
			{
				CreateThumbnailDrawable createThumbnailDrawable = (CreateThumbnailDrawable)drawable;
				return createThumbnailDrawable.GetThumbnailCreatorTask();
			}
		}
		return null;
	}
	
	Bitmap CreateThumbnailBitmap(SelfMeContactUpdate selfMeUpdate)
	{
		logger.debug("CreateThumbnailBitmap(.) Invoked");
		
		return (Helper.CreateThumbnailBitmap(mContext, mSharedPreferences, selfMeUpdate, 80, 80));
	}
	
	/**
	 * A placeholder that carries only a weak reference to its task, so the view does not keep a
	 * finished task alive.
	 */
	static class CreateThumbnailDrawable extends AnimationDrawable
	{	
		private final WeakReference<ThumbnailCreatorTask> mThumbnailCreatorTaskReference;
		
		public CreateThumbnailDrawable(ThumbnailCreatorTask thumbnailCreatorTask)
		{
			logger.debug("CreateThumbnailDrawable::CreateThumbnailDrawable(.) Invoked");
			mThumbnailCreatorTaskReference = new WeakReference<ThumbnailCreatorTask>(thumbnailCreatorTask);
		}
		
		public ThumbnailCreatorTask GetThumbnailCreatorTask()
		{ 
			logger.debug("CreateThumbnailDrawable::GetThumbnailCreatorTask() Invoked");
			return mThumbnailCreatorTaskReference.get(); 
		}
	}
	
	class ThumbnailCreatorTask extends AsyncTask<SelfMeContactUpdate, Void, Bitmap>
	{
		/**
		 * Weak, so a pending task does not keep a discarded view in memory.
		 */
		private final WeakReference<ImageView> mImageViewReference;
		private SelfMeContactUpdate mSelfMeContactUpdate								= null;
		
		public ThumbnailCreatorTask(ImageView imageView)
		{
			logger.debug("ThumbnailCreatorTask::ThumbnailCreatorTask(.) Invoked");
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}
		
		public int GetSelfMeContactUpdateId()
		{
			logger.debug("ThumbnailCreatorTask::GetSelfMeContactUpdateId() Invoked");
			return mSelfMeContactUpdate.getId();
		}
		
		@Override
		protected Bitmap doInBackground(SelfMeContactUpdate... params)
		{
			logger.debug("ThumbnailCreatorTask::doInBackground(.) Invoked");
			Bitmap thumbnailBitmap			= null;
			mSelfMeContactUpdate			= params[0];
			
			HashMap<String, Object> updateHashMap = mSelfMeContactUpdate.GetUpdatesHash();
			
			String contactUpdateImagePath = (String) updateHashMap.get(SelfMeContactUpdate.UPDATE_IMAGE_PATH);
			
			// The cached thumbnail path inserts the update id before each ".png". For example, a
			// path ending pic.png with id 7 becomes pic_7.png.
			String contactUpdateImageThumbnailPath = contactUpdateImagePath.replace(".png",String.format("_%d.png", mSelfMeContactUpdate.getId()));
			
			thumbnailBitmap = BitmapFactory.decodeFile(contactUpdateImageThumbnailPath,mBitmapFactoryOptions);
			
			// A missing or undecodable cached file gives null, so a new thumbnail is built through
			// Helper with the sizes 80 and 80.
			if (thumbnailBitmap == null)
			{
				thumbnailBitmap = CreateThumbnailBitmap(mSelfMeContactUpdate);
			}
			
			return(thumbnailBitmap);
		}
		
		@Override
		protected void onPostExecute(Bitmap thumbnailBitmap)
		{
			logger.debug("ThumbnailCreatorTask::onPostExecute(.) Invoked");
			if (isCancelled())
			{
				thumbnailBitmap = null;
			}
			
			if (mImageViewReference != null)
			{
				ImageView postImageView = mImageViewReference.get();
				// If the view has been collected, the lookup returns null and the identity check
				// below fails, so nothing is touched.
				ThumbnailCreatorTask thumbnailCreatorTask = GetThumbnailCreatorTask(postImageView);
				// Change bitmap only if this process is still associated with it
				if (this == thumbnailCreatorTask)
				{
					Animation postImageAnim = AnimationUtils.loadAnimation(mContext, R.anim.zoominbounce);
					postImageView.setAnimation(postImageAnim);
					// Resource 0 removes the progress background before the bitmap and zoom
					// animation are shown.
					postImageView.setBackgroundResource(0);
					postImageView.setImageBitmap(thumbnailBitmap);
					postImageAnim.start();
				}
			}
		}
	}
}
