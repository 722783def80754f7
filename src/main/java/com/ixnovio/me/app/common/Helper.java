/*
 * Static utilities that the app's screens, tasks and sync code share; the class keeps no
 * instances, only a few static fields. Preference accessors each read or commit one key of the
 * "SelfMeSharedPreferences" file, the account helpers look up the single account of the app's
 * type, and file paths hang off GetSelfMePath. Image helpers decode, badge, scale and save PNGs,
 * and lockProfilePicture keeps the write and the read of the own profile image apart. Sync
 * starters record numbers to send and run a SyncAdapterHelper on a new thread, and notification
 * helpers turn stored updates into status-bar notifications that reopen MainActivity.
 */
package com.ixnovio.me.app.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixnovio.me.app.MainActivity;
import com.ixnovio.me.app.R;
import com.ixnovio.me.app.SMApplication;
import com.ixnovio.me.app.WidgetProvider;
import com.ixnovio.me.app.notification.UpdateFriendsActivity;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeContact;
import com.ixnovio.me.app.ormlite.SelfMeContactAction;
import com.ixnovio.me.app.ormlite.SelfMeContactContainer;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdate;
import com.ixnovio.me.app.ormlite.SelfMeContactUpdateTimes;
import com.ixnovio.me.app.syncadapter.SyncAdapterHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared helpers: logging and dialogs, the account, the preferences kept in "SelfMeSharedPreferences", phone
 * numbers, files and bitmaps, the widget, notifications and the starters of a contact sync pass.
 */
public class Helper {
	private static final Logger logger = LoggerFactory.getLogger(Helper.class);

	public static final ReentrantLock lockHTTPRequest = new ReentrantLock();
	/**
	 * Guards the own profile PNG: SaveBitmapToProfileImage holds it while writing and
	 * GetWidgetImage while decoding, so the decode does not read a file that is part-way through a
	 * write.
	 */
	public static final ReentrantLock lockProfilePicture = new ReentrantLock();

	private static final String ACCOUNT_TYPE = "com.ixnovio.me.app";
	private static final String PREFERENCES_NAME = "SelfMeSharedPreferences";
	/**
	 * Side, in pixels, of the square own profile image.
	 */
	private static final int PROFILE_IMAGE_SIZE = 500;

	private static final Random mRandom = new Random();
	/**
	 * volatile so a value set on one thread is seen at once by DownloadProfileImage running on any
	 * other thread.
	 */
	private static volatile boolean mOfflineGetGlobalsImages = false;

	public enum FontTypeEnum { normalFont, boldFont, lightFont }

	/**
	 * Created on first use of lightFont and reused after that; the other fonts use the system
	 * typefaces.
	 */
	private static Typeface mLightTypeface = null;

	/////////////////////////////////////////////////////////////////////////////
	// Logging, dialogs, UI
	/////////////////////////////////////////////////////////////////////////////
	public static void Error(Logger aLogger, String message) {
		aLogger.error(message);
	}

	public static void Error(Logger aLogger, String message, Exception e) {
		aLogger.error(message, e);
	}

	/**
	 * Null when the application's tracker cannot be had (e.g. from a service constructor, before it has a
	 * base context).
	 */
	public static Tracker GetAppTracker(Context ctx) {
		// Needs the application object to be SMApplication. Any exception, such as a
		// ClassCastException or a context with no application yet, gives null.
		try {
			return ((SMApplication) ctx.getApplicationContext()).getTracker(SMApplication.TrackerName.APP_TRACKER);
		} catch (Exception e) {
			logger.warn("GetAppTracker: no tracker available");
			return null;
		}
	}

	public static void ErrorMessage(Context ctx, Tracker tracker, Handler handler, String title, String button, String message) {
		// Closes only the dialog; the app keeps running.
		ShowMessage(ctx, handler, title, button, message, false);
	}

	/**
	 * The button ends the app. Without an Activity to show the dialog in, the message is only logged.
	 */
	public static void ErrorMessageWithExit(Context ctx, Tracker tracker, Handler handler, String title, String button, String message) {
		ShowMessage(ctx, handler, title, button, message, true);
	}

