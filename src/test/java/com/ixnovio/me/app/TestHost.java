package com.ixnovio.me.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;

import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.host.ReplacementServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * The set-up the tests share: the replacement server the app talks to, a fresh database, users signed up and
 * given a picture on that server, and waiting on the main looper.
 */
public class TestHost
{
	/** Starts a replacement server and points SelfMeTransport at it. */
	public static ReplacementServer StartServer() throws Exception
	{
		ReplacementServer server = new ReplacementServer();
		server.start();
		// The property covers a sandbox that has not yet read the server root.
		System.setProperty("selfme.server.root", server.GetRootURL());
		// A sandbox reused from an earlier test class may have read the property already
		Field root = SelfMeTransport.class.getDeclaredField("mServerRootURL");
		root.setAccessible(true);
		// A null target, since the field is static.
		root.set(null, server.GetRootURL());
		return server;
	}

	/**
	 * Drops DatabaseManager's instance: the app's database of an earlier test lies in that test's folder. A sync
	 * pass an earlier test started is waited for first, so that it can't work on this test's database; the
	 * notifications it posted meanwhile are dropped.
	 */
	public static void ResetDatabase() throws Exception
	{
		// The order matters: a pass still running could post notifications or touch the database
		// after the cancel and the drop.
		AwaitSyncPasses();
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Field instance = DatabaseManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The next DatabaseManager.init then builds a new instance for this test.
		instance.set(null, null);
	}

	/** Waits for the sync passes that Helper and GCMIntentService started on their threads. */
	public static void AwaitSyncPasses() throws Exception
	{
		// Only threads alive right now are found by name; a thread started after this loop is not
		// waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().equals("HelperScanThread") || thread.getName().equals("GCMIntentServiceScanThread"))
				thread.join(30000);
		}
	}

	/** Signs the number up on the server, as the app does; returns the password. */
	public static String SignUp(ReplacementServer server, Context context, String number, SharedPreferences preferences) throws Exception
	{
		SelfMeTransport.CreateProfile(context, null, number, preferences);
		// The server records the last code it sent to each number, which stands in for reading the
		// SMS.
		return SelfMeTransport.VerifySMSCode(context, null, number, server.GetLastCode(number), preferences).password;
	}

	/** Signs the number up and adds it as the app's account, with automatic sync on as the user keeps it. */
	public static Account AddAccount(ReplacementServer server, Context context, String number, SharedPreferences preferences) throws Exception
	{
		Account account = new Account(number, "com.ixnovio.me.app");
		AccountManager.get(context).addAccountExplicitly(account, SignUp(server, context, number, preferences), null);
		// Automatic sync runs only with both the global switch and the per-account switch on.
		ContentResolver.setMasterSyncAutomatically(true);
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		return account;
	}

	/** Uploads a 100x100 picture of one colour as the user's profile image. */
	public static void UploadPicture(Context context, String number, String password, int color) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// A new temporary name on each call, so uploads in one test do not overwrite each other's
		// file.
		File file = File.createTempFile("photo", ".png", context.getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The "profileImage_" name is what makes this the user's profile image on the server.
		SelfMeTransport.UploadFile(context, null, number, password, file, "profileImage_" + number, "png", null);
	}

	/** Runs the main looper (background tasks post their results there) until the condition holds or 20 s passed; answers whether it holds. */
	public static boolean Idle(Callable<Boolean> condition) throws Exception
	{
		// Wall-clock time, since the background threads run in real time, not on the looper's
		// clock.
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			// The condition is always checked after a run of the looper, including a last time
			// after the deadline passed.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			// The pause lets background threads make progress between runs of the looper.
			Thread.sleep(20);
		}
	}

	/** As Idle, failing when the condition does not hold in time. */
	public static void IdleUntil(Callable<Boolean> condition) throws Exception
	{
		assertTrue("timed out", Idle(condition));
	}
}
