package com.garrotro.marriage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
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

@SuppressLint("ViewHolder")
public class MarriageMessage extends Activity {
	private ListView listView;
	private MyAdapter myAdapter;
	private Dialog pBar;
	private HttpConn http = new HttpConn();
	// 0 未读消息；MarriageReaderMessage 为 1（已读），顶部按钮切换到另一个列表
	int isRead = 0;
	Class<?> other = MarriageReaderMessage.class;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_message);

	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		initLayout();
		super.onResume();
	}

	private void initLayout() {
		if (pBar != null) {
			pBar.dismiss();
		}
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		// ================头部================
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MarriageMessage.this.finish();
			}
		});

		listView = (ListView) findViewById(R.id.listView);
		myAdapter = new MyAdapter(isRead);
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int i,
					long arg3) {
				if (myAdapter.type == 0) {
					// 修改阅读状态
					new Thread() {
						public void run() {
							http.getArray1("/Api/Mobile/GetMarrigeMsg.ashx?type=updateread&guid="+myAdapter.getItem(i).toString());
						};
					}.start();		
				}
				Intent it = new Intent(getApplicationContext(),
						MarriageMessageDetail.class);
				it.putExtra("guid", myAdapter.getItem(i).toString());
				startActivity(it);
			}
		});
		
		findViewById(R.id.is_read).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),other));
				MarriageMessage.this.finish();
			}
		});
	}

	class MyAdapter extends BaseAdapter {
		private HttpConn http = new HttpConn();
		private JSONArray array = new JSONArray();
		private int type;
		public MyAdapter(final int type) {
			this.type = type;
			// 是否阅读
			new Thread() {
				public void run() {
					Message msg = Message.obtain();
					try {
						StringBuffer result = http
								.getArray1("/Api/Mobile/GetMarrigeMsg.ashx?type=getmsg&IsRead="
										+ type
										+ "&PageIndex=1&PageSize=20&ReLoginID="
										+ PreferenceManager
												.getDefaultSharedPreferences(
														getApplicationContext())
												.getString("name", ""));
						JSONObject json = new JSONObject(result.toString());
						msg.obj = json.getJSONArray("GetMsg");
						msg.what = 1;
					} catch (JSONException e) {
						msg.what = 0;
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				};
			}.start();
		}

		public int getCount() {
			return array.length();
		}

		@Override
		public Object getItem(int arg0) {
			Object object = null;
			try {
				object = array.getJSONObject(arg0).getString("guid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int index, View arg1, ViewGroup arg2) {
			arg1 = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.message_item, null);
			try {
				TextView title = (TextView) arg1.findViewById(R.id.title);
				TextView time = (TextView) arg1.findViewById(R.id.time);
				title.setText(array.getJSONObject(index).getString("title"));
				time.setText(array.getJSONObject(index).getString("sendtime"));
				array.getJSONObject(index).getString("isread");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return arg1;
		}

		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				pBar.dismiss();
				if (msg.what == 1) {
					array = (JSONArray) msg.obj;
					notifyDataSetChanged();
				}
			};
		};
	}
}
