/*
 * Shows a full-screen drop-down popup with two linked lists that set one search filter on a
 * JobRecruitList. The left (group) list has two fixed entries, publish time and work experience.
 * The right (child) list shows the options of the selected group. A group click swaps the child
 * adapter's data and records the active filter in sign. A child click writes the chosen id into
 * the activity, clears the other filters, reloads from page one and closes the popup.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrotro.R;
import com.garrotro.util.Global;
import com.garrotro.util.LogUtils;

import java.util.HashMap;
import java.util.LinkedList;

public class ParamsTwoLevelsPopupWindow extends PopupWindow {
	private View conentView;
	Activity context;
	/**
	 * Set by a group click and read by a child click; starts at 1 because the child list first
	 * shows the publish-time options.
	 */
	int sign = 1;// 1为发布时间搜索，2为经验搜索
	MyAdapter group_Adapter;
	MyAdapter child_Adapter;
	ListView listView;
	TextView nocontent;
	LinkedList<HashMap<String, String>> mapList_time;//时间
	LinkedList<HashMap<String, String>> mapList_jy;//经验
	/**
	 * Anchor for showAsDropDown in show().
	 */
	View layoutview;// 传过来的View，作为showAsDropDown参数用

	public ParamsTwoLevelsPopupWindow(Activity context,View layoutview,
			LinkedList<HashMap<String, String>> mapList_time,
			LinkedList<HashMap<String, String>> mapList_jy) {
		// Both option lists are kept by reference and later handed to the child adapter through
		// setMapList, so no copy is made.
		this.context = context;
		this.mapList_time = mapList_time;
		this.mapList_jy = mapList_jy;
		this.layoutview = layoutview;

		LayoutInflater lm = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = lm.inflate(R.layout.job_two_levels_dialog, null);
		setContentView(conentView);
		setWidth(Global.SCREEN_WIDTH);// 设置popwindow的宽高
		setHeight(Global.SCREEN_HEIGHT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();

		// ARGB literal: a black background with alpha 0xb0 (176 of 255), which dims what lies
		// behind the popup.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		setBackgroundDrawable(dw);
		setAnimationStyle(R.style.AnimationPreview);
		// An alpha of 5 out of 255 leaves the popll background almost fully transparent.
		conentView.findViewById(R.id.popll).getBackground().setAlpha(5);

		// 设置ll的实际高度
		LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) conentView
				.findViewById(R.id.ll).getLayoutParams();
		// The list area takes 40% of the screen height, for example 1920 px gives 768 px.
		layoutParams.height = (int) (Global.SCREEN_HEIGHT * 0.4);
		conentView.findViewById(R.id.ll).setLayoutParams(layoutParams);
		
		// The ids "1" and "2" are the values the group click handler compares to choose between
		// mapList_time and mapList_jy.
		LinkedList<HashMap<String, String>> group_title_list = new LinkedList<HashMap<String,String>>();
		HashMap<String, String> time_title_map = new HashMap<String, String>();
		time_title_map.put("id", "1");
		time_title_map.put("name", "发布时间");
		HashMap<String, String> jy_title_map = new HashMap<String, String>();
		jy_title_map.put("id", "2");
		jy_title_map.put("name", "工作经验");
		group_title_list.add(time_title_map);
		group_title_list.add(jy_title_map);
		
		// The order matters: group clicks use child_Adapter, which exists only after the second
		// call. The shared listView and nocontent fields also end up pointing at the child
		// widgets.
		initLayout(group_title_list,1);
		initLayout(mapList_time,2);
		/**
		 * 点击关闭弹窗
		 */
		conentView.findViewById(R.id.restll).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dismiss();
					}
				});
	}

	void initLayout(final LinkedList<HashMap<String, String>> mapList,
			final int type) {
		// Type 1 binds the group widgets and any other type binds the child widgets, overwriting
		// the shared fields each time.
		if (type==1) {
			listView = (ListView) conentView.findViewById(R.id.listview_group);
			nocontent = (TextView) conentView
					.findViewById(R.id.nocontent_group);
		}else {
			listView = (ListView) conentView.findViewById(R.id.listview_child);
			nocontent = (TextView) conentView
					.findViewById(R.id.nocontent_child);
		}
		// A null or empty list shows the no-content text; the adapter and click listener are still set.
		if (mapList!=null&&mapList.size()>0) {
			nocontent.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}else {
			nocontent.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		if (type==1) {
			group_Adapter = new MyAdapter(mapList,type);
			listView.setAdapter(group_Adapter);
		}else {
			child_Adapter = new MyAdapter(mapList,type);
			listView.setAdapter(child_Adapter);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// A group click highlights the row and refills the child list; any id other than
				// "1" selects the experience options.
				if (type==1) {
					group_Adapter.setSelected_position(position);
					group_Adapter.notifyDataSetChanged();
					String id = mapList.get(position).get("id");
					if ("1".equals(id)) {//发布时间
						child_Adapter.setMapList(mapList_time);
						child_Adapter.notifyDataSetChanged();
						sign = 1;
					}else {//工作经验
						child_Adapter.setMapList(mapList_jy);
						child_Adapter.notifyDataSetChanged();
						sign = 2;
					}
					// After construction these fields refer to the child widgets, so this shows
					// the child list's empty text when the new option list is null or empty.
					boolean empty = child_Adapter.getMapList()==null||child_Adapter.getMapList().isEmpty();
					nocontent.setVisibility(empty ? View.VISIBLE : View.GONE);
					listView.setVisibility(empty ? View.GONE : View.VISIBLE);
				}else {
					// The cast requires the popup to have been created with a JobRecruitList,
					// otherwise a ClassCastException is thrown.
					JobRecruitList activity = (JobRecruitList) (context);
					if (sign==1) {//发布时间
						LogUtils.log("发布时间 id: "+child_Adapter.getMapList().get(position).get("id"));
						// Only the chosen filter keeps a value; the other filter ids are reset to
						// "" so each search applies one condition.
						activity.publish_time = child_Adapter.getMapList().get(position).get("id");
						activity.xz_id = "";
						activity.xl_id = "";
						activity.jy_id = "";
					}else {//工作经验
						LogUtils.log("工作经验 id: "+child_Adapter.getMapList().get(position).get("id"));
						activity.jy_id = child_Adapter.getMapList().get(position).get("id");
						activity.xz_id = "";
						activity.publish_time="";
						activity.xl_id="";
					}
					// Paging, count and loaded items are reset before getInfo so the filtered
					// results replace the old ones starting at page 1.
					activity.pageIndex = 1;//重置第一页
					activity.totalCount = 0;
					activity.mListItems.clear();
					if (activity.mAdapter != null) activity.mAdapter.notifyDataSetChanged();
					activity.getInfo();
					dismiss();
				}
			}
		});
	}

	/**
	 * Acts as a toggle: one call opens the popup under layoutview, the next closes it.
	 */
	public void show() {
		if (!this.isShowing()) {
			this.showAsDropDown(layoutview, 0, 0);
		} else {
			this.dismiss();
		}
	}

	/**
	 * Changes the alpha of the whole activity window, from 0.0 (transparent) to 1.0 (opaque).
	 */
	private void backgroundAlpha(float bgAlpha) {
		Window window = ((Activity) context).getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		window.setAttributes(lp);
	}

	class popOnDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			// Puts the activity window back to full opacity when the popup closes.
			backgroundAlpha(1f);
		}
	}

	/**
	 * Shared by both lists; a null mapList gives a count of 0, so an empty list renders no rows.
	 */
	class MyAdapter extends BaseAdapter {
		int type;
		LinkedList<HashMap<String, String>> mapList;
		/**
		 * Defaults to 0, so the first group row (publish time) is highlighted before any click.
		 */
		int selected_position;
		public MyAdapter(
				LinkedList<HashMap<String, String>> mapList,
				int type) {
			this.mapList = mapList;
			this.type = type;
		}

		@Override
		public int getCount() {
			return mapList != null ? mapList.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return mapList != null ? mapList.get(arg0) : null;
		}

		@Override
		public long getItemId(int arg0) {
			return mapList != null ? arg0 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse their stored ViewHolder, so the title view is looked up only
			// when a new row is inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.job_shuxing_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);// 想象成将ViewHoldler内容转到convertView中，以便convertView能再通过getTag取出
			} else {
				holder = (ViewHolder) convertView.getTag();// 将convertView中的内容取出来
			}
			// Only group rows get a highlight; the background is reset on every bind because
			// recycled views keep their old color.
			if (type==1) {
				if(position == selected_position)
				{
					convertView.setBackgroundResource(R.color.color_menu_list);
				}else
				{
					convertView.setBackgroundResource(R.color.white);
				}
			}

			// Reached only for positions below getCount, so mapList is non-null here.
			holder.title
					.setText(mapList.get(position).get("name"));

			return convertView;
		}
		public int getSelected_position() {
			return selected_position;
		}
		public void setSelected_position(int selected_position) {
			this.selected_position = selected_position;
		}
		public LinkedList<HashMap<String, String>> getMapList() {
			return mapList;
		}
		public void setMapList(
				LinkedList<HashMap<String, String>> mapList) {
			this.mapList = mapList;
		}

		private class ViewHolder {
			TextView title;
		}
	}
}
