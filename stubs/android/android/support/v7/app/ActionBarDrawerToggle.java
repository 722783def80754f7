// Stand-in for appcompat-v7's ActionBarDrawerToggle (not served by any registry here): a drawer
// listener whose Toolbar navigation button, or the home item, opens and closes the drawer.
package android.support.v7.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
	private final Activity mActivity;
	private final DrawerLayout mDrawerLayout;
	private final Toolbar mToolbar;
	private final int mOpenDrawerContentDescRes;
	private final int mCloseDrawerContentDescRes;

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		mActivity = activity;
		mDrawerLayout = drawerLayout;
		mToolbar = toolbar;
		mOpenDrawerContentDescRes = openDrawerContentDescRes;
		mCloseDrawerContentDescRes = closeDrawerContentDescRes;
	}

	public void syncState() {
		if (mToolbar == null) {
			return;
		}
		// This is a fixed three-bar icon. The support library's toggle draws an icon that turns
		// into an arrow as the drawer opens.
		mToolbar.setNavigationIcon(new MenuIcon());
		mToolbar.setNavigationContentDescription(mDrawerLayout.isDrawerOpen(Gravity.START)
				? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home) {
			toggle();
			return true;
		}
		return false;
	}

	private void toggle() {
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawers();
		} else {
			mDrawerLayout.openDrawer(Gravity.START);
		}
	}

	/**
	 * This is left empty here, so the icon never follows the drawer's motion, whereas the support
	 * library moves its indicator with the slide offset.
	 */
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		syncState();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		syncState();
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}

	/** Three white bars, the drawer button's icon. */
	private class MenuIcon extends Drawable {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int mSize = (int) (24 * mActivity.getResources().getDisplayMetrics().density);

		MenuIcon() {
			mPaint.setColor(0xFFFFFFFF);
		}

		@Override
		public void draw(Canvas canvas) {
			float bar = mSize / 8f;
			for (int i = 0; i < 3; i++) {
				float top = bar + i * 2.5f * bar;
				canvas.drawRect(bar, top, mSize - bar, top + bar, mPaint);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			return mSize;
		}

		@Override
		public int getIntrinsicHeight() {
			return mSize;
		}

		@Override
		public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			mPaint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
