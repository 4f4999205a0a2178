/*
 * Lists one member's own postings of the kind given by tradeType, and lets each one be deleted
 * through a swipe menu. onCreateView reads the member id from the "name" argument and starts
 * getGongYing. That request's message 1 makes the handler append ReleaseItem rows, rebuild info_id
 * and, on first delivery, build the adapter, the single-item swipe menu and the click handling. A
 * delete removes the row at once and sends the server request on another thread. The reply comes
 * back as message 2 and is reported by a toast.
 */
package com.garrotro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.R;
import com.garrotro.ReleaseItem;
import com.garrotro.WebDetailed;
import com.garrotro.adapter.CustomAdapter;
import com.garrotro.util.HttpConn;
import com.garrotro.util.MyApplication;
import com.garrotro.util.ViewHolder;

import edu.swu.pulltorefreshswipemenulistview.library.PullToRefreshSwipeMenuListView;
import edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.interfaces.IXListViewListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenu;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenuItem;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.OnMenuItemClickListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.OnSwipeListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.SwipeMenuCreator;
import edu.swu.pulltorefreshswipemenulistview.library.util.RefreshTime;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleFragment extends Fragment {

	private Context mContext;
	private Activity mActivity;
	private PullToRefreshSwipeMenuListView mListView;
	private List<ReleaseItem> mList;
	private CustomAdapter<ReleaseItem> mAdapter;
	private JSONArray jsonArr;
	private HttpConn conn = new HttpConn();

	private ProgressBar pBar;
	private TextView tv_nodata;
	private String name2;
	private View view;
	/**
	 * Ids in the same order as the rows added to mList on a delivery, so one index addresses both.
	 * A delete removes the entry at that index from each.
	 */
	protected List<String> info_id;
	/**
	 * Set to false when a reply has fewer than 10 entries.
	 */
	protected boolean isHasData = true;
	/**
	 * TradeType of the listed entries: 0 the member's sale offers, 1 the buy requests (BuyFragment).
	 */
	protected int tradeType = 0;

	public SaleFragment() {
	}

	/**
	 * Keeps the given context. onAttach only replaces it with the activity when this constructor
	 * was not used.
	 */
	public SaleFragment(Context context) {
		mContext = context;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		if (mContext == null) {
			mContext = activity;
		}
	}

	/**
	 * Runs the request on a worker thread; the parsed array reaches the main thread through
	 * message 1. A JSONException is shown as an empty result.
	 */
	private void getGongYing() {
		new Thread() {
			@Override
			public void run() {

				try {
					// The member id fills MemberID and tradeType fills TradeType, with up to 50
					// entries requested.
					StringBuffer result = conn
							.getArray1("/Api/Mobile/Agriculture/GetMyAgriculture.ashx?MemberID="
									+ name2
									+ "&type=getmydata&TradeType=" + tradeType + "&showcount=50");
					JSONObject js;
					js = new JSONObject(result.toString());
					// A missing "GetMyAgricultureData" key or unparsable text goes through the
					// catch and is shown as an empty list.
					jsonArr = js.getJSONArray("GetMyAgricultureData");

					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					jsonArr = new JSONArray();
					handler.sendEmptyMessage(1);
				}
			}
		}.start();

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(
				android.os.Message msg) {
			switch (msg.what) {
			case 1:
				pBar.setVisibility(View.GONE);

				if (mList == null) {
					mList = new ArrayList<ReleaseItem>();
				}

				if (jsonArr.length() < 10) {
					isHasData = false;
				}

				if (jsonArr.length() == 0) {
					tv_nodata.setVisibility(View.VISIBLE);
				} else {
					tv_nodata.setVisibility(View.GONE);
				}

				// Rebuilt on every delivery. Entries skipped as malformed add neither an id nor a
				// row, so positions still line up.
				info_id = new ArrayList<String>();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject obj = null;
					try {
						obj = jsonArr.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					String imageUrl = obj.optString("image");
					String title = obj.optString("title");
					String rTime = obj.optString("releasetime");
					String vTime = obj.optString("validtime");
					String tel = obj.optString("tel");
					String sta = obj.optString("isaudit");
					info_id.add(obj.optString("id"));

					mList.add(new ReleaseItem(imageUrl, title, rTime, vTime, tel, sta));
				}

				// The adapter, the menu and all the listeners are set up only on the first
				// delivery. Later deliveries only notify.
				if (mAdapter == null) {
					mAdapter = new CustomAdapter<ReleaseItem>(mContext, mList, R.layout.fabu_listview_item) {
						@Override
						public void convert(ViewHolder holder, ReleaseItem t) {
							// The image field can hold several addresses joined by "|", and only
							// the part before the first "|" is loaded. For example, "a.jpg|b.jpg"
							// shows "a.jpg".
							if (t.imageUrl.contains("|")) {
								String url = t.imageUrl.substring(0, t.imageUrl.indexOf("|"));
								ImageLoader.getInstance().displayImage(url,
										(ImageView) holder.getView(R.id.id_fabu_img), MyApplication.options);
							} else {
								ImageLoader.getInstance().displayImage(t.imageUrl,
										(ImageView) holder.getView(R.id.id_fabu_img), MyApplication.options);
							}
							// The state shows the "isaudit" value as received. The other fields
							// get fixed label prefixes.
							holder.setText(R.id.id_fabu_title, t.title).setText(R.id.id_fabu_release_time, "发布时间:" + t.releaseTime).setText(
									R.id.id_fabu_phonenum, "联系电话:" + t.tel).setText(R.id.id_fabu_state, t.state).setText(R.id.id_fabu_validtime,
									"有效时间" + t.validTime);
						}
					};
					mListView.setAdapter(mAdapter);

					SwipeMenuCreator creator = new SwipeMenuCreator() {

						@Override
						public void create(SwipeMenu menu) {

							// Each row's menu gets one item, 90 dp wide. The second setBackground
							// call replaces the first colour, so the item is drawn red.
							SwipeMenuItem openItem = new SwipeMenuItem(mContext);
							openItem.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
							openItem.setWidth(dp2px(90));
							openItem.setTitle("删除");
							openItem.setTitleSize(18);
							openItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
							openItem.setTitleColor(Color.WHITE);
							menu.addMenuItem(openItem);

						}
					};
					mListView.setMenuCreator(creator);
					// Pulling and loading more are both turned off. onLoadMore below only resets
					// the indicators and the refresh time.
					mListView.setPullRefreshEnable(false);
					mListView.setPullLoadEnable(false);
					mListView.setXListViewListener(new IXListViewListener() {

						@Override
						public void onRefresh() {
						}

						@Override
						public void onLoadMore() {
							mListView.setRefreshTime(RefreshTime.getRefreshTime(mContext));
							mListView.stopRefresh();
							mListView.stopLoadMore();
						}

					});

					mListView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public void onMenuItemClick(int position, SwipeMenu menu, int index) {

							// The delete item is the only menu item, so it is index 0.
							switch (index) {
							case 0:
								// The id is read before both removals, so the request deletes the
								// swiped row. The row disappears without waiting for the reply,
								// and a failed reply only shows a toast.
								deleteReleasedInfo(info_id.get(position));
								info_id.remove(position);
								mList.remove(position);
								mAdapter.notifyDataSetChanged();
								break;
							}
						}
					});

					mListView.setOnSwipeListener(new OnSwipeListener() {
						@Override
						public void onSwipeStart(int position) {
							// swiping start
						}

						@Override
						public void onSwipeEnd(int position) {
							// swipe end
						}
					});

					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Intent intent = new Intent(mActivity,
									WebDetailed.class);
							// One is subtracted from the click position, so position 1 opens the
							// entry with info_id.get(0).
							intent.putExtra("id",
									info_id.get(position - 1));
							startActivity(intent);
						}
					});
				} else {
					mAdapter.notifyDataSetChanged();
				}

				break;
			case 2:
				// Carries the parsed delete reply. A "state" of "ok" gives the success toast, any
				// other value the failure toast, and a missing key throws and shows nothing.
				JSONObject obj = (JSONObject) msg.obj;
				try {
					String str = obj.getString("state");
					if ("ok".equals(str)) {
						Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	private void deleteReleasedInfo(final String id) {
		new Thread() {
			public void run() {
				try {
					StringBuffer result = conn
							.getArray1("/Api/Mobile/Agriculture/DeleteAgriculture.ashx?type=delete&ID="
									+ id);
					// No message is sent if the reply cannot be parsed, so no toast appears for
					// that delete.
					Message msg = Message.obtain();
					msg.obj = new JSONObject(result.toString());
					msg.what = 2;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The layout is inflated without a parent, so the root's layout parameters from the XML
		// are not applied.
		view = inflater.inflate(R.layout.salefragment, null);
		mListView = (PullToRefreshSwipeMenuListView) view.findViewById(R.id.listView);

		pBar = (ProgressBar) view.findViewById(R.id.id_progressBar);
		tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);
		pBar.setVisibility(View.VISIBLE);
		// the member id must be set before the request thread reads it
		name2 = getArguments().getString("name");
		getGongYing();
		return view;
	}

	/**
	 * Converts dp to pixels with the display density and truncates the result. For example, 90 dp
	 * at density 2.0 gives 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
}
