package com.garrotro;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

/** What the discover-tab tests (second-hand, farm, job, local services) share. */
public abstract class DiscoverTest extends MallTest {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The rows of a list once the reply has landed. */
	AbsListView rows(Activity a, int id, int count) {
		AbsListView lv = a.findViewById(id);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count && lv.getVisibility() == View.VISIBLE);
		return lv;
	}

	View row(AbsListView lv, int pos) {
		return lv.getAdapter().getView(pos, null, lv);
	}
}
