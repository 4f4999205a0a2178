/*
 * Scroll view that holds one horizontal LinearLayout. setAdapter registers for data changes, and
 * fill syncs the row's children to the adapter, passing existing children back as convertView.
 * Each child gets a click listener that reports its position and id.
 */
package com.garrotro.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling row of the adapter's views (the category tabs); a tap on one reports
 * its position to the item click listener.
 */
public class HorizontalListView extends HorizontalScrollView {
	private final LinearLayout row;
	private ListAdapter mAdapter;
	private AdapterView.OnItemClickListener mListener;
	private final DataSetObserver observer = new DataSetObserver() {
		public void onChanged() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		addView(row);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(observer);
		}
		mAdapter = adapter;
		// The adapter must be non-null; the previous one is unregistered first, so its changes no
		// longer redraw this row.
		adapter.registerDataSetObserver(observer);
		fill();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListener = listener;
	}

	private void fill() {
		int n = mAdapter.getCount();
		// Surplus children are removed from the end first, so the remaining indexes line up with
		// adapter positions.
		while (row.getChildCount() > n) {
			row.removeViewAt(row.getChildCount() - 1);
		}
		for (int i = 0; i < n; i++) {
			View old = i < row.getChildCount() ? row.getChildAt(i) : null;
			View v = mAdapter.getView(i, old, row);
			// When the adapter returns a different view, that view replaces the old one at the
			// same index.
			if (v != old) {
				if (old != null) {
					row.removeViewAt(i);
				}
				row.addView(v, i);
			}
			final int position = i;
			// Rebound on every fill, so the captured position matches the view's current index.
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if (mListener != null) {
						// No AdapterView exists here, so the parent argument is null.
						mListener.onItemClick(null, view, position, mAdapter.getItemId(position));
					}
				}
			});
		}
	}
}
