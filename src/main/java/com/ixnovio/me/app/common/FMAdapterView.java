package com.ixnovio.me.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The friend-updates list; a plain ListView.
 */
public class FMAdapterView extends ListView {

	/**
	 * Layout inflation calls this two-argument constructor.
	 */
	public FMAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
