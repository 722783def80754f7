package com.ixnovio.me.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its picture to the view, zooms it with two fingers (up to MAX_SCALE times the
 * fitted size) and pans it with one finger, keeping the picture on screen.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector = null;
	// Zoom relative to the fitted picture.
	private float mScale = 1f;
	private float mLastX = 0;
	private float mLastY = 0;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// A null bitmap just clears the view.
		super.setImageBitmap(bm);
		FitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		FitImage();
	}

	private void FitImage() {
		Drawable drawable = getDrawable();
		// Before layout the size is 0; onSizeChanged fits the picture again once it is known.
		if (drawable == null || getWidth() == 0 || getHeight() == 0)
			return;

		RectF imageRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
		// Fits keeping proportions, centred, and drops any zoom or pan, hence mScale goes back to
		// 1.
		mMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
		mScale = 1f;
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				// Continue the pan from the finger that stays down.
				int remaining = (event.getActionIndex() == 0) ? 1 : 0;
				mLastX = event.getX(remaining);
				mLastY = event.getY(remaining);
				break;
			}
			case MotionEvent.ACTION_MOVE:
				// No panning during a pinch; the last position is still updated so the next pan
				// does not jump.
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					KeepInView();
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
		}
		// Consumes every event so the rest of the gesture keeps arriving.
		return true;
	}

	/**
	 * A picture smaller than the view is centred; a larger one may not leave a gap at an edge.
	 */
	private void KeepInView() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;

		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		mMatrix.postTranslate(GetCorrection(rect.left, rect.right, getWidth()),
				GetCorrection(rect.top, rect.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private float GetCorrection(float start, float end, float viewSize) {
		float correction = 0;
		// E.g. a picture 200 wide at 20 in a 300 view moves 30 to sit at 50; a wider one is pulled
		// flush to the edge with the gap.
		if (end - start <= viewSize)
			correction = (viewSize - (end - start)) / 2 - start;
		else if (start > 0)
			correction = -start;
		else if (end < viewSize)
			correction = viewSize - end;
		return correction;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Clamped to 1..MAX_SCALE; factor is relative to the current zoom, e.g. 3.5 times 1.5
			// gives 4, a factor of about 1.14.
			float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
			float factor = newScale / mScale;
			mScale = newScale;
			mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			KeepInView();
			return true;
		}
	}
}
