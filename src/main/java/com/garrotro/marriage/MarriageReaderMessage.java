package com.garrotro.marriage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotro.R;
import com.garrotro.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已读消息：与未读消息同一列表，IsRead=1；顶部按钮回到未读消息
 */
public class MarriageReaderMessage extends Activity {
	private HttpConn http = new HttpConn();
	private JSONArray array = new JSONArray();
	private BaseAdapter adapter;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				array = (JSONArray) msg.obj;
				adapter.notifyDataSetChanged();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_message);
		((TextView) findViewById(R.id.title)).setText("已读消息");
		((TextView) findViewById(R.id.is_read)).setText("未读消息");
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.is_read).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), MarriageMessage.class));
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new BaseAdapter() {
			public int getCount() {
				return array.length();
			}

			public Object getItem(int position) {
				return array.optJSONObject(position).optString("guid");
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.message_item, parent, false);
				}
				((TextView) convertView.findViewById(R.id.title)).setText(array.optJSONObject(position).optString("title"));
				((TextView) convertView.findViewById(R.id.time)).setText(array.optJSONObject(position).optString("sendtime"));
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(getApplicationContext(), MarriageMessageDetail.class);
				it.putExtra("guid", adapter.getItem(position).toString());
				startActivity(it);
			}
		});
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				try {
					StringBuffer result = http.getArray1("/Api/Mobile/GetMarrigeMsg.ashx?type=getmsg&IsRead=1&PageIndex=1&PageSize=20&ReLoginID="
							+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""));
					msg.obj = new JSONObject(result.toString()).getJSONArray("GetMsg");
					msg.what = 1;
				} catch (JSONException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
}
