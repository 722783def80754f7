/*
 * Each test signs up new users on a replacement server that is started once for the whole class.
 * It adds the users' numbers as phone contacts and starts a pass through SyncAdapterHelper, the
 * follow path or a tickle push. It then reads back the raw contacts, data rows, groups and app
 * database rows that the pass left. Numbers are kept in German national form and turned into +49
 * form by E164, to match the SIM country set in SetUp.
 */
package com.ixnovio.me.app.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.ixnovio.me.app.GCMIntentService;
import com.ixnovio.me.app.TestHost;
import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.ContactsHelper;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.RequestContactObject;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;
import com.ixnovio.me.host.ContactsProviderStandIn;
import com.ixnovio.me.host.ReplacementServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sync passes against the replacement server, with the Contacts provider stand-in as the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterHelperTest
{
	private static final String APP_ACCOUNT_TYPE = "com.ixnovio.me.app";
	/**
	 * This is static so numbers stay distinct across every test run against the one server. Each
	 * NewNumber call takes the current value and moves it on by one, so the first call gives "0151
	 * 20000000" and the next gives "0151 20000001".
	 */
	private static final AtomicInteger nextNumber = new AtomicInteger(20000000);
	private static ReplacementServer server;

	private Context context;
	private SharedPreferences prefs;

	@BeforeClass
	public static void StartServer() throws Exception
	{
		server = TestHost.StartServer();
	}

	@AfterClass
	public static void StopServer()
	{
		server.stop();
	}

	@Before
	public void SetUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
		ContactsProviderStandIn.Register();
		// This gives the device a German SIM, which matches the +49 numbers that E164 builds from
		// the national ones the tests add as phone contacts.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
		TestHost.ResetDatabase();
	}

	/** A new German mobile number as the phone's contacts app shows it, e.g. "0151 20000001". */
	private static String NewNumber()
	{
		return "0151 " + nextNumber.getAndIncrement();
	}

	private static String E164(String number)
	{
		// The leading trunk 0 and the spaces are dropped, then +49 is put in front: "0151
		// 20000001" becomes "151 20000001", then "15120000001", then "+4915120000001". It assumes
		// the number starts with a single 0.
		return "+49" + number.substring(1).replace(" ", "");
	}

	/** Signs the number up on the server, as the app does; returns the password. */
	private String SignUp(String number) throws Exception
	{
		return TestHost.SignUp(server, context, E164(number), null);
	}

	/** The phone's own user, signed up, with the app's account. */
	private String SignInNewUser() throws Exception
	{
		String own = NewNumber();
		String password = SignUp(own);
		// The account is named after the own number in +49 form and holds the sign-up password.
		// The first test expects the pass's raw contacts to carry this name, and the last test
		// reads the password back from this account.
		AccountManager.get(context).addAccountExplicitly(new Account(E164(own), APP_ACCOUNT_TYPE), password, null);
		return own;
	}

	private void RunPass(boolean isFullScan)
	{
		SyncAdapterHelper syncAdapterHelper = new SyncAdapterHelper();
		// run() is called directly on the test thread rather than through a thread start, and the
		// tests read the provider right after it returns.
		syncAdapterHelper.Init(context, null, isFullScan, false);
		syncAdapterHelper.run();
	}

	/** Ids of the live raw contacts under the app's account in the contact that has this number. */
	private List<String> AppRawContacts(String number)
	{
		List<String> ids = new ArrayList<String>();
		String contactId = ContactsHelper.GetContactIDByNumber(context, number);
		// Only raw contacts under the app's account type are kept from the contact that holds the
		// number. DELETED = 0 leaves out raw contacts that are only marked for deletion, so an
		// unfollow that just marks them still reads as empty here.
		Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.DELETED + " = 0", new String[] {contactId, APP_ACCOUNT_TYPE}, null);
		while (c.moveToNext())
			ids.add(c.getString(c.getColumnIndex(RawContacts._ID)));
		c.close();
		return ids;
	}

	private Cursor DataRow(String rawContactId, String mimeType)
	{
		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[] {rawContactId, mimeType}, null);
		// The test fails when no row of that type exists. Otherwise the cursor stays on the first
		// row, and the caller must close it.
		assertTrue(mimeType + " row of raw contact " + rawContactId, c.moveToFirst());
		return c;
	}

	/** The centre colour of the raw contact's photo. */
	private int PhotoColor(String rawContactId)
	{
		Cursor c = DataRow(rawContactId, Photo.CONTENT_ITEM_TYPE);
		byte[] jpeg = c.getBlob(c.getColumnIndex(Photo.PHOTO));
		c.close();
		// The stored blob is decoded back to a bitmap and only its centre pixel is compared,
		// because a lossy JPEG shifts colours slightly and AssertNear allows for that.
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static void AssertNear(int expected, int actual)
	{
		// Red, green and blue must each differ by less than 40, and alpha is not compared.
		// Expecting GREEN (0, 255, 0), a pixel of (16, 240, 8) passes with differences of 16, 15
		// and 8, while (0, 200, 0) fails on green's 55.
		assertTrue(String.format("#%08x near #%08x", actual, expected), Math.abs(Color.red(expected) - Color.red(actual)) < 40
			&& Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	@Test
	public void AFullScanPutsAUsersPictureIntoHisPhoneContact() throws Exception
	{
		String own = SignInNewUser();
		String friend = NewNumber();
		TestHost.UploadPicture(context, E164(friend), SignUp(friend), Color.GREEN);
		String stranger = NewNumber();
		long friendRawContactId = ContactsProviderStandIn.AddPhoneContact(context, "Dana Friend", friend);
		ContactsProviderStandIn.AddPhoneContact(context, "Noam Stranger", stranger);

		RunPass(true);

		// One raw contact under the app's account, joined to the friend's phone contact
		List<String> appRawContacts = AppRawContacts(E164(friend));
		assertEquals(1, appRawContacts.size());
		String appRawContactId = appRawContacts.get(0);
		Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts._ID + " = ?", new String[] {appRawContactId}, null);
		assertTrue(c.moveToFirst());
		assertEquals(E164(own), c.getString(c.getColumnIndex(RawContacts.ACCOUNT_NAME)));
		c.close();
		// The national form and the +49 form give the same contact id, so the app raw contact was
		// joined into the friend's phone contact instead of being left as a contact of its own.
		assertEquals(ContactsHelper.GetContactIDByNumber(context, friend), ContactsHelper.GetContactIDByNumber(context, E164(friend)));
		assertEquals("Dana Friend", ContactsHelper.GetDisplayNameByContactID(context, ContactsHelper.GetContactIDByNumber(context, friend)));

		// His picture on the app's raw contact and on the phone's own one
		AssertNear(Color.GREEN, PhotoColor(appRawContactId));
		AssertNear(Color.GREEN, PhotoColor(String.valueOf(friendRawContactId)));

		// The profile row the Contacts app offers, and the Self.Me group
		c = DataRow(appRawContactId, "vnd.android.cursor.item/vnd.self.me.profile");
		assertEquals(E164(friend), c.getString(c.getColumnIndex(Data.DATA1)));
		c.close();
		c = DataRow(appRawContactId, GroupMembership.CONTENT_ITEM_TYPE);
		// The membership row points at its group through GROUP_ROW_ID, which is the Groups _ID
		// looked up next.
		String groupId = c.getString(c.getColumnIndex(GroupMembership.GROUP_ROW_ID));
		c.close();
		c = context.getContentResolver().query(Groups.CONTENT_URI, null, Groups._ID + " = ?", new String[] {groupId}, null);
		assertTrue(c.moveToFirst());
		assertEquals("Self.Me", c.getString(c.getColumnIndex(Groups.TITLE)));
		c.close();

		// The app keeps him as followed, under the phone's name; the stranger is no user
		assertEquals("Dana Friend", DatabaseManager.getInstance().GetSelfMeContact(E164(friend)).ContactData.displayName);
		// The stranger was never signed up, so the pass makes no app raw contact for him and no
		// row in the app's database.
		assertTrue(AppRawContacts(E164(stranger)).isEmpty());
		assertEquals(null, DatabaseManager.getInstance().GetSelfMeContact(E164(stranger)));
	}

	@Test
	public void LaterPassesSendOnlyUnknownNumbersAndKeepOneAppRawContactUntilUnfollowed() throws Exception
	{
		String own = SignInNewUser();
		String friend = NewNumber();
		TestHost.UploadPicture(context, E164(friend), SignUp(friend), Color.GREEN);
		String stranger = NewNumber();
		// The own number is also among the phone contacts, which lets the check below show that it
		// is left out of the requests.
		ContactsProviderStandIn.AddPhoneContact(context, "Me", own);
		ContactsProviderStandIn.AddPhoneContact(context, "Dana Friend", friend);
		ContactsProviderStandIn.AddPhoneContact(context, "Noam Stranger", stranger);

		RunPass(false);

		// ContactsHelper's batch: the own number never, a followed user's number only while unknown
		ArrayList<String> searchNumbers = new ArrayList<String>();
		for (RequestContactObject requestContact : new ContactsHelper(context, null, new Handler(Looper.getMainLooper()), prefs).GetOldContacts())
			searchNumbers.addAll(requestContact.searchNumbers);
		// Across all batches there must be exactly one number, in +49 form: the stranger's, who
		// was never signed up.
		assertEquals(Collections.singletonList(E164(stranger)), searchNumbers);

		// The next pass finds his app raw contact and makes no second one
		RunPass(false);
		List<String> appRawContacts = AppRawContacts(E164(friend));
		assertEquals(1, appRawContacts.size());
		AssertNear(Color.GREEN, PhotoColor(appRawContacts.get(0)));

		// The contact's lookup key finds it again; unfollowing removes the app raw contact and keeps his phone contact
		String contactId = ContactsHelper.GetContactIDByNumber(context, friend);
		// The lookup key stored for the contact id must resolve back to the same id.
		assertEquals(contactId, ContactsHelper.GetContactIdFromLookupKey(context, ContactsHelper.GetOldContactLookupKey(context, contactId)));
		new ContactsHelper(context, null, new Handler(Looper.getMainLooper()), prefs).DeleteSelfMeContacts(new ArrayList<ContactObject>(Collections.singletonList(new ContactObject(E164(friend)))));
		assertTrue(AppRawContacts(E164(friend)).isEmpty());
		assertEquals("Dana Friend", ContactsHelper.GetDisplayNameByContactID(context, ContactsHelper.GetContactIDByNumber(context, friend)));
	}

	@Test
	public void FollowingFromALinkAddsTheContactAndSyncsItAtOnce() throws Exception
	{
		SignInNewUser();
		String friend = NewNumber();
		TestHost.UploadPicture(context, E164(friend), SignUp(friend), Color.BLUE);

		// As SyncASAPAsyncTask: the contact under the app's account, then Helper.SyncContactList's pass
		ContactsHelper contactsHelper = new ContactsHelper(context, null, new Handler(Looper.getMainLooper()), prefs);
		// AddFollowMeContact reports Success for a number not yet followed; the repeat call at the
		// end must not.
		assertEquals(ContactsHelper.AddContactEnum.Success, contactsHelper.AddFollowMeContact("Dana Friend", E164(friend)));
		Helper.SyncContactList(context, null, new ArrayList<String>(Collections.singletonList(E164(friend))));
		// SyncContactList works in the background. The loop checks the ASAP hash every 100 ms, at
		// most 200 times (about 20 seconds), and the assertion after it fails if the hash is still
		// not empty when that limit runs out.
		for (int i = 0; i < 200 && !Helper.GetSearchNumbersToSyncASAPHash(context, prefs).isEmpty(); i++)
			Thread.sleep(100);
		assertTrue(Helper.GetSearchNumbersToSyncASAPHash(context, prefs).isEmpty());

		List<String> appRawContacts = AppRawContacts(E164(friend));
		assertEquals(1, appRawContacts.size());
		AssertNear(Color.BLUE, PhotoColor(appRawContacts.get(0)));
		assertNotNull(DatabaseManager.getInstance().GetSelfMeContact(E164(friend)));
		boolean isNewContactUpdate = false;
		// At least one stored update must have the category newSelfMeContact. The loop ORs over
		// every update, so their order and any other updates don't matter.
		for (SelfMeContactUpdate update : DatabaseManager.getInstance().GetSelfMeContactUpdateList())
			isNewContactUpdate |= SelfMeContactUpdate.UpdateTypeEnum.newSelfMeContact.name().equals(update.GetUpdatesHash().get(SelfMeContactUpdate.UPDATE_CATEGORY));
		assertTrue(isNewContactUpdate);
		assertFalse(contactsHelper.AddFollowMeContact("Dana Friend", E164(friend)) == ContactsHelper.AddContactEnum.Success);
	}

	@Test
	public void AfterATickleAFriendsNewPictureAndLikesReachHisPhoneContactAndAnUnchangedFriendIsLeft() throws Exception
	{
		String own = SignInNewUser();
		String friend = NewNumber();
		String friendPassword = SignUp(friend);
		TestHost.UploadPicture(context, E164(friend), friendPassword, Color.GREEN);
		String unchanged = NewNumber();
		TestHost.UploadPicture(context, E164(unchanged), SignUp(unchanged), Color.BLUE);
		ContactsProviderStandIn.AddPhoneContact(context, "Dana Friend", friend);
		ContactsProviderStandIn.AddPhoneContact(context, "Eli Unchanged", unchanged);
		// A first full scan gives both friends app raw contacts with their pictures before
		// anything changes.
		RunPass(true);
		String friendRawContactId = AppRawContacts(E164(friend)).get(0);
		String unchangedRawContactId = AppRawContacts(E164(unchanged)).get(0);
		AssertNear(Color.GREEN, PhotoColor(friendRawContactId));

		// A mark on the unchanged friend's photo shows whether a pass writes it again
		Cursor c = DataRow(unchangedRawContactId, Photo.CONTENT_ITEM_TYPE);
		String photoRowId = c.getString(c.getColumnIndex(Data._ID));
		c.close();
		ContentValues mark = new ContentValues();
		mark.put(Photo.PHOTO, new byte[] {1, 2, 3});
		// The unchanged friend's photo is overwritten with three bytes. If a later pass wrote this
		// photo again, the blob would be a full image and the length check at the end would fail.
		context.getContentResolver().update(Data.CONTENT_URI, mark, Data._ID + " = ?", new String[] {photoRowId});

		// The friend's second picture and a like he got; then a tickle push starts a pass
		TestHost.UploadPicture(context, E164(friend), friendPassword, Color.RED);
		// A like of type "likeFriendType1" goes from the own account to the friend, signed with
		// the password read back from the account that SignInNewUser added.
		SelfMeTransport.SendLikeType(context, null, E164(own), AccountManager.get(context).getPassword(new Account(E164(own), APP_ACCOUNT_TYPE)), E164(friend), "likeFriendType1", prefs);
		Intent tickle = new Intent("com.google.android.c2dm.intent.RECEIVE");
		tickle.putExtra("type", "tickle");
		// The intent has the RECEIVE action and type "tickle". The GCM stub's onHandleIntent hands
		// that action to GCMIntentService's onMessage, since no message_type of deleted_messages
		// is set.
		Robolectric.buildService(GCMIntentService.class, tickle).create().startCommand(0, 1);
		// This waits until the friend's LikesType1 in the app's database is 1, which shows that a
		// pass after the tickle fetched his like. It then awaits the sync passes before the photos
		// are read.
		TestHost.IdleUntil(() -> DatabaseManager.getInstance().GetSelfMeContact(E164(friend)).LikesType1 == 1);
		TestHost.AwaitSyncPasses();

		AssertNear(Color.RED, PhotoColor(friendRawContactId));
		c = DataRow(unchangedRawContactId, Photo.CONTENT_ITEM_TYPE);
		// The photo must still be the three-byte mark, so the unchanged friend's photo was not
		// written again.
		assertEquals(3, c.getBlob(c.getColumnIndex(Photo.PHOTO)).length);
		c.close();
	}
}
