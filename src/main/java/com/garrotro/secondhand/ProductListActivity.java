/*
 * Lists second-hand goods for the category given by the "code" extra and opens ProductDetail for a
 * tapped item. Creating the list adapter starts a background request for page 1 (20 items). Its
 * handler swaps in the result as jsonArray and shows either the list or the no-data view. A pull
 * on the header or footer reruns the whole setup, which fetches page 1 again and closes the
 * refresh indicator after one second.
 */
package com.garrotro.secondhand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.R;
import com.garrotro.util.HttpConn;
import com.garrotro.util.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class ProductListActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private PullToRefreshView mPullToRefreshView;
	// Shared by the adapter's count and rows and by the click listener; only the handler replaces
	// it, on the UI thread.
	private JSONArray jsonArray = new JSONArray();
	private HttpConn httpget = new HttpConn();
	private Dialog pBar;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productlist);
		initLayout();
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	// Called on create and on each refresh, so each call re-registers listeners, shows a new
	// progress dialog and sets a new adapter that starts a fresh request.
	private void initLayout() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// 配置图片加载
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3).threadPriority(3)
				.denyCacheImageMultipleSizesInMemory().build();
		ImageLoader.getInstance().init(config);

		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				// 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.pic1)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.pic1)// 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.build();// 构建完成

		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		((TextView) findViewById(R.id.title)).setText(getIntent()
				.getStringExtra("title"));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ListViewAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				try {
					Intent intent = new Intent(ProductListActivity.this,
							ProductDetail.class);
					// These two extras are what ProductDetail reads: "guid" picks the listing to
					// fetch, and "title" fills its header.
					intent.putExtra("guid",

					jsonArray.getJSONObject(index).getString("guid"));
					intent.putExtra("title", jsonArray.getJSONObject(index)
							.getString("goodsname"));

					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	// Hides the list with INVISIBLE, not GONE, so it keeps its space in the layout while the
	// no-data view shows.
	protected void setNodate() {
		findViewById(R.id.no_data).setVisibility(View.VISIBLE);
		findViewById(R.id.listView).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		initLayout();
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		initLayout();
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	class ListViewAdapter extends BaseAdapter {
		/**
		 * Lives in the adapter so it can call notifyDataSetChanged. Code 1 means non-empty data;
		 * any other code leads to the no-data view.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Empty messages carry no object, so on failure the previous list data is kept
				// while the no-data view is shown.
				if (msg.obj != null) {
					jsonArray = (JSONArray) msg.obj;
				}
				if (msg.what == 1) {
					pBar.dismiss();
					findViewById(R.id.no_data).setVisibility(View.GONE);
					findViewById(R.id.listView).setVisibility(View.VISIBLE);
					notifyDataSetChanged();
				} else {
					pBar.dismiss();
					notifyDataSetChanged();
					setNodate();
				}
			}
		};

		public ListViewAdapter() {
			new Thread() {
				public void run() {
					try {
						// A parse failure sends 0, which dismisses the progress dialog and
						// shows the no-data view.
						StringBuffer result = httpget
								.getArray1("/api/mobile/secondstore/goods.ashx?pagesize=20&pageindex=1&showtype=0&code="
										+ getIntent().getStringExtra("code"));
						JSONArray array = new JSONArray(result.toString());
						Message msg = Message.obtain();
						msg.obj = array;
						// An empty array is sent as code 0, so the activity shows the no-data view
						// rather than an empty list.
						if (array.length() == 0) {
							msg.what = 0;
						} else {
							msg.what = 1;
						}
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}
				};
			}.start();
		}

		@Override
		public int getCount() {
			// Reads the activity's jsonArray, which the handler replaces as a whole.
			return jsonArray.length();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int index, View view, ViewGroup arg2) {

			// Every row is inflated anew and the recycled view is ignored, which is why ViewHolder
			// lint is suppressed on the class.
			view = LayoutInflater.from(ProductListActivity.this).inflate(
					R.layout.productlist_item, null);
			try {
				((TextView) view.findViewById(R.id.name)).setText(jsonArray
						.getJSONObject(index).getString("goodsname"));
				((TextView) view.findViewById(R.id.price)).setText(jsonArray
						.getJSONObject(index).getString("goodsprice"));
				((TextView) view.findViewById(R.id.time)).setText(getTime(jsonArray
						.getJSONObject(index).getString("createtime")));
				ImageView imageview = (ImageView) view.findViewById(R.id.img);
				// When the "isdown_img" preference is true, row images are not loaded.
				boolean isdown_img = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getBoolean("isdown_img", false);
				if (!isdown_img) {
					String imgUrl = jsonArray.getJSONObject(index)
							.getString("secondimg");
					// relative image paths are served from the shop host
					if (!imgUrl.startsWith("http")) {
						imgUrl = "http://www.shop.example" + imgUrl;
					}
					ImageLoader.getInstance().displayImage(imgUrl, imageview,
							options);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

		@SuppressLint("SimpleDateFormat")
		public String getTime(String user_time) {
			String re_StrTime = null;
			// Relies on the legacy Date(String) parser and outputs only the day in yyyy-MM-dd
			// form, the same way as ProductDetail.getTime.
			Date d = new Date(user_time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			re_StrTime = sdf.format(d);
			return re_StrTime;
		}

	}
}
