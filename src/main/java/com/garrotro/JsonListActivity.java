/*
 * Base for simple member list screens: a subclass calls initList to build the layout and adapter,
 * then getData to fetch a JSON object on a worker thread. Each element of the named array becomes
 * a string map of all its fields, which row() may amend, and the rows reach the handler as what 1,
 * where they replace list and refresh the adapter. Messages with any other what go to reply(), so
 * subclasses can send their own results through handler.
 */
package com.garrotro;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员列表页（我的消息、我的收藏、收货地址）：子线程读一个 JSON 数组，每行一个 HashMap（该行各字段，
 * 外加 row() 补的显示字段）；列表为空时显示 nocontent
 */
public abstract class JsonListActivity extends Activity {
	protected HttpConn httpget = new HttpConn();
	/**
	 * The SimpleAdapter holds this same list, so it is only changed on the main thread, in the
	 * handler.
	 */
	protected List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	protected ListView listView;
	protected String name;

	protected void initList(int layout, int listId, int item, String[] from, int[] to) {
		setContentView(layout);
		// name is the member id from default preferences, read before subclasses build request
		// paths from it.
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		listView = (ListView) findViewById(listId);
		listView.setAdapter(new SimpleAdapter(this, list, item, from, to));
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** 读 path 返回对象中的数组 key，填入列表 */
	protected void getData(final String path, final String key) {
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray(path);
				// Rows are built into a separate list, so a failed parse never leaves the shown
				// list half filled.
				List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				try {
					JSONArray data = new JSONObject(result.toString()).getJSONArray(key);
					for (int i = 0; i < data.length(); i++) {
						JSONObject o = data.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						for (Iterator<String> it = o.keys(); it.hasNext();) {
							String k = it.next();
							// Every value is stored in string form, so numbers become text.
							map.put(k, o.getString(k));
						}
						row(o, map);
						rows.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Null rows tell the handler to show a load-failure Toast and keep the old
					// rows.
					rows = null;
				}
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = rows;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/** 一行的显示字段 */
	protected void row(JSONObject o, HashMap<String, String> map) throws JSONException {
	}

	/** what 不为 1 的消息 */
	protected void reply(Message msg) {
	}

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what != 1) {
				reply(msg);
				return;
			}
			if (msg.obj == null) {
				Toast.makeText(JsonListActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
				return;
			}
			list.clear();
			list.addAll((List<HashMap<String, String>>) msg.obj);
			((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
			findViewById(R.id.nocontent).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
		}
	};
}
