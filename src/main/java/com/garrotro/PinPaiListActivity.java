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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotro.util.HttpConn;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 品牌列表（extra type 为 shoptype，title 为标题），点品牌进入该品牌的商品
 */
public class PinPaiListActivity extends Activity {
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
		setContentView(R.layout.pinpai_list);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		GridView grid = (GridView) findViewById(R.id.gridview);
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
					convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pinpai_item, parent, false);
				}
				((TextView) convertView.findViewById(R.id.name)).setText(list.optJSONObject(position).optString("name"));
				String logo = list.optJSONObject(position).optString("logo");
				ImageLoader.getInstance().displayImage(logo.startsWith("http") ? logo : "http://www.mall.example" + logo,
						(ImageView) convertView.findViewById(R.id.img));
				return convertView;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), NewGoodsActivity2.class);
				intent.putExtra("brandguid", list.optJSONObject(position).optString("guid"));
				intent.putExtra("type", "10");
				intent.putExtra("title", list.optJSONObject(position).optString("name"));
				startActivity(intent);
			}
		});
		new Thread() {
			public void run() {
				try {
					list = new JSONArray(httpget.getArray1("/Api/Mobile/brandlist.ashx?shoptype="
							+ getIntent().getStringExtra("type") + "&showcount=100").toString());
				} catch (JSONException e) {
					list = new JSONArray();
				}
				handler.sendEmptyMessage(1);
			}
		}.start();
	}
}
