package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抢购商品详情：名称、价格、剩余件数、倒计时；立即抢购（同商品详情：先加入购物车，再确认订单）
 */
public class PanicProductDetails extends Activity {
	protected HttpConn httpget = new HttpConn();
	protected String guid;
	/** productinfo 的 Product，以及抢购/团购列表中的这一行 */
	protected JSONObject product, item = new JSONObject();
	private Bitmap bmp;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), "商品不存在", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				((ImageView) findViewById(R.id.img)).setImageBitmap(bmp);
				break;
			case 5:
				if (!"200".equals(msg.obj)) {
					Toast.makeText(getApplicationContext(), "购买失败", Toast.LENGTH_SHORT).show();
					break;
				}
				Intent intent = new Intent(getApplicationContext(), ConfirmOrder.class);
				intent.putExtra("shopid", product.optString("ShopID"));
				intent.putExtra("price", price());
				intent.putExtra("num", "1");
				intent.putExtra("guid", guid);
				intent.putExtra("name", product.optString("Name"));
				intent.putExtra("specname", product.optString("Specification"));
				intent.putExtra("bmp", bmp);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grouproduct_details);
		guid = getIntent().getStringExtra("guid");
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.buy).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				buy();
			}
		});
		findViewById(R.id.desc).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (product != null) {
					Intent intent = new Intent(getApplicationContext(), ProductInfo.class);
					intent.putExtra("desc", product.optString("Detail"));
					startActivity(intent);
				}
			}
		});
		((TextView) findViewById(R.id.title)).setText("抢购详情");
		new Thread() {
			public void run() {
				try {
					product = new JSONObject(httpget.getArray("/api/productinfo/" + guid).toString())
							.getJSONObject("Product");
					JSONArray list = new JSONArray(httpget.getArray1("/api/mobile/showproduct.ashx?showtype="
							+ showtype() + "&showcount=500").toString());
					for (int i = 0; i < list.length(); i++) {
						if (guid.equals(list.getJSONObject(i).optString("guid"))) {
							item = list.getJSONObject(i);
						}
					}
					handler.sendEmptyMessage(1);
					bmp = httpget.getImage(product.getString("OriginalImage"));
					if (bmp != null) {
						handler.sendEmptyMessage(3);
					}
				} catch (JSONException e) {
					product = null;
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	/** 列表种类：4 抢购 */
	protected String showtype() {
		return "4";
	}

	protected String price() {
		return product.optString("ShopPrice");
	}

	protected void show() {
		((TextView) findViewById(R.id.name)).setText(product.optString("Name"));
		((TextView) findViewById(R.id.price)).setText("抢购价：￥" + price());
		((TextView) findViewById(R.id.textView3)).setText("剩余" + getIntent().getStringExtra("num") + "件");
		CustomDigitalClock clock = (CustomDigitalClock) findViewById(R.id.qianggou_time);
		String end = GridViewAdapter.getTime(item.optString("endtime"));
		if (end != null) {
			clock.setEndTime(Long.parseLong(end) * 1000);
		} else {
			clock.setVisibility(View.GONE);
		}
	}

	/** 未登录先登录；没有库存时提示 */
	protected boolean canBuy() {
		return !"0".equals(getIntent().getStringExtra("num"));
	}

	private void buy() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (!sp.getBoolean("islogin", false)) {
			startActivity(new Intent(getApplicationContext(), UserLogin.class));
			return;
		}
		if (product == null) {
			return;
		}
		if (!canBuy()) {
			Toast.makeText(getApplicationContext(), "已抢光", Toast.LENGTH_SHORT).show();
			return;
		}
		final String name = sp.getString("name", "");
		new Thread() {
			public void run() {
				StringBuffer result = httpget.postArray("/api/shoppingcart/", "MemLoginID=" + name
						+ "&ProductGuid=" + guid + "&BuyNumber=1&Attributes=" + product.optString("Specification"));
				Message msg = Message.obtain();
				msg.what = 5;
				try {
					msg.obj = new JSONObject(result.toString()).getString("return");
				} catch (JSONException e) {
					msg.obj = "";
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
