// The start: plays the host (Android, the app's server, the phone's contacts and media scanner) and runs the
// manifest's launcher activity, MainActivity, under Robolectric with the app's own SMApplication, against the
// replacement server. The host starts each activity the app asks for; the start prints the texts of the first
// screen that shows and saves a PNG of it as target/first-screen.png.
// Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.ixnovio.me.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnovio.me.app.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class StartApp
{
	@Test
	@SuppressWarnings("unchecked")
	public void Start() throws Exception
	{
		ReplacementServer server = new ReplacementServer();
		server.start();
		System.setProperty("selfme.server.root", server.GetRootURL());
		ContactsProviderStandIn.Register();
		try
		{
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			// MainActivity starts the sign-up screens when there is no account yet
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null)
			{
				Class<? extends Activity> started = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				screen = Robolectric.buildActivity(started, next).setup().get();
			}
			shadowOf(Looper.getMainLooper()).idle();

			View root = screen.getWindow().getDecorView();
			System.out.println("First screen: " + screen.getClass().getSimpleName());
			PrintTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/first-screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Saved target/first-screen.png");
		}
		finally
		{
			server.stop();
		}
	}

	private static void PrintTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				PrintTexts(((ViewGroup) view).getChildAt(i));
	}
}
