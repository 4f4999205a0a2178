package edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.interfaces;

/** Stand-in for the PullToRefreshSwipeMenuListView library: pull-down / pull-up callbacks. */
public interface IXListViewListener {
	void onRefresh();

	void onLoadMore();
}
