package com.ixnovio.me.app.syncadapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.common.Constants;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.ContactsHelper;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.RequestContactObject;
import com.ixnovio.me.app.common.RequestObject;
import com.ixnovio.me.app.common.ResponseObject;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One contacts sync pass, run on a worker thread: the next batch of phone contacts goes to the
 * server, the users among them are kept, and each updated user's picture is written into the
 * phone's contact under the app's account. A full scan repeats the pass until the contacts cursor
 * wraps.
 */
public class SyncAdapterHelper implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(SyncAdapterHelper.class);

	private Context mContext = null;
	private Tracker mTracker = null;
	private boolean mIsFullScan = false;

	public SyncAdapterHelper() {
		logger.debug("SyncAdapterHelper() Invoked");
	}

	/**
	 * Must be called before run, which uses the context without a null check. isFromUI is only
	 * logged.
	 */
	public void Init(Context context, Tracker tracker, boolean isFullScan, boolean isFromUI) {
		logger.debug(String.format("Init(isFullScan=%s, isFromUI=%s) Invoked", String.valueOf(isFullScan), String.valueOf(isFromUI)));
		mContext = context;
		mTracker = tracker;
		mIsFullScan = isFullScan;
	}

	@Override
	public void run() {
		logger.debug("run() Invoked");
		// Runs before any DatabaseManager.getInstance call on this worker thread.
		DatabaseManager.init(mContext);
		// Any exception ends this pass and any later ones and is logged, so run never throws.
		try {
			String username = Helper.GetSelfMeAccountUsername(mContext);
			String password = Helper.GetSelfMeAccountPassword(mContext);
			SharedPreferences sharedPreferences = mContext.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
			ContactsHelper contactsHelper = new ContactsHelper(mContext, mTracker, new Handler(Looper.getMainLooper()), sharedPreferences);

			// A phone with more contacts than one batch advances the cursor by a batch each pass;
			// it wraps to the start once the end is passed.
			int cursorPos;
			do {
				// A full scan goes on only while a pass moves the stored cursor forward. For
				// example, 0 to 100 to 200 repeats, and a wrap back to 0 stops.
				cursorPos = Helper.GetOldContactCursorCount(sharedPreferences);
				if (!SyncPass(contactsHelper, sharedPreferences, username, password))
					break;
			} while (mIsFullScan && Helper.GetOldContactCursorCount(sharedPreferences) > cursorPos);
		} catch (Exception e) {
			Helper.Error(logger, "EXCEPTION: When running the contacts sync", e);
		}
		logger.debug("run() - done");
	}

	/**
	 * Returns false when the phone's contacts could not be read.
	 */
	private boolean SyncPass(ContactsHelper contactsHelper, SharedPreferences sharedPreferences, String username, String password) throws Exception {
		logger.debug("SyncPass(....) Invoked");

		ArrayList<RequestContactObject> requestContactList = contactsHelper.GetOldContacts();
		// Null means the contacts could not be read. The full scan stops here too.
		if (requestContactList == null)
			return false;

		//Numbers marked to sync ASAP go along with the batch
		HashMap<String, String> searchNumbersToSyncASAPHash = Helper.GetSearchNumbersToSyncASAPHash(mContext, sharedPreferences);
		if (searchNumbersToSyncASAPHash != null && searchNumbersToSyncASAPHash.size() > 0) {
			RequestContactObject asapContact = new RequestContactObject();
			// All ASAP numbers travel as one extra request contact that holds only search numbers.
			asapContact.searchNumbers.addAll(searchNumbersToSyncASAPHash.keySet());
			requestContactList.add(asapContact);
		}

		RequestObject requestObject = new RequestObject();
		// The app's versionName goes with every sync request.
		requestObject.appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		requestObject.contacts = requestContactList;

		//The updates stored before this pass, so that only the ones it stores get a notification
		HashSet<Integer> oldUpdateIds = new HashSet<Integer>();
		for (SelfMeContactUpdate update : DatabaseManager.getInstance().GetSelfMeContactUpdateList())
			oldUpdateIds.add(update.getId());

		ResponseObject response = SelfMeTransport.SendSyncRequest(mContext, mTracker, sharedPreferences, username, password, requestObject);

		// With no reply or no contacts nothing is saved, but stored update contacts are still
		// written below.
		if (response != null && response.contacts != null) {
			DatabaseManager.getInstance().SaveContactData(response.contacts, true);

			ArrayList<ContactObject> noShareList = new ArrayList<ContactObject>();
			for (ContactObject contact : response.contacts) {
				if (Constants.ContactTypeEnum.noshare.name().equals(contact.contactType))
					noShareList.add(contact);
			}
			if (noShareList.size() > 0)
				contactsHelper.CreateSelfMeNoShareContacts(noShareList);
		}

		//Contacts whose photo or likes changed get their picture fetched and written to the phone
		ArrayList<ContactObject> updateList = DatabaseManager.getInstance().LoadUpdateContactData();
		for (ContactObject contact : updateList) {
			try {
				// A failed download is logged and the contact is still updated on the phone.
				Helper.DownloadProfileImage(mContext, mTracker, username, password, contact, false, false, null);
			} catch (Exception e) {
				Helper.Error(logger, String.format("EXCEPTION: When downloading the picture of '%s'", contact.userNumber), e);
			}
		}
		contactsHelper.UpdateContacts(updateList, true);
		//Written; the next reply's update contacts are compared afresh (SaveContactData keeps a stored row of the same type)
		DatabaseManager.getInstance().ClearContactDataType(Constants.ContactTypeEnum.update);

		//New followed contacts and new pictures of friends get their notification (UpdateFriendsActivity)
		for (SelfMeContactUpdate update : DatabaseManager.getInstance().GetSelfMeContactUpdateList()) {
			String category = (String) update.GetUpdatesHash().get(SelfMeContactUpdate.UPDATE_CATEGORY);
			// Updates stored before this pass are skipped, as are all categories except a new
			// contact and a photo.
			if (oldUpdateIds.contains(update.getId()) || !(SelfMeContactUpdate.UpdateTypeEnum.newSelfMeContact.name().equals(category) || SelfMeContactUpdate.UpdateTypeEnum.photo.name().equals(category)))
				continue;
			// One failed notification is logged and does not stop the rest.
			try {
				Helper.SendUpdateNotification(mContext, mTracker, sharedPreferences, update);
			} catch (Exception e) {
				Helper.Error(logger, "EXCEPTION: When posting a friend update's notification", e);
			}
		}

		contactsHelper.UpdateSelfMeContactsNames();
		DatabaseManager.getInstance().ClearOldSelfMeContactUpdates(mContext);

		//The numbers sent ASAP are done; numbers added meanwhile stay for the next pass (Helper.SyncContactList's set)
		if (searchNumbersToSyncASAPHash != null && searchNumbersToSyncASAPHash.size() > 0)
			Helper.EditSearchNumbersToSyncASAP(sharedPreferences, searchNumbersToSyncASAPHash.keySet(), false);

		return true;
	}
}
