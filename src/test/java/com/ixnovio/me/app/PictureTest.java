/*
 * Robolectric tests that drive MainActivity through each way of getting a profile picture (camera,
 * gallery, an image sent from another app), each passing through CropImageActivity. They then
 * check the saved profile file, the scanned widget image, the home-screen widget, the delayed
 * upload to the replacement server, and the share screen. One server runs for the whole class, and
 * SetUp gives every test a reset database, a new own number with an account, and emptied picture
 * folders. Camera and crop are played by taking MainActivity's next for-result request and feeding
 * a result back with receiveResult, so TakePhoto or a gallery result must come before CropAndSave.
 * Pictures are two-coloured and checked only by sampling at quarter points, which tolerates JPEG
 * loss, scaling and cropping.
 */
package com.ixnovio.me.app;

import static com.ixnovio.me.app.TestHost.IdleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.me.app.common.ContactObject;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.app.common.RequestContactObject;
import com.ixnovio.me.app.common.RequestObject;
import com.ixnovio.me.app.common.SelfMeTransport;
import com.ixnovio.me.app.crop.CropImageActivity;
import com.ixnovio.me.app.ormlite.DatabaseManager;
import com.ixnovio.me.app.ormlite.SelfMeSendObject;
import com.ixnovio.me.host.MediaScannerStandIn;
import com.ixnovio.me.host.ReplacementServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile picture: camera, gallery and shared image through the crop screen, its upload, the default avatar,
 * the home-screen widget and sharing the picture, run from MainActivity against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class PictureTest {
	/**
	 * Gives each test its own number; starting at 50000000 and counting up, the first is
	 * "+4915250000000".
	 */
	private static final AtomicInteger nextNumber = new AtomicInteger(50000000);
	/**
	 * Shared by all tests of the class and started once in StartServer, so every test must use
	 * fresh numbers to avoid seeing another test's photo.
	 */
	private static ReplacementServer server;

	private final Application context = RuntimeEnvironment.getApplication();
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
		// The preferences handed to TestHost.AddAccount and later read through the Helper getters,
		// such as the widget image's content URI.
		prefs = context.getSharedPreferences("SelfMeSharedPreferences", Context.MODE_PRIVATE);
		TestHost.ResetDatabase();
		// A new number per test keeps the server's photo for it absent, which
		// TakeAPhotoCropsSavesShowsAndUploadsIt asserts before the upload.
		own = NewNumber();
		TestHost.AddAccount(server, context, own, prefs);
		// The phone's storage outlives a test here: no picture, widget image or dated copy of an earlier test
		for (String folder : new String[] { Helper.GetSelfMePath(context), Helper.GetSelfMeImagePath(context) })
			for (File file : new File(folder).listFiles())
				file.delete();
		// The host's camera app
		AddApp(new ComponentName("com.example.camera", "com.example.camera.Capture"), MediaStore.ACTION_IMAGE_CAPTURE, null);
	}

	private static String NewNumber() {
		return "+49152" + nextNumber.getAndIncrement();
	}

	/**
	 * Registers a fake activity that the shadow package manager resolves for the action, and
	 * optionally for a MIME type.
	 */
	private void AddApp(ComponentName component, String action, String mimeType) throws Exception {
		IntentFilter filter = new IntentFilter(action);
		// Implicit intents started with startActivity carry CATEGORY_DEFAULT, so a filter without
		// it would not match them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (mimeType != null)
			filter.addDataType(mimeType);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** A 1200x800 JPEG, left half and right half in the two colours. */
	private File NewPicture(int left, int right) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(left);
		canvas.drawRect(0, 0, 600, 800, paint);
		paint.setColor(right);
		canvas.drawRect(600, 0, 1200, 800, paint);
		// Written to the cache directory, which SetUp does not empty, so the source never counts
		// as a copy in the picture folder.
		File file = File.createTempFile("picture", ".jpg", context.getCacheDir());
		Save(bitmap, Bitmap.CompressFormat.JPEG, file);
		return file;
	}

	private static void Save(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// Quality 95 applies to JPEG; PNG, used for the widget file, is lossless and ignores it.
		bitmap.compress(format, 95, out);
		out.close();
	}

	private static boolean IsColor(int expected, int actual) {
		// Each channel may differ by under 40, which absorbs JPEG artefacts; for example, RED
		// (255,0,0) read back as (249,4,2) still matches.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}

	/** The picture shows left colour on its left quarter, right colour on its right quarter. */
	static boolean IsPicture(Bitmap bitmap, int left, int right) {
		// For a 500x500 picture the samples are (125,250) and (375,250). If the crop is the
		// centred 800x800 square of the 1200x800 photo, these map to x 400 and x 800 of the photo,
		// one in each coloured half.
		return IsColor(left, bitmap.getPixel(bitmap.getWidth() / 4, bitmap.getHeight() / 2))
				&& IsColor(right, bitmap.getPixel(bitmap.getWidth() * 3 / 4, bitmap.getHeight() / 2));
	}

	private static void AssertPicture(Bitmap bitmap, int left, int right) {
		assertTrue(IsPicture(bitmap, left, right));
	}

	/** What the widget's picture shows, once the app's update reached it. */
	private void AssertWidgetPicture(int widgetId, int left, int right) throws Exception {
		// Polled through TestHost.IdleUntil because the widget's RemoteViews are updated
		// asynchronously after the save or scan.
		IdleUntil(() -> {
			Drawable shown = ((ImageView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId)
					.findViewById(R.id.widget_image_profile)).getDrawable();
			// Before the update arrives the ImageView may hold a non-bitmap drawable or the old
			// picture, so both the type and the colours are retried.
			return shown instanceof BitmapDrawable && IsPicture(((BitmapDrawable) shown).getBitmap(), left, right);
		});
	}

	private static Bitmap Shown(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		// Fails with an assertion rather than a ClassCastException when the view holds no bitmap.
		assertTrue(drawable instanceof BitmapDrawable);
		return ((BitmapDrawable) drawable).getBitmap();
	}

	private Bitmap Open(Uri uri) throws Exception {
		InputStream in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		return bitmap;
	}

	/** Runs the crop screen MainActivity asked for, presses Save and hands the result back. */
	private void CropAndSave(MainActivity main) {
		// Takes and consumes the next for-result request, so it must be the crop request that
		// followed the picture's arrival.
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		// Built with the very intent MainActivity sent, so the crop screen sees the same source
		// image and extras.
		CropImageActivity cropActivity = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		cropActivity.findViewById(R.id.crop_image_button_save).performClick();
		// Hands the crop's result code and intent back as MainActivity's onActivityResult for that
		// request, which saves and shows the picture.
		shadowOf(main).receiveResult(crop.intent, shadowOf(cropActivity).getResultCode(), shadowOf(cropActivity).getResultIntent());
	}

	/** Answers the camera request with a new photo. */
	private void TakePhoto(MainActivity main, int left, int right) throws Exception {
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera writes to the output URI MainActivity chose; its path is used directly as a
		// file path.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(NewPicture(left, right).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// RESULT_OK with no data, as the photo is already in the output file.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** The photo time the server hands to another user who has this number. */
	private long PhotoServerTime(String number) throws Exception {
		// A fresh viewer, signed up with its own preferences file, so the lookup is made as
		// another user.
		String viewer = NewNumber();
		SharedPreferences viewerPrefs = context.getSharedPreferences("viewer", Context.MODE_PRIVATE);
		RequestObject request = new RequestObject();
		request.contacts = new ArrayList<RequestContactObject>();
		request.contacts.add(new RequestContactObject());
		request.contacts.get(0).searchNumbers.add(number);
		// Searches for the number in a sync request and reads the first contact returned.
		ContactObject contact = SelfMeTransport.SendSyncRequest(context, null, viewerPrefs, viewer, TestHost.SignUp(server, context, viewer, viewerPrefs), request).contacts.get(0);
		return contact.photoServerTime;
	}

	private File ProfileImage() throws Exception {
		return new File(Helper.GetSelfMeProfileImagePath(context));
	}

	@Test
	public void TakeAPhotoCropsSavesShowsAndUploadsIt() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Created before the picture is saved, so the app's widget update has a target.
		int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget_layout);

		// Drawer row 3 opens the camera too; backing out of it changes nothing
		ListView drawerList = (ListView) main.findViewById(R.id.activity_main_left_drawer_list);
		drawerList.performItemClick(null, 3, 3);
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		// A cancelled camera result must start no crop screen.
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		main.findViewById(R.id.activity_main_button_capture).performClick();
		TakePhoto(main, Color.RED, Color.BLUE);
		File folder = new File(Helper.GetSelfMeImagePath(context));
		// Counted after the photo exists but before the save, so exactly one more file afterwards
		// is the dated copy.
		int copies = folder.list().length;
		// Taken before the save, so the server's photo time must not be earlier than this.
		long before = System.currentTimeMillis();
		CropAndSave(main);
		assertEquals(main.getString(R.string.update_image_successful), ShadowToast.getTextOfLatestToast());

		// The 500x500 profile picture (the photo's centred square), shown on the main screen
		Bitmap profile = BitmapFactory.decodeFile(ProfileImage().getPath());
		assertEquals(500, profile.getWidth());
		assertEquals(500, profile.getHeight());
		AssertPicture(profile, Color.RED, Color.BLUE);
		AssertPicture(Shown((ImageView) main.findViewById(R.id.activity_main_image_profile)), Color.RED, Color.BLUE);

		// A dated copy in the picture folder; the widget image filed by the media scanner and shown by the widget
		IdleUntil(() -> folder.list().length == copies + 1 && !Helper.GetWidgetImageContentUri(prefs).isEmpty());
		// Name pattern: "profileImage_", eight digits, an underscore, six digits, ".png".
		assertTrue(Arrays.stream(folder.list()).anyMatch(name -> name.matches("profileImage_\\d{8}_\\d{6}\\.png")));
		String widgetUri = Helper.GetWidgetImageContentUri(prefs);
		assertTrue(widgetUri.startsWith("content://media/"));
		AssertPicture(Open(Uri.parse(widgetUri)), Color.RED, Color.BLUE);
		AssertWidgetPicture(widgetId, Color.RED, Color.BLUE);

		// 30 s later the picture is uploaded
		assertNull(server.GetPhoto(own));
		// Advances the main looper's clock by 30 seconds so the delayed upload runs; IdleUntil
		// then waits for the network call to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		IdleUntil(() -> server.GetPhoto(own) != null);
		// The uploaded bytes must equal the profile file byte for byte, not merely look alike.
		assertArrayEquals(Files.readAllBytes(ProfileImage().toPath()), server.GetPhoto(own));
		assertTrue(PhotoServerTime(own) >= before);
	}

	@Test
	public void PickFromTheGalleryOrCancel() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Cancelled: the gallery error
		main.findViewById(R.id.activity_main_button_gallery).performClick();
		IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		// The error dialog is posted to the main looper, so it appears only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.error_image_from_gallery),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

		main.findViewById(R.id.activity_main_button_gallery).performClick();
		gallery = shadowOf(main).getNextStartedActivityForResult();
		// The gallery answers with a file URI in the result's data.
		shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(NewPicture(Color.GREEN, Color.YELLOW))));
		CropAndSave(main);
		AssertPicture(BitmapFactory.decodeFile(ProfileImage().getPath()), Color.GREEN, Color.YELLOW);
	}

	@Test
	public void AnImageSentFromAnotherAppBecomesThePicture() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(NewPicture(Color.YELLOW, Color.RED)));
		// Started with ACTION_SEND and an EXTRA_STREAM, MainActivity goes straight to the crop
		// request with no camera or gallery step.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
		CropAndSave(main);
		AssertPicture(BitmapFactory.decodeFile(ProfileImage().getPath()), Color.YELLOW, Color.RED);
	}

	@Test
	public void LeavingWithoutAPictureSavesAndUploadsTheAvatar() throws Exception {
		// The controller is kept so the activity can be paused later.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The picture file is gone (storage cleared) while the screen is open
		assertTrue(ProfileImage().delete());
		// Pausing with no picture file makes MainActivity write the default avatar as the profile
		// picture and upload it.
		main.pause();
		Bitmap avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar01);
		Bitmap saved = BitmapFactory.decodeFile(ProfileImage().getPath());
		assertEquals(500, saved.getWidth());
		// Compares the avatar's centre pixel with the saved picture's centre, the same point if
		// the avatar was scaled to 500x500.
		assertEquals(avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2), saved.getPixel(250, 250));
		// Unlike a new photo, the avatar upload needs no 30-second wait, only the network call.
		IdleUntil(() -> server.GetPhoto(own) != null);
		assertArrayEquals(Files.readAllBytes(ProfileImage().toPath()), server.GetPhoto(own));
	}

	private static int WidgetPadding(View widget, int dp) {
		// Converts dp to pixels with rounding; for example, 6 dp at density 1.5 gives 9 px.
		return Math.round(dp * widget.getResources().getDisplayMetrics().density);
	}

	private static String Text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void WidgetShowsPictureAndLikesForEachSizeAndItsTapOpensTheCamera() throws Exception {
		// Likes of the three types: 3, 4 and 5.
		Helper.SetLikesType1(prefs.edit(), 3);
		Helper.SetLikesType2(prefs.edit(), 4);
		Helper.SetLikesType3(prefs.edit(), 5);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);

		// A new widget with no size yet: medium
		View widget = shadowOf(manager).getViewFor(widgetId);
		// The medium layout is recognised by its 6 dp padding.
		assertEquals(WidgetPadding(widget, 6), widget.getPaddingLeft());
		assertEquals("3", Text(widget, R.id.widget_textview_liketype1));
		assertEquals("4", Text(widget, R.id.widget_textview_liketype2));
		assertEquals("5", Text(widget, R.id.widget_textview_liketype3));

		// Resized: large, small, tiny (the sum of the likes)
		int[][] sizes = { { 200, 200, 8 }, { 100, 200, 4 }, { 60, 60, 2 } };
		for (int[] size : sizes) {
			Bundle options = new Bundle();
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, size[0]);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, size[1]);
			manager.updateAppWidgetOptions(widgetId, options);
			// Fetched again after each options change, since the widget is redrawn with a new
			// view.
			widget = shadowOf(manager).getViewFor(widgetId);
			assertEquals(WidgetPadding(widget, size[2]), widget.getPaddingLeft());
		}
		// The tiny layout shows the sum 3 + 4 + 5 = 12 in the first like view and has no second
		// one.
		assertEquals("12", Text(widget, R.id.widget_textview_liketype1));
		assertNull(widget.findViewById(R.id.widget_textview_liketype2));

		// A widget image without its content URI yet: MainActivity has it scanned and the widget shows it
		Bitmap picture = BitmapFactory.decodeFile(NewPicture(Color.GREEN, Color.BLUE).getPath());
		// The widget file is written directly, so no content URI is stored for it yet.
		Save(picture, Bitmap.CompressFormat.PNG, new File(Helper.GetWidgetFilePath(context)));
		// Only starting MainActivity, with no tap or picture step, makes the image get scanned and
		// pushed to the widget.
		Robolectric.buildActivity(MainActivity.class).setup();
		AssertWidgetPicture(widgetId, Color.GREEN, Color.BLUE);
		widget = shadowOf(manager).getViewFor(widgetId);

		// The tap opens the camera
		widget.findViewById(R.id.widget_image_profile).performClick();
		// The widget's pending intent starts MainActivity through the application context, not
		// through an activity.
		Intent tap = shadowOf(context).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// Launched from the widget tap, MainActivity asks for the camera at once, which TakePhoto
		// asserts.
		TakePhoto(main, Color.BLUE, Color.RED);
		CropAndSave(main);
		AssertPicture(BitmapFactory.decodeFile(ProfileImage().getPath()), Color.BLUE, Color.RED);
	}

	@Test
	public void ShareThePictureWithTheMostUsedAppsFirst() throws Exception {
		Bitmap picture = BitmapFactory.decodeFile(NewPicture(Color.GREEN, Color.BLUE).getPath());
		// The widget image is what gets shared, so it must exist and be scanned before the share
		// button is pressed.
		Save(picture, Bitmap.CompressFormat.PNG, new File(Helper.GetWidgetFilePath(context)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the content URI, which the shared EXTRA_STREAM must equal.
		IdleUntil(() -> !Helper.GetWidgetImageContentUri(prefs).isEmpty());

		main.findViewById(R.id.activity_main_button_share).performClick();
		// ShareActivity is started with a plain startActivity, not for a result.
		Intent shareStart = shadowOf(main).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), shareStart.getComponent().getClassName());

		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Send");
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
		// Registered after the share button but before ShareActivity is built, so its app list
		// load finds them.
		AddApp(chat, Intent.ACTION_SEND, "image/*");
		AddApp(mail, Intent.ACTION_SEND, "image/*");
		Helper.SetShareFollowMeLink(prefs.edit(), "http://followme.example/Me/49152");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareStart).setup().get();
		final ListView list = (ListView) share.findViewById(R.id.activity_share_list);
		// The two apps and this app itself, which takes images too
		IdleUntil(() -> list.getCount() == 3);
		// The last row's component is kept because the list is reordered once that app has been
		// used.
		SelfMeSendObject last = (SelfMeSendObject) list.getItemAtPosition(2);
		ComponentName second = new ComponentName(last.PackageName, last.ActivityName);

		// The switch off: the picture with the share text only
		list.performItemClick(null, 2, 2);
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(second, sent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is the scanned widget image's content URI, not a file path.
		assertEquals(Helper.GetWidgetImageContentUri(prefs), stream.toString());
		AssertPicture(Open(stream), Color.GREEN, Color.BLUE);
		assertEquals(share.getString(R.string.share_text), sent.getStringExtra(Intent.EXTRA_TEXT));

		// Used once, it moves to the top; the switch on adds the link
		IdleUntil(() -> ((SelfMeSendObject) list.getItemAtPosition(0)).ActivityName.equals(second.getClassName()));
		share.findViewById(R.id.share_switch_add_to_share).performClick();
		// The list reload that the share starts runs at once, so it can't add back the row deleted below
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		list.performItemClick(null, 0, 0);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Delivers what the click posted to the main looper, including the started share activity.
		shadowOf(Looper.getMainLooper()).idle();
		sent = shadowOf(share).getNextStartedActivity();
		assertEquals(second, sent.getComponent());
		// With the switch on, the text is the share text, a newline, the follow-me text, a space
		// and the stored link.
		assertEquals(share.getString(R.string.share_text) + "\n" + share.getString(R.string.share_followme_text)
				+ " http://followme.example/Me/49152", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Two shares to the same app give a use count of 2 in the database.
		assertEquals(2, DatabaseManager.getInstance().GetSelfMeSendObjectHash().get(second.getClassName()).NumberOfUses);

		// An app that went away: its row is deleted (as the next load does) before the list shows it; a tap shares nothing
		DatabaseManager.getInstance().DeleteSelfMeSendObject((SelfMeSendObject) list.getItemAtPosition(1));
		list.performItemClick(null, 1, 1);
		assertNull(shadowOf(share).getNextStartedActivity());
	}
}
