/*
 * A popup that drops below an anchor view and lists filter options. Picking one sets either xz_id
 * or xl_id on the hosting JobRecruitList activity, clears that activity's other filters, resets
 * its paging and reloads its list. The constructor inflates the content, sizes and styles the
 * window, then fills the list through initLayout. show toggles the popup between shown and
 * dismissed.
 */
package com.garrotro.findjob;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrotro.R;
import com.garrotro.util.Global;

import java.util.HashMap;
import java.util.LinkedList;

public class ParamsPopupWindow extends PopupWindow {
	/**
	 * Cast to JobRecruitList when a row is tapped, so the popup must be created from that
	 * activity.
	 */
	Activity context;
	LinkedList<HashMap<String, String>> mapList;
	ListView listView;
	TextView nocontent;
	String type;
	/**
	 * Anchor view: it sets the popup height in the constructor and is where show drops the popup
	 * from.
	 */
	View layoutview;
	private View conentView;
	
	public ParamsPopupWindow(Activity context, View layoutview, LinkedList<HashMap<String, String>> mapList, String type){
		this.context = context;
		this.mapList = mapList;
		this.type = type;
		this.layoutview = layoutview;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.job_my_dialog, null);
		setContentView(conentView);
		// 设置弹出窗体的宽高
		setWidth(Global.SCREEN_WIDTH);
		// The height fills the space below the anchor, less 50 pixels. Example: screen height 1920
		// and an anchor bottom of 300 give 1570. getBottom is read only once, so the anchor must
		// already be laid out.
		setHeight(Global.SCREEN_HEIGHT-layoutview.getBottom()-50);
		// 设置弹出窗体可点击
		setFocusable(true);
		setOutsideTouchable(true);
		// 刷新状态
		update();
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		setBackgroundDrawable(dw);
		// 设置弹出窗体动画效果
		setAnimationStyle(R.style.AnimationPreview);
		
		// Drawable alpha runs from 0 to 255, so 5 leaves the popll background almost fully
		// transparent.
		conentView.findViewById(R.id.popll).getBackground().setAlpha(5);
		// 加载数据
		initLayout();
		
		// Tapping the restll area closes the popup as well.
		conentView.findViewById(R.id.restll).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

	}
	void initLayout(){
		listView = (ListView) conentView.findViewById(R.id.listview);
		nocontent = (TextView) conentView.findViewById(R.id.nocontent);
		if(mapList !=null && mapList.size() > 0) {
			nocontent.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			MyAdapter mAdapter = new MyAdapter();
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					JobRecruitList activity=(JobRecruitList) context;
					//必须将其他空的清楚掉
					if("xz_id".equals(type)){ // 选择性质
						activity.xz_id = mapList.get(position).get("id");
						// Only one filter is kept at a time, so a new choice never combines with
						// an old one.
						activity.xl_id = "";activity.publish_time = "";activity.jy_id = "";
					}else{
						activity.xl_id = mapList.get(position).get("id");
						activity.xz_id = "";activity.publish_time = "";activity.jy_id = "";
					}
					// Clearing the list and zeroing totalCount and pageIndex lets the activity's
					// next page load rebuild its adapter from scratch.
					activity.pageIndex = 1;
					activity.totalCount = 0;
					activity.mListItems.clear();
					if (activity.mAdapter != null) activity.mAdapter.notifyDataSetChanged();
					activity.getInfo();
					dismiss();
				}
			});
		} else {
			nocontent.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}
	
	// 显示的方法
	public void show(){
		// Calling show while the popup is open closes it instead.
		if (!this.isShowing()) {
			showAsDropDown(layoutview,0,0);  
		}else{
			dismiss();
		}
	}
	
	// 设置添加屏幕的背景透明度
	private void backgroundAlpha(float bgAlpha) {
		// Changes the alpha of the whole host activity window, not just the popup.
		Window window = context.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		window.setAttributes(lp);
	}
	// 监听窗口关闭事件
	class popOnDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			// Restores the host window to fully opaque once the popup closes.
			backgroundAlpha(1f); // 透明度为1
		}
	};
	
	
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
				convertView = LayoutInflater.from(context).inflate(R.layout.job_shuxing_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows show each option's "name"; its "id" is applied only when the row is tapped.
			holder.title.setText(mapList.get(position).get("name"));
			return convertView;
		}
		
		private class ViewHolder{
			TextView title;
		}
	}
}
