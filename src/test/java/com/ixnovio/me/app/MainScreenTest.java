/*
 * Robolectric tests of MainActivity for a signed-up, active user against a server started once for
 * the class. SetUp resets the local database, adds an account with a fresh number and sets the
 * profile state to Active, so the main screen opens as it would for a normal user. Tests drive the
 * activity through intents, key events and clicks, then idle the main looper or poll with
 * IdleUntil. They check the toasts, dialogs, contacts provider rows, preferences, accounts and
 * files the app leaves behind. Several tests move the looper's clock forward so that the screen's
 * timed checks run.
 */
package com.ixnovio.me.app;

import static com.ixnovio.me.app.TestHost.IdleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.me.app.common.Constants;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.host.ContactsProviderStandIn;
import com.ixnovio.me.host.ReplacementServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's own jobs for a signed-up user, against the replacement server: the screen and its drawer,
 * * sending the logs, following from a link, opening a user's profile from Contacts, the blocked account and the
 * sync reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Counter behind NewNumber, so every user in a run gets its own number on a server that keeps
	 * users from test to test.
	 */
	private static final AtomicInteger nextNumber = new AtomicInteger(2530100);
	private static ReplacementServer server;

	private final Application context = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;
	private String own;
	private Account account;

	@BeforeClass
	public static void StartServer() throws Exception {
		server = TestHost.StartServer();
	}

	@AfterClass
	public static void StopServer() {
		server.stop();
	}

	@Before
	public void SetUp() throws Exception {
		prefs = context.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
		ContactsProviderStandIn.Register();
		TestHost.ResetDatabase();
		own = NewNumber();
		// The account is kept so tests can set a wrong password on it and make the app's server
		// calls fail.
		account = TestHost.AddAccount(server, context, own, null);
		// Active, so opening the main screen does not go down the blocked-profile path unless a
		// test sets that state itself.
		Helper.SetProfileState(prefs.edit(), Constants.ProfileStateEnum.Active);
	}

	private static String NewNumber() {
		// With the counter at 2530100 this returns "+16502530100".
		return "+1650" + nextNumber.getAndIncrement();
	}

	private MainActivity OpenMain(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void TheMainScreenShowsTheProfileAndTheDrawerOpensAndCloses() throws Exception {
		MainActivity main = OpenMain(new Intent(Intent.ACTION_MAIN));
		assertNotNull(((ImageView) main.findViewById(R.id.activity_main_image_profile)).getDrawable());
		assertEquals(main.getString(R.string.version) + " 1.0",
				((TextView) main.findViewById(R.id.activity_main_left_drawer_version)).getText().toString());

		// The MENU key opens the drawer; Back closes it first and leaves the screen open
		ListView drawerList = (ListView) main.findViewById(R.id.activity_main_left_drawer_list);
		assertFalse(drawerList.isShown());
		// Sent as a key-up, which is the event the screen handles to open the drawer.
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(drawerList.isShown());
		// The drawer lists four rows.
		assertEquals(4, drawerList.getAdapter().getCount());
		// Back only closes the open drawer; the activity is not finishing.
		main.onBackPressed();
		assertFalse(drawerList.isShown());
		assertFalse(main.isFinishing());
	}

	@Test
	public void TheDrawerLogoSendsTheLogsAndAFailedUploadSaysSo() throws Exception {
		MainActivity main = OpenMain(new Intent(Intent.ACTION_MAIN));
		main.findViewById(R.id.activity_main_left_drawer_logo).performClick();
		IdleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.send_logs_success), ShadowToast.getTextOfLatestToast());
		// The server has received the logs sent under the own number.
		assertNotNull(server.GetLogs(own));

		AccountManager.get(context).setPassword(account, "wrong");
		// Resetting the toasts makes IdleUntil wait for the new toast instead of finding the
		// success toast from before.
		ShadowToast.reset();
		main.findViewById(R.id.activity_main_left_drawer_logo).performClick();
		IdleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.send_logs_fail), ShadowToast.getTextOfLatestToast());
	}

	/** A signed-up user with a picture on the server. */
	private String NewUserWithPhoto() throws Exception {
		String number = NewNumber();
		// A transparent one-colour picture is enough; the tests only check that the picture file
		// is downloaded.
		TestHost.UploadPicture(context, number, TestHost.SignUp(server, context, number, null), Color.TRANSPARENT);
		return number;
	}

	@Test
	public void AFollowMeLinkAddsTheContactWithHisPicture() throws Exception {
		String ann = NewUserWithPhoto();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The link carries the name with an underscore and the number without its "+"; the dialog
		// title shows the name with a space, "Ann Smith".
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://followme.example/Ann_Smith/" + ann.substring(1))));
		IdleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview_title);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview_message);
		assertEquals(main.getString(R.string.contact_added, "Ann Smith"), title.getText().toString());
		// The window keeps the dialog's width, so title and message are read whole
		assertEquals(1, title.getLineCount());
		// The laid-out text height equals the view's content height, so the message is not cut
		// off.
		assertEquals(message.getLayout().getHeight(), message.getHeight() - message.getPaddingTop() - message.getPaddingBottom());
		// The follow adds exactly one raw contact under the app's account type.
		Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, null,
				RawContacts.ACCOUNT_TYPE + "=?", new String[] { "com.ixnovio.me.app" }, null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		assertTrue(new File(Helper.GetResponseSelfMePhotoFilePath(context, ann)).exists());

		// A user with no picture yet is added all the same
		String bea = NewNumber();
		TestHost.SignUp(server, context, bea, null);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://followme.example/Bea/" + bea.substring(1))));
		IdleUntil(() -> main.getString(R.string.contact_added, "Bea").equals(
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textview_title)).getText().toString()));
	}

	@Test
	public void AUsersSelfMeRowInContactsOpensHisPicture() throws Exception {
		String ben = NewUserWithPhoto();
		ContactsProviderStandIn.AddPhoneContact(context, "Ben Jones", ben);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The scan starts a sync pass, and the poll below waits for it to write Ben's profile row.
		Helper.StartFullContactScan(context, true, true);

		// The sync pass writes Ben's Self.me row into his contact; the Contacts app opens it as a VIEW of that row
		final String[] row = new String[1];
		// The one-element array carries the row id out of the lambda, which can only use
		// effectively final locals.
		IdleUntil(() -> {
			Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID },
					Data.MIMETYPE + "=?", new String[] { "vnd.android.cursor.item/vnd.self.me.profile" }, null);
			if (cursor.moveToFirst())
				row[0] = cursor.getString(0);
			cursor.close();
			return row[0] != null;
		});
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.withAppendedPath(Data.CONTENT_URI, row[0]), "vnd.android.cursor.item/vnd.self.me.profile");
		controller.newIntent(view);
		// The screen does not show the row itself but starts the picture preview for Ben, with a
		// picture file that exists.
		Intent preview = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(ben, preview.getStringExtra("ImagePreviewUserName"));
		assertTrue(new File(preview.getStringExtra("ImagePreviewPath")).exists());
	}

	@Test
	public void ABlockedProfileIsToldAndSignedOut() throws Exception {
		// A saved share link, so the test can check that signing out clears it.
		Helper.SetShareFollowMeLink(prefs.edit(), "http://followme.example/Me/1");
		MainActivity main = OpenMain(new Intent(Intent.ACTION_MAIN));
		server.BlockUser(own, true);
		// After the block, any request that passes the preferences stores the Blocked state; this
		// call is only that trigger.
		SelfMeTransport.GetPublicList(context, null, own, Helper.GetSelfMeAccountPassword(context), prefs);
		assertEquals(Constants.ProfileStateEnum.Blocked, Helper.GetProfileState(prefs));

		// Ten seconds on the main looper's clock let the open screen's check notice the Blocked
		// state and show its dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.update_profile_blocked), shadowOf(dialog).getMessage().toString());
		// OK signs out: the app account is removed, the share link is cleared and the splash
		// screen is started.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, AccountManager.get(context).getAccountsByType("com.ixnovio.me.app").length);
		assertNull(Helper.GetShareFollowMeLink(prefs));
		assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void WithSyncOffTheUserIsAskedOnceAndYesSwitchesItOn() throws Exception {
		// Master sync is off before the screen opens, so the screen asks as soon as it is created.
		ContentResolver.setMasterSyncAutomatically(false);
		MainActivity main = OpenMain(new Intent(Intent.ACTION_MAIN));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.nosync_master_not_on), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ContentResolver.getMasterSyncAutomatically());

		ContentResolver.setMasterSyncAutomatically(false);
		// Sync is off again, but after ten seconds the latest dialog is still the first one, so
		// the user is not asked a second time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void AClosedMainScreenChecksNoMore() throws Exception {
		// The screen runs its whole lifecycle through destroy before the state changes to Blocked.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		Helper.SetProfileState(prefs.edit(), Constants.ProfileStateEnum.Blocked);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Constants.ProfileStateEnum.Blocked, Helper.GetProfileState(prefs));
		// Once destroyed, the screen shows no dialog and leaves the Blocked state in place.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
