package com.ixnovio.me.app.common;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.ixnovio.me.app.R;

/**
 * Highlights the view in blue while pressed and clears it on release or cancel.
 */
public class DefaultButtonTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Other actions, such as ACTION_MOVE, leave the background unchanged.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				v.setBackgroundColor(v.getResources().getColor(R.color.sm_blue));
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				v.setBackgroundColor(Color.TRANSPARENT);
				break;
			}
		}
		return false; // Important! Returning True means that the event is consumed, and will not reach the button OnClick method.
	}

}
