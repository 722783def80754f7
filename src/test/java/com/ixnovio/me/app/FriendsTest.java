/*
 * Tests the friends screen's followers and following tabs under Robolectric, against a server
 * started once per class, with the phone set up again before each test through ListsTest's
 * helpers. Each test signs in a new user, creates other users and phone contacts, opens
 * FriendsActivity, and waits with IdleUntil for the lists to fill before acting. Checks cover row
 * labels, the count texts, server and database state after confirmed actions, recycled rows during
 * searches, tabs whose views or screen are rebuilt, and loads that finish after the screen is
 * destroyed.
 */
package com.ixnovio.me.app;

import static com.ixnovio.me.app.ListsTest.Click;
import static com.ixnovio.me.app.ListsTest.Confirm;
import static com.ixnovio.me.app.ListsTest.E164;
import static com.ixnovio.me.app.ListsTest.NewNumber;
import static com.ixnovio.me.app.ListsTest.SignUp;
import static com.ixnovio.me.app.ListsTest.Text;
import static com.ixnovio.me.app.ListsTest.Texts;
import static com.ixnovio.me.app.TestHost.IdleUntil;
import static com.ixnovio.me.app.ListsTest.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.ContactsHelper;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.friends.FriendsActivity;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.host.ContactsProviderStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The friends screen's two tabs against the replacement server (helpers in ListsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest
{
	@BeforeClass
	public static void StartServer() throws Exception
	{
		ListsTest.StartServer();
	}

	@AfterClass
	public static void StopServer()
	{
		ListsTest.StopServer();
	}

	@Before
	public void SetUp() throws Exception
	{
		ListsTest.SetUpPhone();
	}

	/** As MainActivity's drawer row 0 starts it. */
	static FriendsActivity StartFriends()
	{
		Intent intent = new Intent(context, FriendsActivity.class);
		// The activity is started with the same flag the drawer uses, and setup creates, starts
		// and resumes it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
	}

	/** The blocked flag of each of the own user's followers on the server. */
	private static List<Integer> ServerBlocked() throws Exception
	{
		List<Integer> blocked = new ArrayList<Integer>();
		// Asks the server for the own user's followers with the own credentials, using the own
		// number in E164 form; the flags come back in the server's order, which the asserts
		// compare against the rows.
		for (ContactObject follower : SelfMeTransport.GetFollowersList(context, null, E164(ListsTest.ownNumber), ListsTest.ownPassword, null))
			blocked.add(follower.blocked);
		return blocked;
	}

	@Test
	public void FollowersAreListedAndBlockedOrUnblocked() throws Exception
	{
		ListsTest.SignInNewUser();
		List<String> names = Arrays.asList("Olga Fan", "Paul Fan", "Quinn Fan");
		for (String name : names)
		{
			String number = NewNumber();
			// Each new user signs up and syncs a phone that holds the own number, which makes them
			// one of the own user's followers.
			ListsTest.OtherPhoneSync(number, SignUp(number, name, false, Color.RED), ListsTest.ownNumber);
		}

		FriendsActivity activity = StartFriends();
		ListView list = (ListView) activity.findViewById(R.id.listview_friends_tab_followers);
		// Three rows means all three followers have loaded.
		IdleUntil(() -> list.getChildCount() == 3);
		assertEquals(names, Texts(list, R.id.textview_friends_followers_listitem));
		assertEquals(Arrays.asList("Block", "Block", "Block"), Texts(list, R.id.textview_friends_followers_listitem_block));
		// The count text covers the followers who are not blocked.
		assertEquals("Followers: 3", Text(activity, R.id.textview_friends_tab_number_followers));

		// Block, confirmed: blocked on the server, the row offers Unblock, the count drops
		Click(list, 0, R.id.textview_friends_followers_listitem_block);
		Confirm();
		IdleUntil(() -> "Unblock".equals(Texts(list, R.id.textview_friends_followers_listitem_block).get(0)));
		assertEquals(Arrays.asList("Unblock", "Block", "Block"), Texts(list, R.id.textview_friends_followers_listitem_block));
		// The blocked follower stays listed but leaves the count, so it falls from 3 to 2.
		assertEquals("Followers: 2", Text(activity, R.id.textview_friends_tab_number_followers));
		// Only the first follower is blocked on the server: flags 1, 0, 0.
		assertEquals(Arrays.asList(1, 0, 0), ServerBlocked());

		// A search shows Paul in Olga's recycled row: he can still be blocked
		EditText search = (EditText) activity.findViewById(R.id.friends_tab_followers_search_edittext);
		// Typing p leaves only Paul Fan, shown in the row view that held Olga, so his Block label
		// must come from his own data and not from the view's earlier Unblock.
		search.setText("p");
		IdleUntil(() -> Texts(list, R.id.textview_friends_followers_listitem).equals(Collections.singletonList("Paul Fan")));
		assertEquals(Collections.singletonList("Block"), Texts(list, R.id.textview_friends_followers_listitem_block));

		// Unblock
		search.setText("");
		// With the search cleared all three rows return, and the first row is Olga's again,
		// showing Unblock.
		IdleUntil(() -> list.getChildCount() == 3);
		Click(list, 0, R.id.textview_friends_followers_listitem_block);
		Confirm();
		IdleUntil(() -> "Block".equals(Texts(list, R.id.textview_friends_followers_listitem_block).get(0)));
		assertEquals("Followers: 3", Text(activity, R.id.textview_friends_tab_number_followers));
		// After the unblock no follower is blocked on the server, and the count is back to 3.
		assertEquals(Arrays.asList(0, 0, 0), ServerBlocked());
	}

	@Test
	public void FollowingListsTheFollowedAndUnfollowsAndFollowsAgain() throws Exception
	{
		ListsTest.SignInNewUser();
		// Gina and Hugo only sign up; adding them as phone contacts and running a sync pass puts
		// them in the following list.
		String gina = NewNumber(), hugo = NewNumber();
		SignUp(gina, "Gina", false, Color.RED);
		SignUp(hugo, "Hugo", false, Color.BLUE);
		ContactsProviderStandIn.AddPhoneContact(context, "Gina Friend", gina);
		ContactsProviderStandIn.AddPhoneContact(context, "Hugo Friend", hugo);
		ListsTest.RunPass();
		// Used only to check whether the app's own contact exists for a number.
		ContactsHelper contactsHelper = new ContactsHelper(context, null, new Handler(Looper.getMainLooper()), ListsTest.prefs);

		FriendsActivity activity = StartFriends();
		ListView list = (ListView) activity.findViewById(R.id.listview_friends_tab_following);
		IdleUntil(() -> list.getChildCount() == 2);
		// Rows show the phone contact names, such as Gina Friend, not the names given at sign-up.
		assertEquals(Arrays.asList("Gina Friend", "Hugo Friend"), Texts(list, R.id.textview_friends_following_listitem));
		assertEquals(Arrays.asList("Unfollow", "Unfollow"), Texts(list, R.id.textview_friends_following_listitem_unfollow));
		assertEquals("Following: 2", Text(activity, R.id.textview_friends_tab_number_following));

		// The name opens the contact card
		Click(list, 0, R.id.textview_friends_following_listitem);
		Intent card = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, card.getAction());
		// The card is the phone contact found by Gina's number, opened with ACTION_VIEW on the
		// contacts URI.
		assertEquals(Uri.withAppendedPath(Contacts.CONTENT_URI, ContactsHelper.GetContactIDByNumber(context, gina)), card.getData());

		// Unfollow, confirmed: flagged, the app's contact removed, the row offers Follow and opens no card
		Click(list, 0, R.id.textview_friends_following_listitem_unfollow);
		Confirm();
		IdleUntil(() -> "Follow".equals(Texts(list, R.id.textview_friends_following_listitem_unfollow).get(0)));
		assertEquals(Arrays.asList("Follow", "Unfollow"), Texts(list, R.id.textview_friends_following_listitem_unfollow));
		// The unfollowed contact stays listed but leaves the count, so it goes from 2 to 1.
		assertEquals("Following: 1", Text(activity, R.id.textview_friends_tab_number_following));
		// The local record, looked up by the E164 number, stores the unfollow flag as 1.
		assertEquals(1, DatabaseManager.getInstance().GetSelfMeContact(E164(gina)).ContactData.unfollow);
		assertFalse(contactsHelper.DoesProfileContactExist(E164(gina)));

		// Searches show each in the other's recycled row, with its own label and name link
		EditText search = (EditText) activity.findViewById(R.id.friends_tab_following_search_edittext);
		// Each search is expected to leave a single row, with Hugo and then Gina in the same first
		// row view; the labels Unfollow and then Follow show that the row is rebound from each
		// contact's own data.
		search.setText("h");
		IdleUntil(() -> Texts(list, R.id.textview_friends_following_listitem).equals(Collections.singletonList("Hugo Friend")));
		assertEquals(Collections.singletonList("Unfollow"), Texts(list, R.id.textview_friends_following_listitem_unfollow));
		search.setText("g");
		IdleUntil(() -> Texts(list, R.id.textview_friends_following_listitem).equals(Collections.singletonList("Gina Friend")));
		assertEquals(Collections.singletonList("Follow"), Texts(list, R.id.textview_friends_following_listitem_unfollow));
		// An unfollowed contact's name opens no card, so no listener may be left over from Hugo's
		// binding of this row.
		assertFalse(list.getChildAt(0).findViewById(R.id.textview_friends_following_listitem).hasOnClickListeners());
		search.setText("");
		IdleUntil(() -> list.getChildCount() == 2);

		// Follow again, confirmed: the flag cleared, the contact added back and synced
		Click(list, 0, R.id.textview_friends_following_listitem_unfollow);
		Confirm();
		// The follow is done once the outcome dialog's title names the contact.
		IdleUntil(() -> "Gina Friend added".equals(ListsTest.OutcomeTitle()));
		assertEquals(Arrays.asList("Unfollow", "Unfollow"), Texts(list, R.id.textview_friends_following_listitem_unfollow));
		assertEquals("Following: 2", Text(activity, R.id.textview_friends_tab_number_following));
		assertEquals(0, DatabaseManager.getInstance().GetSelfMeContact(E164(gina)).ContactData.unfollow);
		// The app's own contact for Gina is checked only after the ASAP sync has been waited for.
		ListsTest.WaitForSyncASAP();
		assertTrue(contactsHelper.DoesProfileContactExist(E164(gina)));
	}

	/** The tab fragments of the friends screen, followers first. */
	private static List<Fragment> Tabs(FriendsActivity activity)
	{
		List<Fragment> tabs = new ArrayList<Fragment>();
		// Looks each tab up by the tag form android:switcher:<pager id>:<position>, which the
		// support library's FragmentPagerAdapter uses; a tab that was never added comes back as
		// null.
		for (int i = 0; i < 2; i++)
			tabs.add(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.friends_viewpager + ":" + i));
		return tabs;
	}

	@Test
	public void TheTabsListOnceWhenTheirViewsOrTheScreenAreMadeAgain() throws Exception
	{
		ListsTest.SignInNewUser();
		String fan = NewNumber(), gina = NewNumber();
		// After the pass Olga follows the own user and the own user follows Gina, so each tab gets
		// one row.
		ListsTest.OtherPhoneSync(fan, SignUp(fan, "Olga Fan", false, Color.RED), ListsTest.ownNumber);
		SignUp(gina, "Gina", false, Color.BLUE);
		ContactsProviderStandIn.AddPhoneContact(context, "Gina Friend", gina);
		ListsTest.RunPass();
		ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class, new Intent(context, FriendsActivity.class)).setup();
		// Both counts are awaited together because each tab loads separately.
		IdleUntil(() -> "Followers: 1".equals(Text(controller.get(), R.id.textview_friends_tab_number_followers))
			&& "Following: 1".equals(Text(controller.get(), R.id.textview_friends_tab_number_following)));

		// Each tab's view made again, as when paged away from and back to: the list is loaded again, not added to
		FragmentManager fragmentManager = controller.get().getSupportFragmentManager();
		for (Fragment tab : Tabs(controller.get()))
		{
			// Detaching and then attaching rebuilds each tab's view while keeping the fragment,
			// and executePendingTransactions runs each step at once, so the view is really gone
			// before it is made again.
			fragmentManager.beginTransaction().detach(tab).commit();
			fragmentManager.executePendingTransactions();
			fragmentManager.beginTransaction().attach(tab).commit();
			fragmentManager.executePendingTransactions();
		}
		// The test waits for the counts to be non-empty and then expects exactly 1, which shows
		// the reload replaced the list; a list that was added to would read 2.
		IdleUntil(() -> !Text(controller.get(), R.id.textview_friends_tab_number_followers).isEmpty()
			&& !Text(controller.get(), R.id.textview_friends_tab_number_following).isEmpty());
		assertEquals("Followers: 1", Text(controller.get(), R.id.textview_friends_tab_number_followers));
		assertEquals("Following: 1", Text(controller.get(), R.id.textview_friends_tab_number_following));

		// The screen re-created with the tabs' state, a search typed in each: the restored tabs list again
		((EditText) controller.get().findViewById(R.id.friends_tab_followers_search_edittext)).setText("o");
		((EditText) controller.get().findViewById(R.id.friends_tab_following_search_edittext)).setText("g");
		// recreate destroys and rebuilds the activity from saved state, so the tabs come back with
		// their search texts o and g.
		controller.recreate();
		FriendsActivity activity = controller.get();
		ListView followers = (ListView) activity.findViewById(R.id.listview_friends_tab_followers);
		ListView following = (ListView) activity.findViewById(R.id.listview_friends_tab_following);
		// One row in each list shows that the restored searches were applied to the reloaded
		// lists.
		IdleUntil(() -> followers.getChildCount() == 1 && following.getChildCount() == 1);
		assertEquals(Collections.singletonList("Olga Fan"), Texts(followers, R.id.textview_friends_followers_listitem));
		assertEquals(Collections.singletonList("Gina Friend"), Texts(following, R.id.textview_friends_following_listitem));
		assertEquals("Followers: 1", Text(activity, R.id.textview_friends_tab_number_followers));
	}

	@Test
	public void AFollowersListThatFailsToLoadAfterTheScreenWasLeftIsDropped() throws Exception
	{
		ListsTest.SignInNewUser();
		// The wrong password is meant to make both tab loads fail.
		AccountManager.get(context).setPassword(Helper.GetSelfMeAccount(context), "wrong");

		// The loads are held until the screen is gone
		List<Runnable> loads = new ArrayList<Runnable>();
		// Queues each AsyncTask's work instead of running it, so both loads are still pending when
		// the activity is destroyed; the executor is restored right after setup.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class, new Intent(context, FriendsActivity.class)).setup();
		ShadowPausedAsyncTask.overrideExecutor(null);
		controller.pause().stop().destroy();
		// One queued load for each tab.
		assertEquals(2, loads.size());
		for (Runnable load : loads)
			load.run();
		// Running the loads and then idling delivers their failures after the screen is gone, and
		// no error dialog may appear.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
