/*
 * Shows a JSONArray of objects with "Name" and "Description" keys as list rows, and reuses row
 * views through a ViewHolder kept in each view's tag. The row chosen with setSelectedPosition gets
 * a gray background and every other row a white one. The foodposition constructor argument is only
 * stored in the public field foodpoition.
 */
package com.garrotro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotro.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RightListAdapter extends BaseAdapter {
	Context context;
	JSONArray cities;
	LayoutInflater layoutInflater;
	List<String> lst1;
	/** 定义当前选中的位置 **/
	private int selectedPosition = -1;
	public int foodpoition;

	public RightListAdapter(Context context, JSONArray cities, int foodposition) {
		this.context = context;
		this.cities = cities;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.foodpoition = foodposition;
	}

	/**
	 * Stores the selected row index. The initial -1 matches no row.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return cities.length();
	}

	@Override
	public Object getItem(int position) {
		// optJSONObject returns null, not an exception, when the index is out of range or the
		// element is not an object.
		return cities.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = layoutInflater
					.inflate(R.layout.listitem1, null);
			viewHolder = new ViewHolder();
			viewHolder.layout = (RelativeLayout) convertView
					.findViewById(R.id.itemlayout);
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.textview1);
			viewHolder.textView1 = (TextView) convertView
					.findViewById(R.id.txt_description);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (selectedPosition == position) {
			viewHolder.layout.setBackgroundColor(Color.GRAY);
		} else {
			viewHolder.layout.setBackgroundColor(Color.WHITE);
		}
		try {
			viewHolder.textView.setText(cities.getJSONObject(position)
					.getString("Name"));
			String str = cities.getJSONObject(position).getString("Description");
			// An empty description shows the literal text "null". Otherwise spaces become slashes,
			// so "Large Cup" shows as Large/Cup.
			if(str.equals("")){
			    viewHolder.textView1.setText("null");
			}else{
				viewHolder.textView1.setText(str.replace(" ", "/"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		viewHolder.textView.setTextColor(Color.BLACK);
		return convertView;
	}

	public static class ViewHolder {
		public TextView textView;
		public TextView textView1;
		public RelativeLayout layout;
	}
}
