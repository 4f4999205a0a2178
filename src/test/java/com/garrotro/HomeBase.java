package com.garrotro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;

/** What the home and market tests share. */
public abstract class HomeBase extends MallTest {
	/** Clicks the view until its screen starts another (its data arrive on a worker thread). */
	Intent clickUntilStarted(Activity a, int id) {
		waitFor(() -> {
			a.findViewById(id).performClick();
			return shadowOf(a).peekNextStartedActivity() != null;
		});
		return shadowOf(a).getNextStartedActivity();
	}

	/** The list once it holds n rows. */
	<T extends AdapterView<?>> T rows(T list, int n) {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
		return list;
	}

	/** Taps row pos of the list and follows the screen it opens. */
	<T extends Activity> T tapRow(Activity a, AdapterView<?> list, int pos, Class<T> cls) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		return next(a, cls);
	}
}
