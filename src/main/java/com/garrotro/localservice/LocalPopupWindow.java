/*
 * A drop-down popup under a filter bar of LocalServiceListActivity that lists either service
 * categories (type "1") or business areas (any other type). The inner adapter fetches pages of 10
 * rows on a worker thread into a shared JSONArray. A Handler then appends those rows to mListItems
 * on the UI thread, and on page 1 it first puts a "全部" row at position 0. A header pull resets
 * pageIndex to 1 and a footer pull advances it, and both then refetch. Tapping a row writes the
 * chosen code into the activity, reloads the activity's list from page 1 and closes the popup.
 */
package com.garrotro.localservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrotro.R;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;
import com.garrotro.util.NoScrollListView;
import com.garrotro.util.PullToRefreshView;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPopupWindow extends PopupWindow implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	private View conentView;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Position 0 is the "全部" placeholder after page 1 loads, so list positions line up with tapped
	 * positions. Category rows use the key "code", area rows use "id", and both use "name".
	 */
	public LinkedList<HashMap<String, String>> mListItems = new LinkedList<HashMap<String, String>>();
	NoScrollListView listView;
	MyAdapter mAdapter;
	/**
	 * The fetch thread reads this field when it builds the request URL, so it must be set before
	 * getConn is called.
	 */
	int pageIndex = 1;
	Activity context;
	String type;
	View layoutview;
	/**
	 * The worker thread writes this field and the Handler reads it after the message arrives.
	 */
	private JSONArray jsonArray;
	private Dialog pBar;
	LocalServiceListActivity localServiceListActivity;

	@SuppressWarnings("deprecation")
	public LocalPopupWindow(Activity context, View layoutview, String type) {
		this.context = context;
		this.type = type;
		this.layoutview = layoutview;
		this.localServiceListActivity = (LocalServiceListActivity) context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.local__popup_window, null);
		this.setContentView(conentView);
		// 设置弹出窗体的宽
		this.setWidth(Global.SCREEN_WIDTH);
		// 设置弹出窗体的高
		this.setHeight(Global.SCREEN_HEIGHT - layoutview.getBottom() - 50);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// Touches outside the popup dismiss it; on older platform versions this also needs the
		// background drawable that is set below.
		this.setOutsideTouchable(true);
		// 刷新状态
		this.update();
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimationPreview);
		// Drawable alpha runs from 0 to 255, so a value of 5 makes the popll background almost
		// fully transparent.
		int alpha = 5;
		conentView.findViewById(R.id.popll).getBackground().setAlpha(alpha);

		// initLayout creates the adapter, and the adapter's constructor starts the first fetch, so
		// loading begins when the popup is built, not when it is shown.
		initLayout();

		conentView.findViewById(R.id.restll).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dismiss();
					}
				});

	}

	void initLayout() {

		mPullToRefreshView = (PullToRefreshView) conentView
				.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		listView = (NoScrollListView) conentView.findViewById(R.id.listview);
		// nocontent is assigned before the adapter exists so the Handler has a view to show or
		// hide.
		nocontent = (TextView) conentView.findViewById(R.id.nocontent);
		// A popup builds only one adapter, and later pulls reuse it through getConn.
		if (mAdapter == null)
			mAdapter = new MyAdapter(type);
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Position 0 is the "全部" row, so it selects the parent category and the label "全部"
				// followed by the screen title. Any other position takes that row's own code and
				// name.
				if ("1".equals(type)) {
					if (arg2 == 0) {
						localServiceListActivity.category_child_code = localServiceListActivity.category_code;
						localServiceListActivity.category_tv.setText("全部"
								+ localServiceListActivity.title.getText()
										.toString());
					} else {
						localServiceListActivity.category_child_code = mListItems
								.get(arg2).get("code");
						localServiceListActivity.category_tv
								.setText(mListItems.get(arg2).get("name"));
					}
				} else {
					// For areas, position 0 falls back to the activity's area_code and its label
					// becomes "全部商区".
					if (arg2 == 0) {
						localServiceListActivity.area_child_code = localServiceListActivity.area_code;
						localServiceListActivity.area_tv.setText("全部商区");
					} else {
						localServiceListActivity.area_child_code = mListItems
								.get(arg2).get("id");
						localServiceListActivity.area_tv.setText(mListItems
								.get(arg2).get("name"));
					}

				}
				// The filter has just changed, so the activity restarts its paging at 1 before it
				// requests with the new codes.
				localServiceListActivity.pageIndex = 1;
				localServiceListActivity.getInfo(
						localServiceListActivity.category_child_code,
						localServiceListActivity.area_child_code, 1);
				dismiss();
			}
		});
	}

	/**
	 * This acts as a toggle: calling it while the popup is open closes it.
	 */
	public void show() {
		if (!this.isShowing())
			this.showAsDropDown(layoutview, 0, 0);
		else
			dismiss();
	}

	/**
	 * 设置添加屏幕的背景透明度
	 */
	private void backgroundAlpha(float bgAlpha) {
		Window window = context.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		window.setAttributes(lp);
	}

	/**
	 * Restores the activity window to full opacity (alpha 1) when the popup it is attached to
	 * closes.
	 */
	class popOnDismissListener implements PopupWindow.OnDismissListener {
		public void onDismiss() {
			backgroundAlpha(1f);
		}

	}

	TextView nocontent;

	class MyAdapter extends BaseAdapter {
		private HttpConn httpget = new HttpConn();

		private class ViewHolder {
			TextView title;
		}

		String type;

		MyAdapter(String type) {
			this.type = type;
			getConn();
		}

		/**
		 * Each call shows a new progress dialog and stores it in pBar, and the Handler dismisses
		 * it. The worker uses the type and pageIndex values current when it runs.
		 */
		public void getConn() {
			pBar = new Dialog(context, R.style.dialog);
			pBar.setContentView(R.layout.progress);
			pBar.show();
			new Thread() {
				public void run() {
					// If parsing throws, what stays 0 and the handler closes the progress
					// dialog and steps a later page back, so the next pull asks for it again.
					Message message = Message.obtain();
					try {
						// Category pages are children of the activity's category_code, while area
						// pages use a fixed parent id.
						if ("1".equals(type)) {
							StringBuffer result = httpget
									.getArray1("/Api/Mobile/GetLifeClass.ashx?Code="
											+ localServiceListActivity.category_code
											+ "&PageIndex="
											+ pageIndex
											+ "&PageSize=10&type=getlifeclass");
							jsonArray = new JSONObject(result.toString())
									.getJSONArray("GetLifeClass");
						} else {
							StringBuffer result = httpget
									.getArray1("/Api/Mobile/GetArea.ashx?FatherID=3691"
											+ "&PageIndex="
											+ pageIndex
											+ "&PageSize=10&type=getarealist");
							jsonArray = new JSONObject(result.toString())
									.getJSONArray("GetAreaList");
						}
						// The message gets what = 1 only when both the request and the parse
						// succeed.
						message.what = 1;
					} catch (JSONException e) {
						e.printStackTrace();
					}

					handler.sendMessage(message);
				};
			}.start();
		}

		/**
		 * The no-argument Handler binds to the thread that creates the adapter, which is the UI
		 * thread in this flow, so handleMessage may touch views.
		 */
		Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				pBar.dismiss();
				switch (msg.what) {

				case 1:

					if (jsonArray != null) {

						if (jsonArray.length() > 0) {
							// Page 1 clears the list and inserts the placeholder again, so row 0
							// is always "全部": with an empty code for categories and a fixed id for
							// areas.
							if (pageIndex == 1) {
								mListItems.clear();
								HashMap<String, String> map_zero1 = new HashMap<String, String>();
								if ("1".equals(type)) {
									map_zero1.put("code", "");
								} else {
									map_zero1.put("id", "3691");
								}
								map_zero1.put("name", "全部");
								mListItems.add(map_zero1);
							}
							nocontent.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							// A row whose fields fail to parse is still added with whatever keys
							// it got, so later rows keep their positions.
							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								try {
									JSONObject obj = jsonArray.getJSONObject(i);
									if ("1".equals(type)) {
										map.put("code", obj.getString("code"));
									} else {
										map.put("id", obj.getString("id"));
									}
									map.put("name", obj.getString("name"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								mListItems.add(map);
							}

							notifyDataSetChanged();
						} else {

							// An empty later page leaves the rows already loaded in place; only an
							// empty first page switches to the no-content view.
							if (pageIndex == 1) {
								nocontent.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
						}
					} else {
						if (pageIndex == 1) {
							nocontent.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
					}
					break;

				default:
					// For example, a failed page 3 leaves pageIndex at 2.
					if (pageIndex > 1)
						pageIndex--;
					break;
				}
				super.handleMessage(msg);
			}
		};

		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public Object getItem(int arg0) {

			return mListItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(context).inflate(
						R.layout.job_shuxing_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(mListItems.get(position).get("name"));
			return convertView;
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The counter is advanced before getConn because the worker thread reads the field. The
		// spinner is cleared after a fixed 1 s whether or not the fetch has finished.
		++pageIndex;
		mAdapter.getConn();
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resetting to page 1 makes the Handler clear the list and insert the placeholder again.
		pageIndex = 1;
		mAdapter.getConn();
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

}
