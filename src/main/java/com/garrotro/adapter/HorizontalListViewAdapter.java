/*
 * Supplies tab views for HorizontalListView, one per title. The tab at selectIndex gets green text
 * and a visible underline; every other tab gets grey text, with its underline hidden but still
 * taking space.
 */
package com.garrotro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrotro.R;

import java.util.List;

/**
 * Category tab titles for util.HorizontalListView; the selected tab is drawn highlighted.
 */
public class HorizontalListViewAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mTitles;
	/**
	 * -1 matches no position, so no tab is highlighted until setSelectIndex is called.
	 */
	private int selectIndex = -1;

	public HorizontalListViewAdapter(Context context, List<String> titles) {
		mContext = context;
		mTitles = titles;
	}

	/**
	 * Only stores the index; the caller must call notifyDataSetChanged for the tabs to redraw.
	 */
	public void setSelectIndex(int i) {
		selectIndex = i;
	}

	public int getCount() {
		return mTitles.size();
	}

	public Object getItem(int position) {
		return mTitles.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.horizontal_list_item, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.id_tv_title);
		title.setText(mTitles.get(position));
		// Both branches set the colour and the visibility, so a recycled tab never keeps an
		// earlier highlight.
		boolean selected = position == selectIndex;
		title.setTextColor(selected ? Color.parseColor("#52b488") : Color.parseColor("#7e7e7e"));
		// INVISIBLE rather than GONE keeps every tab the same height.
		convertView.findViewById(R.id.id_img_line).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
