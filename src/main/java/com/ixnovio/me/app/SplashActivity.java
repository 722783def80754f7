/*
 * Shows the splash screen and then starts the authenticator for a result, either 3000 ms after
 * creation or as soon as the go button is pressed. The delayed path posts a runnable on a static
 * handler that holds the activity only weakly. That runnable sends a message, which reaches
 * HandleMessage and then LaunchAuthenticatorActivity. Pressing the button clears the handler's
 * queue first, so only one launch happens. When the authenticator returns RESULT_OK and an account
 * exists, the splash finishes with RESULT_OK; in every other case it stays open with the go button
 * showing.
 */
package com.ixnovio.me.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnovio.me.app.authenticator.AuthenticatorActivity;
import com.ixnovio.me.app.common.Helper;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashActivity extends Activity
{
  private static final Logger logger = LoggerFactory.getLogger(SplashActivity.class);
  /**
   * One handler per activity, used by the delayed launch, by the button, and passed to
   * Helper.DoesSelfMeAccountExist.
   */
  private final IncomingHandler mHandler = new IncomingHandler(this);

  /**
   * Request code for the authenticator launch, matched again in onActivityResult.
   */
  private static final int RESULT_AUTHENTICATOR = 1;

  Tracker mTracker = null;

  ///////////////////////////////////////////////////////////
  static class IncomingHandler extends Handler
  {
    /**
     * A weak reference lets the activity be collected while a delayed message is still queued.
     */
    private final WeakReference<SplashActivity> mActivityWeakReference;
    IncomingHandler(SplashActivity activity)
    {
      mActivityWeakReference = new WeakReference<SplashActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
      SplashActivity activity = mActivityWeakReference.get();
      // If the activity has already been collected, the message is dropped and nothing is
      // launched.
      if (null != activity)
      {
        activity.HandleMessage(msg);
      }
    }

  } // end class IncomingHandler

  ///////////////////////////////////////////////////////////
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The tracker may be null, so each send below checks it first.
    mTracker = Helper.GetAppTracker(this);

    // The window feature must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_main_splash);

    // Set button go typeface and click listener
    Button button = (Button)findViewById(R.id.button_main_splash_go);
    Helper.setTypeface(this, button, Helper.FontTypeEnum.boldFont);

    button.setOnClickListener(onClickListener);

    // The launch goes through the handler so the weak reference guards it.
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        // Sending an empty message rather than launching directly routes the launch through the
        // weak-reference check in handleMessage.
        mHandler.sendMessage(Message.obtain());

      } // end run(.)

    }, 3000); // end mHandler.postDelayed(.)

  } // end onCreate()

  ///////////////////////////////////////////////////////////
  @Override
  protected void onStart()
  {
    logger.debug("onStart() Invoked");

    super.onStart();

    try
    {
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    catch (Exception ex)
    {
      Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
    }

  } // end onStart()

  ///////////////////////////////////////////////////////////
  @Override
  protected void onStop()
  {
    logger.debug("onStop() Invoked");

    super.onStop();

    try
    {
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    catch (Exception ex)
    {
      Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
    }

  } // end onStop()

  ///////////////////////////////////////////////////////////
  @Override
  protected void onDestroy()
  {
    // A null token removes every pending runnable and message, so the delayed launch cannot fire
    // after destruction.
    mHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  ///////////////////////////////////////////////////////////
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    logger.debug("onActivityResult(...) Invoked");

    super.onActivityResult(requestCode, resultCode, data);

    // Get the button
    Button button = (Button)findViewById(R.id.button_main_splash_go);
    // The go button is shown whatever the result code, including a cancel, so the user can retry
    // by hand.
    button.setVisibility(View.VISIBLE);

    // Any non-OK result returns here and leaves the splash open.
    if (RESULT_OK != resultCode)
    {
      logger.warn(String.format("onActivityResult returned with resultCode = %d", resultCode));
      return;
    }

    switch (requestCode)
    {
    case RESULT_AUTHENTICATOR:
      logger.info("onActivityResult: requestCode = 'RESULT_AUTHENTICATOR'");

      // Does a valid self.me account exist?
      if (Helper.DoesSelfMeAccountExist(SplashActivity.this, mTracker, mHandler))
      {
        // Finish only when an account exists; otherwise the splash stays with its button visible.
        setResult(RESULT_OK);
        finish();
      }
      break;

    } // end switch(.)

  } // end onActivityResult(.)

  ///////////////////////////////////////////////////////////
  public void HandleMessage(Message msg)
  {
    logger.debug("HandleMessage(.) Invoked");

    LaunchAuthenticatorActivity();

  } // end HandleMessage(.[])

  ///////////////////////////////////////////////////////////
  private void LaunchAuthenticatorActivity()
  {
    logger.debug("LaunchAuthenticatorActivity() Invoked");

    // Launch the Authenticator activity
    Intent intent = new Intent(SplashActivity.this, AuthenticatorActivity.class);
    intent.putExtra("authRequestOrigin", "SplashActivity"); // Set this to caller
    // The result comes back to onActivityResult under RESULT_AUTHENTICATOR.
    startActivityForResult(intent, RESULT_AUTHENTICATOR);

  } // end LaunchAuthenticatorActivity()

  ///////////////////////////////////////////////////////////
  private View.OnClickListener onClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      logger.debug("OnClickListener:onClick(.) Invoked");

      switch(v.getId())
      {
      case R.id.button_main_splash_go:
        logger.info("onClick: button_main_splash_go clicked");

        try
        {
          // An analytics failure is caught and logged so the launch below still runs.
          if (null != mTracker)
            mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press")
              .setLabel("button_main_splash_go").build());
        }
        catch (Exception ex)
        {
          Helper.Error(logger, "EXCEPTION: When calling EasyTracker", ex);
        }

        // Cancels the pending 3000 ms launch so the authenticator is not started a second time.
        mHandler.removeCallbacksAndMessages(null);
        LaunchAuthenticatorActivity();

        break;
      } // end switch(v.getId())
    } // end public void onClick(View v)
  }; // end private View.OnClickListener onClickListener

} // end class SplashActivity
