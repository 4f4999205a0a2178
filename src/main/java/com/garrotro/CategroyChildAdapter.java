/*
 * Adapter for the subcategory list. It shows the Name field of each object in the given JSON array
 * and recycles rows through a holder.
 */
package com.garrotro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class CategroyChildAdapter extends BaseAdapter {

	private Context context;
    private JSONArray category_child;
    
	public CategroyChildAdapter(Context context, JSONArray category_child){
		this.context = context;
		this.category_child = category_child;
	}
	@Override
	public int getCount() {
		return category_child.length();
	}
  
	@Override
	public Object getItem(int arg0) {
		// Returns the object at the index, or an empty JSONObject when no object can be read
		// there.
		JSONObject childArr = new JSONObject();
		try {
			childArr = category_child.getJSONObject(arg0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return childArr;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		if(arg1==null){
			viewHolder = new ViewHolder();
			arg1 = LayoutInflater.from(context).inflate(R.layout.category_child_item, null);
			viewHolder.child = (TextView)arg1.findViewById(R.id.category_child_list);
			arg1.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) arg1.getTag();
		}
		if(category_child != null)
		{
		try {
			// The key here is capitalised Name, unlike the name key used by the top-level list.
			viewHolder.child.setText(category_child.getJSONObject(arg0).getString("Name").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
		return arg1;
	}
	
	private static class ViewHolder {
		TextView child;
	}
	
}
