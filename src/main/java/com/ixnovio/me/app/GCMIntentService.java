/*
 * Receives GCM callbacks and turns each pushed message into background work. Registration and
 * unregistration forward the device ID to the server, using the stored account credentials.
 * onMessage reads the "type" extra and picks one of three actions: a full contact scan, a
 * notification thread or a sync of one number. onMessage runs under a lock, so two messages are
 * parsed one after another, but the threads it starts keep running after the lock is released.
 * LoadSyncAdapterHelper keeps mScanThread between calls and starts at most one scan thread at a
 * time.
 */
package com.ixnovio.me.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.common.Constants;
import com.ixnovio.me.app.common.Constants.ContactTypeEnum;
import com.ixnovio.me.app.common.Constants.PushNotificationTypeEnum;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.ContactsHelper;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.syncadapter.SyncAdapterHelper;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMIntentService extends GCMBaseIntentService {
	private static final Logger logger = LoggerFactory.getLogger(GCMIntentService.class);

	Handler mHandler = new Handler();

	Tracker mTracker = null;
	/**
	 * Last scan thread started by LoadSyncAdapterHelper; it is read and replaced only inside that
	 * synchronized method.
	 */
	private Thread mScanThread = null;
	
	// Serializes the handling of incoming GCM messages
	private ReentrantLock lockGCMTickleScan = new ReentrantLock();

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		mTracker = Helper.GetAppTracker(this);
		logger.debug("GCMIntentService() Invoked");
	}

	/**
	 * Method called after GCM has assigned a registration ID to this device.
	 * The id is sent to the server so that it can reach the device.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		logger.debug("onRegistered(registrationId = {}) Invoked", registrationId);
		try {
			// Credentials are read from the stored account at call time; any failure, whether from
			// reading them or from the server call, is logged and not retried here.
			String username = Helper.GetSelfMeAccountUsername(this);
			String password = Helper.GetSelfMeAccountPassword(this);
			SelfMeTransport.GCMRegister(context, mTracker, username, password, registrationId, null);
		} catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: When calling SelfMeTransport.GCMRegister", e);
		}
	}

	/**
	 *	Notify server that this device is not anymore registered
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		logger.debug("onUnregistered(registrationId = {}) Invoked", registrationId);
		// GCMRegistrar records whether the server was told of this ID; if it was not, there is
		// nothing to undo and no request is sent.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			try {
				String username = Helper.GetSelfMeAccountUsername(this);
				String password = Helper.GetSelfMeAccountPassword(this);
				SelfMeTransport.GCMUnregister(context, mTracker, username, password, registrationId, null);
			} catch (Exception e) {
				Helper.Error(logger, "EXCEPTION: When calling SelfMeTransport.GCMUnregister", e);
			}
		} else {
			logger.debug("Ignoring unregister callback. registrationId = {}", registrationId);
		}
	}

	/**
	 * Method called on device received a GCM message. 
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		logger.debug("onMessage(..) Invoked - before lock");
		
		// The lock is taken before the try, so the finally block only unlocks a lock this call
		// holds.
		lockGCMTickleScan.lock();

		try {
			logger.debug("onMessage(..) - inside lock");
			
			// extracts the tickle content
			if (intent != null && intent.getExtras() != null) {
				// A message without a "type" extra leaves eventType null; the compare below then
				// throws, and the catch falls back to a scan.
				String eventType = intent.getStringExtra("type");
				Bundle extras = intent.getExtras();
				logger.info(String.format("onMessage: eventType = %s", eventType));
				
				// "tickle" must match in full, ignoring case. "like" below also needs a full
				// match, so "likeFriend" skips it and reaches the prefix checks, which are
				// case-sensitive.
				if (eventType.compareToIgnoreCase(PushNotificationTypeEnum.tickle.name()) == 0) {
					LoadSyncAdapterHelper();
				} else {
					if (eventType.compareToIgnoreCase(PushNotificationTypeEnum.like.name()) == 0) {
						// 'like' notifications are not handled here
						
					} else {
						if ( eventType.startsWith(PushNotificationTypeEnum.likeFriend.name() ) || 
								eventType.startsWith(PushNotificationTypeEnum.addedPublic.name()) ) {

							logger.info(String.format("onMessage: Starting PushNotificationRunnable thread with PushNotificationTypeEnum.%s", eventType));
							
							// The ContactObject is keyed on the "userName" extra. updateTime stays
							// -1 when its extra is absent, and each likes count keeps its
							// ContactObject default unless its extra is present; non-numeric text
							// throws NumberFormatException, which the catch turns into a scan.
							ContactObject contactObject = new ContactObject(ContactTypeEnum.update, extras.getString("userName"));
							long updateTime = -1L;
							String extraText = extras.getString("updateTime");
							if (extraText != null) {
								updateTime = Long.parseLong(extraText, 10);
							}
							contactObject.displayName = extras.getString("displayName");
							contactObject.profileId = extras.getString("profileId");
							extraText = extras.getString("likesType1");
							if (extraText != null) {
								contactObject.likesType1 = Integer.parseInt(extraText, 10);
							}
							extraText = extras.getString("likesType2");
							if (extraText != null) {
								contactObject.likesType2 = Integer.parseInt(extraText, 10);
							}
							extraText = extras.getString("likesType3");
							if (extraText != null) {
								contactObject.likesType3 = Integer.parseInt(extraText, 10);
							}
							
							// valueOf needs the exact constant name, so a type that only starts
							// with likeFriend or addedPublic throws IllegalArgumentException here
							// and ends in a full scan. The thread below is not joined, so
							// onMessage returns and releases the lock while it runs.
							PushNotificationRunnable pushNotificationRunnable = new PushNotificationRunnable(this,
									mTracker, 
									PushNotificationTypeEnum.valueOf(eventType), 
									mHandler, 
									contactObject, 
									updateTime);
							// Starts up the background process to handle the notification
					    	new Thread(pushNotificationRunnable).start();

						} else {
							if (eventType.startsWith(PushNotificationTypeEnum.addedFriend.name())) {
								logger.info(String.format("onMessage: Starting PushNotificationRunnable thread with PushNotificationTypeEnum.%s", eventType));
								String number = extras.getString("userName");
								// A null or "-1" result both mean no local contact, and the
								// message is then dropped; only a number already in the contacts
								// is synced.
								String contactId = ContactsHelper.GetContactIDByNumber(this, number);
								if (contactId != null && contactId.compareTo("-1") != 0) {
									logger.info(String.format("Found contact with number %s", number));
									ArrayList<String> numbersToSyncASAPArray = new ArrayList<String>();
									numbersToSyncASAPArray.add(number);
									Helper.SyncContactList(this, mTracker, numbersToSyncASAPArray);									
								}
					
							} else {
								logger.warn("onMessage: eventType not recognized or other error, doing a regular scan");
								LoadSyncAdapterHelper();
							}					
						}				
					}				
				}
			}
			
		} catch (Exception e) {
			// Any exception while parsing, such as a missing type or a bad number, ends in a full
			// scan, so a malformed message still refreshes data.
			Helper.Error(logger, "EXCEPTION: when trying to process GCM tickle, calling LoadSyncAdapterHelper", e);
			LoadSyncAdapterHelper();
			
		} finally {
			lockGCMTickleScan.unlock();
			logger.debug("onMessage(..) - after unlock");
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		logger.debug("onDeletedMessages(total = {}) Invoked", total);
	}

	@Override
	public void onError(Context context, String errorId) {
		logger.error("onError(errorId = {}) Invoked", errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		logger.error("onRecoverableError(errorId = {}) Invoked", errorId);
		// Returns the base class's decision unchanged; only the logging is added.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * synchronized makes the alive check and the thread start one step. While a scan is still
	 * alive, further requests are dropped, not queued: two tickles arriving during one scan start
	 * no second thread.
	 */
	synchronized private void LoadSyncAdapterHelper() {
		logger.debug("LoadSyncAdapterHelper() Invoked");
		if (mScanThread == null || !mScanThread.isAlive()) {
			SyncAdapterHelper syncAdapter = new SyncAdapterHelper();
			syncAdapter.Init(this, mTracker, false, false);
			mScanThread = new Thread(syncAdapter, "GCMIntentServiceScanThread"); 
			mScanThread.start();
		}		
	}
	
}
