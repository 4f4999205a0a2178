/*
 * A dialog that lists name/id maps from mapList, or shows the nocontent view when the list is null
 * or empty. Tapping a row copies that row's "name" into the TextView passed to the constructor. It
 * also stores the row's "id" in the Global field picked by the type string, then cancels the
 * dialog. The inner adapter reads the outer mapList directly, so the dialog and adapter always
 * show the same rows.
 */
package com.garrotro.findjob;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotro.R;
import com.garrotro.util.Global;

import java.util.HashMap;
import java.util.LinkedList;

public class MyDialog extends Dialog {
	/**
	 * Used only to inflate row views in the adapter.
	 */
	Context context;
	LinkedList<HashMap<String, String>> mapList;
	ListView listView;
	/**
	 * tv belongs to the caller; selecting a row overwrites its text with the chosen name.
	 */
	TextView nocontent,tv;
	/**
	 * Key that decides which Global id field a selection is written to.
	 */
	String type;
	public MyDialog(Context context, int theme,LinkedList<HashMap<String, String>> mapList,TextView tv, String type){
		super(context, theme);
		this.context = context;
		this.mapList = mapList;
		this.tv = tv;
		this.type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before findViewById, or both lookups return null.
		setContentView(R.layout.job_my_dialog);
		listView = (ListView) findViewById(R.id.listview);
		nocontent = (TextView) findViewById(R.id.nocontent);
		
		if(mapList !=null && mapList.size() > 0) {
			nocontent.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			MyAdapter mAdapter = new MyAdapter();
			listView.setAdapter(mAdapter);
			// 选中后写入对应的全局参数
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					tv.setText(mapList.get(position).get("name"));
					// A type that matches no case still updates tv and closes the dialog, but no
					// Global field changes.
					switch(type){
						case "jy_id":Global.jy_id = mapList.get(position).get("id");break;
						case "sy_id":Global.sy_id = mapList.get(position).get("id");break;
						case "xz_id":Global.xz_id = mapList.get(position).get("id");break;
						case "xl_id":Global.xl_id = mapList.get(position).get("id");break;
						case "hs_id":Global.hs_id = mapList.get(position).get("id");break;
						case "st_id":Global.st_id = mapList.get(position).get("id");break;
						case "zy_id":Global.zy_id = mapList.get(position).get("id");break;
						case "gz_id":Global.gz_id = mapList.get(position).get("id");break;
						case "gc_id":Global.gc_id = mapList.get(position).get("id");break;
					}
					cancel();
				}
			});
		} else {
			nocontent.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}
	
	void initLayout(){
		
	}
	class MyAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Reports 0 rows for a null list, so the ListView draws nothing instead of failing.
			return (mapList != null ? mapList.size(): 0);
		}
		@Override
		public Object getItem(int position) {
			return mapList != null ? mapList.get(position) : null;
		}
		@Override
		public long getItemId(int position) {
			return mapList !=null ? position: 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A fresh row view is inflated only when the ListView has none to recycle. The
			// ViewHolder tag keeps later calls from repeating the findViewById lookup.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.job_shuxing_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(mapList.get(position).get("name"));
			return convertView;
		}
		
		private class ViewHolder{
			TextView title;
		}
	}
}
