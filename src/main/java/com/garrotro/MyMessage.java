package com.garrotro;

import android.app.Activity;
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
 * 我的消息：点一条标为已读
 */
public class MyMessage extends Activity {
	private HttpConn httpget = new HttpConn();
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private ListView listView;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_msg);
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new SimpleAdapter(this, list, R.layout.mymsg_item, new String[] { "Title", "Content",
				"SendTime", "state" }, new int[] { R.id.Title, R.id.Content, R.id.SendTime, R.id.is_read }));
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				new Thread() {
					public void run() {
						httpget.getArray("/api/membermessage/read/" + list.get(position).get("ID"));
						getData();
					}
				}.start();
			}
		});
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		new Thread() {
			public void run() {
				getData();
			}
		}.start();
	}

	/** 在子线程中调用 */
	private void getData() {
		StringBuffer result = httpget.getArray("/api/membermessage/list/1/" + name);
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray data = new JSONObject(result.toString()).getJSONArray("Data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject o = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", o.getString("ID"));
				map.put("Title", o.getString("Title"));
				map.put("Content", o.getString("Content"));
				map.put("SendTime", o.getString("SendTime"));
				map.put("state", o.getInt("IsRead") == 1 ? "已读" : "未读");
				rows.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = Message.obtain();
		msg.obj = rows;
		handler.sendMessage(msg);
	}

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			list.clear();
			list.addAll((List<HashMap<String, String>>) msg.obj);
			((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
			findViewById(R.id.nocontent).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
		}
	};
}
