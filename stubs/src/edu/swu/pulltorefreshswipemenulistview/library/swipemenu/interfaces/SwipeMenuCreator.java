package edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces;

import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenu;

/** Stand-in for the PullToRefreshSwipeMenuListView library: fills the menu of a swiped row. */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
