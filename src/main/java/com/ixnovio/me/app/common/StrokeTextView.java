package com.ixnovio.me.app.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text is drawn with a dark outline, so it stays readable over a picture. The
 * outline is drawn first with the stroke colour, then the text is filled with its own colour.
 */
public class StrokeTextView extends TextView {

	private static final int STROKE_COLOR = Color.BLACK;

	private float mStrokeWidth = 0;
	// Set while onDraw swaps the text colour, so that swap does not schedule another draw.
	private boolean mDrawingStroke = false;

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Outline is three density-independent pixels wide, e.g. 6 px at density 2.
		mStrokeWidth = 3 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ColorStateList textColors = getTextColors();
		Paint paint = getPaint();

		mDrawingStroke = true;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(mStrokeWidth);
		setTextColor(STROKE_COLOR);
		// Outline pass; the fill pass drawn over it hides the inner half of the stroke.
		super.onDraw(canvas);

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		// Restores the captured colour list, not a single colour, so state colours still work.
		setTextColor(textColors);
		mDrawingStroke = false;
		super.onDraw(canvas);
	}

	@Override
	public void invalidate() {
		if (!mDrawingStroke)
			super.invalidate();
	}
}
