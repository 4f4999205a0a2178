/*
 * A dialog placed at the top-left of the screen, y_top pixels down, sized to the full screen width
 * and 60% of the screen height. It lists name/id rows from mapList. Tapping a row stores its "id"
 * in the Global field named by type and cancels the dialog; no view text is changed. initLayout
 * sizes the window before the list is filled, and the inner adapter reads mapList directly.
 */
package com.garrotro.findjob;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotro.R;
import com.garrotro.util.Global;
import com.garrotro.util.LogUtils;

import java.util.HashMap;
import java.util.LinkedList;

public class ParamsDialog extends Dialog {
	Context context;
	LinkedList<HashMap<String, String>> mapList;
	ListView listView;
	TextView nocontent;
	String type;
	/**
	 * Vertical pixel offset of the dialog from the top edge, passed in by the caller.
	 */
	int y_top;
	public ParamsDialog(Context context, int theme,LinkedList<HashMap<String, String>> mapList, String type,int y_top){
		super(context, theme);
		this.context = context;
		this.mapList = mapList;
		this.type = type;
		this.y_top = y_top;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_my_dialog);
		listView = (ListView) findViewById(R.id.listview);
		nocontent = (TextView) findViewById(R.id.nocontent);
		// Window gravity and size are applied once the content view is set.
		initLayout();
		if(mapList !=null && mapList.size() > 0) {
			nocontent.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			MyAdapter mAdapter = new MyAdapter();
			listView.setAdapter(mAdapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only five type keys are handled here; any other key closes the dialog
					// without storing anything.
					switch(type){
					case "jy_id":Global.jy_id = mapList.get(position).get("id");break;
					case "xz_id":Global.xz_id = mapList.get(position).get("id");break;
					case "xl_id":Global.xl_id = mapList.get(position).get("id");break;
					case "zy_id":Global.zy_id = mapList.get(position).get("id");break;
					case "time_id":Global.time_id = mapList.get(position).get("id");break;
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
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.TOP|Gravity.LEFT);
		LogUtils.log("ParamsDialog y_top: "+y_top);
		// With TOP gravity, lp.y is measured from the top edge, so the dialog's top sits y_top
		// pixels down.
		lp.y = y_top;
		lp.width = Global.SCREEN_WIDTH;
		// Example: with SCREEN_HEIGHT 1920 the dialog is 1152 pixels tall; the cast drops any
		// fraction.
		lp.height = (int) (Global.SCREEN_HEIGHT * 0.6);
		dialogWindow.setAttributes(lp);
	}
	
	class MyAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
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
			if(convertView == null){
				holder = new ViewHolder();
				// Rows reuse the same item layout as MyDialog and show the "name" value.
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
