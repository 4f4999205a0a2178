/*
 * Shows the signed-in member's profile. onCreate reads the stored "name" preference, which is
 * empty if absent, and a background thread fetches the account record and parses its "AccoutInfo"
 * object. The result crosses to the UI thread through handler, which either fills the profile text
 * views or shows a failure toast.
 */
package com.garrotro;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料（/api/account/{name}）
 */
public class UserInfo extends Activity {
	private HttpConn httpget = new HttpConn();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Declared final so the anonymous thread can capture it; an empty name still sends the
		// request, to the bare account path.
		final String name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/account/" + name);
				try {
					Message msg = Message.obtain();
					msg.obj = new JSONObject(result.toString()).getJSONObject("AccoutInfo");
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					// An empty message carries a null obj, which handleMessage treats as failure.
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs there
	 * and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(UserInfo.this, "获取个人资料失败", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject o = (JSONObject) msg.obj;
			((TextView) findViewById(R.id.user_name)).setText(o.optString("MemLoginID"));
			((TextView) findViewById(R.id.nicheng)).setText(o.optString("RealName"));
			// "0" shows 男 and "1" shows 女; any other value, including a missing field, leaves the
			// text blank.
			String sex = o.optString("Sex");
			((TextView) findViewById(R.id.sex)).setText("0".equals(sex) ? "男" : "1".equals(sex) ? "女" : "");
			((TextView) findViewById(R.id.mobile)).setText(o.optString("Mobile"));
			((TextView) findViewById(R.id.email)).setText(o.optString("Email"));
			((TextView) findViewById(R.id.yu_e)).setText(o.optString("AdvancePayment") + "元");
			((TextView) findViewById(R.id.score)).setText(o.optString("Score"));
		}
	};
}
