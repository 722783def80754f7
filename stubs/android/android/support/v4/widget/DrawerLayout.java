// Stand-in for support-v4's DrawerLayout (support-v4 r7, the one served here, lacks it): the first
// child is the content; a child with layout_gravity start/left is the drawer, shown over the content
// while open and hidden while closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		void onDrawerStateChanged(int newState);
	}

	private DrawerListener mDrawerListener = null;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (IsDrawer(getChildAt(i))) {
				getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	public void setDrawerListener(DrawerListener listener) {
		mDrawerListener = listener;
	}

	/**
	 * Gravity is ignored here, and only a left-edge child counts as the drawer, which appears at
	 * once with no onDrawerSlide calls. The support library instead picks the drawer by gravity,
	 * allows right-edge drawers too and slides the drawer in.
	 */
	public void openDrawer(int gravity) {
		View drawer = FindDrawer();
		if (drawer != null && drawer.getVisibility() != View.VISIBLE) {
			drawer.setVisibility(View.VISIBLE);
			drawer.bringToFront();
			if (mDrawerListener != null) {
				mDrawerListener.onDrawerOpened(drawer);
			}
		}
	}

	public void closeDrawers() {
		View drawer = FindDrawer();
		if (drawer != null && drawer.getVisibility() == View.VISIBLE) {
			drawer.setVisibility(View.GONE);
			if (mDrawerListener != null) {
				mDrawerListener.onDrawerClosed(drawer);
			}
		}
	}

	public boolean isDrawerOpen(int gravity) {
		View drawer = FindDrawer();
		return drawer != null && drawer.getVisibility() == View.VISIBLE;
	}

	private View FindDrawer() {
		for (int i = 0; i < getChildCount(); i++) {
			if (IsDrawer(getChildAt(i))) {
				return getChildAt(i);
			}
		}
		return null;
	}

	private boolean IsDrawer(View child) {
		int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity,
				getLayoutDirection());
		return (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
	}
}
