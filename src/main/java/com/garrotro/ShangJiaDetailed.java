/*
 * Shows one farm market listing fetched by its id extra and offers a button that opens the dialer
 * with its phone number. A worker thread loads the record and passes the first object, or null, to
 * the handler, which stores it in info and fills the page.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.util.HttpConn;
import com.garrotro.util.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail of a farm market shop or listing (extra "id"), with a call button.
 */
public class ShangJiaDetailed extends Activity {

	private HttpConn conn = new HttpConn();
	/**
	 * Null until the handler receives a record, so the call button does nothing before then.
	 */
	private JSONObject info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangjia_xiangqing);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (info != null) {
					// ACTION_DIAL only opens the dialer with the number filled in, and the user
					// places the call.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + info.optString("tel"))));
				}
			}
		});
		getData(getIntent().getStringExtra("id"));
	}

	private void getData(final String id) {
		new Thread() {
			public void run() {
				try {
					// The id is added to the query string as given.
					StringBuffer result = conn.getArray1("/Api/Mobile/Agriculture/GetAgriculture.ashx?type=getdetail&ID=" + id);
					JSONArray arr = new JSONObject(result.toString()).getJSONArray("GetAgricultureData");
					Message msg = Message.obtain();
					// The server returns an array; only its first record is used, and an empty
					// array becomes null, which the handler reports as missing.
					msg.obj = arr.length() > 0 ? arr.getJSONObject(0) : null;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			info = (JSONObject) msg.obj;
			if (info == null) {
				Toast.makeText(ShangJiaDetailed.this, "信息不存在或已删除", Toast.LENGTH_SHORT).show();
				return;
			}
			((TextView) findViewById(R.id.name)).setText(info.optString("title"));
			((TextView) findViewById(R.id.price)).setText(info.optString("price"));
			((TextView) findViewById(R.id.type)).setText(info.optString("categoryname") + " " + info.optString("tradetype"));
			((TextView) findViewById(R.id.phone)).setText(info.optString("tel"));
			((TextView) findViewById(R.id.address)).setText(info.optString("addressvalue"));
			((TextView) findViewById(R.id.time)).setText(info.optString("releasetime"));
			((TextView) findViewById(R.id.validtime)).setText(info.optString("validtime"));
			((TextView) findViewById(R.id.state)).setText(info.optString("isaudit"));
			((TextView) findViewById(R.id.detail)).setText(info.optString("content"));
			// The image field may hold several URLs joined by "|"; only the first is shown, so
			// "a.jpg|b.jpg" loads "a.jpg".
			String image = info.optString("image");
			ImageLoader.getInstance().displayImage(image.contains("|") ? image.substring(0, image.indexOf("|")) : image,
					(ImageView) findViewById(R.id.img), MyApplication.options);
		}
	};
}
