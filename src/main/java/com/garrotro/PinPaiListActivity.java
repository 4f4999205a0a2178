/*
 * Generic list screen over one JSON array: onCreate inflates the layout from the layout field,
 * attaches a BaseAdapter that reads list directly, and starts a worker thread that fetches path()
 * and posts the parsed array to the handler. The handler replaces list and refreshes the adapter,
 * so the adapter and the tap listener see the latest array. Subclasses override path, bind and
 * open, and set layout and item during construction.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotro.util.HttpConn;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 品牌列表（extra type 为 shoptype，title 为标题），点品牌进入该品牌的商品；
 * 抢购列表（PanicResult）同样取一个 JSON 数组成列表，只换布局、一行的内容、地址与点击
 */
public class PinPaiListActivity extends Activity {
	private HttpConn httpget = new HttpConn();
	private JSONArray list = new JSONArray();
	private BaseAdapter adapter;
	/** 页面与一行的布局 */
	protected int layout = R.layout.pinpai_list, item = R.layout.pinpai_item;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replacing the array on the main thread keeps getCount and getView in step with each
			// notify.
			list = (JSONArray) msg.obj;
			findViewById(R.id.nocontent).setVisibility(list.length() == 0 ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Typed as AbsListView so the layout may hold either a list or a grid under the same id.
		AbsListView grid = (AbsListView) findViewById(R.id.listview);
		adapter = new BaseAdapter() {
			public int getCount() {
				return list.length();
			}

			public Object getItem(int position) {
				return list.optJSONObject(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Views are recycled, so bind must set every field of the row each time.
					convertView = LayoutInflater.from(getApplicationContext()).inflate(item, parent, false);
				}
				bind(convertView, list.optJSONObject(position));
				return convertView;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(list.optJSONObject(position));
			}
		});
		new Thread() {
			public void run() {
				JSONArray rows;
				try {
					rows = new JSONArray(httpget.getArray1(path()).toString());
				} catch (JSONException e) {
					// Any parse failure becomes an empty array, which shows the no-content view
					// instead of an error.
					rows = new JSONArray();
				}
				handler.obtainMessage(1, rows).sendToTarget();
			}
		}.start();
	}

	protected String path() {
		return "/Api/Mobile/brandlist.ashx?shoptype=" + getIntent().getStringExtra("type") + "&showcount=100";
	}

	protected void bind(View row, JSONObject o) {
		((TextView) row.findViewById(R.id.name)).setText(o.optString("name"));
		// Relative logo paths get the fixed host prefix, and absolute ones are used as they are.
		String logo = o.optString("logo");
		ImageLoader.getInstance().displayImage(logo.startsWith("http") ? logo : "http://www.mall.example" + logo,
				(ImageView) row.findViewById(R.id.img));
	}

	protected void open(JSONObject o) {
		Intent intent = new Intent(getApplicationContext(), NewGoodsActivity2.class);
		intent.putExtra("brandguid", o.optString("guid"));
		intent.putExtra("type", "10");
		intent.putExtra("title", o.optString("name"));
		startActivity(intent);
	}
}
