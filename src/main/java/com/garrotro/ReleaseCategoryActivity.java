/*
 * Lets the user pick a second-level category from a two-level expandable list loaded from the
 * server, and returns the chosen code and name to the caller. onCreate starts a single-thread
 * executor and a plain thread that fetches the top-level groups. The handler turns them into
 * groupList and queues one child fetch per group on the executor. A final task on the same
 * executor posts message 2 only after those fetches finish, and message 2 attaches the adapter and
 * a floating header that follows the group being scrolled through. Child clicks record the
 * selection; the enter button sends it back with result code 100 and finishes.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description :创建一个自定义样式的可折叠的ListView
 */
public class ReleaseCategoryActivity extends Activity implements OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Extra keys under which the chosen child's code and name are returned to the caller.
	 */
	public static final String CATEGORY_CODE = "CategoryCode";
	public static final String CATEGORY_NAME = "CategoryName";

	/**
	 * One worker thread runs the child fetches one after another, so a task queued after them runs
	 * only once all of them are done.
	 */
	private ExecutorService executor;
	private static final String TAG = "ExpandableListActivity";
	/** ExpandableListView对象 */
	private ExpandableListView listView;
	private MyExpandableListAdapter mAdapter;
	private LayoutInflater mInflater;
	/** 悬浮於挂载ListView的Activity顶部 */
	private FrameLayout indicatorGroup;
	/**
	 * Group currently bound into the floating header; -1 until a group has been bound.
	 */
	private int indicatorGroupId = -1;
	/**
	 * Pixel height of a group row, measured from the first header seen at the top of the list;
	 * while it is 0 the floating header is not positioned.
	 */
	private int indicatorGroupHeight;
	/** 组元素集 */
	private List<String> groupList;
	/** 子元素集 */
	private Map<String, List<String>> childList;
	/** 子元素code集*/
	private Map<String, List<String>> childCodeList;
	private int selectedChildId;
	/**
	 * -1 means nothing has been chosen yet, and the enter button then does nothing.
	 */
	private int selectedGroupId = -1;
	private TextView tv_enter;
	private LinearLayout back;
	private HttpConn conn = new HttpConn();//获得其他分类JSON
	/**
	 * Written on the fetch thread and read by the handler on the main thread once message 1
	 * arrives.
	 */
	private JSONArray jsonArr;
	/**
	 * Overwritten by each child task in turn on the executor thread.
	 */
	private JSONArray childJsonArr;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_fabu);

		executor = Executors.newSingleThreadExecutor();//创建单线程池，保证在同一个线程里执行

		initView();

		getGroupData();
	}

	@Override
	protected void onDestroy() {
		// Stops queued child fetches and interrupts a running one; getChildData returns early once
		// the executor is shut down.
		executor.shutdownNow();
		super.onDestroy();
	}

	private void initView() {
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = (ExpandableListView) findViewById(R.id.expandableListView);
		indicatorGroup = (FrameLayout) findViewById(R.id.topGroup);
		tv_enter = (TextView) findViewById(R.id.id_fabu_enter);
		back = (LinearLayout) findViewById(R.id.back);
		tv_enter.setOnClickListener(this);
		back.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.id_fabu_enter:
			if (selectedGroupId < 0)
				break;
			Intent intent = new Intent();
			// The group name is the key into both maps, so the code and name come from the lists
			// stored for that group, at the clicked child position.
			intent.putExtra(CATEGORY_CODE, childCodeList.get(groupList.get(selectedGroupId)).get(selectedChildId));
			intent.putExtra(CATEGORY_NAME, childList.get(groupList.get(selectedGroupId)).get(selectedChildId));
			// Callers read the result under code 100 with the two extras above.
			setResult(100, intent);
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 
	 * @description : 在子线程中获取分组数据，再通过Handler设置给GroupList
	 */
	private void getGroupData() {
		new Thread(){
			public void run() {
				try {
					// Top-level categories use fatherid=0 and up to 30 items. A null or empty
					// response posts nothing, so no adapter is ever set; only a JSON error posts
					// message 3.
					StringBuffer result = conn.getArray1("/Api/Mobile/Agriculture/AgricultureClass.ashx?type=getclass&fatherid=0&showcount=30");
					if(result != null && !TextUtils.isEmpty(result)){
						JSONObject js = new JSONObject(result.toString());
						jsonArr = js.getJSONArray("GetAgricultureClass");
						Message msg = Message.obtain();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
			}
	    }.start();
	    
	}

	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Names and ids are appended in the same order, so index i in idList is the id of
				// group i.
				if (groupList == null)
					groupList = new ArrayList<String>();
				List<String> idList = null;
				if (idList == null)
					idList = new ArrayList<String>();
				for(int i = 0; i < jsonArr.length(); i++){
					JSONObject obj = null;
					try {
						obj = jsonArr.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String name = obj.optString("name");
					String id = obj.optString("id");
					idList.add(id);
					groupList.add(name);
				}
				
				// Child loading starts only once every group is known, because each child task
				// indexes into groupList.
				getChildData(idList);
				break;

			case 2:
				// This runs after every queued child fetch has finished, so the adapter sees all
				// child lists that were stored.
				mAdapter = new MyExpandableListAdapter();
				listView.setAdapter(mAdapter);
				listView.setGroupIndicator(null);
				listView.setOnScrollListener(ReleaseCategoryActivity.this);
				// A group row inflated straight into indicatorGroup becomes the floating header;
				// it carries no holder tag, which getGroupView handles when onScroll rebinds it.
				mInflater.inflate(R.layout.exlist_group, indicatorGroup, true);
				listView.setOnChildClickListener(new OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
						selectedChildId = childPosition;
						selectedGroupId = groupPosition;
						mAdapter.setSelectedItem(groupPosition, childPosition);
						mAdapter.notifyDataSetChanged();
						return true;
					}
				});
				break;
			case 3:
				Toast.makeText(ReleaseCategoryActivity.this, "分类加载失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
		
	};
	/**
	 * 
	 * @param list
	 * @description : 在线程池中按组获取子分类数据，设置给ChildrenList
	 */
	private void getChildData(List<String> list) {
		// Calling execute on a shut-down executor throws, so nothing is queued after onDestroy.
		if (executor.isShutdown())
			return;
		for(int i = 0; i < groupList.size(); i ++){
			final int index = i;
			final List<String> fatherIdList = list;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The maps are created lazily on the executor thread; since tasks run one
						// at a time, only the first task creates them.
						if (childList == null)
							childList = new HashMap<String, List<String>>();
						if (childCodeList == null)
							childCodeList = new HashMap<String, List<String>>();
						// Each group's children are fetched with that group's id as fatherid, up
						// to 10 items.
						StringBuffer result = conn.getArray1("/Api/Mobile/Agriculture/AgricultureClass.ashx?type=getclass&fatherid=" + fatherIdList.get(index) + "&showcount=10");
						if(result != null && !TextUtils.isEmpty(result)){
							JSONObject js = new JSONObject(result.toString());
							childJsonArr = js.getJSONArray("GetAgricultureClass");
							List<String> childItem = new ArrayList<String>();
							List<String> childCode = new ArrayList<String>();
							for (int i = 0; i < childJsonArr.length(); i++) {
								childItem.add(childJsonArr.getJSONObject(i).optString("name"));
								childCode.add(childJsonArr.getJSONObject(i).optString("code"));
							}
							// Lists are stored under the group's name. If two groups share a name,
							// the later task replaces the earlier lists and both groups show the
							// same children; a group whose fetch fails or returns nothing gets no
							// entry.
							childCodeList.put(groupList.get(index), childCode);
							childList.put(groupList.get(index), childItem);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
		}
		//异步执行，所以通过Handler来发送消息，设置Adapter；单线程池按顺序执行，此任务在所有子分类加载完后才运行
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
				message.what = 2;
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Expands every group when true; false changes nothing.
	 */
	private void setExpandGroup(boolean expandGroup) {
		if (expandGroup) {
			for (int i = 0; i < mAdapter.getGroupCount(); i++) {
				listView.expandGroup(i);
			}
		}
	}

	/**
	 * 定义Adapter
	 * 
	 */
	class MyExpandableListAdapter extends BaseExpandableListAdapter {
		/**
		 * old is the last child position marked selected (-1 before any), and parentPosition is
		 * the group that mark belongs to.
		 */
		int old = -1;
		int parentPosition = -1;
		// 创建子孩子选择状态集合
		SparseBooleanArray selected = new SparseBooleanArray();

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Only called for positions below getChildrenCount, which is 0 for groups with no
			// stored list.
			return childList.get(groupList.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			List<String> children = childList.get(groupList.get(groupPosition));
			// Groups with no stored children count as empty instead of failing the lookup.
			return children == null ? 0 : children.size();
		}

		public TextView getGenericView() {
			// The 48 height and 18 padding are raw pixels, not scaled by density.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 48);
			TextView textView = new TextView(ReleaseCategoryActivity.this);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			textView.setPadding(18, 0, 0, 0);

			textView.setTextColor(Color.BLACK);
			textView.setBackgroundColor(Color.WHITE);
			return textView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			/**利用ViewHolder*/
			MyChildHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.exlist_child, null);

				holder = new MyChildHolder();
				holder.txtv_child = (TextView) convertView.findViewById(R.id.id_textview);
				holder.img_child = (ImageView) convertView.findViewById(R.id.id_imageview);
				convertView.setTag(holder);
			} else {
				holder = (MyChildHolder) convertView.getTag();
			}
			holder.txtv_child.setText(getChild(groupPosition, childPosition).toString());

			// 根据点击位置可选择对应的子项
			if (selected.get(childPosition) && parentPosition == groupPosition) {
				// The mark shows only when the child position is set in selected and the group
				// equals parentPosition; recycled rows are reset to GONE otherwise.
				holder.img_child.setVisibility(View.VISIBLE);
			} else {
				holder.img_child.setVisibility(View.GONE);
			}

			return convertView;
		}

		class MyChildHolder {
			TextView txtv_child;
			ImageView img_child;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			MyGroupHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.exlist_group, null);
				holder = new MyGroupHolder();
				holder.txtv_group = (TextView) convertView.findViewById(R.id.textView);
				convertView.setTag(holder);
			} else {
				holder = (MyGroupHolder) convertView.getTag();
				// A view without a tag comes from the floating header, which was inflated directly
				// rather than here, so a holder is created for it on first reuse.
				if (holder == null) {
					holder = new MyGroupHolder();
					holder.txtv_group = (TextView) convertView.findViewById(R.id.textView);
					convertView.setTag(holder);
				}
			}
			holder.txtv_group.setText(getGroup(groupPosition).toString());
			return convertView;
		}

		class MyGroupHolder {
			TextView txtv_group;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, matching getGroupId and getChildId.
			return true;
		}

		/**
		 * @param groupPosition
		 * @param selected
		 *            记录子项的点击的位置
		 * @description : 设置子项选项状态
		 */
		public void setSelectedItem(int groupPosition, int selected) {
			// Selection is one child position plus one group; e.g. group 0 child 2 followed by
			// group 1 child 2 clears and sets position 2 again with parentPosition 1, so only
			// group 1's row shows the mark.
			parentPosition = groupPosition;
			if (old != -1) {
				this.selected.put(old, false);
			}

			this.selected.put(selected, true);
			old = selected;
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/** 滚动时在顶部悬浮显示当前组，点击悬浮组将其关闭 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// view is the expandable list this activity registered on; this local shadows the field of
		// the same name.
		ExpandableListView listView = (ExpandableListView) view;
		// 得到第一个可见item的位置
		int npos = view.pointToPosition(0, 0);
		if (npos == AdapterView.INVALID_POSITION) {
			return;
		}

		long pos = listView.getExpandableListPosition(npos);
		// 得到该View的子序号和组序号
		int childPos = ExpandableListView.getPackedPositionChild(pos);
		int groupPos = ExpandableListView.getPackedPositionGroup(pos);
		// A group header at the top gives its height and hides the floating header, since the real
		// header is visible; a child row at the top shows the floating header.
		if (childPos == AdapterView.INVALID_POSITION) {
			View groupView = listView.getChildAt(npos - listView.getFirstVisiblePosition());
			indicatorGroupHeight = groupView.getHeight();
			indicatorGroup.setVisibility(View.GONE);
		} else {
			indicatorGroup.setVisibility(View.VISIBLE);
		}

		// Until a header has been at the top once, its height is unknown and the rest is skipped.
		if (indicatorGroupHeight == 0) {
			return;
		}

		// 改变顶部的GroupView
		if (groupPos != indicatorGroupId) {
			// Rebinds the floating header's existing row with the new group's title in place, so
			// the returned view is not needed.
			mAdapter.getGroupView(groupPos, listView.isGroupExpanded(groupPos), indicatorGroup.getChildAt(0), null);
			indicatorGroupId = groupPos;
			// Tapping the floating header collapses the group it currently shows.
			indicatorGroup.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listView.collapseGroup(indicatorGroupId);
				}
			});
		}

		if (indicatorGroupId == -1) {
			return;
		}

		int showHeight = indicatorGroupHeight;
		// Row at a y equal to the header height, just below the floating header.
		int nEndPos = listView.pointToPosition(0, indicatorGroupHeight);
		if (nEndPos != AdapterView.INVALID_POSITION) {
			
			long nEndFirstPos = listView.getExpandableListPosition(nEndPos);
			// 获取Y轴方向第indicatorGroupHeight的view信息
			int nGropuPos = ExpandableListView.getPackedPositionGroup(nEndFirstPos);
			// If that row belongs to another group, it is the next header pushing up, and its top
			// gives how much of the floating header still fits.
			if (nGropuPos != indicatorGroupId) {
				View view2 = listView.getChildAt(nEndPos - listView.getFirstVisiblePosition());
				showHeight = view2.getTop();
			}

			// 重置TopGroup子View的位置
			MarginLayoutParams layoutParams = (MarginLayoutParams) indicatorGroup.getLayoutParams();
			// With a height of 48 and the next header's top at 30, topMargin becomes -18 and the
			// floating header slides up 18 px; within the same group showHeight equals the height
			// and the margin is 0.
			layoutParams.topMargin = -(indicatorGroupHeight - showHeight);
			indicatorGroup.setLayoutParams(layoutParams);
		}
	}
}
