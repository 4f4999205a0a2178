/*
 * Flattens several adapters into one list, with a title row before each group. locate maps a
 * position to a group and an offset within it. Title rows come from the subclass's getTitleView
 * and are disabled, and all other rows are delegated to the group's adapter. A change in any child
 * adapter refreshes this one through the shared observer.
 */
package com.garrotro.util;

import java.util.ArrayList;
import java.util.List;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

/**
 * 分组列表：每组一行标题（getTitleView 生成，不可点击），其后是该组适配器的各行
 */
public abstract class CategoryAdapter extends BaseAdapter {
	private final List<String> titles = new ArrayList<String>();
	private final List<Adapter> adapters = new ArrayList<Adapter>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	public void addCategory(String title, Adapter adapter) {
		titles.add(title);
		adapters.add(adapter);
		adapter.registerDataSetObserver(observer);
	}

	protected abstract View getTitleView(String title, int index, View convertView, ViewGroup parent);

	public int getCount() {
		int count = 0;
		for (Adapter a : adapters) {
			// The +1 counts each group's title row.
			count += a.getCount() + 1;
		}
		return count;
	}

	/** 返回 {组号, 组内位置}，标题行的组内位置为 -1 */
	private int[] locate(int position) {
		for (int i = 0; i < adapters.size(); i++) {
			int size = adapters.get(i).getCount() + 1;
			// With groups of 2 and 3 items, position 4 skips the first group's 3 rows and lands at
			// offset 0 of group 1; position 3 gives {1, -1}, that group's title.
			if (position < size) {
				return new int[] { i, position - 1 };
			}
			position -= size;
		}
		throw new IndexOutOfBoundsException();
	}

	public Object getItem(int position) {
		int[] p = locate(position);
		return p[1] < 0 ? titles.get(p[0]) : adapters.get(p[0]).getItem(p[1]);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is for titles and type 1 for items, so recycling never hands a title view to an
		// item adapter, or the reverse.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return locate(position)[1] < 0 ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] p = locate(position);
		if (p[1] < 0) {
			return getTitleView(titles.get(p[0]), p[0], convertView, parent);
		}
		return adapters.get(p[0]).getView(p[1], convertView, parent);
	}
}
