/*
 * Attaches itself to a row view through setTag and caches child views by id, so repeated getView
 * calls skip findViewById.
 */
package com.garrotro.util;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * CustomAdapter 的行视图：按 id 取控件（缓存），设置文字
 */
public class ViewHolder {
	private final SparseArray<View> views = new SparseArray<View>();
	private final View convertView;

	public ViewHolder(View convertView) {
		this.convertView = convertView;
		convertView.setTag(this);
	}

	public View getConvertView() {
		return convertView;
	}

	public View getView(int id) {
		View view = views.get(id);
		if (view == null) {
			view = convertView.findViewById(id);
			views.put(id, view);
		}
		return view;
	}

	/**
	 * Returns this so calls can be chained; the id must name a TextView, or the cast throws.
	 */
	public ViewHolder setText(int id, String text) {
		((TextView) getView(id)).setText(text);
		return this;
	}
}
