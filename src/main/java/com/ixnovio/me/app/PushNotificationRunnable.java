/*
 * Handles one push notification on a worker thread. The constructor stores the notification type,
 * contact and update time, opens the private shared preferences, builds a ContactsHelper and
 * initializes DatabaseManager, so everything run() needs is ready first. run() branches on the
 * type: a like refreshes that contact; the three friend-like types save the contact's like counts,
 * refresh the widget, then record and announce an update; addedPublic only records and announces.
 * Exceptions are logged rather than rethrown.
 */
package com.ixnovio.me.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.common.Constants;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.ContactsHelper;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.notification.SelfMeUpdate;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PushNotificationRunnable implements Runnable {
	static private final Logger logger = LoggerFactory
			.getLogger(PushNotificationRunnable.class);

	Context mContext = null;
	Constants.PushNotificationTypeEnum mPushNotificationTypeEnum = Constants.PushNotificationTypeEnum.none;
	Handler mHandler = null;
	ContactObject mContactObject = null;
	ContactsHelper mContactsHelper = null;

	SharedPreferences mSharedPreferences = null;
	Tracker mTracker = null;

	/**
	 * Stays -1 until the constructor stores the caller's time, which is then copied into each
	 * SelfMeUpdate's updateTime.
	 */
	long mUpdateTime = -1;

	public PushNotificationRunnable(Context context, Tracker tracker,
			Constants.PushNotificationTypeEnum pushNotificationTypeEnum, Handler handler,
			ContactObject contactObject, long updateTime) {
		logger.debug("PushNotificationRunnable(context, handler, ) ctor Invoked");
		mContext = context;
		mTracker = tracker;
		mPushNotificationTypeEnum = pushNotificationTypeEnum;
		mHandler = handler;
		mContactObject = contactObject;
		mUpdateTime = updateTime;

		// Opened before the ContactsHelper is built because the helper takes this preferences
		// object; the friend-like branch also writes the like counts through it.
		mSharedPreferences = mContext.getSharedPreferences(
				"SelfMeSharedPreferences", Context.MODE_PRIVATE);

		mContactsHelper = new ContactsHelper(mContext, mTracker, mHandler,
				mSharedPreferences);

		DatabaseManager.init(mContext);
	}

	public void run() {
		logger.debug("run(.) Invoked");

		try {
			switch (mPushNotificationTypeEnum) {
			case like: {
				logger.info("run: PushNotificationTypeEnum.like");
				ArrayList<ContactObject> contactObjectList = new ArrayList<ContactObject>();
				contactObjectList.add(mContactObject);
				// UpdateContacts takes a list, so the single pushed contact is wrapped in a
				// one-element list.
				mContactsHelper.UpdateContacts(contactObjectList, true);
			}
				break;

			case likeFriendType1:
			case likeFriendType2:
			case likeFriendType3: {
				logger.info(String.format("run: PushNotificationTypeEnum.%s",
						mPushNotificationTypeEnum.name()));
				DatabaseManager.init(mContext);

				// The three counts come from the pushed contact and are written before the widget
				// refresh below.
				Helper.SetLikesType1(mSharedPreferences.edit(),
						mContactObject.likesType1);

				Helper.SetLikesType2(mSharedPreferences.edit(),
						mContactObject.likesType2);

				Helper.SetLikesType3(mSharedPreferences.edit(),
						mContactObject.likesType3);

				// In order for the widget to be updated
				Helper.UpdateWidget(mContext);

				SelfMeUpdate selfMeUpdate = new SelfMeUpdate();
				// The enum name becomes the category string, for example likeFriendType2 yields
				// "likeFriendType2".
				selfMeUpdate.category = mPushNotificationTypeEnum.name();
				selfMeUpdate.sourceContact = mContactObject;
				selfMeUpdate.updateTime = mUpdateTime;

				ArrayList<SelfMeUpdate> selfMeUpdateList = new ArrayList<SelfMeUpdate>();
				selfMeUpdateList.add(selfMeUpdate);

				// The stored result is handed to SendUpdateNotification; only after that are all
				// updates marked old, so the update being announced is still new when it is sent.
				SelfMeContactUpdate selfMeContactUpdate = DatabaseManager
						.getInstance().UpdateSelfMeContactUpdates(mContext,
								mTracker, selfMeUpdateList);
				Helper.SendUpdateNotification(mContext, mTracker,
						mSharedPreferences, selfMeContactUpdate);

				Helper.SetAllSelfMeContactUpdateAsOld(mContext);
				break;
			}
			case addedPublic: {
				logger.info("run: PushNotificationTypeEnum.addedPublic");
				DatabaseManager.init(mContext);
				SelfMeUpdate selfMeUpdate = new SelfMeUpdate();
				selfMeUpdate.category = mPushNotificationTypeEnum.name();
				selfMeUpdate.sourceContact = mContactObject;
				selfMeUpdate.updateTime = mUpdateTime;

				ArrayList<SelfMeUpdate> selfMeUpdateList = new ArrayList<SelfMeUpdate>();
				selfMeUpdateList.add(selfMeUpdate);

				SelfMeContactUpdate selfMeContactUpdate = DatabaseManager
						.getInstance().UpdateSelfMeContactUpdates(mContext,
								mTracker, selfMeUpdateList);
				Helper.SendUpdateNotification(mContext, mTracker,
						mSharedPreferences, selfMeContactUpdate);

				Helper.SetAllSelfMeContactUpdateAsOld(mContext);
			}
			// Types with no case, such as the field's initial value none, do nothing.
			default:
				break;
			}
		} catch (Exception exception) {
			// A failure in any branch is logged here instead of escaping run(), and the finally
			// block logs completion either way.
			Helper.Error(logger,
					"EXCEPTION: when processing call", exception);
		} 
		finally {
			logger.info("run: Worker thread: call processing completed");
		}
	}
}