	private static void ShowMessage(Context ctx, Handler handler, final String title, final String button, final String message, final boolean exit) {
		logger.warn(String.format("Message: '%s' - '%s'", title, message));
		// A service or application context cannot host an AlertDialog, so in that case only the
		// warning above is written.
		if (!(ctx instanceof Activity)) {
			return;
		}
		final Activity activity = (Activity) ctx;
		// Posted, never sent: the callers' handlers read what.arg1 of every message they get
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The dialog runs later, when the activity may be closing; it is skipped then
					// because its window may already be gone.
					if (activity.isFinishing())
						return;
					new AlertDialog.Builder(activity)
						.setTitle(title)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(message)
						.setCancelable(!exit)
						.setPositiveButton(button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (exit)
									activity.finishAffinity();
							}
						})
						.create()
						.show();
				} catch (Exception e) {
					Error(logger, "EXCEPTION: When showing a message dialog", e);
				}
			}
		});
	}

	public static void HideVirtualKeyboard(Activity activity) {
		try {
			View view = activity.getCurrentFocus();
			// When nothing has focus, the decor view still supplies the window token that
			// hideSoftInputFromWindow needs.
			if (view == null)
				view = activity.getWindow().getDecorView();
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When hiding the virtual keyboard", e);
		}
	}

	/**
	 * Activities that accept an image sent with ACTION_SEND; never null.
	 */
	public static ArrayList<ResolveInfo> GetSendables(Context ctx) {
		ArrayList<ResolveInfo> sendables = new ArrayList<ResolveInfo>();
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// The PNG type limits the results to activities that accept an image.
			sendIntent.setType("image/png");
			List<ResolveInfo> resolveInfoList = ctx.getPackageManager().queryIntentActivities(sendIntent, 0);
			if (resolveInfoList != null)
				sendables.addAll(resolveInfoList);
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When querying the send activities", e);
		}
		return sendables;
	}

	/**
	 * Asks to confirm, then follows the public user (SyncASAPAsyncTask); call on the UI thread.
	 */
	public static void FollowGlobal(final Activity activity, final Tracker tracker, final String displayName, final String userName, final String profileId) {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			String title = activity.getString(R.string.globals_areyousure_alert_title);
			String message = String.format(activity.getString(R.string.globals_areyousure_alert_message), displayName);

			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).setMessage(message)
				.setCancelable(true)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Runs only after the user confirms; Cancel just closes the dialog.
						new SyncASAPAsyncTask(activity, tracker, displayName, userName, profileId).execute();
					}
				});
			alertDialogBuilder.create().show();
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When following a public user", e);
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// Fonts
	/////////////////////////////////////////////////////////////////////////////
	public static void setTypeface(Context ctx, TextView textView, FontTypeEnum fontType) {
		Typeface typeface;
		// normalFont takes the default branch.
		switch (fontType) {
		case boldFont:
			typeface = Typeface.DEFAULT_BOLD;
			break;
		case lightFont:
			if (mLightTypeface == null)
				mLightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
			typeface = mLightTypeface;
			break;
		default:
			typeface = Typeface.DEFAULT;
			break;
		}
		textView.setTypeface(typeface);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Account
	/////////////////////////////////////////////////////////////////////////////
	public static boolean DoesSelfMeAccountExist(Context ctx, Tracker tracker, Handler handler) {
		try {
			// Any failure of the account lookup reads as no account.
			return AccountManager.get(ctx).getAccountsByType(ACCOUNT_TYPE).length > 0;
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When looking for the account", e);
			return false;
		}
	}

	/**
	 * Null when there is no account; throws when there are several.
	 */
	public static Account GetSelfMeAccount(Context ctx) throws Exception {
		// Read from AccountManager again on every call; nothing is cached.
		Account[] accounts = AccountManager.get(ctx).getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0)
			return null;
		// Several accounts are treated as an error rather than picking one of them.
		if (accounts.length > 1)
			throw new Exception(String.format("%d accounts of type %s", accounts.length, ACCOUNT_TYPE));
		return accounts[0];
	}

	public static String GetSelfMeAccountUsername(Context ctx) throws Exception {
		Account account = GetSelfMeAccount(ctx);
		// Unlike GetSelfMeAccount, a missing account throws here instead of returning null.
		if (account == null)
			throw new Exception("No account");
		return account.name;
	}

	public static String GetSelfMeAccountPassword(Context ctx) throws Exception {
		Account account = GetSelfMeAccount(ctx);
		if (account == null)
			throw new Exception("No account");
		// The password the account was added with, which AuthenticatorActivity takes from the code
		// check.
		return AccountManager.get(ctx).getPassword(account);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Profile state and preferences
	/////////////////////////////////////////////////////////////////////////////
	public static Constants.ProfileStateEnum GetProfileState(SharedPreferences prefs) {
		try {
			// A missing key reads as None. A stored name that matches no enum value makes valueOf
			// throw, which also yields None.
			return Constants.ProfileStateEnum.valueOf(prefs.getString("ProfileState", Constants.ProfileStateEnum.None.name()));
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When reading the profile state", e);
			return Constants.ProfileStateEnum.None;
		}
	}

	public static void SetProfileState(SharedPreferences.Editor editor, Constants.ProfileStateEnum state) {
		// commit writes synchronously and returns only once the write is done, as in every setter
		// here, so a caller on the UI thread waits for the disk.
		editor.putString("ProfileState", state.name()).commit();
	}

	/**
	 * The own profile, kept in the SelfMeContactContainer row of that name; null when none.
	 */
	public static ContactObject LoadSelfMeContact(Context ctx, String name) {
		try {
			// Any failure, from the database or from reading the stored object, is logged and
			// reads as no profile.
			DatabaseManager.init(ctx);
			SelfMeContactContainer container = DatabaseManager.getInstance().GetSelfMeContactContainerWithContactName(name);
			return (container == null) ? null : container.GetContact();
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When loading the own profile", e);
			return null;
		}
	}

	public static void SaveSelfMeContact(Context ctx, String name, ContactObject contact) throws Exception {
		DatabaseManager.init(ctx);
		DatabaseManager databaseManager = DatabaseManager.getInstance();
		SelfMeContactContainer container = databaseManager.GetSelfMeContactContainerWithContactName(name);
		// Saves by name: the first save inserts the container row, and later saves replace its
		// contact in place.
		if (container == null) {
			databaseManager.AddSelfMeContactContainer(new SelfMeContactContainer(name, contact));
		} else {
			container.SetContact(contact);
			databaseManager.UpdateSelfMeContactContainer(container);
		}
	}

	public static void SetProfileDetailsHaveChanged(SharedPreferences.Editor editor, boolean value) {
		editor.putBoolean("ProfileDetailsHaveChanged", value).commit();
	}

	public static void SetProfileImageHasChanged(SharedPreferences.Editor editor, boolean value) {
		editor.putBoolean("ProfileImageHasChanged", value).commit();
	}

	public static void SetProfileImageChangedTime(SharedPreferences.Editor editor, String value) {
		editor.putString("ProfileImageChangedTime", value).commit();
	}

	public static String GetProfileImageChangedTime(SharedPreferences prefs) {
		return prefs.getString("ProfileImageChangedTime", null);
	}

	public static boolean GetUseSampledImage(SharedPreferences prefs) throws Exception {
		return prefs.getBoolean("UseSampledImage", false);
	}

	public static void SetUseSampledImage(SharedPreferences.Editor editor, boolean value) throws Exception {
		editor.putBoolean("UseSampledImage", value).commit();
	}

	public static boolean GetFirstWhoElse(SharedPreferences prefs) throws Exception {
		// The First* flags read true until their setter stores false.
		return prefs.getBoolean("FirstWhoElse", true);
	}

	public static void SetFirstWhoElse(SharedPreferences.Editor editor, boolean value) throws Exception {
		editor.putBoolean("FirstWhoElse", value).commit();
	}

	public static boolean GetFirstCapture(SharedPreferences prefs) throws Exception {
		return prefs.getBoolean("FirstCapture", true);
	}

	public static void SetFirstCapture(SharedPreferences.Editor editor, boolean value) throws Exception {
		editor.putBoolean("FirstCapture", value).commit();
	}

	public static boolean GetFirstShare(SharedPreferences prefs) throws Exception {
		return prefs.getBoolean("FirstShare", true);
	}

	public static void SetFirstShare(SharedPreferences.Editor editor, boolean value) throws Exception {
		editor.putBoolean("FirstShare", value).commit();
	}

	public static String GetShareFollowMeLink(SharedPreferences prefs) {
		return prefs.getString("ShareFollowMeLink", null);
	}

	/**
	 * A null link removes the stored one.
	 */
	public static void SetShareFollowMeLink(SharedPreferences.Editor editor, String value) {
		editor.putString("ShareFollowMeLink", value).commit();
	}

	public static boolean GetShareFollowMeIncludeLink(SharedPreferences prefs) {
		return prefs.getBoolean("ShareFollowMeIncludeLink", false);
	}

	public static void SetShareFollowMeIncludeLink(SharedPreferences.Editor editor, boolean value) {
		editor.putBoolean("ShareFollowMeIncludeLink", value).commit();
	}

	public static String GetShareFollowMeLinkDisplayName(SharedPreferences prefs) {
		return prefs.getString("ShareFollowMeLinkDisplayName", null);
	}

	public static void SetShareFollowMeLinkDisplayName(SharedPreferences.Editor editor, String value) {
		editor.putString("ShareFollowMeLinkDisplayName", value).commit();
	}

	public static boolean GetShareFollowMeLinkIsGlobal(SharedPreferences prefs) {
		return prefs.getBoolean("ShareFollowMeLinkIsGlobal", false);
	}

	public static void SetShareFollowMeLinkIsGlobal(SharedPreferences.Editor editor, boolean value) {
		editor.putBoolean("ShareFollowMeLinkIsGlobal", value).commit();
	}

	/**
	 * True while the public list is not shown: list thumbnails then keep an image already on file instead of
	 * fetching a newer one (DownloadProfileImage).
	 */
	public static void SetOfflineGetGlobalsImages(boolean value) {
		// Kept for the process only and not persisted, so it is false again after the process
		// restarts.
		mOfflineGetGlobalsImages = value;
	}

	public static int GetOldContactCursorCount(SharedPreferences prefs) throws Exception {
		return prefs.getInt("OldContactCursorCount", 0);
	}

	public static void SetOldContactCursorCount(SharedPreferences.Editor editor, int value) {
		editor.putInt("OldContactCursorCount", value).commit();
	}

	public static void SetTotalContactCursorCount(SharedPreferences.Editor editor, int value) throws Exception {
		editor.putInt("TotalContactCursorCount", value).commit();
	}

	/////////////////////////////////////////////////////////////////////////////
	// Numbers
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * The number in E.164 form ("+<cc><number>"), with the SIM's, else the network's, else the locale's
	 * country for numbers without a country code; null when it is not a valid number.
	 */
	public static String GetSearchNumber(Context ctx, String rawNumber, SharedPreferences prefs) throws Exception {
		if (rawNumber == null)
			return null;
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			// The default region matters only when the input has no leading '+': a local number
			// typed without it gets the region's country code, while "+49..." keeps 49.
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(rawNumber, GetDefaultRegion(ctx));
			// Numbers that parse but are not valid for their region, such as ones with the wrong
			// length, also return null.
			if (!phoneUtil.isValidNumber(phoneNumber))
				return null;
			// E.164 drops spaces and punctuation, so the same phone typed in different ways gives
			// one string to search by.
			return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (Exception e) {
			// A parse exception, or any other, ends as null with an info log rather than an error.
			logger.info(String.format("GetSearchNumber: '%s' is not a phone number", rawNumber));
			return null;
		}
	}

	private static String GetDefaultRegion(Context ctx) {
		String region = null;
		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			region = telephonyManager.getSimCountryIso();
			// Either ISO can be empty, for example with no SIM inserted or no network registered,
			// and an empty value moves on to the next source.
			if (region == null || region.isEmpty())
				region = telephonyManager.getNetworkCountryIso();
		}
		if (region == null || region.isEmpty())
			region = Locale.getDefault().getCountry();
		// TelephonyManager returns lower-case ISO codes, while libphonenumber takes upper-case
		// region codes; Locale.US avoids locale-specific case rules.
		return region.toUpperCase(Locale.US);
	}

	/**
	 * The number's type when it is a mobile number (MOBILE or FIXED_LINE_OR_MOBILE), else null.
	 */
	public static PhoneNumberUtil.PhoneNumberType IsMobileNumber(PhoneNumberUtil phoneUtil, String number) throws Exception {
		// Parsed with no default region, so the number must already carry its '+' country code, as
		// GetSearchNumber's output does; otherwise parse throws.
		PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(phoneUtil.parse(number, null));
		if (type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)
			return type;
		return null;
	}

	public static String GetFormattedNumberStr(int number) {
		// Grouped by the default locale, for example 12345 becomes "12,345" in an English locale.
		return NumberFormat.getIntegerInstance().format(number);
	}

	public static long GetCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/////////////////////////////////////////////////////////////////////////////
	// Paths and files
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * The app's folder (also where the log files are written), ending with a separator.
	 */
	public static String GetSelfMePath(Context ctx) throws Exception {
		File folder = ctx.getExternalFilesDir(null);
		// Falls back to internal storage when getExternalFilesDir returns null, as it does when
		// external storage is not available.
		if (folder == null)
			folder = ctx.getFilesDir();
		// Creates the folder on first use so every path built from it can be opened directly.
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	public static String GetLogsZipFilePath(Context ctx) throws Exception {
		return GetSelfMePath(ctx) + "logs.zip";
	}

	/**
	 * The public pictures folder for the dated copies of the profile picture, ending with a separator.
	 */
	public static String GetSelfMeImagePath(Context ctx) throws Exception {
		// A public folder outside the app's own storage, so the files here are kept when the app
		// is removed.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SelfMe");
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	public static String GetSelfMeProfileImagePath(Context ctx) throws Exception {
		return GetSelfMePath(ctx) + "profileImage.png";
	}

	public static String GetSelfMeProfileSampledImagePath(Context ctx) throws Exception {
		return GetSelfMePath(ctx) + "profileImageSampled.png";
	}

	public static String GetTempCropFilePath(Context ctx) throws Exception {
		return GetSelfMePath(ctx) + "tempCrop.jpg";
	}

	public static File GetTempCropFile(Context ctx) throws Exception {
		try {
			// new File does no I/O, so a failure here comes from GetSelfMePath and yields null.
			return new File(GetTempCropFilePath(ctx));
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When getting the temporary crop file", e);
			return null;
		}
	}

	public static String GetWidgetFilePath(Context ctx) throws Exception {
		return GetSelfMePath(ctx) + "widgetImage.png";
	}

	/**
	 * The downloaded photo of a contact (id = userNumber, or profileId for a contact without number).
	 */
	public static String GetResponseSelfMePhotoFilePath(Context ctx, String id) throws Exception {
		File folder = new File(GetSelfMePath(ctx), "photos");
		// The photos subfolder is created on each call when it is absent.
		folder.mkdirs();
		return new File(folder, id + ".png").getAbsolutePath();
	}

	public static String GetProfileImageFilePath(Context ctx, ContactObject contact) throws Exception {
		// For example, a contact with userNumber "+15550100" and profileId "p7" maps to
		// photos/+15550100.png, and one with an empty number maps to photos/p7.png.
		String id = (contact.userNumber == null || contact.userNumber.isEmpty()) ? contact.profileId : contact.userNumber;
		return GetResponseSelfMePhotoFilePath(ctx, id);
	}

	public static String GetProfileImageThumbnailFilePath(Context ctx, ContactObject contact) throws Exception {
		// Built from the photo path, so photos/p7.png becomes photos/p7_thumb.png; replace acts on
		// every ".png" in the path.
		return GetProfileImageFilePath(ctx, contact).replace(".png", "_thumb.png");
	}

	public static void CopyStream(InputStream is, OutputStream os) throws Exception {
		// Copies in 8 KB chunks until read returns -1; neither stream is closed here, and the
		// caller owns both.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1)
			os.write(buffer, 0, count);
		os.flush();
	}

	/**
	 * Downloads the contact's photo to GetProfileImageFilePath (by number, by profile id when there is no
	 * number) and drops its saved thumbnail; throws on failure. aIsListThumbnail: asked for a list thumbnail,
	 * which keeps an image already on file while the public list is not shown. aUnused, aUnusedObject: not used.
	 */
	public static void DownloadProfileImage(Context ctx, Tracker tracker, String userName, String password, ContactObject contact, boolean aIsListThumbnail, boolean aUnused, Object aUnusedObject) throws Exception {
		File photoFile = new File(GetProfileImageFilePath(ctx, contact));
		// When any of the three conditions is false, the download runs even if a photo file
		// already exists.
		if (aIsListThumbnail && mOfflineGetGlobalsImages && photoFile.exists()) {
			logger.info(String.format("DownloadProfileImage: offline, keeping '%s'", photoFile.getName()));
			return;
		}
		// The number is used ahead of the profile id when both are set.
		if (contact.userNumber != null && !contact.userNumber.isEmpty())
			SelfMeTransport.DownloadFile(ctx, tracker, userName, password, contact.userNumber, photoFile);
		else if (contact.profileId != null && !contact.profileId.isEmpty())
			SelfMeTransport.DownloadFileByProfile(ctx, tracker, userName, password, contact.profileId, photoFile);
		else
			throw new Exception("DownloadProfileImage: contact has neither number nor profile id");

		// The old thumbnail was cut from the old photo, so it is deleted to be rebuilt from the
		// new one; delete just returns false when there is none.
		new File(GetProfileImageThumbnailFilePath(ctx, contact)).delete();
	}

	/////////////////////////////////////////////////////////////////////////////
	// Bitmaps and overlays
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * A copy of the bitmap with a badge for each like type that has likes, showing the count.
	 */
	public static Bitmap ApplyOverlays(Context ctx, Bitmap bitmap, int likes1, int likes2, int likes3) throws Exception {
		// Drawn on a mutable ARGB_8888 copy, so the caller's bitmap, which may be immutable, is
		// left unchanged.
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		int[] likes = { likes1, likes2, likes3 };
		int[] colors = { Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0xFB, 0x8C, 0x00), Color.rgb(0xD8, 0x43, 0x15) };
		// The badge radius is a tenth of the shorter side: a 500x500 image gives radius 50, text
		// size 50, and a badge row centred 60 px above the bottom edge.
		float radius = Math.min(result.getWidth(), result.getHeight()) / 10f;
		Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(radius);
		float y = result.getHeight() - radius * 1.2f;
		for (int i = 0; i < likes.length; i++) {
			// A type with zero or a negative count is skipped, so a count of -1 draws nothing.
			if (likes[i] <= 0)
				continue;
			// Badges are placed right to left with type 3 at the right. For a 500 px width, type 3
			// is centred at x = 440, type 2 at 320 and type 1 at 200; a type with no likes leaves
			// its slot empty instead of shifting the others.
			float x = result.getWidth() - radius * (1.2f + 2.4f * (likes.length - 1 - i));
			// Each like type keeps its own colour, chosen by index.
			badgePaint.setColor(colors[i]);
			canvas.drawCircle(x, y, radius, badgePaint);
			// Offsetting by half of ascent plus descent centres the digits vertically on the
			// circle's centre.
			canvas.drawText(GetFormattedNumberStr(likes[i]), x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		}
		return result;
	}

	/**
	 * The bitmap scaled to fit in width x height (aspect kept); null for a null bitmap. aFilter: smooth scaling.
	 */
	public static Bitmap DecodeSampledBitmap(Context ctx, SharedPreferences prefs, Bitmap bitmap, int width, int height, boolean aFilter) throws Exception {
		if (bitmap == null)
			return null;
		// The smaller ratio keeps both sides inside the box: 1000x500 into 200x200 scales by 0.2,
		// giving 200x100.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// At least 1 px, because createScaledBitmap rejects a zero size and a very thin source
		// could round to 0.
		int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, aFilter);
	}

	/**
	 * The image with its like badges (likes of -1: none) scaled to width x height, saved as PNG to
	 * thumbnailPath; throws when the image can't be read.
	 */
	public static Bitmap CreateThumbnailBitmap(Context ctx, SharedPreferences prefs, String imagePath, String thumbnailPath, int likes1, int likes2, int likes3, int width, int height) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false decodes at the file's own pixel size, with no density scaling.
		options.inScaled = false;
		// decodeFile returns null instead of throwing for a missing or undecodable file, hence the
		// explicit check.
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		if (bitmap == null)
			throw new Exception(String.format("CreateThumbnailBitmap: cannot read '%s'", imagePath));
		// Badges go on before scaling, so they shrink with the image; the -1 counts used for
		// update thumbnails skip them.
		if (likes1 > 0 || likes2 > 0 || likes3 > 0)
			bitmap = ApplyOverlays(ctx, bitmap, likes1, likes2, likes3);
		// Scaled to exactly width x height, so an image of a different aspect ratio is stretched,
		// unlike in DecodeSampledBitmap.
		Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, width, height, true);
		FileOutputStream out = new FileOutputStream(thumbnailPath);
		try {
			// The quality value 100 has no effect for PNG, which is lossless.
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return thumbnail;
	}

	/**
	 * Thumbnail of the update's image, saved beside it as "<image>_<updateId>.png"; null on failure.
	 */
	public static Bitmap CreateThumbnailBitmap(Context ctx, SharedPreferences prefs, SelfMeContactUpdate update, int width, int height) {
		try {
			String imagePath = (String) update.GetUpdatesHash().get(SelfMeContactUpdate.UPDATE_IMAGE_PATH);
			// Named after the update id so that two updates sharing one image get separate
			// thumbnails; a.png for id 42 becomes a_42.png.
			String thumbnailPath = imagePath.replace(".png", String.format("_%d.png", update.getId()));
			return CreateThumbnailBitmap(ctx, prefs, imagePath, thumbnailPath, -1, -1, -1, width, height);
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When creating the thumbnail of an update", e);
			return null;
		}
	}

	/**
	 * Saves the bitmap, at 500x500, as the own profile PNG.
	 */
	public static void SaveBitmapToProfileImage(Context ctx, Bitmap bitmap) throws Exception {
		// Any other size, square or not, is resized to 500x500, so a bitmap that is not square is
		// stretched.
		if (bitmap.getWidth() != PROFILE_IMAGE_SIZE || bitmap.getHeight() != PROFILE_IMAGE_SIZE)
			bitmap = Bitmap.createScaledBitmap(bitmap, PROFILE_IMAGE_SIZE, PROFILE_IMAGE_SIZE, true);
		// Worked out before the lock is taken, so the lock covers only the file write.
		String profileImagePath = GetSelfMeProfileImagePath(ctx);
		lockProfilePicture.lock();
		try {
			FileOutputStream out = new FileOutputStream(profileImagePath);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} finally {
			lockProfilePicture.unlock();
		}
	}

	public static int GetRandomAvatarId() throws Exception {
		int[] avatarIds = { R.drawable.avatar01, R.drawable.avatar02, R.drawable.avatar03, R.drawable.avatar04 };
		// Picks one of the four avatars with equal chance, using the shared Random.
		return avatarIds[mRandom.nextInt(avatarIds.length)];
	}

	/**
	 * The own profile image with the like badges, for the widget and for shares.
	 */
	public static Bitmap GetWidgetImage(Context ctx) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap;
		lockProfilePicture.lock();
		try {
			// Only the decode holds the lock; the badges are drawn after it is released.
			bitmap = BitmapFactory.decodeFile(GetSelfMeProfileImagePath(ctx), options);
		} finally {
			lockProfilePicture.unlock();
		}
		// A missing or unreadable profile PNG is an error for the caller, not a blank image.
		if (bitmap == null)
			throw new Exception("GetWidgetImage: no profile image");
		// Reads the like counts from the same preferences file that the Likes setters write.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		int likes1 = GetLikesType1(prefs);
		int likes2 = GetLikesType2(prefs);
		int likes3 = GetLikesType3(prefs);
		// Without likes, the decoded bitmap is returned as it is, with no copy made.
		if (likes1 > 0 || likes2 > 0 || likes3 > 0)
			bitmap = ApplyOverlays(ctx, bitmap, likes1, likes2, likes3);
		return bitmap;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Widget
	/////////////////////////////////////////////////////////////////////////////
	public static void UpdateWidget(Context ctx) {
		try {
			// The broadcast carries the ids of every placed WidgetProvider widget, in the same
			// shape as the system's update broadcast, so the provider refreshes all of them.
			int[] widgetIds = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, WidgetProvider.class));
			// An explicit intent, so only this app's provider receives it.
			Intent intent = new Intent(ctx, WidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
			ctx.sendBroadcast(intent);
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When updating the widgets", e);
		}
	}

	public static void SetWidgetImageContentUri(SharedPreferences.Editor editor, String value) {
		editor.putString("WidgetImageContentUri", value).commit();
	}

	public static String GetWidgetImageContentUri(SharedPreferences prefs) {
		// Defaults to an empty string instead of null, which RefreshWidgetUri tests with isEmpty.
		return prefs.getString("WidgetImageContentUri", "");
	}

	/**
	 * When the widget file exists but has no content URI yet, scans it, keeps its URI and updates the widgets.
	 */
	public static void RefreshWidgetUri(final Context ctx, final SharedPreferences prefs) {
		try {
			String widgetFilePath = GetWidgetFilePath(ctx);
			// A scan runs while no URI is stored. A failed scan, with a null uri, stores nothing,
			// so the next call tries again.
			if (new File(widgetFilePath).exists() && GetWidgetImageContentUri(prefs).isEmpty()) {
				MediaScannerConnection.scanFile(ctx, new String[] { widgetFilePath }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						// Called when the scan finishes, usually after this method has returned,
						// so the URI is stored and the widgets updated later.
						public void onScanCompleted(String path, Uri uri) {
							logger.info("RefreshWidgetUri: scanned " + path + " -> uri = " + uri);
							if (uri != null) {
								SetWidgetImageContentUri(prefs.edit(), uri.toString());
								UpdateWidget(ctx);
							}
						}
					});
			}
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When refreshing the widget image URI", e);
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// Likes
	/////////////////////////////////////////////////////////////////////////////
	public static int GetLikesType1(SharedPreferences prefs) throws Exception {
		// A missing count reads as 0, which draws no badge.
		return prefs.getInt("NumberOfLikesType1", 0);
	}

	public static int GetLikesType2(SharedPreferences prefs) throws Exception {
		return prefs.getInt("NumberOfLikesType2", 0);
	}

	public static int GetLikesType3(SharedPreferences prefs) throws Exception {
		return prefs.getInt("NumberOfLikesType3", 0);
	}

	public static void SetLikesType1(SharedPreferences.Editor editor, int value) throws Exception {
		editor.putInt("NumberOfLikesType1", value).commit();
	}

	public static void SetLikesType2(SharedPreferences.Editor editor, int value) throws Exception {
		editor.putInt("NumberOfLikesType2", value).commit();
	}

	public static void SetLikesType3(SharedPreferences.Editor editor, int value) throws Exception {
		editor.putInt("NumberOfLikesType3", value).commit();
	}

	/**
	 * Keeps a like that could not be sent, as "<userNumber> <likeType>" in the string set "UnsentLikes".
	 */
	public static void AddUnsentLike(SharedPreferences prefs, String userNumber, SelfMeContactUpdate.UpdateTypeEnum likeType) throws Exception {
		// Copied into a new set because the set from getStringSet must not be modified, and
		// writing back the same instance may not be saved.
		Set<String> unsentLikes = new HashSet<String>(prefs.getStringSet("UnsentLikes", new HashSet<String>()));
		// For example, a likeFriendType2 like for "+15550100" is kept as "+15550100
		// likeFriendType2"; adding the same pair again changes nothing.
		unsentLikes.add(userNumber + " " + likeType.name());
		prefs.edit().putStringSet("UnsentLikes", unsentLikes).commit();
	}

	public static void SetNumberOfAppearances(SharedPreferences.Editor editor, int value) throws Exception {
		editor.putInt("NumberOfAppearances", value).commit();
	}

	/////////////////////////////////////////////////////////////////////////////
	// Updates and notifications
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * A status-bar notification for a stored like, addedPublic, newSelfMeContact or photo update; nothing for null. Its intents go
	 * to MainActivity (ProcessIntent), typed by what they ask for; a friend update's opens UpdateFriendsActivity.
	 */
	public static void SendUpdateNotification(Context ctx, Tracker tracker, SharedPreferences prefs, SelfMeContactUpdate update) throws Exception {
		if (update == null)
			return;
		HashMap<String, Object> updatesHash = update.GetUpdatesHash();
		// valueOf throws for a missing or unknown category, and the caller receives that
		// exception.
		SelfMeContactUpdate.UpdateTypeEnum updateType = SelfMeContactUpdate.UpdateTypeEnum.valueOf((String) updatesHash.get(SelfMeContactUpdate.UPDATE_CATEGORY));
		// The contact id serves as the number in the preview and like-back extras, and as the
		// title when the update has no display name.
		String userNumber = update.GetSelfMeContactId();
		String displayName = (String) updatesHash.get(SelfMeContactUpdate.UPDATE_DISPLAYNAME);
		if (displayName == null || displayName.isEmpty())
			displayName = userNumber;
		String imagePath = (String) updatesHash.get(SelfMeContactUpdate.UPDATE_IMAGE_PATH);
		String profileId = (String) updatesHash.get(SelfMeContactUpdate.UPDATE_PROFILEID);

		int notificationId = update.getId();
		// Each notification reserves four request codes, id*4 to id*4+3, so its pending intents do
		// not replace one another or those of other updates. Id 7 uses 28 for the preview, 29 for
		// the tap, 30 for like-back and 31 for follow.
		int requestCode = notificationId * 4;

		// The picture of the sender, as the contact-card path of MainActivity shows it
		Intent previewIntent = NewNotificationIntent(ctx, "ImagePreviewPath", notificationId);
		previewIntent.putExtra("ImagePreviewPath", imagePath);
		previewIntent.putExtra("ImagePreviewUserName", userNumber);
		DatabaseManager.init(ctx);
		SelfMeContact selfMeContact = DatabaseManager.getInstance().GetSelfMeContact(userNumber);
		// Without a stored contact, the preview opens with no like counts.
		if (selfMeContact != null) {
			// The like counts travel as strings, formatted with %d.
			previewIntent.putExtra("ImagePreviewLikesType1", String.format("%d", selfMeContact.LikesType1));
			previewIntent.putExtra("ImagePreviewLikesType2", String.format("%d", selfMeContact.LikesType2));
			previewIntent.putExtra("ImagePreviewLikesType3", String.format("%d", selfMeContact.LikesType3));
		}
		PendingIntent previewPendingIntent = NewPendingIntent(ctx, requestCode, previewIntent);

		// setAutoCancel removes the notification when its content is tapped.
		Notification.Builder builder = new Notification.Builder(ctx)
			.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(displayName)
			.setAutoCancel(true)
			.setWhen(update.GetUpdateTime() > 0 ? update.GetUpdateTime() : GetCurrentTimeMillis());
		// decodeFile returns null for a missing or unreadable file, which leaves the notification
		// without a large icon.
		Bitmap largeIcon = (imagePath == null) ? null : BitmapFactory.decodeFile(imagePath);
		if (largeIcon != null)
			builder.setLargeIcon(largeIcon);

		switch (updateType) {
		case likeFriendType1:
		case likeFriendType2:
		case likeFriendType3: {
			int[] textIds = { R.string.thinks_you_are_chill, R.string.thinks_you_are_hilarious, R.string.thinks_you_are_hot };
			int[] likeLabelIds = { R.string.image_preview_liketype1, R.string.image_preview_liketype2, R.string.image_preview_liketype3 };
			// Relies on the three likeFriendType values being consecutive in UpdateTypeEnum:
			// likeFriendType1 gives 0 and likeFriendType3 gives 2, which index both string arrays.
			int likeIndex = updateType.ordinal() - SelfMeContactUpdate.UpdateTypeEnum.likeFriendType1.ordinal();

			Intent allUpdatesIntent = NewNotificationIntent(ctx, "AllUpdates", notificationId);
			// Typed with the update's own category name, and the liked user goes in the extra.
			Intent likeBackIntent = NewNotificationIntent(ctx, updateType.name(), notificationId);
			likeBackIntent.putExtra("UsernameSelfMeLike", userNumber);

			builder.setContentText(ctx.getString(textIds[likeIndex]))
				.setContentIntent(NewPendingIntent(ctx, requestCode + 1, allUpdatesIntent))
				.addAction(R.drawable.ic_notification, ctx.getString(likeLabelIds[likeIndex]), NewPendingIntent(ctx, requestCode + 2, likeBackIntent))
				.addAction(R.drawable.ic_notification, ctx.getString(R.string.status_label), previewPendingIntent);
			break;
		}
		case addedPublic: {
			Intent followIntent = NewNotificationIntent(ctx, updateType.name(), notificationId);
			followIntent.putExtra("FollowUsername", userNumber);
			followIntent.putExtra("FollowDisplayName", displayName);
			followIntent.putExtra("FollowProfileId", profileId);

			// Reuses the follow confirmation text, filled in with the display name.
			builder.setContentText(String.format(ctx.getString(R.string.globals_areyousure_alert_message), displayName))
				.setContentIntent(previewPendingIntent)
				.addAction(R.drawable.ic_notification, ctx.getString(R.string.globals_follow), NewPendingIntent(ctx, requestCode + 3, followIntent));
			break;
		}
		case newSelfMeContact:
		case photo: {
			// Friend updates are listed by UpdateFriendsActivity
			builder.setContentText(ctx.getString(updateType == SelfMeContactUpdate.UpdateTypeEnum.photo ? R.string.has_changed_picture : R.string.you_are_now_following))
				.setContentIntent(NewPendingIntent(ctx, requestCode + 1, new Intent(ctx, UpdateFriendsActivity.class)));
			break;
		}
		default:
			logger.info(String.format("SendUpdateNotification: no notification for '%s'", updateType.name()));
			// Other categories return before notify, so no notification is posted for them.
			return;
		}

		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted under the update id, so a later notification for the same update replaces the
		// earlier one.
		notificationManager.notify(notificationId, builder.build());
	}

	private static Intent NewNotificationIntent(Context ctx, String type, int notificationId) {
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// The type names the request, for example "AllUpdates" or "addedPublic", and
		// NotificationId travels as a string.
		intent.setType(type);
		intent.putExtra("NotificationId", String.valueOf(notificationId));
		return intent;
	}

	private static PendingIntent NewPendingIntent(Context ctx, int requestCode, Intent intent) {
		// FLAG_UPDATE_CURRENT puts in the new extras when a pending intent already exists for the
		// same request code and intent. FLAG_IMMUTABLE stops receivers from altering the intent.
		return PendingIntent.getActivity(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void SetAllSelfMeContactUpdateAsOld(Context ctx) throws Exception {
		// A null category list means every new update is marked old.
		SetSelfMeContactUpdatesAsOld(ctx, null);
	}

	public static void SetSelfMeContactUpdateAsOldByCategory(Context ctx, List<String> categories) throws Exception {
		SetSelfMeContactUpdatesAsOld(ctx, categories);
	}

	private static void SetSelfMeContactUpdatesAsOld(Context ctx, List<String> categories) {
		DatabaseManager.init(ctx);
		DatabaseManager databaseManager = DatabaseManager.getInstance();
		// Walks the whole update list and writes the matching rows one at a time.
		for (SelfMeContactUpdate update : databaseManager.GetSelfMeContactUpdateList()) {
			// Only new updates are written, so old ones cost no database update.
			if (!update.IsNew())
				continue;
			// The stored category is compared with the list's strings by equals, so the categories
			// must be given as UpdateTypeEnum names.
			if (categories != null && !categories.contains(update.GetUpdatesHash().get(SelfMeContactUpdate.UPDATE_CATEGORY)))
				continue;
			update.SetIsNew(false);
			databaseManager.UpdateSelfMeContactUpdate(update);
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// Sync starters
	/////////////////////////////////////////////////////////////////////////////
	public static void StartFullContactScan(Context ctx, boolean isFullScan, boolean isFromUI) {
		// Fetches the tracker itself, and it may be null.
		StartSyncPass(ctx, GetAppTracker(ctx), isFullScan, isFromUI);
	}

	/**
	 * Keeps the numbers in the "sync ASAP" set, then starts a sync pass.
	 */
	public static void SyncContactList(Context ctx, Tracker tracker, ArrayList<String> numbers) {
		try {
			// A failure to store the numbers is logged, and the pass still starts.
			EditSearchNumbersToSyncASAP(ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE), numbers, true);
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When keeping the numbers to sync", e);
		}
		StartSyncPass(ctx, tracker, false, false);
	}

	private static void StartSyncPass(Context ctx, Tracker tracker, boolean isFullScan, boolean isFromUI) {
		try {
			SyncAdapterHelper syncAdapterHelper = new SyncAdapterHelper();
			syncAdapterHelper.Init(ctx, tracker, isFullScan, isFromUI);
			// Runs the pass off the caller's thread; this method returns at once without waiting
			// for it.
			new Thread(syncAdapterHelper, "HelperScanThread").start();
		} catch (Exception e) {
			Error(logger, "EXCEPTION: When starting a sync pass", e);
		}
	}

	/**
	 * Adds the numbers to the "sync ASAP" set, or removes them (a pass sent them).
	 */
	public static void EditSearchNumbersToSyncASAP(SharedPreferences prefs, Collection<String> numbers, boolean add) {
		// Copied first because the set from getStringSet must not be modified in place. Adding a
		// number that is already present, or removing one that is absent, changes nothing.
		Set<String> syncASAPNumbers = new HashSet<String>(prefs.getStringSet("SyncASAPNumbers", new HashSet<String>()));
		if (add)
			syncASAPNumbers.addAll(numbers);
		else
			syncASAPNumbers.removeAll(numbers);
		prefs.edit().putStringSet("SyncASAPNumbers", syncASAPNumbers).commit();
	}

	/**
	 * The "sync ASAP" numbers as keys (values empty).
	 */
	public static HashMap<String, String> GetSearchNumbersToSyncASAPHash(Context ctx, SharedPreferences prefs) throws Exception {
		HashMap<String, String> hash = new HashMap<String, String>();
		// A HashMap gives callers constant-time membership checks; the empty values carry no
		// meaning.
		for (String number : prefs.getStringSet("SyncASAPNumbers", new HashSet<String>()))
			hash.put(number, "");
		return hash;
	}

	/////////////////////////////////////////////////////////////////////////////
	// DB cleanup
	/////////////////////////////////////////////////////////////////////////////
	public static void ClearSelfMeContactAction(Context ctx, HashMap<String, SelfMeContactAction> actionHash, String userNumber) throws Exception {
		SelfMeContactAction action = actionHash.get(userNumber);
		// Deletes the row only when the hash has an entry for the number; the hash itself is left
		// unchanged.
		if (action != null) {
			DatabaseManager.init(ctx);
			DatabaseManager.getInstance().DeleteSelfMeContactAction(action);
		}
	}

	public static void ClearSelfMeContactUpdateTimes(Context ctx, HashMap<String, SelfMeContactUpdateTimes> updateTimesHash, String userNumber) throws Exception {
		SelfMeContactUpdateTimes updateTimes = updateTimesHash.get(userNumber);
		if (updateTimes != null) {
			DatabaseManager.init(ctx);
			DatabaseManager.getInstance().DeleteSelfMeContactUpdateTimes(updateTimes);
		}
	}

	public static void ClearSelfMeContact(Context ctx, String userNumber) throws Exception {
		DatabaseManager.init(ctx);
		SelfMeContact selfMeContact = DatabaseManager.getInstance().GetSelfMeContact(userNumber);
		// A number with no stored contact is ignored.
		if (selfMeContact != null)
			DatabaseManager.getInstance().DeleteSelfMeContact(selfMeContact);
	}
}
