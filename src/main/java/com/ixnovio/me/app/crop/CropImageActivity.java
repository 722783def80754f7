/*
 * Reads the crop request from the launching Intent, decodes the picture at reduced size and lets
 * CropView hold the frame in decoded-bitmap pixels. Save cuts that frame from the same decoded
 * bitmap, optionally scales it and writes it over the source path. CropView maps between bitmap
 * and screen with one fit-to-view scale and a centring offset, recomputed from the current view
 * size on each draw and touch. Every exit path sets a result code before calling finish.
 */
package com.ixnovio.me.app.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixnovio.me.app.R;
import com.ixnovio.me.app.common.Helper;

import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the picture at "image-path" with the largest aspectX:aspectY frame that fits, which the
 * user can drag. Save writes the framed part, scaled to outputX x outputY, back to "image-path" as
 * PNG and returns RESULT_OK; Cancel (or Back) returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity
{
	private static final Logger logger = LoggerFactory.getLogger(CropImageActivity.class);

	// Longest side kept in memory; a full camera picture is decoded sampled down to about this.
	private static final int MAX_DECODE_SIZE = 2048;

	String mImagePath = null;
	int mOutputX = 0;
	int mOutputY = 0;
	boolean mScale = true;
	boolean mScaleUpIfNeeded = true;
	Bitmap mBitmap = null;
	CropView mCropView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logger.debug("onCreate(.) Invoked");

		setContentView(R.layout.activity_crop_image);

		Intent intent = getIntent();
		mImagePath = intent.getStringExtra("image-path");
		mOutputX = intent.getIntExtra("outputX", 0);
		mOutputY = intent.getIntExtra("outputY", 0);
		mScale = intent.getBooleanExtra("scale", true);
		mScaleUpIfNeeded = intent.getBooleanExtra("scaleUpIfNeeded", true);
		int aspectX = intent.getIntExtra("aspectX", 1);
		int aspectY = intent.getIntExtra("aspectY", 1);

		// The larger output side is the floor for the short side, so sampling stops before the
		// crop could need upscaling; with no output size given it is 0 and only MAX_DECODE_SIZE
		// limits sampling.
		mBitmap = DecodeSampled(mImagePath, Math.max(mOutputX, mOutputY));
		if (mBitmap == null)
		{
			Helper.Error(logger, String.format("Cannot decode image '%s'", mImagePath));
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		mCropView = new CropView(this, mBitmap, aspectX, aspectY);
		((FrameLayout) findViewById(R.id.crop_image_frame)).addView(mCropView);

		findViewById(R.id.crop_image_button_save).setOnClickListener(onClickListener);
		findViewById(R.id.crop_image_button_cancel).setOnClickListener(onClickListener);
		Helper.setTypeface(this, (Button) findViewById(R.id.crop_image_button_save), Helper.FontTypeEnum.boldFont);
		Helper.setTypeface(this, (Button) findViewById(R.id.crop_image_button_cancel), Helper.FontTypeEnum.normalFont);
	}

	/**
	 * Halves the sample size while the picture stays above MAX_DECODE_SIZE and its short side
	 * stays at least minSize.
	 */
	private static Bitmap DecodeSampled(String path, int minSize)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass allocates no pixels and just fills outWidth and outHeight; a size
		// not above zero is treated as an unreadable file.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		int longSide = Math.max(options.outWidth, options.outHeight);
		int shortSide = Math.min(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// Example: 4000x3000 with minSize 500 gives sample 2, because 4000 > 2048 and 3000/2 =
		// 1500 >= 500; at sample 2 the long side is 2000, so the loop stops.
		while (longSide / sampleSize > MAX_DECODE_SIZE && shortSide / (sampleSize * 2) >= minSize)
			sampleSize *= 2;

		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		// Turning off density scaling keeps the decoded size equal to the sampled size, which the
		// crop coordinates rely on.
		options.inScaled = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private void SaveCrop()
	{
		logger.debug("SaveCrop() Invoked");

		try
		{
			Rect crop = mCropView.GetCropRect();
			// The rectangle is in sampled pixels, so a sampled decode also saves a smaller cut
			// than the full-size original.
			Bitmap result = Bitmap.createBitmap(mBitmap, crop.left, crop.top, crop.width(), crop.height());
			// Scaling is skipped when either output side is 0; with scaleUpIfNeeded false, a
			// 400-wide crop and outputX 500 keep their own size.
			if (mScale && mOutputX > 0 && mOutputY > 0 && (mScaleUpIfNeeded || crop.width() >= mOutputX))
				result = Bitmap.createScaledBitmap(result, mOutputX, mOutputY, true);

			// The source picture is replaced by the PNG, whatever format it had.
			FileOutputStream out = new FileOutputStream(mImagePath);
			try
			{
				result.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			finally
			{
				out.close();
			}
			setResult(RESULT_OK);
		}
		catch (Exception e)
		{
			Helper.Error(logger, "EXCEPTION: When saving the cropped image", e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.crop_image_button_save:
					logger.info("onClick: crop_image_button_save");
					SaveCrop();
					break;
				case R.id.crop_image_button_cancel:
					logger.info("onClick: crop_image_button_cancel");
					setResult(RESULT_CANCELED);
					finish();
					break;
			}
		}
	};

	/**
	 * Draws the picture fitted to the view, dims it outside the frame and moves the frame with a
	 * finger. The frame is kept in bitmap pixels.
	 */
	static class CropView extends View
	{
		Bitmap mViewBitmap = null;
		RectF mCrop = new RectF();
		RectF mShown = new RectF();
		float mLastX = 0;
		float mLastY = 0;
		Paint mDimPaint = new Paint();
		Paint mFramePaint = new Paint();

		CropView(Context context, Bitmap bitmap, int aspectX, int aspectY)
		{
			super(context);
			mViewBitmap = bitmap;

			// Largest frame of the requested proportions, centred.
			float width = bitmap.getWidth();
			// Example: a 2000x1500 bitmap at 1:1 first gives height 2000, too tall, so the frame
			// becomes 1500x1500 at left 250, top 0.
			float height = width * aspectY / aspectX;
			if (height > bitmap.getHeight())
			{
				height = bitmap.getHeight();
				width = height * aspectX / aspectY;
			}
			float left = (bitmap.getWidth() - width) / 2;
			float top = (bitmap.getHeight() - height) / 2;
			mCrop.set(left, top, left + width, top + height);

			mDimPaint.setColor(Color.argb(140, 0, 0, 0));
			mFramePaint.setColor(Color.WHITE);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		}

		Rect GetCropRect()
		{
			Rect rect = new Rect();
			mCrop.round(rect);
			// Clipping removes any rounding overshoot past the bitmap edge, so createBitmap gets a
			// rectangle inside the bitmap.
			rect.intersect(0, 0, mViewBitmap.getWidth(), mViewBitmap.getHeight());
			return rect;
		}

		private float GetViewScale()
		{
			// This is the scale that fits the whole bitmap; before layout the view size is 0, so
			// the result is 0.
			return Math.min((float) getWidth() / mViewBitmap.getWidth(), (float) getHeight() / mViewBitmap.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			float scale = GetViewScale();
			float left = (getWidth() - mViewBitmap.getWidth() * scale) / 2;
			float top = (getHeight() - mViewBitmap.getHeight() * scale) / 2;
			// The shown area is recomputed on every draw, so a size change recentres the picture.
			mShown.set(left, top, left + mViewBitmap.getWidth() * scale, top + mViewBitmap.getHeight() * scale);
			canvas.drawBitmap(mViewBitmap, null, mShown, null);

			RectF frame = new RectF(left + mCrop.left * scale, top + mCrop.top * scale,
					left + mCrop.right * scale, top + mCrop.bottom * scale);
			// The top and bottom bands span the full width and the side bands only the frame's
			// height, so no area is dimmed twice.
			canvas.drawRect(mShown.left, mShown.top, mShown.right, frame.top, mDimPaint);
			canvas.drawRect(mShown.left, frame.bottom, mShown.right, mShown.bottom, mDimPaint);
			canvas.drawRect(mShown.left, frame.top, frame.left, frame.bottom, mDimPaint);
			canvas.drawRect(frame.right, frame.top, mShown.right, frame.bottom, mDimPaint);
			canvas.drawRect(frame, mFramePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					mLastX = event.getX();
					mLastY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
				{
					float scale = GetViewScale();
					if (scale > 0)
					{
						// Finger movement in view pixels is divided by the scale to move the frame
						// in bitmap pixels.
						float dx = (event.getX() - mLastX) / scale;
						float dy = (event.getY() - mLastY) / scale;
						// Clamping keeps the frame inside the bitmap; with the frame at 250 to
						// 1750 in a 2000-wide bitmap, dx is limited to between -250 and 250.
						dx = Math.max(-mCrop.left, Math.min(mViewBitmap.getWidth() - mCrop.right, dx));
						dy = Math.max(-mCrop.top, Math.min(mViewBitmap.getHeight() - mCrop.bottom, dy));
						mCrop.offset(dx, dy);
						invalidate();
					}
					// The last position is updated even when nothing moved, so the next move does
					// not jump.
					mLastX = event.getX();
					mLastY = event.getY();
					break;
				}
			}
			return true;
		}
	}
}
