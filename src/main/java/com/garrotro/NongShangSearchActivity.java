/*
 * Runs a keyword search for agriculture listings and shows the hits in a grid. A click on the
 * search icon or text reads the edit box and calls getSearchResult, which fetches and parses JSON
 * on a worker thread and posts the array to handler with a sequence number. On the main thread,
 * handler drops stale replies, refills the shared mData and id_list, and creates the adapter once.
 * A grid tap opens ShangJiaDetailed with the id at that position.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.adapter.CustomAdapter;
import com.garrotro.util.HttpConn;
import com.garrotro.util.MyApplication;
import com.garrotro.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NongShangSearchActivity extends Activity implements
		View.OnClickListener {

	private LinearLayout back;

	private EditText et_search;

	private GridView mGridView;

	private TextView tv_search;
	
	private TextView tv_result;
	
	private ImageView img_search;
	
	public static final String Search_Key = "Search_Key";

	private String key;
	
	/**
	 * Shared HTTP helper that the worker thread in getSearchResult calls.
	 */
	protected HttpConn conn = new HttpConn();

	/**
	 * Last result array the handler accepted; it is set only on the main thread.
	 */
	protected JSONArray jsonArr;

	/**
	 * Dismissed by the worker thread once a response parses, if it is showing.
	 */
	protected Dialog pBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nongshangsearch);
		initView();
	}

	private void initView() {
		back = (LinearLayout) findViewById(R.id.back);
		et_search = (EditText) findViewById(R.id.edit_search);
		mGridView = (GridView) findViewById(R.id.id_search_gridView);
		tv_search = (TextView) findViewById(R.id.id_tv_search);
		tv_result = (TextView) findViewById(R.id.id_tv_no_content);
		img_search = (ImageView) findViewById(R.id.img_search);
		back.setOnClickListener(this);
		tv_search.setOnClickListener(this);
		img_search.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.img_search:
		case R.id.id_tv_search:
			// Only the emptiness of the text is checked, so a keyword of spaces still starts a
			// search.
			String string = et_search.getText().toString();
			if (!TextUtils.isEmpty(string)) {
				getSearchResult(string);
			} else {
				Toast.makeText(this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * The adapter is built on this same list, so the handler clears and refills it in place;
	 * swapping in a new list would leave the adapter showing the old one.
	 */
	private ArrayList<ItemInfo> mData = new ArrayList<ItemInfo>();

	/**
	 * Counts searches started; the handler ignores any reply whose arg1 is not the latest value.
	 */
	private int searchSeq;

	/**
	 * Null until the first non-empty result arrives.
	 */
	private CustomAdapter<ItemInfo> mAdapter;

	/**
	 * The network call runs on a new thread so the main thread is not blocked. The keyword is
	 * URL-encoded and appended to the query string, and at most 30 items are requested. An empty or null
	 * response returns without sending a message, so the grid keeps its previous content.
	 */
	private void getSearchResult(final String key) {
		// The sequence number is taken on the main thread before the thread starts, so each
		// request carries its own value.
		final int seq = ++searchSeq;
		new Thread() {
			public void run() {
				try {
					StringBuffer result = conn
							.getArray1("/Api/Mobile/Agriculture/GetAgriculture.ashx?type=getdata&AddressCode=&CategoryCode=&showcount=30&TradeType=-1&Title="
									+ Uri.encode(key));
					if (result == null || TextUtils.isEmpty(result)) {
						return;
					} else {
						JSONObject js = new JSONObject(result.toString());
						// A reply without the GetAgricultureData array throws JSONException, which
						// is caught below, so no message is sent.
						JSONArray arr = js.getJSONArray("GetAgricultureData");
						if (pBar != null && pBar.isShowing()) {
							pBar.dismiss();
						}
						Message msg = Message.obtain();
						msg.what = 1;
						msg.arg1 = seq;
						msg.obj = arr;
						// handler was created on the main thread, so handleMessage runs there and
						// can touch the views.
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	Handler handler = new Handler() {

		// Holds item ids at the same index as mData, so a grid position maps straight to its id.
		private List<String> id_list;

		// Only message 1 is handled. Each result replaces the items and ids shown before.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Example: searches 1 and 2 are in flight and reply 1 arrives after search 2
				// began; 1 != 2, so it is dropped.
				if (msg.arg1 != searchSeq) {
					return;
				}
				jsonArr = (JSONArray) msg.obj;
				if (mData == null) {
					mData = new ArrayList<ItemInfo>();
				}
				if (id_list == null) {
					id_list = new ArrayList<String>();
				}
				// Both lists are cleared together to keep their indices aligned.
				mData.clear();
				id_list.clear();
				// An empty result shows the no-content text over the emptied grid.
				if (jsonArr.length() == 0) {
					tv_result.setVisibility(View.VISIBLE);
					// The adapter is null if no earlier search returned items, and then there is
					// no grid to refresh.
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					return;
				}
				tv_result.setVisibility(View.GONE);
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject obj = null;
					try {
						obj = jsonArr.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// optString gives an empty string for a missing key, so an item always gets
					// four texts.
					String imageUrl = obj.optString("image");
					String title = obj.optString("title");
					String vTime = obj.optString("validtime");
					String type = obj.optString("tradetype");
					String id = obj.optString("id");
					id_list.add(id);
					mData.add(new ItemInfo(imageUrl, title, vTime, type));
				}
				// The adapter and click listener are set once; later results only refresh through
				// notifyDataSetChanged.
				if (mAdapter == null) {
					mAdapter = new CustomAdapter<ItemInfo>(
							NongShangSearchActivity.this, mData,
							R.layout.gridview_item) {
						@Override
						public void convert(ViewHolder holder, ItemInfo t) {
							ImageLoader.getInstance().displayImage(t.imageUrl,
									(ImageView) holder.getView(R.id.id_img),
									MyApplication.defaultOptions);
							holder.setText(R.id.id_title, t.title)
									.setText(R.id.id_time,
											"过期时间:" + t.validTime)
									.setText(R.id.id_type, t.type);
						}
					};
					mGridView.setAdapter(mAdapter);
					mGridView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									Intent intent = new Intent(
											NongShangSearchActivity.this,
											ShangJiaDetailed.class);
									// position indexes id_list, which was filled in the same order
									// as mData.
									intent.putExtra("id",
											id_list.get(position));
									startActivity(intent);
								}
							});
				} else {
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
}
