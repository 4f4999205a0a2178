package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrotro.util.HttpConn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏（商品），点一行进入商品详情
 */
public class CollectProduct extends Activity {
	private HttpConn httpget = new HttpConn();
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect_list);
		listView = (ListView) findViewById(R.id.collect_list);
		listView.setAdapter(new SimpleAdapter(this, list, R.layout.collect_item2, new String[] { "Name", "ShopPrice" },
				new int[] { R.id.name, R.id.price }));
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), ProductDetails.class);
				intent.putExtra("guid", list.get(position).get("ProductGuid"));
				startActivity(intent);
			}
		});
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		final String name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/CollectList?MemLoginID=" + name + "&pageIndex=1&pageCount=100");
				List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				try {
					JSONArray data = new JSONObject(result.toString()).getJSONArray("Data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject o = data.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("ProductGuid", o.getString("ProductGuid"));
						map.put("Name", o.getString("Name"));
						map.put("ShopPrice", "￥" + o.getString("ShopPrice"));
						rows.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message msg = Message.obtain();
				msg.obj = rows;
				handler.sendMessage(msg);
			}
		}.start();
	}

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			list.addAll((List<HashMap<String, String>>) msg.obj);
			((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
			findViewById(R.id.nocontent).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
		}
	};
}
