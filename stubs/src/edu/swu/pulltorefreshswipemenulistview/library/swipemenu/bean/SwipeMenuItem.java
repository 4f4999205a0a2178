/*
 * Keeps one swipe-menu button's settings in public fields and ignores the context.
 */
package edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Stand-in for the PullToRefreshSwipeMenuListView library: one button of a swipe menu. */
public class SwipeMenuItem {
	public Drawable background;
	public int width, titleSize, titleColor;
	public String title;

	public SwipeMenuItem(Context context) {
	}

	public void setBackground(Drawable d) {
		background = d;
	}

	public void setWidth(int w) {
		width = w;
	}

	public void setTitle(String t) {
		title = t;
	}

	public void setTitleSize(int s) {
		titleSize = s;
	}

	public void setTitleColor(int c) {
		titleColor = c;
	}
}
