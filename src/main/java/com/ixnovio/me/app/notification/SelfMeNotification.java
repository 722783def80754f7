/*
 * Base class for notification handlers. Initialize stores the context and notification for
 * subclasses, which implement Start and Stop; OnResume does nothing unless it is overridden.
 */
package com.ixnovio.me.app.notification;

import android.content.Context;

import com.ixnovio.me.app.common.FMNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SelfMeNotification
{	
	private final static Logger logger										= LoggerFactory.getLogger(SelfMeNotification.class);
	protected Context mContext												= null;
	protected FMNotification mFMNotification								= null;
	
	/**
	 * Call this before Start so subclasses see non-null mContext and mFMNotification.
	 */
	public void Initialize(Context context, FMNotification notification)
	{
		logger.debug("initialize(..) Invoked");
		
		mContext		= context;
		mFMNotification	= notification;
	}
	
	public abstract void Start();
	
	public abstract void Stop();
	
	public void OnResume()
	{
		logger.debug("OnResume() Invoked");
		
		return;
	}
}
