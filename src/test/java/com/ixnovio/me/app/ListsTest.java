/*
 * Robolectric tests that drive the app's list screens against a server started once for the class:
 * the public "who else" list, the likes notification list, the picture preview with its like
 * buttons, and the follow-me link screen. Before each test, SetUpPhone points the shared static
 * context and preferences at the app and resets its database; SignInNewUser then gives the phone a
 * fresh user and account, and must run before any helper that reads ownNumber or ownPassword.
 * Other users are signed up, synced and made to send likes directly through SelfMeTransport, as if
 * from other phones. Screens are built with Robolectric, background work is awaited with
 * IdleUntil, and results are read from views, shadows, the app's database and the server's sync
 * responses.
 */
package com.ixnovio.me.app;

import static com.ixnovio.me.app.TestHost.IdleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.ContactsHelper;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.RequestContactObject;
import com.ixnovio.me.app.common.RequestObject;
import com.ixnovio.me.app.common.ResponseObject;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.friends.FriendsActivity;
import com.ixnovio.me.app.notification.UpdateNotificationActivity;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate.UpdateTypeEnum;
import com.ixnovio.me.app.syncadapter.SyncAdapterHelper;
import com.ixnovio.me.host.ContactsProviderStandIn;
import com.ixnovio.me.host.ReplacementServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The list screens (who else, notifications, preview and like, follow-me link) against the replacement server.
 * The helpers are shared with FriendsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest
{
	/**
	 * SignInNewUser adds the account under this type, and tests that break the password look the
	 * account up again under the same type.
	 */
	static final String APP_ACCOUNT_TYPE = "com.ixnovio.me.app";
	/**
	 * Counter behind NewNumber. getAndIncrement hands out each value once per run, so users stay
	 * distinct on a server that keeps its users from test to test.
	 */
	private static final AtomicInteger nextNumber = new AtomicInteger(30000000);
	/**
	 * Started in StartServer and stopped in StopServer, so users signed up by one test still exist
	 * on it in the next.
	 */
	static ReplacementServer server;

	/**
	 * Static so the static helpers can reach them; SetUpPhone sets context and prefs before each
	 * test, and SignInNewUser sets ownNumber and ownPassword.
	 */
	static Context context;
	static SharedPreferences prefs;
	static String ownNumber;
	static String ownPassword;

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
		SetUpPhone();
	}

	static void SetUpPhone() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// The preference file the app itself reads and writes; tests check keys such as
		// "UnsentLikes" in it, and WaitForSyncASAP polls it through Helper.
		prefs = context.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
		ContactsProviderStandIn.Register();
		// The SIM country is Germany, to match the German national numbers that NewNumber makes.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
		// Each test starts with an empty local database, so no contacts or updates from an earlier
		// test show up in the lists.
		TestHost.ResetDatabase();
	}

	/** A new German mobile number as the phone's contacts app shows it. */
	static String NewNumber()
	{
		// With the counter at 30000000 this returns "0151 30000000", and the next call returns
		// "0151 30000001".
		return "0151 " + nextNumber.getAndIncrement();
	}

	static String E164(String number)
	{
		// Precondition: the number starts with the trunk digit 0. The 0 and the spaces are dropped
		// and +49 is put in front, so "0151 30000000" becomes "+4915130000000".
		return "+49" + number.substring(1).replace(" ", "");
	}

	/** Signs the number up on another phone, with a name, public or not, and a one-colour picture; returns the password. */
	static String SignUp(String number, String name, boolean isGlobal, int color) throws Exception
	{
		// Sign-up comes first because the name, public flag and picture calls all need the
		// password it returns.
		String password = TestHost.SignUp(server, context, E164(number), null);
		SelfMeTransport.GetFollowMeLink(context, null, E164(number), password, name, true, isGlobal, null);
		TestHost.UploadPicture(context, E164(number), password, color);
		return password;
	}

	/** The phone's own user, signed up, with the app's account. */
	static void SignInNewUser() throws Exception
	{
		ownNumber = NewNumber();
		ownPassword = TestHost.SignUp(server, context, E164(ownNumber), null);
		// The account is named by the E.164 number and holds the password, so the screens under
		// test sign in with these credentials; setting a wrong password on it makes their server
		// calls fail.
		AccountManager.get(context).addAccountExplicitly(new Account(E164(ownNumber), APP_ACCOUNT_TYPE), ownPassword, null);
	}

	/**
	 * Syncs as another phone that has one contact holding the given numbers, using its own
	 * "OtherPhone" preferences so the phone under test's state is untouched. With numbers, the
	 * other user comes to follow them; with none, the sync only reads back the user's own data.
	 */
	static ResponseObject OtherPhoneSync(String number, String password, String... numbers) throws Exception
	{
		RequestObject request = new RequestObject();
		request.contacts = new ArrayList<RequestContactObject>();
		request.contacts.add(new RequestContactObject());
		for (String searchNumber : numbers)
			request.contacts.get(0).searchNumbers.add(E164(searchNumber));
		return SelfMeTransport.SendSyncRequest(context, null, context.getSharedPreferences("OtherPhone", Context.MODE_PRIVATE), E164(number), password, request);
	}

	/** The user's likes of each type on the server, as his own phone's sync gets them. */
	static List<Integer> ServerLikes(String number, String password) throws Exception
	{
		ResponseObject response = OtherPhoneSync(number, password);
		// The list is ordered by type, so [1, 1, 0] means one like of type 1, one of type 2 and
		// none of type 3.
		return Arrays.asList(response.likesType1, response.likesType2, response.likesType3);
	}

	static void RunPass()
	{
		SyncAdapterHelper syncAdapterHelper = new SyncAdapterHelper();
		syncAdapterHelper.Init(context, null, false, false);
		// run() is called directly, so the whole pass finishes on the test thread before this
		// returns.
		syncAdapterHelper.run();
	}

	static String Text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the view with this id in each row shown. */
	static List<String> Texts(ListView list, int id)
	{
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	static void Click(ListView list, int row, int id)
	{
		// row counts the rows currently laid out (getChildAt), not the adapter position, so after
		// a search it counts within the filtered rows.
		list.getChildAt(row).findViewById(id).performClick();
	}

	/** OK in the latest confirmation. */
	static void Confirm()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The title of SyncASAPAsyncTask's outcome dialog when it is showing. */
	static String OutcomeTitle()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown yet, when it is hidden, or when it has no title view,
		// so IdleUntil can poll this before the dialog appears.
		TextView title = (dialog == null || !dialog.isShowing()) ? null : (TextView) dialog.findViewById(R.id.dialog_textview_title);
		return (title == null) ? null : title.getText().toString();
	}

	/** Waits for the sync pass that Helper.SyncContactList started. */
	static void WaitForSyncASAP() throws Exception
	{
		// Polls until the app's set of numbers waiting for an immediate sync is empty.
		IdleUntil(() -> Helper.GetSearchNumbersToSyncASAPHash(context, prefs).isEmpty());
	}

	static void AssertNear(int expected, int actual)
	{
		// Passes when each of red, green and blue differs by less than 40, and alpha is ignored.
		// For example, expected 0xFFFF0000 and actual 0xFFE01010 differ by 31, 16 and 16, so they
		// pass; the failure message shows both colours in hex.
		assertTrue(String.format("#%08x near #%08x", actual, expected), Math.abs(Color.red(expected) - Color.red(actual)) < 40
			&& Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	private GlobalListActivity StartWhoElse()
	{
		// As MainActivity's "who else" link starts it
		Intent intent = new Intent(context, GlobalListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// setup() takes the activity through create, start and resume, so the list load has begun
		// by the time this returns.
		return Robolectric.buildActivity(GlobalListActivity.class, intent).setup().get();
	}

	@Test
	public void WhoElseListsPublicUsersByFollowersAndFollowsOne() throws Exception
	{
		SignInNewUser();
		String anna = NewNumber(), bert = NewNumber(), carl = NewNumber(), fan1 = NewNumber(), fan2 = NewNumber();
		SignUp(anna, "Anna Public", true, Color.RED);
		SignUp(bert, "Bert Public", true, Color.GREEN);
		SignUp(carl, "Carl Public", true, Color.BLUE);
		// Fan One follows Bert and Carl and Fan Two follows only Bert. That gives Bert 2
		// followers, Carl 1 and Anna 0, the order the list must show. The fans are not public, so
		// they are not listed.
		OtherPhoneSync(fan1, SignUp(fan1, "Fan One", false, Color.GRAY), bert, carl);
		OtherPhoneSync(fan2, SignUp(fan2, "Fan Two", false, Color.GRAY), bert);

		GlobalListActivity activity = StartWhoElse();
		ListView list = (ListView) activity.findViewById(R.id.listview_globals_list);
		IdleUntil(() -> list.getChildCount() == 3);
		assertEquals(Arrays.asList("Bert Public", "Carl Public", "Anna Public"), Texts(list, R.id.textview_globals_listitem));
		assertEquals("People: 3", Text(activity, R.id.textview_globals_list_number));

		// Search by name start; a new query with as many matches shows its own rows
		EditText search = (EditText) activity.findViewById(R.id.globals_list_search_edittext);
		// "b" and then "C" each match one name by its first letter, in either case. Each query
		// shows a single row, so only the row contents show whether the new search ran.
		search.setText("b");
		IdleUntil(() -> Texts(list, R.id.textview_globals_listitem).equals(Collections.singletonList("Bert Public")));
		search.setText("C");
		IdleUntil(() -> Texts(list, R.id.textview_globals_listitem).equals(Collections.singletonList("Carl Public")));

		// The thumbnail opens the preview with the follow link
		Click(list, 0, R.id.imageview_globals_listitem_thumbnail);
		// The thumbnail tap only starts the preview; the test builds it from the intent it sent.
		Intent previewIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(E164(carl), previewIntent.getStringExtra("ImagePreviewUserName"));
		ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, previewIntent).setup().get();
		assertEquals(View.VISIBLE, preview.findViewById(R.id.imagepreview_textview_global_follow).getVisibility());

		// Follow, confirmed: Carl (the row searched for) is added and followed, and his row goes
		Click(list, 0, R.id.textview_globals_listitem_follow);
		Confirm();
		IdleUntil(() -> "Carl Public added".equals(OutcomeTitle()));
		// The follow adds Carl through a sync pass, and his row in the local database exists only
		// after that pass.
		WaitForSyncASAP();
		assertNotNull(DatabaseManager.getInstance().GetSelfMeContact(E164(carl)));
		IdleUntil(() -> list.getChildCount() == 2);
		assertEquals(Arrays.asList("Bert Public", "Anna Public"), Texts(list, R.id.textview_globals_listitem));
		assertEquals("People: 2", Text(activity, R.id.textview_globals_list_number));

		// A list handed to the adapter is shown, and searched once the search text changes
		activity.mGlobalListAdapter.UpdateItemList(new ArrayList<ContactObject>(activity.mGlobalList.subList(1, 2)));
		IdleUntil(() -> Texts(list, R.id.textview_globals_listitem).equals(Collections.singletonList("Anna Public")));
		// Clearing the search text runs the search over the list the adapter was given, so Anna
		// alone stays rather than the full list coming back.
		search.setText("");
		IdleUntil(() -> Texts(list, R.id.textview_globals_listitem).equals(Collections.singletonList("Anna Public")));
	}

	@Test
	public void WhoElseOpenedAgainGetsANewPictureThoughTheScreenWentOffWhileLoading() throws Exception
	{
		SignInNewUser();
		String dora = NewNumber();
		String password = SignUp(dora, "Dora Public", true, Color.RED);
		// Where the app stores Dora's downloaded picture; the checks below read the file there.
		File photo = new File(Helper.GetResponseSelfMePhotoFilePath(context, E164(dora)));
		StartWhoElse();
		// The first opening downloads the red picture; the green upload after it gives the next
		// opening a newer one to fetch.
		IdleUntil(() -> IsPicture(photo, Color.RED));
		TestHost.UploadPicture(context, E164(dora), password, Color.GREEN);

		// Opened again: while the list loads, the search text comes back (a rotation) and the screen goes off and on
		ListView list;
		synchronized (server)
		{
			ActivityController<GlobalListActivity> controller = Robolectric.buildActivity(GlobalListActivity.class,
				new Intent(context, GlobalListActivity.class)).setup();
			((EditText) controller.get().findViewById(R.id.globals_list_search_edittext)).setText("Dora");
			// pause then resume is the screen going off and on while the list loads.
			controller.pause().resume();
			list = (ListView) controller.get().findViewById(R.id.listview_globals_list);
		}
		IdleUntil(() -> Texts(list, R.id.textview_globals_listitem).contains("Dora Public"));
		// The file is replaced by the new green picture, not left red.
		IdleUntil(() -> IsPicture(photo, Color.GREEN));
		server.BlockUser(E164(dora), true);
	}

	private static boolean IsPicture(File file, int color)
	{
		// decodeFile gives null while the file is missing or cannot be decoded, so this returns
		// false and IdleUntil keeps polling.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		return bitmap != null && PictureTest.IsPicture(bitmap, color, color);
	}

	@Test
	public void WhoElseSaysSoWhenTheListCannotBeLoaded() throws Exception
	{
		SignInNewUser();
		// With a wrong password on the account, the request for the public list fails.
		AccountManager.get(context).setPassword(new Account(E164(ownNumber), APP_ACCOUNT_TYPE), "wrong");

		GlobalListActivity activity = StartWhoElse();
		IdleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.error_get_globals), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// On failure the empty-list text is shown and the progress indicator is hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_globals_empty).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.globals_progress).getVisibility());
	}

	@Test
	public void NotificationsListTheLikesReceivedNewestFirst() throws Exception
	{
		SignInNewUser();
		String[] names = {"Lia One", "Lia Two", "Lia Three"};
		String[] likers = new String[3];
		// Liker i sends like type i + 1, so Lia One sends type 1, Lia Two type 2 and Lia Three
		// type 3. Each liker is also a phone contact, which lets a row open a contact card.
		for (int i = 0; i < 3; i++)
		{
			likers[i] = NewNumber();
			String password = SignUp(likers[i], names[i], false, Color.RED);
			ContactsProviderStandIn.AddPhoneContact(context, names[i], likers[i]);
			SelfMeTransport.SendLikeType(context, null, E164(likers[i]), password, E164(ownNumber), UpdateTypeEnum.valueOf("likeFriendType" + (i + 1)), null);
			// Sleeps 5 ms so each like is later than the one before it, which makes the
			// newest-first order checked below well defined.
			Thread.sleep(5);
		}
		// The sync pass brings the received likes into the local database, where the notification
		// screen reads them.
		RunPass();

		// As MainActivity's drawer row 1 starts it
		Intent intent = new Intent(context, UpdateNotificationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ActivityController<UpdateNotificationActivity> controller = Robolectric.buildActivity(UpdateNotificationActivity.class, intent).setup();
		UpdateNotificationActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.listview_update_notification_list);
		IdleUntil(() -> list.getChildCount() == 3);
		// Newest first: Lia Three's type 3 like is row 0 and Lia One's type 1 like is row 2. The
		// phrases and icon colours below follow the same row order.
		assertEquals(Arrays.asList("Lia Three", "Lia Two", "Lia One"), Texts(list, R.id.textview_update_notification_listitem_updatetext_row1));
		assertEquals(Arrays.asList("thinks you are hot", "thinks you are hilarious", "thinks you are chill"),
			Texts(list, R.id.textview_update_notification_listitem_updatetext_row2));
		int[] iconColors = {R.color.sm_darkorange, R.color.sm_orange, R.color.sm_blue};
		for (int i = 0; i < 3; i++)
		{
			ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.imageview_update_notification_listitem_liketype);
			assertEquals(context.getColor(iconColors[i]), ((GradientDrawable) icon.getDrawable()).getColor().getDefaultColor());
		}

		// The text opens the contact card, the thumbnail the preview
		Click(list, 0, R.id.linearlayout_listitem_content);
		Intent card = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, card.getAction());
		assertEquals("content://com.android.contacts/contacts/" + ContactsHelper.GetContactIDByNumber(context, likers[2]), card.getDataString());
		Click(list, 1, R.id.imageview_update_notification_listitem_thumbnail);
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(E164(likers[1]), preview.getStringExtra("ImagePreviewUserName"));

		// Seen on pause
		assertEquals(3, NewLikeRows());
		controller.pause();
		assertEquals(0, NewLikeRows());

		// A like arriving later shows at the top when the screen is brought up again
		controller.resume();
		String later = NewNumber();
		String password = SignUp(later, "Lia Four", false, Color.RED);
		ContactsProviderStandIn.AddPhoneContact(context, "Lia Four", later);
		SelfMeTransport.SendLikeType(context, null, E164(later), password, E164(ownNumber), UpdateTypeEnum.likeFriendType2, null);
		RunPass();
		// A new intent delivered to the running screen, as the CLEAR_TOP intent does when the
		// screen is brought up again, reloads the list with the fourth like at the top.
		controller.newIntent(intent);
		IdleUntil(() -> list.getChildCount() == 4);
		assertEquals(Arrays.asList("Lia Four", "Lia Three", "Lia Two", "Lia One"), Texts(list, R.id.textview_update_notification_listitem_updatetext_row1));
	}

	private static int NewLikeRows()
	{
		int count = 0;
		// Counts updates that are still new and whose category starts with "likeFriendType". The
		// category is cast to String, so every update is expected to carry one.
		for (SelfMeContactUpdate update : DatabaseManager.getInstance().GetSelfMeContactUpdateList())
			if (update.IsNew() && ((String) update.GetUpdatesHash().get(SelfMeContactUpdate.UPDATE_CATEGORY)).startsWith("likeFriendType"))
				count++;
		return count;
	}

	@Test
	public void APreviewShowsThePictureAndCountsAndSendsOneLike() throws Exception
	{
		SignInNewUser();
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
		int[] buttons = {R.id.imagepreview_linearlayout_liketype1, R.id.imagepreview_linearlayout_liketype2, R.id.imagepreview_linearlayout_liketype3};
		String[] friends = new String[3], passwords = new String[3];
		for (int i = 0; i < 3; i++)
		{
			friends[i] = NewNumber();
			passwords[i] = SignUp(friends[i], "Friend " + i, false, colors[i]);
			ContactsProviderStandIn.AddPhoneContact(context, "Friend " + i, friends[i]);
		}
		String other = NewNumber();
		// Another user likes Friend 0 with type 2 before the pass, so Friend 0's preview shows 0,
		// 1 and 0 likes while the others show zeros.
		SelfMeTransport.SendLikeType(context, null, E164(other), SignUp(other, "Other", false, Color.GRAY), E164(friends[0]), UpdateTypeEnum.likeFriendType2, null);
		RunPass();

		// From the thumbnails of the Following tab
		FriendsActivity friendsActivity = FriendsTest.StartFriends();
		ListView list = (ListView) friendsActivity.findViewById(R.id.listview_friends_tab_following);
		IdleUntil(() -> list.getChildCount() == 3);
		// The Following tab lists the three friends in name order, so row i is Friend i with
		// picture colour colors[i].
		assertEquals(Arrays.asList("Friend 0", "Friend 1", "Friend 2"), Texts(list, R.id.textview_friends_following_listitem));
		for (int i = 0; i < 3; i++)
		{
			Click(list, i, R.id.imageview_friends_following_listitem_thumbnail);
			ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, shadowOf(friendsActivity).getNextStartedActivity()).setup().get();
			Bitmap picture = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imagepreview_touchimage)).getDrawable()).getBitmap();
			// The centre pixel of the picture shown must be close to the colour that friend
			// uploaded.
			AssertNear(colors[i], picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
			assertEquals(Arrays.asList("0", (i == 0) ? "1" : "0", "0"), Arrays.asList(Text(preview, R.id.imagepreview_textview_liketype1_likes),
				Text(preview, R.id.imagepreview_textview_liketype2_likes), Text(preview, R.id.imagepreview_textview_liketype3_likes)));

			// A like of type i+1; the other buttons then send nothing
			assertEquals(View.VISIBLE, preview.findViewById(R.id.imagepreview_linearlayout_like).getVisibility());
			preview.findViewById(buttons[i]).performClick();
			// Toasts are not reset between rounds, so after round i exactly i + 1 have been shown.
			// An extra toast from the other buttons would break the next round's exact count.
			final int toasts = i + 1;
			IdleUntil(() -> ShadowToast.shownToastCount() == toasts);
			assertEquals(preview.getString(R.string.update_notification_notification_like_sent), ShadowToast.getTextOfLatestToast());
			for (int button : buttons)
				if (button != buttons[i])
					preview.findViewById(button).performClick();
		}
		// Friend 0 has his own phone's type 1 like plus the other user's type 2, which gives [1,
		// 1, 0]. Friends 1 and 2 have just one like each, of types 2 and 3.
		assertEquals(Arrays.asList(1, 1, 0), ServerLikes(friends[0], passwords[0]));
		assertEquals(Arrays.asList(0, 1, 0), ServerLikes(friends[1], passwords[1]));
		assertEquals(Arrays.asList(0, 0, 1), ServerLikes(friends[2], passwords[2]));

		// Liked once: the next preview has no like bar
		Click(list, 0, R.id.imageview_friends_following_listitem_thumbnail);
		ImagePreviewActivity again = Robolectric.buildActivity(ImagePreviewActivity.class, shadowOf(friendsActivity).getNextStartedActivity()).setup().get();
		// A user already liked from this phone gets a preview without the like buttons.
		assertEquals(View.GONE, again.findViewById(R.id.imagepreview_linearlayout_like).getVisibility());
	}

	@Test
	public void ALikeThatCannotBeSentIsQueued() throws Exception
	{
		SignInNewUser();
		String friend = NewNumber();
		String password = SignUp(friend, "Friend", false, Color.RED);
		ContactsProviderStandIn.AddPhoneContact(context, "Friend", friend);
		// The pass puts the friend into the local database, where DidLike is read below.
		RunPass();
		AccountManager.get(context).setPassword(new Account(E164(ownNumber), APP_ACCOUNT_TYPE), "wrong");

		ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, PreviewIntent(friend)).setup().get();
		preview.findViewById(R.id.imagepreview_linearlayout_liketype3).performClick();
		IdleUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(preview.getString(R.string.update_notification_notification_like_not_sent), ShadowToast.getTextOfLatestToast());
		// The failed like is kept in "UnsentLikes" as "<E.164 number> likeFriendType3", and
		// DidLike stays false so the like can still be sent later.
		assertEquals(Collections.singleton(E164(friend) + " likeFriendType3"), prefs.getStringSet("UnsentLikes", null));
		assertFalse(DatabaseManager.getInstance().GetSelfMeContact(E164(friend)).DidLike);
		assertEquals(Arrays.asList(0, 0, 0), ServerLikes(friend, password));
	}

	@Test
	public void AFollowMeLinkIsCreatedShownAndShared() throws Exception
	{
		SignInNewUser();
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent(context, ShareActivity.class)).setup().get();
		// The create button on the share screen only starts the link screen; the test builds that
		// screen from the intent it sent.
		share.findViewById(R.id.share_button_create_followme_link).performClick();
		Intent linkIntent = shadowOf(share).getNextStartedActivity();
		FollowMeLinkActivity activity = Robolectric.buildActivity(FollowMeLinkActivity.class, linkIntent).setup().get();
		EditText nickname = (EditText) activity.findViewById(R.id.followme_edittext_nickname);
		Switch global = (Switch) activity.findViewById(R.id.followme_switch_make_global);
		Switch includeNumber = (Switch) activity.findViewById(R.id.followme_switch_include_number);
		View create = activity.findViewById(R.id.share_button_create_followme_link);
		View createDisabled = activity.findViewById(R.id.share_button_create_followme_link_disabled);

		// No nickname: only the disabled button; a link that is not public always includes the number
		assertEquals(View.GONE, create.getVisibility());
		assertEquals(View.VISIBLE, createDisabled.getVisibility());
		assertTrue(includeNumber.isChecked());
		assertFalse(includeNumber.isEnabled());
		nickname.setText("Max Muster");
		assertEquals(View.VISIBLE, create.getVisibility());
		assertEquals(View.GONE, createDisabled.getVisibility());
		// Public: the number may be left out, and is at first
		global.setChecked(true);
		assertTrue(includeNumber.isEnabled());
		assertFalse(includeNumber.isChecked());

		create.performClick();
		// After a successful create the screen finishes with RESULT_OK.
		IdleUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String link = Helper.GetShareFollowMeLink(prefs);
		// The nickname's space becomes an underscore and the number loses its "+", so
		// "+4915130000005" gives ".../Max_Muster/4915130000005".
		assertEquals("http://followme.example/Max_Muster/" + E164(ownNumber).substring(1), link);
		String other = NewNumber();
		boolean isPublic = false;
		// Another user fetches the public list; the own user must appear in it with the nickname,
		// showing the link was made public.
		for (ContactObject contact : SelfMeTransport.GetPublicList(context, null, E164(other), SignUp(other, "Other", false, Color.GRAY), null))
			isPublic |= E164(ownNumber).equals(contact.userNumber) && "Max Muster".equals(contact.displayName);
		assertTrue(isPublic);

		// Shown underlined in the share screen; tapping it shares its text
		shadowOf(share).receiveResult(linkIntent, Activity.RESULT_OK, null);
		TextView linkView = (TextView) share.findViewById(R.id.share_textview_followme_link);
		assertEquals(link, linkView.getText().toString());
		assertEquals(1, ((Spanned) linkView.getText()).getSpans(0, link.length(), UnderlineSpan.class).length);
		assertEquals(View.GONE, share.findViewById(R.id.share_button_create_followme_link).getVisibility());
		linkView.performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a SEND intent whose text is the link itself.
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void APreviewBroughtUpForAnotherFriendSendsHisLike() throws Exception
	{
		SignInNewUser();
		String[] friends = {NewNumber(), NewNumber()}, passwords = new String[2];
		for (int i = 0; i < 2; i++)
		{
			passwords[i] = SignUp(friends[i], "Friend " + i, false, Color.RED);
			ContactsProviderStandIn.AddPhoneContact(context, "Friend " + i, friends[i]);
		}
		RunPass();
		ActivityController<ImagePreviewActivity> controller = Robolectric.buildActivity(ImagePreviewActivity.class, PreviewIntent(friends[0])).setup();
		// Friend 0 is liked first, so the preview now belongs to a user already liked.
		controller.get().findViewById(R.id.imagepreview_linearlayout_liketype1).performClick();
		IdleUntil(() -> ShadowToast.shownToastCount() == 1);

		// The preview is brought up again for the second friend, not liked yet: each like button sends his like
		controller.newIntent(PreviewIntent(friends[1]));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.imagepreview_linearlayout_like).getVisibility());
		controller.get().findViewById(R.id.imagepreview_linearlayout_liketype2).performClick();
		IdleUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(controller.get().getString(R.string.update_notification_notification_like_sent), ShadowToast.getTextOfLatestToast());
		// Only Friend 1 gets the type 2 like; it is not sent for Friend 0.
		assertEquals(Arrays.asList(0, 1, 0), ServerLikes(friends[1], passwords[1]));
	}

	/** The intent a thumbnail of a followed user builds. */
	private static Intent PreviewIntent(String number) throws Exception
	{
		// The preview reads the picture path and the user's E.164 number from these two extras.
		return new Intent(context, ImagePreviewActivity.class).setAction(Intent.ACTION_VIEW).setType("ImagePreviewPath")
			.putExtra("ImagePreviewPath", Helper.GetResponseSelfMePhotoFilePath(context, E164(number))).putExtra("ImagePreviewUserName", E164(number));
	}
}
