package com.ixnovio.me.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ixnovio.me.app.TestHost;
import com.ixnovio.me.app.notification.SelfMeUpdate;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;
import com.ixnovio.me.host.ReplacementServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
	private Application mContext;
	private SharedPreferences mPrefs;
	private ReplacementServer mServer;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// The same preferences file SelfMeTransportTest uses; the Helper getters and setters are
		// checked against it.
		mPrefs = mContext.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
	}

	@Test
	public void searchNumberIsE164WithSimCountryAndMobileCheck() throws Exception {
		// The SIM country decides how a number without a leading + is read: here "0151..." becomes
		// +49.
		shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");

		// Spaces, brackets and dashes are dropped and the result is in E.164 form.
		assertEquals("+4915123456789", Helper.GetSearchNumber(mContext, "0151 2345 6789", mPrefs));
		assertEquals("+4915123456789", Helper.GetSearchNumber(mContext, "+49 (151) 2345-6789", mPrefs));
		assertEquals("+12025550123", Helper.GetSearchNumber(mContext, "+1 202-555-0123", mPrefs));
		// A short number or plain text gives null rather than throwing.
		assertNull(Helper.GetSearchNumber(mContext, "112", mPrefs));
		assertNull(Helper.GetSearchNumber(mContext, "not a number", mPrefs));

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		assertEquals(PhoneNumberUtil.PhoneNumberType.MOBILE, Helper.IsMobileNumber(phoneUtil, "+4915123456789"));
		// A landline gives null, not a fixed-line type; only a mobile number returns a type.
		assertNull(Helper.IsMobileNumber(phoneUtil, "+49301234567"));
	}

	@Test
	public void likeCountsAreWhereTheWidgetReadsThemAndProfileStateRoundTrips() throws Exception {
		// Each setter gets its own editor and the values are read right away, so each setter has
		// to save its own edit.
		Helper.SetLikesType1(mPrefs.edit(), 3);
		Helper.SetLikesType2(mPrefs.edit(), 4);
		Helper.SetLikesType3(mPrefs.edit(), 5);
		// These keys are the ones the widget reads.
		assertEquals(3, mPrefs.getInt("NumberOfLikesType1", 0));
		assertEquals(4, mPrefs.getInt("NumberOfLikesType2", 0));
		assertEquals(5, mPrefs.getInt("NumberOfLikesType3", 0));

		// With no state stored, the profile state reads as None.
		assertEquals(Constants.ProfileStateEnum.None, Helper.GetProfileState(mPrefs));
		Helper.SetProfileState(mPrefs.edit(), Constants.ProfileStateEnum.NotFirstUpdate);
		assertEquals(Constants.ProfileStateEnum.NotFirstUpdate, Helper.GetProfileState(mPrefs));
	}

	@Test
	public void overlaysKeepTheSizeAndThumbnailsAreScaledAndSaved() throws Exception {
		Bitmap photo = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);

		Bitmap overlaid = Helper.ApplyOverlays(mContext, photo, 1, 2, 3);
		assertEquals(500, overlaid.getWidth());
		assertEquals(500, overlaid.getHeight());
		// The input bitmap keeps its pixels, so ApplyOverlays draws on a copy.
		assertEquals(Color.GREEN, photo.getPixel(470, 470));
		assertFalse(overlaid.getPixel(470, 440) == Color.GREEN);

		String photoPath = Helper.GetResponseSelfMePhotoFilePath(mContext, "+4915123456789");
		FileOutputStream out = new FileOutputStream(photoPath);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String thumbnailPath = photoPath.replace(".png", "_0.png");

		// The thumbnail is both returned and written to thumbnailPath.
		Bitmap thumbnail = Helper.CreateThumbnailBitmap(mContext, mPrefs, photoPath, thumbnailPath, 1, 2, 3, 80, 80);
		assertEquals(80, thumbnail.getWidth());
		assertEquals(80, thumbnail.getHeight());
		assertEquals(80, BitmapFactory.decodeFile(thumbnailPath).getWidth());

		try {
			// A missing source must throw. AssertionError is not an Exception, so if nothing
			// throws it escapes the catch and fails the test.
			Helper.CreateThumbnailBitmap(mContext, mPrefs, photoPath + ".missing", thumbnailPath, -1, -1, -1, 40, 40);
			throw new AssertionError("a missing image must throw");
		} catch (Exception expected) {
		}
	}

	@Test
	public void updatesOfPublicFollowersAreStoredAndNotifiedUnfollowedSendersDropped() throws Exception {
		mServer = TestHost.StartServer();
		try {
			String ownNumber = "+4915100000001";
			String senderNumber = "+4915100000002";
			String ownPassword = TestHost.SignUp(mServer, mContext, ownNumber, mPrefs);
			String senderPassword = TestHost.SignUp(mServer, mContext, senderNumber, mPrefs);
			// The sender needs some picture on the server for the photo download to succeed.
			TestHost.UploadPicture(mContext, senderNumber, senderPassword, Color.TRANSPARENT);
			AccountManager.get(mContext).addAccountExplicitly(new Account(ownNumber, "com.ixnovio.me.app"), ownPassword, null);

			// Done after signing up so the sync passes are waited for and the database starts
			// empty.
			TestHost.ResetDatabase();
			DatabaseManager.init(mContext);
			DatabaseManager databaseManager = DatabaseManager.getInstance();

			// addedPublic needs no phone contact: stored with the server's name, photo downloaded, notified
			ContactObject sender = new ContactObject(Constants.ContactTypeEnum.none, senderNumber);
			sender.displayName = "Ann";
			sender.profileId = "SM1002";
			// The same null second argument the app's calls in TestHost pass.
			SelfMeContactUpdate stored = databaseManager.UpdateSelfMeContactUpdates(mContext, null, Updates(sender, "addedPublic", 1000L));
			assertNotNull(stored);
			assertEquals("Ann", stored.GetUpdatesHash().get(SelfMeContactUpdate.UPDATE_DISPLAYNAME));
			assertEquals(1, databaseManager.GetSelfMeContactUpdateList().size());
			assertTrue(new File(Helper.GetResponseSelfMePhotoFilePath(mContext, senderNumber)).exists());

			Helper.SendUpdateNotification(mContext, null, mPrefs, stored);
			List<Notification> notifications = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			assertEquals(1, notifications.size());
			// The first action carries the follow intent; its type holds the update category.
			Intent follow = shadowOf(notifications.get(0).actions[0].actionIntent).getSavedIntent();
			assertEquals("addedPublic", follow.getType());
			assertEquals(senderNumber, follow.getStringExtra("FollowUsername"));
			assertEquals("SM1002", follow.getStringExtra("FollowProfileId"));
			// The notification is tied to the stored row by its id, passed as text.
			assertEquals(String.valueOf(stored.getId()), follow.getStringExtra("NotificationId"));

			// an unfollowed sender's update is dropped
			ContactObject unfollowed = new ContactObject(Constants.ContactTypeEnum.update, "+4915100000003");
			unfollowed.unfollow = 1;
			// Stored as a contact first, so the update finds its sender already marked unfollowed.
			databaseManager.SetSelfMeContact(unfollowed.userNumber, unfollowed, 0, 0, 0);
			assertNull(databaseManager.UpdateSelfMeContactUpdates(mContext, null, Updates(unfollowed, "likeFriendType1", 2000L)));
			assertEquals(1, databaseManager.GetSelfMeContactUpdateList().size());

			// an update whose photo can't be had is skipped, and the rest of its batch still stored
			ArrayList<SelfMeUpdate> batch = Updates(new ContactObject(Constants.ContactTypeEnum.none, "+4915100000004"), "addedPublic", 3000L);
			// The first update's number never signed up, so the server has no photo for it.
			batch.addAll(Updates(sender, "addedPublic", 4000L));
			databaseManager.UpdateSelfMeContactUpdates(mContext, null, batch);
			// One from before plus the sender's second update; the update without a photo was left
			// out.
			assertEquals(2, databaseManager.GetSelfMeContactUpdateList().size());
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running for later
			// tests.
			mServer.stop();
		}
	}

	/**
	 * One update in a mutable list, so batches can be joined with addAll.
	 */
	private static ArrayList<SelfMeUpdate> Updates(ContactObject source, String category, long time) {
		SelfMeUpdate update = new SelfMeUpdate();
		update.sourceContact = source;
		update.category = category;
		update.updateTime = time;
		ArrayList<SelfMeUpdate> updates = new ArrayList<SelfMeUpdate>();
		updates.add(update);
		return updates;
	}
}
