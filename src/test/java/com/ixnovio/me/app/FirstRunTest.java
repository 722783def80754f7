/*
 * Drives the first run end to end under Robolectric. MainActivity starts SplashActivity for a
 * result, and Splash's Go button starts AuthenticatorActivity for a result. Each result is handed
 * back by hand to the activity that asked for it. The server runs once for the class, and the test
 * reads back the sign-up code it issued. Results go in order, from the authenticator to the splash
 * screen and then from the splash screen to main, and main's upload dialog is checked only after
 * main gets its result.
 */
package com.ixnovio.me.app;

import static com.ixnovio.me.app.TestHost.IdleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ixnovio.me.app.authenticator.AuthenticatorActivity;
import com.ixnovio.me.app.common.Constants;
import com.ixnovio.me.app.common.Helper;
import com.ixnovio.me.host.ContactsProviderStandIn;
import com.ixnovio.me.host.ReplacementServer;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The first run, from the launcher activity with no account to an active profile, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	/**
	 * A fixed international-form number; the sign-up is expected to create an account with this
	 * name.
	 */
	private static final String NUMBER = "+16502530001";
	private static ReplacementServer server;

	@BeforeClass
	public static void StartServer() throws Exception {
		server = TestHost.StartServer();
	}

	@AfterClass
	public static void StopServer() {
		server.stop();
	}

	@Test
	public void SignUpThenTheFirstUploadMakesTheProfileActive() throws Exception {
		TestHost.ResetDatabase();
		ContactsProviderStandIn.Register();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// With no account, MainActivity starts the splash screen for a result during setup; the
		// intent is kept so the result can be handed back later.
		IntentForResult splashStart = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(SplashActivity.class.getName(), splashStart.intent.getComponent().getClassName());

		// Go starts the sign-up once; the delayed start no longer fires after it
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashStart.intent).setup().get();
		splash.findViewById(R.id.button_main_splash_go).performClick();
		IntentForResult authStart = shadowOf(splash).getNextStartedActivityForResult();
		// Advancing the clock 4 seconds lets any delayed start come due; none may appear, which
		// shows the click started the authenticator only once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(splash).getNextStartedActivityForResult());

		final AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, authStart.intent).setup().get();
		((EditText) auth.findViewById(R.id.authenticator_edittext_number)).setText(NUMBER);
		auth.findViewById(R.id.authenticator_button_send_number).performClick();
		// Polls until the code entry section is visible, which shows the server accepted the
		// number and issued a code.
		IdleUntil(() -> auth.findViewById(R.id.authenticator_linearlayout_code).getVisibility() == View.VISIBLE);
		String code = server.GetLastCode(NUMBER);
		assertNotNull(code);

		// A wrong code answers with the error dialog and creates no account
		EditText codeText = (EditText) auth.findViewById(R.id.authenticator_edittext_code);
		// Picks a code that can never equal the real one: 1111 if the real code is 0000, otherwise
		// 0000.
		codeText.setText(code.equals("0000") ? "1111" : "0000");
		auth.findViewById(R.id.authenticator_button_verify_code).performClick();
		// Waits until the latest dialog is no longer the progress dialog shown while the code is
		// checked.
		IdleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(auth.getString(R.string.authenticator_error_code),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The rejected code leaves no account of the app's type.
		assertEquals(0, AccountManager.get(auth).getAccountsByType("com.ixnovio.me.app").length);

		codeText.setText(code);
		auth.findViewById(R.id.authenticator_button_verify_code).performClick();
		// A correct code finishes the authenticator with RESULT_OK, and the account is then named
		// after the number.
		IdleUntil(() -> auth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertEquals(NUMBER, Helper.GetSelfMeAccountUsername(auth));

		// Handing the authenticator's result to the splash screen makes it finish; the profile
		// stays NotFirstUpdate until the first upload.
		shadowOf(splash).receiveResult(authStart.intent, shadowOf(auth).getResultCode(), null);
		assertTrue(splash.isFinishing());
		SharedPreferences prefs = main.get().getSharedPreferences("SelfMeSharedPreferences", Activity.MODE_PRIVATE);
		assertEquals(Constants.ProfileStateEnum.NotFirstUpdate, Helper.GetProfileState(prefs));

		// Back in MainActivity: AddContact uploads the first picture, the reply makes the profile active and the
		// progress dialog closes
		shadowOf(main.get()).receiveResult(splashStart.intent, shadowOf(splash).getResultCode(), null);
		// The dialog exists right after main gets its result and is cleared once the upload's
		// reply arrives; by then the server holds a photo for the number.
		assertNotNull(main.get().mProgressDialog);
		IdleUntil(() -> main.get().mProgressDialog == null);
		assertEquals(Constants.ProfileStateEnum.Active, Helper.GetProfileState(prefs));
		assertNotNull(server.GetPhoto(NUMBER));
	}
}
