/*
 * Gives a TextView press feedback: down sets one text color and adds 2 px left and 1 px top
 * padding, and up or cancel sets another color and removes that padding.
 */
package com.ixnovio.me.app;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

class LinkClickTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	        ((TextView) v).setTextColor(0xFF7E00CE);
	        v.setPadding(v.getPaddingLeft() + 2, v.getPaddingTop() + 1, v.getPaddingRight(), v.getPaddingBottom());
	        break;
	        
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
	        ((TextView) v).setTextColor(0xFF1E92AD);
	        v.setPadding(v.getPaddingLeft() - 2, v.getPaddingTop() - 1, v.getPaddingRight(), v.getPaddingBottom());
	        break;
	    }
	    // Returning false leaves the event unconsumed, so click handling still runs.
	    return false;
	}
}
