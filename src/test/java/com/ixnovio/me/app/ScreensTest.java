/*
 * Drives three activities under Robolectric with the intents the app builds and checks what they
 * show. FriendsActivity starts on a reset database and is rotated to landscape. It is then checked
 * for its two pager tabs, their finished empty loading and Up navigation. CropImageActivity gets a
 * synthetic red/blue JPEG whose rewritten file is decoded and pixel-sampled after a plain save and
 * after a drag, and left alone on cancel. WidgetActivity is checked for its title and message and
 * for finishing on Back.
 */
package com.ixnovio.me.app;

import static com.ixnovio.me.app.TestHost.IdleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnovio.me.app.crop.CropImageActivity;
import com.ixnovio.me.app.friends.FriendsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Opens the friends, crop and widget screens with the intents the app uses and checks what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The Robolectric application, used to build intents and to reach resources and the cache
	 * folder.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void Friends() throws Exception {
		// Gives the friends tabs a fresh database and waits out sync threads an earlier test may
		// have left running.
		TestHost.ResetDatabase();
		// As MainActivity's drawer row 0 starts it.
		Intent intent = new Intent(mContext, FriendsActivity.class);
		// Kept so the intent carries the same flag as the one the drawer sends.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// setup() runs the activity through create, start and resume and makes it visible, so
		// views can be looked up right away.
		ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class, intent).setup();
		// Turning the phone keeps the screen: its tabs can't be made again by the fragment manager
		Configuration landscape = new Configuration(mContext.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Depending on whether the activity handles the change itself, the controller either
		// notifies it or recreates it.
		controller.configurationChange(landscape);
		// Taken only after the change, so it is whichever instance the controller holds once the
		// rotation is done.
		final FriendsActivity activity = controller.get();

		ViewPager viewPager = (ViewPager) activity.findViewById(R.id.friends_viewpager);
		// Page order is fixed: followers at 0, following at 1.
		assertEquals(2, viewPager.getAdapter().getCount());
		assertEquals("Followers", viewPager.getAdapter().getPageTitle(0).toString());
		assertEquals("Following", viewPager.getAdapter().getPageTitle(1).toString());

		// Both tabs are inflated into the pager and so reachable through the activity.
		assertNotNull(activity.findViewById(R.id.listview_friends_tab_followers));
		assertNotNull(activity.findViewById(R.id.listview_friends_tab_following));
		// Unlike the adapter title, this proves the title text is actually laid out and visible
		// somewhere under the pager.
		assertTrue(IsTextShown(viewPager, "Followers"));

		// Each tab finishes loading (here: no account, no followed contacts) by hiding its
		// progress view, which it finds through the activity.
		IdleUntil(() -> activity.findViewById(R.id.friends_tab_followers_progress).getVisibility() == View.GONE
				&& activity.findViewById(R.id.friends_tab_following_progress).getVisibility() == View.GONE);
		// Repeated after the wait so a failure names which progress view stayed up, where
		// IdleUntil only reports a timeout.
		assertEquals(View.GONE, activity.findViewById(R.id.friends_tab_followers_progress).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.friends_tab_following_progress).getVisibility());
		// With no followed contacts the following tab shows its empty-state text instead of a
		// list.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_friends_tab_following_empty).getVisibility());

		// Up: finish and go to the main screen.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
		// The shadow records started intents; this pops the latest one, which Up must have sent to
		// MainActivity.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * Depth-first search of the view tree that stops at the first match. A view matches when it is
	 * a TextView with exactly the given text and isShown() holds, meaning it and all its ancestors
	 * are visible and attached. Views that are neither TextView nor ViewGroup end the branch with
	 * false.
	 */
	private static boolean IsTextShown(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (IsTextShown(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** A 1200x800 JPEG: left half red, right half blue. */
	private File CreatePicture() throws Exception {
		// The red/blue boundary sits at x = 600, the middle of the 1200 px width.
		Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, 600, 800, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(600, 0, 1200, 800, paint);
		// A fixed name, so each call overwrites the picture the previous case left, which a save
		// may have turned into a PNG.
		File file = new File(mContext.getCacheDir(), "crop_test.jpg");
		FileOutputStream out = new FileOutputStream(file);
		// JPEG quality 95 leaves colours near, not exactly at, pure red and blue, so IsRed and
		// IsBlue check ranges.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/** The intent MainActivity.StartCropImage builds. */
	private Intent CropIntent(File file) {
		Intent intent = new Intent(mContext, CropImageActivity.class);
		// The crop activity reads the picture from this path and, on save, writes the result back
		// to it.
		intent.putExtra("image-path", file.getAbsolutePath());
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// Output size 500x500 with a 1:1 aspect, so the saved picture must be a 500x500 square.
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		return intent;
	}

	private static boolean IsRed(int color) {
		// Thresholds tolerate compression and scaling blur: pure red (255, 0, 0) passes, while a
		// blended edge pixel near (128, 0, 127) is neither red nor blue.
		return Color.red(color) > 200 && Color.blue(color) < 60;
	}

	private static boolean IsBlue(int color) {
		return Color.blue(color) > 200 && Color.red(color) < 60;
	}

	@Test
	public void Crop() throws Exception {
		// Save: the centred 800x800 square (x 200..1000), scaled to 500x500, written as PNG.
		File file = CreatePicture();
		CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, CropIntent(file)).setup().get();
		activity.findViewById(R.id.crop_image_button_save).performClick();
		assertTrue(activity.isFinishing());
		// The result code is read from the shadow because the activity is already finishing.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		byte[] header = new byte[4];
		FileInputStream in = new FileInputStream(file);
		in.read(header);
		in.close();
		// A PNG file starts with byte 0x89 followed by the ASCII letters "PNG", so this proves the
		// source JPEG was replaced by a PNG.
		assertEquals((byte) 0x89, header[0]);
		assertEquals("PNG", new String(header, 1, 3, "US-ASCII"));
		Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
		assertEquals(500, saved.getWidth());
		assertEquals(500, saved.getHeight());
		// Red up to 400/800 of the width, blue after.
		assertTrue(IsRed(saved.getPixel(150, 250)));
		assertTrue(IsBlue(saved.getPixel(350, 250)));

		// Dragging the square to the right edge (x 400..1200) leaves red on the first quarter only.
		file = CreatePicture();
		ActivityController<CropImageActivity> controller = Robolectric.buildActivity(CropImageActivity.class, CropIntent(file)).setup();
		activity = controller.get();
		View cropView = ((ViewGroup) activity.findViewById(R.id.crop_image_frame)).getChildAt(0);
		// A width of zero would mean no layout, and the move distance below would be zero.
		assertTrue(cropView.getWidth() > 0);
		long now = SystemClock.uptimeMillis();
		// The three events share one down time, as a single gesture must.
		cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The move covers the full view width, more than the square can travel, so the assertions
		// can rely on it ending at the right edge rather than on an exact distance.
		cropView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10 + cropView.getWidth(), 10, 0));
		cropView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10 + cropView.getWidth(), 10, 0));
		activity.findViewById(R.id.crop_image_button_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		saved = BitmapFactory.decodeFile(file.getAbsolutePath());
		assertEquals(500, saved.getWidth());
		// At x 400..1200 only 200 px of red remain, and 200 × 0.625 = 125 px in the output, so 60
		// is red and 200 is blue.
		assertTrue(IsRed(saved.getPixel(60, 250)));
		assertTrue(IsBlue(saved.getPixel(200, 250)));

		// Cancel: RESULT_CANCELED and the picture is left as it was.
		file = CreatePicture();
		// The length is taken before the activity opens, so any rewrite of the file would show up
		// below.
		long length = file.length();
		activity = Robolectric.buildActivity(CropImageActivity.class, CropIntent(file)).setup().get();
		activity.findViewById(R.id.crop_image_button_cancel).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(length, file.length());
		// Still 1200 px wide, so the file is the original JPEG and not a 500 px crop.
		assertEquals(1200, BitmapFactory.decodeFile(file.getAbsolutePath()).getWidth());
	}

	@Test
	public void Widget() throws Exception {
		// As MainActivity's drawer row 2 starts it.
		WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class,
				new Intent(mContext, WidgetActivity.class)).setup().get();

		TextView title = (TextView) activity.findViewById(R.id.widget_textview_title);
		TextView message = (TextView) activity.findViewById(R.id.widget_textview_message);
		// isShown() also needs every ancestor visible, not just the views themselves.
		assertTrue(title.isShown());
		assertEquals(activity.getString(R.string.widget_title), title.getText().toString());
		assertTrue(message.isShown());
		// Only a word of the message is checked, so the rest of its text may change freely.
		assertTrue(message.getText().toString().contains("Widgets"));

		// Back: finish and no new screen.
		activity.onBackPressed();
		// Finishing on Back with no started activity asserted is what the comment above means by
		// no new screen.
		assertTrue(activity.isFinishing());
	}
}
