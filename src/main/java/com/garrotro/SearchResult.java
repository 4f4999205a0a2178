/*
 * Searches products by name, optionally within one shop, and lists them. The fetch runs on a
 * worker thread and hands the array to the handler, which swaps it into data and refreshes the
 * adapter on the main thread. Tapping a row opens that product's details by its Guid. Subclasses
 * can supply their own layout through layout().
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品搜索结果：按名称（searchstr）查商品，shopid 是现成的查询片段（"&shopid=…"，全站搜索时为空）
 */
public class SearchResult extends Activity {
	private HttpConn httpget = new HttpConn();
	/**
	 * Starts empty, so the adapter shows no rows until the fetch returns.
	 */
	private JSONArray data = new JSONArray();
	private Dialog pBar;

	/**
	 * Replaces the whole array in one step and shows the empty-state view when nothing was found.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pBar.dismiss();
			data = (JSONArray) msg.obj;
			if (data.length() == 0) {
				findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
			}
			((BaseAdapter) ((ListView) findViewById(R.id.listview)).getAdapter()).notifyDataSetChanged();
		}
	};

	/**
	 * Hook for subclasses that reuse this list with another layout containing the same view ids.
	 */
	protected int layout() {
		return R.layout.search_result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout());
		final String searchstr = getIntent().getStringExtra("searchstr");
		// The extra is already a query fragment such as "&shopid=…", so a missing one becomes ""
		// and the search covers the whole site.
		final String shopid = getIntent().getStringExtra("shopid") == null ? "" : getIntent().getStringExtra("shopid");
		String title = getIntent().getStringExtra("name");
		((TextView) findViewById(R.id.title)).setText(title != null ? title : searchstr.length() == 0 ? "全部商品" : searchstr);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ListView listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(new MyAdapter());
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {
					Intent intent = new Intent(getApplicationContext(), ProductDetails.class);
					// The row position indexes straight into data, since getItem and getItemId
					// only return positions.
					intent.putExtra("guid", data.getJSONObject(arg2).getString("Guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			public void run() {
				// First page of up to 60 products, sorted by sales count in descending order, with
				// the shop fragment and the encoded name appended.
				StringBuffer result = httpget.getArray("/api/product/list/-1?sorts=SaleNumber&isASC=false&pageIndex=1&pageCount=60"
						+ shopid + "&name=" + Uri.encode(searchstr));
				// Defaults to an empty array, so a failed parse still shows the empty-state view
				// rather than keeping the dialog up.
				JSONArray found = new JSONArray();
				try {
					found = new JSONObject(result.toString()).getJSONArray("Data");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 列表只在主线程换数据
				handler.obtainMessage(1, found).sendToTarget();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * The header's back button also comes here, so both return result 1 with the original intent.
	 */
	@Override
	public void onBackPressed() {
		// 和店铺列表一样：返回时给调用者结果 1
		setResult(1, getIntent());
		finish();
	}

	class MyAdapter extends BaseAdapter {
		public int getCount() {
			return data.length();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the list offers one and inflates a new row only otherwise.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.search_itemgoods, null);
			try {
				JSONObject jo = data.getJSONObject(position);
				((TextView) convertView.findViewById(R.id.textView1)).setText(jo.getString("Name"));
				((TextView) convertView.findViewById(R.id.textView2)).setText("￥" + jo.getString("ShopPrice"));
				// The image loads asynchronously through ImageLoader.
				ImageLoader.getInstance().displayImage(jo.getString("OriginalImage"), (ImageView) convertView.findViewById(R.id.imageView1));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
