/*
 * Searches one of three second-hand categories and lists the results. onCreate settles type from
 * the "title" extra. getData then fetches the first 20 matches for the "key" extra on a background
 * thread, and handler swaps the result into jsonArray and refreshes the list. ListAdapter reads
 * jsonArray directly for its rows, and a tap passes the row's title, guid and type to
 * SecondHandDetail.
 */
package com.garrotro.secondhand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.R;
import com.garrotro.util.HttpConn;
import com.garrotro.util.MyApplication;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 汽车 / 二手房 / 租房 search results: goods.ashx showtype 3 / 2 / 1 with the typed key; a row opens
 * SecondHandDetail. Any other title is searched as 租房, like the search icon does.
 */
public class SecondHandList extends Activity {

	private HttpConn http = new HttpConn();
	/**
	 * Starts empty, so the list shows nothing before the first reply; it is replaced as a whole,
	 * only on the main thread.
	 */
	private JSONArray jsonArray = new JSONArray();
	private String type;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secondhandlist);
		type = getIntent().getStringExtra("title");
		// A null or unknown title falls back to 租房, so afterwards type is one of three values.
		if (!"汽车".equals(type) && !"二手房".equals(type)) {
			type = "租房";
		}
		((TextView) findViewById(R.id.title)).setText(type);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new ListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Reads the clicked row from the array currently shown.
				JSONObject obj = jsonArray.optJSONObject(index);
				Intent intent = new Intent(SecondHandList.this, SecondHandDetail.class);
				intent.putExtra("title", obj.optString("title"));
				intent.putExtra("guid", obj.optString("guid"));
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});
		getData(getIntent().getStringExtra("key"));
	}

	private void getData(final String key) {
		// 汽车 maps to 3, 二手房 to 2 and 租房 to 1.
		final int showtype = "汽车".equals(type) ? 3 : "二手房".equals(type) ? 2 : 1;
		new Thread() {
			public void run() {
				try {
					// Only page 1, with a page size of 20, is requested; a null key is sent as
					// empty, and the key is trimmed and URL-encoded as UTF-8.
					StringBuffer result = http.getArray1("/api/mobile/secondstore/goods.ashx?pagesize=20&pageindex=1&showtype="
							+ showtype + "&key=" + URLEncoder.encode(key == null ? "" : key.trim(), "UTF-8"));
					JSONArray array = new JSONArray(result.toString());
					// what is 1 and obj is the parsed array.
					handler.obtainMessage(1, array).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					// Uses the same what but a null obj, so handleMessage keeps the current array.
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				jsonArray = (JSONArray) msg.obj;
			}
			// no_data shows whenever the array ends up empty, including after a failed first
			// request.
			findViewById(R.id.no_data).setVisibility(jsonArray.length() == 0 ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
		}
	};

	class ListAdapter extends BaseAdapter {
		public int getCount() {
			return jsonArray.length();
		}

		public Object getItem(int position) {
			return jsonArray.opt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("SimpleDateFormat")
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(SecondHandList.this).inflate(R.layout.secondhand_item1, parent, false);
			}
			JSONObject obj = jsonArray.optJSONObject(position);
			((TextView) view.findViewById(R.id.name)).setText(obj.optString("title"));
			// The price field and unit follow type: transferprice or totalprice in 万, otherwise
			// paymoney in 元 per month.
			String price = "汽车".equals(type) ? obj.optString("transferprice") + "万"
					: "二手房".equals(type) ? obj.optString("totalprice") + "万" : obj.optString("paymoney") + "元/月";
			((TextView) view.findViewById(R.id.price)).setText("¥ " + price);
			// createtime is parsed by the Date(String) constructor; if parsing fails, the field
			// keeps whatever a recycled row showed.
			try {
				((TextView) view.findViewById(R.id.time)).setText(new SimpleDateFormat("yyyy-MM-dd")
						.format(new Date(obj.optString("createtime"))));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Uses the app-wide display options from MyApplication.
			ImageLoader.getInstance().displayImage(obj.optString("secondimg"),
					(ImageView) view.findViewById(R.id.img), MyApplication.options);
			return view;
		}
	}
}
