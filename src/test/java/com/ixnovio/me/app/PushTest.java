package com.ixnovio.me.app;

import static com.ixnovio.me.app.TestHost.Idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.ixnovio.me.app.common.ContactsHelper;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.notification.UpdateFriendsActivity;
import com.ixnovio.me.app.notification.UpdateNotificationActivity;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;
import com.ixnovio.me.app.syncadapter.SyncAdapterHelper;
import com.ixnovio.me.host.ContactsProviderStandIn;
import com.ixnovio.me.host.MediaScannerStandIn;
import com.ixnovio.me.host.ReplacementServer;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Push messages handed to GCMIntentService as the push service sends them, the notifications they post and
 * each notification's action delivered to MainActivity, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class PushTest {
	/**
	 * Starts at 30000000 and uses the "+49151" prefix, so numbers here never equal PictureTest's
	 * "+49152" ones.
	 */
	private static final AtomicInteger nextNumber = new AtomicInteger(30000000);
	private static ReplacementServer server;

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Number to password, filled by SignUp and read when a test calls the server as that user.
	 */
	private final HashMap<String, String> passwords = new HashMap<String, String>();
	private SharedPreferences prefs;
	private String own;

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
		// Uses the SIM country "de", the country of the +49 test numbers.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
		TestHost.ResetDatabase();
		// Initialised after the reset so the tests read the fresh database.
		DatabaseManager.init(context);
		own = NewNumber();
		// The own account carries the server password from sign-up;
		// ALikeBackTheServerRefusesIsKeptToSendAgain later replaces it to make the server refuse.
		AccountManager.get(context).addAccountExplicitly(new Account(own, "com.ixnovio.me.app"), SignUp(own), null);
	}

	private static String NewNumber() {
		return "+49151" + nextNumber.getAndIncrement();
	}

	private String SignUp(String number) throws Exception {
		// Signs up with no preferences file and records the password for later use as that user.
		passwords.put(number, TestHost.SignUp(server, context, number, null));
		return passwords.get(number);
	}

	/** A signed-up user with a picture. */
	private String NewUserWithPhoto() throws Exception {
		String number = NewNumber();
		// Gives the user a picture on the server, as the like and follow notifications expect from
		// a sender with a photo.
		TestHost.UploadPicture(context, number, SignUp(number), Color.TRANSPARENT);
		return number;
	}

	/** Plays the push service: the broadcast reaches GCMBroadcastReceiver, whose service intent is run. */
	private void Deliver(Intent intent) {
		// Explicit package and a category equal to the package name are what the GCM receiver's
		// filter expects.
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		context.sendBroadcast(intent);
		RunNextService();
	}

	private void RunNextService() {
		// Idling runs the broadcast receiver, which starts the service whose intent is taken next.
		shadowOf(Looper.getMainLooper()).idle();
		Intent serviceIntent = shadowOf(context).getNextStartedService();
		// The service intent is run by hand through create and startCommand, since Robolectric
		// does not start services by itself.
		Robolectric.buildService(GCMIntentService.class, serviceIntent).create().startCommand(0, 1);
	}

	private Intent Push(String type, String userName, String displayName) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("type", type);
		intent.putExtra("userName", userName);
		// Every push uses the same update time "1000" and profile id "SM9", so a second push for
		// the same sender and type matches the first.
		intent.putExtra("updateTime", "1000");
		intent.putExtra("displayName", displayName);
		intent.putExtra("profileId", "SM9");
		return intent;
	}

	private List<Notification> Notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Waits for the push's notification and for PushNotificationRunnable to mark the updates seen. */
	private Notification AwaitNotification() throws Exception {
		// Waits for exactly one notification and for the stored update to stop being new, then
		// asserts the count outside the wait.
		Idle(() -> Notifications().size() == 1 && !DatabaseManager.getInstance().GetSelfMeContactUpdateList().get(0).IsNew());
		assertEquals(1, Notifications().size());
		return Notifications().get(0);
	}

	/** A like from a phone contact with a picture; returns its notification. */
	private Notification PushLikeFrom(String sender) throws Exception {
		// Stored as "Dana Friend" while the push says "Dana", which shows whether the phone's name
		// wins.
		ContactsProviderStandIn.AddPhoneContact(context, "Dana Friend", sender);
		Intent push = Push("likeFriendType2", sender, "Dana");
		// likesType1 1 and likesType2 4; likesType3 is left out on purpose.
		push.putExtra("likesType1", "1");
		push.putExtra("likesType2", "4");
		Deliver(push);
		return AwaitNotification();
	}

	private static Intent Saved(PendingIntent pendingIntent) {
		return shadowOf(pendingIntent).getSavedIntent();
	}

	/** As the system delivers a notification's intent to MainActivity (singleTask, not running). */
	private MainActivity OpenMain(Intent intent) {
		// Builds a new activity each call, as for a singleTask activity that is not running.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void MainActivityRegistersForPushAndUnregisteringDropsTheToken() throws Exception {
		// Starting MainActivity requests GCM registration, and RunNextService runs the
		// registration service.
		OpenMain(new Intent(Intent.ACTION_MAIN));
		RunNextService();
		Idle(() -> GCMRegistrar.isRegisteredOnServer(context));
		assertTrue(GCMRegistrar.isRegisteredOnServer(context));
		// The server holds exactly the one token this device registered.
		assertEquals(Collections.singleton(GCMRegistrar.getRegistrationId(context)), server.GetPushTokens(own));

		// As MainActivity does when registering on the server failed
		GCMRegistrar.unregister(context);
		RunNextService();
		Idle(() -> !GCMRegistrar.isRegisteredOnServer(context));
		assertFalse(GCMRegistrar.isRegisteredOnServer(context));
		assertTrue(server.GetPushTokens(own).isEmpty());
	}

	@Test
	public void AFailedRegistrationOnTheServerWaitsToRetryAndAnswersFalse() throws Exception {
		// Holds either the returned Boolean or whatever the call threw.
		final Object[] result = new Object[1];
		Thread thread = new Thread(() -> {
			try {
				// The wrong password makes the server refuse the registration.
				result[0] = SelfMeTransport.GCMRegister(context, null, own, "wrong", "token", prefs);
			} catch (Throwable t) {
				result[0] = t;
			}
		});
		thread.start();
		// Still alive after 1.5 seconds means the call is waiting before a retry; interrupting it
		// ends the wait, and it answers false.
		thread.join(1500);
		assertTrue(thread.isAlive());
		thread.interrupt();
		thread.join();
		assertEquals(Boolean.FALSE, result[0]);
		assertFalse(GCMRegistrar.isRegisteredOnServer(context));
	}

	@Test
	public void ALikeStoresTheCountsAndTheUpdateAndPostsANotification() throws Exception {
		// Preset to 9 so that the 0 asserted below proves the absent count was written.
		Helper.SetLikesType3(prefs.edit(), 9);
		String sender = NewUserWithPhoto();
		Notification notification = PushLikeFrom(sender);

		// The own counters, an absent count written as 0, and the widgets told
		assertEquals(1, Helper.GetLikesType1(prefs));
		assertEquals(4, Helper.GetLikesType2(prefs));
		assertEquals(0, Helper.GetLikesType3(prefs));
		boolean isWidgetUpdated = false;
		// Any broadcast with the widget update action counts.
		for (Intent broadcast : shadowOf(context).getBroadcastIntents())
			isWidgetUpdated |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(broadcast.getAction());
		assertTrue(isWidgetUpdated);

		// The update under the phone's name, seen
		List<SelfMeContactUpdate> updates = DatabaseManager.getInstance().GetSelfMeContactUpdateList();
		assertEquals(1, updates.size());
		assertEquals("likeFriendType2", updates.get(0).GetUpdatesHash().get(SelfMeContactUpdate.UPDATE_CATEGORY));
		assertEquals("Dana Friend", updates.get(0).GetUpdatesHash().get(SelfMeContactUpdate.UPDATE_DISPLAYNAME));

		assertEquals("Dana Friend", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(context.getString(R.string.thinks_you_are_hilarious), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent carries type "AllUpdates"; action 0 likes back the sender and action
		// 1 opens the picture preview.
		assertEquals("AllUpdates", Saved(notification.contentIntent).getType());
		Intent likeBack = Saved(notification.actions[0].actionIntent);
		assertEquals("likeFriendType2", likeBack.getType());
		assertEquals(sender, likeBack.getStringExtra("UsernameSelfMeLike"));
		assertEquals("ImagePreviewPath", Saved(notification.actions[1].actionIntent).getType());

		// The same push delivered again is neither stored nor notified again
		Intent again = Push("likeFriendType2", sender, "Dana");
		// The repeat omits likesType1, yet it must still be recognised as the same update.
		again.putExtra("likesType2", "4");
		Deliver(again);
		// With nothing to wait for, a fixed second plus an idle gives the service time to post a
		// duplicate if it were going to.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, DatabaseManager.getInstance().GetSelfMeContactUpdateList().size());
		assertEquals(1, Notifications().size());
	}

	@Test
	public void ALikeNotificationsActionsLikeBackAndOpenTheUpdatesAndThePicture() throws Exception {
		String sender = NewUserWithPhoto();
		Notification notification = PushLikeFrom(sender);

		// Like back: like_type reaches the server, the notification goes, the screen closes
		MainActivity main = OpenMain(Saved(notification.actions[0].actionIntent));
		Idle(() -> context.getString(R.string.update_notification_notification_like_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(context.getString(R.string.update_notification_notification_like_sent), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertTrue(Notifications().isEmpty());
		// A sync request made as the sender, with its own preferences and no request body, returns
		// its like counts; one like of type 2 arrived.
		assertEquals(1, SelfMeTransport.SendSyncRequest(context, null, context.getSharedPreferences("sender", Context.MODE_PRIVATE),
				sender, passwords.get(sender), null).likesType2);

		// All updates
		main = OpenMain(Saved(notification.contentIntent));
		// The content intent makes MainActivity start UpdateNotificationActivity.
		assertEquals(UpdateNotificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The picture
		main = OpenMain(Saved(notification.actions[1].actionIntent));
		Intent preview = shadowOf(main).getNextStartedActivity();
		assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
		// The preview gets the path of the sender's downloaded photo and the sender's user name.
		assertEquals(Helper.GetResponseSelfMePhotoFilePath(context, sender), preview.getStringExtra("ImagePreviewPath"));
		assertEquals(sender, preview.getStringExtra("ImagePreviewUserName"));
	}

	@Test
	public void ALikeBackTheServerRefusesIsKeptToSendAgain() throws Exception {
		String sender = NewUserWithPhoto();
		Notification notification = PushLikeFrom(sender);
		// The account password is replaced, so the server refuses the like-back.
		AccountManager.get(context).setPassword(Helper.GetSelfMeAccount(context), "wrong");

		// Cleared so the count below covers only this like-back's toasts.
		ShadowToast.reset();
		OpenMain(Saved(notification.actions[0].actionIntent));
		Idle(() -> context.getString(R.string.update_notification_notification_like_not_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(context.getString(R.string.update_notification_notification_like_not_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		// The refused like is kept under "UnsentLikes" as the sender's number, a space and the
		// update type.
		assertEquals(Collections.singleton(sender + " likeFriendType2"), prefs.getStringSet("UnsentLikes", null));
	}

	@Test
	public void AddedPublicIsStoredAndNotifiedAndFollowBackFollows() throws Exception {
		String follower = NewUserWithPhoto();
		Deliver(Push("addedPublic", follower, "Public Pat"));
		Notification notification = AwaitNotification();
		assertEquals("addedPublic", DatabaseManager.getInstance().GetSelfMeContactUpdateList().get(0).GetUpdatesHash().get(SelfMeContactUpdate.UPDATE_CATEGORY));
		assertEquals("Public Pat", notification.extras.getString(Notification.EXTRA_TITLE));

		// Follow back: confirm, then SyncASAPAsyncTask adds the contact and its sync pass follows him
		OpenMain(Saved(notification.actions[0].actionIntent));
		// Follow back first asks for confirmation in a dialog naming the follower.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Public Pat"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the contact is stored and the numbers queued for an immediate sync are used
		// up.
		Idle(() -> DatabaseManager.getInstance().GetSelfMeContact(follower) != null && Helper.GetSearchNumbersToSyncASAPHash(context, prefs).isEmpty());
		// GetContactIDByNumber gives something other than "-1", so the contact was added to the
		// phone's contacts.
		assertFalse("-1".equals(ContactsHelper.GetContactIDByNumber(context, follower)));
		assertNotNull(DatabaseManager.getInstance().GetSelfMeContact(follower));
		// The follow-back notification is gone; the pass notified the new friend
		assertEquals(1, Notifications().size());
		assertEquals(context.getString(R.string.you_are_now_following), Notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void AddedFriendAndTickleStartASyncPass() throws Exception {
		// addedFriend from a phone contact who is a user: his number is synced at once
		String friend = NewUserWithPhoto();
		ContactsProviderStandIn.AddPhoneContact(context, "Erin Friend", friend);
		// An addedFriend push for a phone contact who is a user syncs that number.
		Deliver(Push("addedFriend", friend, "Erin"));
		Idle(() -> DatabaseManager.getInstance().GetSelfMeContact(friend) != null);
		assertNotNull(DatabaseManager.getInstance().GetSelfMeContact(friend));

		// tickle: a pass finds the phone contact who is a user since
		String other = NewUserWithPhoto();
		ContactsProviderStandIn.AddPhoneContact(context, "Finn Other", other);
		// A tickle carries no user or display name, only the type.
		Deliver(Push("tickle", null, null));
		Idle(() -> DatabaseManager.getInstance().GetSelfMeContact(other) != null);
		assertNotNull(DatabaseManager.getInstance().GetSelfMeContact(other));
	}

	@Test
	public void ASyncPassNotifiesNewFriendsAndNewPicturesAndTheNotificationOpensTheirList() throws Exception {
		String friend = NewUserWithPhoto();
		ContactsProviderStandIn.AddPhoneContact(context, "Dana Friend", friend);
		// The sync helper is run directly on the test thread, so its notifications exist as soon
		// as run returns.
		SyncAdapterHelper syncAdapterHelper = new SyncAdapterHelper();
		syncAdapterHelper.Init(context, null, false, false);
		syncAdapterHelper.run();

		assertEquals(1, Notifications().size());
		Notification notification = Notifications().get(0);
		assertEquals("Dana Friend", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(context.getString(R.string.you_are_now_following), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// A new picture of the friend: one more notification on the next pass, none again for the first
		TestHost.UploadPicture(context, friend, passwords.get(friend), Color.TRANSPARENT);
		syncAdapterHelper.run();
		// The second pass adds only the picture notification; the follow notification is not
		// repeated.
		assertEquals(2, Notifications().size());

		Intent open = Saved(notification.contentIntent);
		assertEquals(UpdateFriendsActivity.class.getName(), open.getComponent().getClassName());
		UpdateFriendsActivity activity = Robolectric.buildActivity(UpdateFriendsActivity.class, open).setup().get();
		// A short idle lets the list load its two updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		ListView list = (ListView) activity.findViewById(R.id.listview_update_friends_list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the older follow update.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(context.getString(R.string.you_are_now_following), ((TextView) row.findViewById(R.id.textview_update_friends_listitem_updatetext_row1)).getText().toString());
		// A recycled row shows the newer picture update, not the row it was built for
		row = list.getAdapter().getView(0, row, list);
		assertEquals(context.getString(R.string.has_changed_picture), ((TextView) row.findViewById(R.id.textview_update_friends_listitem_updatetext_row2)).getText().toString());
	}
}
