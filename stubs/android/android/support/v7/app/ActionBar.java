// Stand-in for appcompat-v7's ActionBar (not served by any registry here): passes the calls the app
// makes on to the framework's action bar that the activity's Toolbar provides.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar mActionBar;

	ActionBar(android.app.ActionBar actionBar) {
		mActionBar = actionBar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		mActionBar.setDisplayShowTitleEnabled(showTitle);
	}
}
