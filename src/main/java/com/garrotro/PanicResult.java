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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotro.util.HttpConn;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 限时抢购列表：type 1 百货、2 家居、3 建材、4 电器（各分区首页传入），点一行进入抢购详情
 */
public class PanicResult extends Activity {
	private HttpConn httpget = new HttpConn();
	private JSONArray list = new JSONArray();
	private BaseAdapter adapter;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			findViewById(R.id.nocontent).setVisibility(list.length() == 0 ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panic_list);
		((TextView) findViewById(R.id.title)).setText("限时抢购");
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ListView listview = (ListView) findViewById(R.id.listview);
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
					convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.panicresult_item, parent, false);
				}
				JSONObject o = list.optJSONObject(position);
				((TextView) convertView.findViewById(R.id.name)).setText(o.optString("name"));
				((TextView) convertView.findViewById(R.id.price)).setText("￥" + o.optString("shopprice"));
				((TextView) convertView.findViewById(R.id.textView3)).setText("剩余" + o.optString("repertorycount") + "件");
				String end = GridViewAdapter.getTime(o.optString("endtime"));
				if (end != null) {
					((CustomDigitalClock) convertView.findViewById(R.id.qianggou_time)).setEndTime(Long.parseLong(end) * 1000);
				}
				String img = o.optString("originalimage");
				ImageLoader.getInstance().displayImage(img.startsWith("http") ? img : "http://www.shop.example" + img,
						(ImageView) convertView.findViewById(R.id.img));
				return convertView;
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(getApplicationContext(), PanicProductDetails.class);
				it.putExtra("guid", list.optJSONObject(position).optString("guid"));
				it.putExtra("num", list.optJSONObject(position).optString("repertorycount"));
				startActivity(it);
			}
		});
		// 分区的 shoptype：百货 1、电器 2、家居 3、建材 4
		final char shoptype = "1342".charAt(Integer.parseInt(getIntent().getStringExtra("type")) - 1);
		new Thread() {
			public void run() {
				try {
					list = new JSONArray(httpget.getArray1("/api/mobile/showproduct.ashx?showtype=4&shoptype=" + shoptype
							+ "&showcount=50").toString());
				} catch (JSONException e) {
					list = new JSONArray();
				}
				handler.sendEmptyMessage(1);
			}
		}.start();
	}
}
