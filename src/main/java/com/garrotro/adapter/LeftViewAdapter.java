/*
 * Shows a JSONArray of objects with "Name" and "Description" keys as list rows, and reuses row
 * views through a ViewHolder kept in each view's tag. The caller marks one row with
 * setSelectedPosition and hides or shows every row's image and description with setHideFlag. Both
 * settings are only read inside getView, so they show up the next time rows are redrawn.
 */
package com.garrotro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotro.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LeftViewAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	int[] image;
	int last_item;
	JSONArray foods;
	private List<String> lst;
	/**
	 * When true, getView makes the image and description of every row INVISIBLE, which keeps their
	 * space in the layout.
	 */
	private boolean hideFlag;
	/**
	 * 定义当前选中的位置
	 * */
	private int selectedPosition = -1;

	public LeftViewAdapter(Context context, JSONArray foods, int[] image,
			int last_item) {
		this.context = context;
		this.foods = foods;
		this.image = image;
		this.last_item = last_item;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Stores the row index to draw as selected. The initial -1 matches no row.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return foods.length();
	}

	/**
	 * Returns the JSONObject at position. On a JSONException it returns the Integer 0 instead of
	 * an object, so a caller that casts the result must allow for that.
	 */
	@Override
	public Object getItem(int position) {
		Object j = null;
		try {
			j = foods.getJSONObject(position);
		} catch (JSONException e1) {
			e1.printStackTrace();
			j = 0;
		}
		return j;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Only a new row is inflated and has its child views looked up. A reused row gets its
		// holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.copylistitem, null);
			viewHolder = new ViewHolder();
			viewHolder.textView = (TextView) convertView.findViewById(R.id.textview);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.imageview);
			viewHolder.layout = (RelativeLayout) convertView
					.findViewById(R.id.colorlayout);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.txt_description);
			viewHolder.itemline=(ImageView) convertView.findViewById(R.id.itemline);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The selected row gets blue text. Other rows get white text and a transparent background,
		// and the white is replaced by black further down.
		if (selectedPosition == position) {
			viewHolder.textView.setTextColor(Color.BLUE);
		} else {
			viewHolder.textView.setTextColor(Color.WHITE);
			viewHolder.layout.setBackgroundColor(0);
		}
		try {
			// Slashes are removed and the description is split on single spaces. When there are
			// more than three parts, the first four are joined with a backslash, so "A B C D E"
			// shows as A\B\C\D.
			String[] str = foods.getJSONObject(position)
					.getString("Description").replace("/", "").split(" ");
			if (str.length > 3) {
				viewHolder.description.setText(str[0] + "\\" + str[1] + "\\"
						+ str[2] + "\\" + str[3]);
			} else {
				// With three parts or fewer, the original description is used, slashes kept, and
				// its spaces become backslashes: "A/B C" shows as A/B\C.
				String s = foods.getJSONObject(position).getString("Description");
				viewHolder.description.setText(s.replace(" ", "\\"));
			}
			viewHolder.textView.setText(foods.getJSONObject(position).getString("Name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (selectedPosition != position) {
			viewHolder.textView.setTextColor(Color.BLACK);
		}
		if (isHideFlag()) {
			viewHolder.imageView.setVisibility(View.INVISIBLE);
			viewHolder.description.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.imageView.setVisibility(View.VISIBLE);
			viewHolder.description.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public static class ViewHolder {
		public TextView description;
		public TextView textView;
		public ImageView imageView;
        public RelativeLayout layout;
        public ImageView itemline;
	}

	public boolean isHideFlag() {
		return hideFlag;
	}

	public void setHideFlag(boolean hideFlag) {
		this.hideFlag = hideFlag;
	}
}
