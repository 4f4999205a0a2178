package edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces;

/** Stand-in for the PullToRefreshSwipeMenuListView library: a row swipe starts and ends. */
public interface OnSwipeListener {
	void onSwipeStart(int position);

	void onSwipeEnd(int position);
}
