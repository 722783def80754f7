// Stand-in for appcompat-v7's ActionBarActivity (not served by any registry here): support-v4's
// FragmentActivity whose support action bar is the framework's Toolbar action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends FragmentActivity {
	private ActionBar mSupportActionBar = null;

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
		mSupportActionBar = new ActionBar(getActionBar());
	}

	public ActionBar getSupportActionBar() {
		return mSupportActionBar;
	}
}
