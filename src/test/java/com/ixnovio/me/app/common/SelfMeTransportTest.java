/*
 * Exercises SelfMeTransport's calls against a ReplacementServer started once for the class, using
 * the Robolectric application and the app's shared preferences. Every test signs up fresh numbers
 * from a shared counter, so accounts left on the server by other tests never clash. Helpers build
 * sync requests and temporary upload files, and assert that a call throws with a given text in its
 * message. Besides the replies, tests check what the transport leaves in preferences through
 * Helper: profile state, like counts and GCM registration.
 */
package com.ixnovio.me.app.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.ixnovio.me.app.TestHost;
import com.ixnovio.me.app.notification.SelfMeUpdate;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;
import com.ixnovio.me.host.ReplacementServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every SelfMeTransport call the app makes, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfMeTransportTest
{
	/**
	 * Shared by all tests and never reset between them, which is why each test works only with
	 * numbers it signs up itself.
	 */
	private static ReplacementServer server;
	/**
	 * Static and atomic, so numbers stay unique across the class's tests: +1555000100, then
	 * +1555000101, and so on.
	 */
	private static final AtomicInteger nextNumber = new AtomicInteger(100);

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
	public void SetUp()
	{
		context = RuntimeEnvironment.getApplication();
		// Helper keeps profile state and like counts here, and the tests read them back from the
		// same file.
		prefs = context.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
	}

	private static String NewNumber()
	{
		return "+1555000" + nextNumber.getAndIncrement();
	}

	private String Register(String number) throws Exception
	{
		// Creates the profile, then verifies it with the code the server last issued for the
		// number, and returns the password from that reply.
		return TestHost.SignUp(server, context, number, prefs);
	}

	/**
	 * Puts every search number into one contact of the request. Called with none, it sends a
	 * single contact with an empty list, which still returns pending updates and counts.
	 */
	private ResponseObject Sync(String number, String password, String... searchNumbers) throws Exception
	{
		RequestObject request = new RequestObject();
		request.appVersion = "1.0";
		request.contacts = new ArrayList<RequestContactObject>();
		RequestContactObject contact = new RequestContactObject();
		contact.searchNumbers.addAll(Arrays.asList(searchNumbers));
		request.contacts.add(contact);
		return SelfMeTransport.SendSyncRequest(context, null, prefs, number, password, request);
	}

	private File TempFile(byte[] data) throws Exception
	{
		File file = File.createTempFile("upload", ".bin", context.getCacheDir());
		// The bytes are uploaded exactly as written, so downloads can be compared byte for byte.
		Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * Passes when the call throws an Exception whose message contains the expected text. fail()
	 * throws an AssertionError, which is not an Exception, so it escapes the catch and fails the
	 * test. A null message fails the assertion, with null shown as its text.
	 */
	private static void AssertFails(String expected, ThrowingRunnable call)
	{
		try
		{
			call.run();
			fail("expected a failure");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), (e.getMessage() != null) && e.getMessage().contains(expected));
		}
	}

	/**
	 * Unlike Runnable, this lets the lambdas throw checked exceptions.
	 */
	private interface ThrowingRunnable { void run() throws Exception; }

	@Test
	public void SignUpWithSmsCode() throws Exception
	{
		String number = NewNumber();
		// Preset so that the move to Active can only have come from CreateProfile.
		Helper.SetProfileState(prefs.edit(), Constants.ProfileStateEnum.NotVerified);
		ResponseObject created = SelfMeTransport.CreateProfile(context, null, number, prefs);
		// On success the reply's error field carries the new state name, not an error.
		assertEquals("Active", created.error);
		assertEquals(Constants.ProfileStateEnum.Active, Helper.GetProfileState(prefs));
		String code = server.GetLastCode(number);
		assertEquals(4, code.length());

		// A wrong code fails and leaves the state alone
		Helper.SetProfileState(prefs.edit(), Constants.ProfileStateEnum.NotVerified);
		// Always differs from the real code: 0000 becomes 1111, and anything else is tried as
		// 0000.
		String wrong = code.equals("0000") ? "1111" : "0000";
		AssertFails("401", () -> SelfMeTransport.VerifySMSCode(context, null, number, wrong, prefs));
		assertEquals(Constants.ProfileStateEnum.NotVerified, Helper.GetProfileState(prefs));

		ResponseObject verified = SelfMeTransport.VerifySMSCode(context, null, number, code, prefs);
		assertNotNull(verified.password);
		assertEquals(Constants.ProfileStateEnum.Active, Helper.GetProfileState(prefs));
		// The code is used up
		AssertFails("Wrong SMS code", () -> SelfMeTransport.VerifySMSCode(context, null, number, code, prefs));
	}

	@Test
	public void VoiceVerificationHandsOutANewPassword() throws Exception
	{
		String number = NewNumber();
		String oldPassword = Register(number);
		// Voice verification issues a new code, and verifying it hands out a password that
		// replaces the old one.
		SelfMeTransport.StartVoiceVerification(context, null, number, prefs);
		String newPassword = SelfMeTransport.VerifySMSCode(context, null, number, server.GetLastCode(number), prefs).password;
		assertFalse(newPassword.equals(oldPassword));
		assertNotNull(SelfMeTransport.GetPublicList(context, null, number, newPassword, prefs));
		AssertFails("401", () -> SelfMeTransport.GetPublicList(context, null, number, oldPassword, prefs));
		// A number never signed up gets 404.
		AssertFails("404", () -> SelfMeTransport.StartVoiceVerification(context, null, NewNumber(), prefs));
	}

	@Test
	public void WrongPasswordFailsAndKeepsTheState() throws Exception
	{
		String number = NewNumber();
		Register(number);
		String other = NewNumber();
		Register(other);
		// A state unlikely to arise by accident, so any change caused by the failing GETs would be
		// noticed.
		Helper.SetProfileState(prefs.edit(), Constants.ProfileStateEnum.NotFirstUpdate);
		// Only this first call checks the message text; the others check the status code.
		AssertFails("Wrong user name or password", () -> SelfMeTransport.GetPublicList(context, null, number, "bad", prefs));
		AssertFails("401", () -> SelfMeTransport.GetFollowersList(context, null, number, "bad", prefs));
		AssertFails("401", () -> SelfMeTransport.SendLikeType(context, null, number, "bad", other, "likeFriendType1", prefs));
		AssertFails("401", () -> SelfMeTransport.GetFollowMeLink(context, null, number, "bad", "X", true, true, prefs));
		AssertFails("401", () -> SelfMeTransport.BlockContact(context, null, number, "bad", "SM1", prefs));
		AssertFails("401", () -> SelfMeTransport.DownloadFile(context, null, number, "bad", other, new File(context.getCacheDir(), "x.png")));
		assertEquals(Constants.ProfileStateEnum.NotFirstUpdate, Helper.GetProfileState(prefs));
		// POST: any error text is read as the state (SelfMeTransport:866-872), and the call fails
		AssertFails("401", () -> Sync(number, "bad", other));
		AssertFails("401", () -> SelfMeTransport.UploadFile(context, null, number, "bad", TempFile(new byte[] { 1 }), "profileImage_" + number, "png", prefs));
	}

	@Test
	public void SyncFollowsPhotosAndLikes() throws Exception
	{
		String ann = NewNumber();
		String annPassword = Register(ann);
		String bob = NewNumber();
		String bobPassword = Register(bob);
		// Sets Ann's display name, which the sync below reports back.
		SelfMeTransport.GetFollowMeLink(context, null, ann, annPassword, "Ann Lee", true, true, prefs);

		// Bob sends Ann's number and an unknown one: only Ann comes back, and Bob now follows her
		ResponseObject bobSync = Sync(bob, bobPassword, ann, NewNumber());
		assertEquals(1, bobSync.contacts.size());
		ContactObject annContact = bobSync.contacts.get(0);
		assertEquals(ann, annContact.userNumber);
		assertEquals("Ann Lee", annContact.displayName);
		assertEquals("update", annContact.contactType);
		assertNotNull(annContact.profileId);
		// Zero until Ann uploads a photo.
		assertEquals(0, annContact.photoServerTime);

		// Ann's new photo reaches Bob as a photo update with a later photo time
		SelfMeTransport.UploadFile(context, null, ann, annPassword, TempFile(new byte[] { 1, 2, 3 }), "profileImage_" + ann, "png", prefs);
		bobSync = Sync(bob, bobPassword, ann);
		assertTrue(bobSync.contacts.get(0).photoServerTime > 0);
		SelfMeUpdate photo = bobSync.updates.get(0);
		assertEquals("photo", photo.category);
		assertEquals(ann, photo.sourceContact.userNumber);
		// A sync with no search numbers returns no updates, so the photo update was delivered only
		// once.
		assertEquals(0, Sync(bob, bobPassword).updates.size());

		// Bob likes Ann, both overloads
		SelfMeTransport.SendLikeType(context, null, bob, bobPassword, ann, SelfMeContactUpdate.UpdateTypeEnum.likeFriendType1, prefs);
		// The string overload carries type 3, so types 1 and 3 are counted and type 2 is not.
		SelfMeTransport.SendLikeType(context, null, bob, bobPassword, ann, "likeFriendType3", prefs);
		ResponseObject annSync = Sync(ann, annPassword);
		assertEquals(1, annSync.likesType1);
		assertEquals(0, annSync.likesType2);
		assertEquals(1, annSync.likesType3);
		// One follower, because Bob's first sync made him follow Ann.
		assertEquals(1, annSync.numberFollowers);
		// The sync also stores the like counts in preferences.
		assertEquals(1, Helper.GetLikesType1(prefs));
		assertEquals(1, Helper.GetLikesType3(prefs));
		ArrayList<String> categories = new ArrayList<String>();
		for (SelfMeUpdate update : annSync.updates)
		{
			assertEquals(bob, update.sourceContact.userNumber);
			categories.add(update.category);
		}
		// In arrival order: following added Ann publicly, then the two likes as sent.
		assertEquals(Arrays.asList("addedPublic", "likeFriendType1", "likeFriendType3"), categories);

		// A new photo starts the counts again
		SelfMeTransport.UploadFile(context, null, ann, annPassword, TempFile(new byte[] { 4 }), "profileImage_" + ann, "png", prefs);
		// Uploading a new photo resets the like counts to zero.
		assertEquals(0, Sync(ann, annPassword).likesType1);

		// An unknown like type gets 400 and an unknown target gets 404.
		AssertFails("400", () -> SelfMeTransport.SendLikeType(context, null, bob, bobPassword, ann, "likeFriendType9", prefs));
		AssertFails("404", () -> SelfMeTransport.SendLikeType(context, null, bob, bobPassword, NewNumber(), "likeFriendType1", prefs));
	}

	@Test
	public void UploadAndDownloadFiles() throws Exception
	{
		String ann = NewNumber();
		String annPassword = Register(ann);
		String bob = NewNumber();
		String bobPassword = Register(bob);
		File target = new File(context.getCacheDir(), "downloaded.png");
		// Nothing uploaded yet, so the download gets 404.
		AssertFails("404", () -> SelfMeTransport.DownloadFile(context, null, bob, bobPassword, ann, target));

		// PNG signature bytes followed by arbitrary data; nothing decodes it, it is only compared.
		byte[] png = new byte[] { (byte) 0x89, 'P', 'N', 'G', 7, 8, 9 };
		SelfMeTransport.UploadFile(context, null, ann, annPassword, TempFile(png), "profileImage_" + ann, "png", prefs);
		SelfMeTransport.DownloadFile(context, null, bob, bobPassword, ann, target);
		assertArrayEquals(png, Files.readAllBytes(target.toPath()));

		// Bob's sync exposes Ann's profile id, which the by-profile download needs.
		String annProfileId = Sync(bob, bobPassword, ann).contacts.get(0).profileId;
		target.delete();
		SelfMeTransport.DownloadFileByProfile(context, null, bob, bobPassword, annProfileId, target);
		assertArrayEquals(png, Files.readAllBytes(target.toPath()));
		// An id that no profile has gets 404.
		AssertFails("404", () -> SelfMeTransport.DownloadFileByProfile(context, null, bob, bobPassword, "SM0", target));

		byte[] zip = new byte[] { 'P', 'K', 3, 4 };
		// Uploaded under the logs name, the zip is kept as the user's logs, read back through the
		// server's GetLogs.
		SelfMeTransport.UploadFile(context, null, ann, annPassword, TempFile(zip), "selfmeLogs_" + ann, "zip", prefs);
		assertArrayEquals(zip, server.GetLogs(ann));
	}

	@Test
	public void FollowMeLinkAndPublicList() throws Exception
	{
		String ann = NewNumber();
		String annPassword = Register(ann);
		String bob = NewNumber();
		String bobPassword = Register(bob);

		ResponseObject link = SelfMeTransport.GetFollowMeLink(context, null, ann, annPassword, "Ann Lee", true, true, prefs);
		// The name has its space turned into an underscore and the number loses its '+':
		// "+1555000100" gives "1555000100".
		assertEquals("http://followme.example/Ann_Lee/" + ann.substring(1), link.followMeLink);
		SelfMeTransport.GetFollowMeLink(context, null, bob, bobPassword, "Bob", false, false, prefs);

		Sync(bob, bobPassword, ann);
		ContactObject listed = null;
		for (ContactObject contact : SelfMeTransport.GetPublicList(context, null, bob, bobPassword, prefs))
		{
			// Bob never appears in the list he requests himself.
			assertFalse(bob.equals(contact.userNumber));
			if (ann.equals(contact.userNumber))
				listed = contact;
		}
		assertNotNull(listed);
		// One follower, from Bob's sync of Ann's number.
		assertEquals(1, listed.totalFollowers);
		assertEquals("Ann Lee", listed.displayName);
	}

	@Test
	public void FollowersBlockAndUnblock() throws Exception
	{
		String ann = NewNumber();
		String annPassword = Register(ann);
		String bob = NewNumber();
		String bobPassword = Register(bob);
		// A follower only appears once someone syncs with this number.
		assertEquals(0, SelfMeTransport.GetFollowersList(context, null, ann, annPassword, prefs).size());

		Sync(bob, bobPassword, ann);
		ArrayList<ContactObject> followers = SelfMeTransport.GetFollowersList(context, null, ann, annPassword, prefs);
		assertEquals(1, followers.size());
		ContactObject follower = followers.get(0);
		assertEquals(bob, follower.userNumber);
		// Blocked is an int flag: 0 for no, 1 for yes.
		assertEquals(0, follower.blocked);

		SelfMeTransport.BlockContact(context, null, ann, annPassword, follower.profileId, prefs);
		// Blocking changes only the flag; the follower stays in the list.
		assertEquals(1, SelfMeTransport.GetFollowersList(context, null, ann, annPassword, prefs).get(0).blocked);
		SelfMeTransport.UnblockContact(context, null, ann, annPassword, follower.profileId, prefs);
		assertEquals(0, SelfMeTransport.GetFollowersList(context, null, ann, annPassword, prefs).get(0).blocked);
		// An id that no profile has gets 404.
		AssertFails("404", () -> SelfMeTransport.BlockContact(context, null, bob, bobPassword, "SM0", prefs));
	}

	@Test
	public void PushRegisterAndUnregister() throws Exception
	{
		String ann = NewNumber();
		String annPassword = Register(ann);
		// Success both returns true and marks the device as registered on the server in
		// GCMRegistrar.
		assertTrue(SelfMeTransport.GCMRegister(context, null, ann, annPassword, "token-1", prefs));
		assertTrue(GCMRegistrar.isRegisteredOnServer(context));
		assertTrue(server.GetPushTokens(ann).contains("token-1"));

		SelfMeTransport.GCMUnregister(context, null, ann, annPassword, "token-1", prefs);
		assertFalse(GCMRegistrar.isRegisteredOnServer(context));
		// Unregistering clears the flag and removes the token from the server.
		assertTrue(server.GetPushTokens(ann).isEmpty());
	}

	@Test
	public void BlockedProfile() throws Exception
	{
		String ann = NewNumber();
		String annPassword = Register(ann);
		// Blocks Ann on the server only; her password still authenticates.
		server.BlockUser(ann, true);

		// GET: a 200 reply with error "Blocked" moves the state
		SelfMeTransport.GetPublicList(context, null, ann, annPassword, prefs);
		assertEquals(Constants.ProfileStateEnum.Blocked, Helper.GetProfileState(prefs));

		// POST: the same, without an exception
		Helper.SetProfileState(prefs.edit(), Constants.ProfileStateEnum.Active);
		ResponseObject reply = Sync(ann, annPassword, NewNumber());
		assertEquals("Blocked", reply.error);
		assertEquals(Constants.ProfileStateEnum.Blocked, Helper.GetProfileState(prefs));

		server.BlockUser(ann, false);
		SelfMeTransport.GetPublicList(context, null, ann, annPassword, prefs);
		// Once unblocked, the next GET moves the state back to Active.
		assertEquals(Constants.ProfileStateEnum.Active, Helper.GetProfileState(prefs));
	}
}
