/*
 * Shows one private message. A background thread requests it by the "guid" extra, takes the first
 * object of the "GetMsg" array and posts it to handler. The handler fills the subject, time and
 * body, or shows a not-found text when parsing failed.
 */
package com.garrotro.marriage;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.garrotro.R;
import com.garrotro.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信详情：按 guid 读取一条私信
 */
public class MarriageMessageDetail extends Activity {
	private HttpConn http = new HttpConn();

	/**
	 * Created on the main thread during construction, so handleMessage updates the views there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				JSONObject obj = (JSONObject) msg.obj;
				((TextView) findViewById(R.id.subject)).setText(obj.optString("title"));
				((TextView) findViewById(R.id.time)).setText(obj.optString("sendtime"));
				((TextView) findViewById(R.id.content)).setText(obj.optString("msg"));
			} else {
				((TextView) findViewById(R.id.content)).setText("该私信不存在");
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_messagedetail);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				try {
					StringBuffer result = http.getArray1("/Api/Mobile/GetMarrigeMsg.ashx?type=msgdetail&guid="
							+ getIntent().getStringExtra("guid"));
					// An empty GetMsg array throws JSONException here, which leads to the
					// not-found branch.
					msg.obj = new JSONObject(result.toString()).getJSONArray("GetMsg").getJSONObject(0);
					msg.what = 1;
				} catch (JSONException e) {
					// what 0 routes the handler to the not-found text.
					msg.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
}
