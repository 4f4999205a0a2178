/*
 * Shows a shop's profile. The counts computed on the shop home page arrive as intent extras and
 * are shown at once, while a worker thread loads the shop record by shopid and the handler fills
 * in the rest.
 */
package com.garrotro;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.garrotro.util.HttpConn;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺信息：店铺资料，加上店铺首页算好的商品数、新品数、推荐数
 */
public class ShopInfo extends Activity {
	private HttpConn httpget = new HttpConn();
	/**
	 * Written by the worker before it sends the message and read only in the handler.
	 */
	private JSONObject shop;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				((TextView) findViewById(R.id.shopname)).setText(shop.getString("ShopName"));
				((TextView) findViewById(R.id.pinjia)).setText("好评率：" + new DecimalFormat("0.00").format(shop.getDouble("HaoPingLV")) + "%");
				((TextView) findViewById(R.id.description)).setText(shop.getString("MainGoods"));
				((TextView) findViewById(R.id.address)).setText(shop.getString("Address"));
				((TextView) findViewById(R.id.phone)).setText(shop.getString("Tel"));
				((TextView) findViewById(R.id.time)).setText(shop.getString("CreateTime"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_info);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.allnum)).setText(getIntent().getStringExtra("allnum"));
		((TextView) findViewById(R.id.newgoods)).setText(getIntent().getStringExtra("newgoods"));
		((TextView) findViewById(R.id.youhui)).setText(getIntent().getStringExtra("youhui"));
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/shopsinfo/" + getIntent().getStringExtra("shopid"));
				try {
					shop = new JSONObject(result.toString()).getJSONObject("Shop");
					// The handler ignores the message code; it only needs to know that shop has
					// been set.
					handler.sendEmptyMessage(1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
