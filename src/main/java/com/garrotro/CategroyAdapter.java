/*
 * Adapter for the left list of top-level categories: it draws each JSON object's name field and
 * highlights one selected row. On each tap the activity calls SelectPosition and then
 * notifyDataSetChanged, and getView styles every row by comparing its index with the stored
 * position.
 */
package com.garrotro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

//父分类AdApter
@SuppressLint("InflateParams")
public class CategroyAdapter extends BaseAdapter {
	/**
	 * Defaults to 0, so the first row is highlighted before any tap.
	 */
	private int position;
	private JSONArray categoryList = new JSONArray();
	private Context context;
	public CategroyAdapter(Context context,JSONArray categoryList){
		this.categoryList = categoryList;
		this.context = context;
	}
	public void SelectPosition(int pos){
		this.position = pos;
	}
	@Override
	public int getCount() {
		return categoryList.length();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the index itself, not the JSON object.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int arg0, View arg1, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		if(arg1==null){
			viewHolder = new ViewHolder();
			arg1 = LayoutInflater.from(context).inflate(R.layout.category_item, null);
			viewHolder.category = (TextView)arg1.findViewById(R.id.category_list);
			viewHolder.image = (ImageView)arg1.findViewById(R.id.bg_red);
			arg1.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) arg1.getTag();
		}
		if(categoryList != null)
		{
			// Both branches set every style property, because recycled rows keep the previous
			// row's look. INVISIBLE hides the marker image but keeps its space, so the text does
			// not shift.
			if(position==arg0){
				viewHolder.image.setVisibility(View.VISIBLE);
				viewHolder.category.setBackgroundColor(Color.WHITE);
				viewHolder.category.setTextColor(Color.RED);
			}else{
				viewHolder.image.setVisibility(View.INVISIBLE);
				viewHolder.category.setBackgroundColor(0xffe6e6e6);
			    viewHolder.category.setTextColor(0xff333333);
			}
			
		try {
			viewHolder.category.setText(categoryList.getJSONObject(arg0).getString("name").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
		return arg1;
	}
	
	private static class ViewHolder {
		TextView category;
		ImageView image;
	}
	
}
