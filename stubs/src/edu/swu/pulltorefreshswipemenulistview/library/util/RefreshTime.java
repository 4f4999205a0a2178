package edu.swu.pulltorefreshswipemenulistview.library.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the PullToRefreshSwipeMenuListView library: the refresh time shown in the header. */
public class RefreshTime {
	public static String getRefreshTime(Context context) {
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date());
	}
}
