/*
 * Shows one product fetched by guid from /api/productinfo/ and lets the user add it to the cart or
 * buy it at once. Each network call runs on a worker thread and reports back through the handler,
 * which runs on the main thread: what 1 fills the page, 2 reports a missing product, 3 shows the
 * downloaded image, and 4 or 5 handles the cart response. The fields product, bmp and num are
 * shared between worker threads, the handler and the click listeners. Subclasses can change the
 * layout and the content through the protected methods setContent, fetchMore, show and price.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情：名称、价格、库存、图片、规格；图文详情、看了又看、所在店铺；加入购物车、立即购买
 */
public class ProductDetails extends Activity {
	/**
	 * Shared by the product load and the cart post; each call runs on its own worker thread.
	 */
	protected HttpConn httpget = new HttpConn();
	private Dialog pBar;
	protected String guid;
	/**
	 * Stays null until the load succeeds and is reset to null when parsing fails, so each click
	 * handler checks it before reading fields.
	 */
	protected JSONObject product;
	/**
	 * Full-size image, set on the loading thread before message 3 is sent; buy-now sends only a
	 * thumbnail of it.
	 */
	private Bitmap bmp;
	/**
	 * Quantity to buy, never below 1; the plus button caps it below the stock count.
	 */
	private int num = 1;

	/**
	 * Created on the thread that builds the activity, so every message is handled on the main
	 * thread and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The product has been parsed; show() reads product, so it must not run before the
			// worker has assigned it.
			case 1:
				pBar.dismiss();
				try {
					show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				pBar.dismiss();
				Toast.makeText(getApplicationContext(), "商品不存在", Toast.LENGTH_SHORT).show();
				break;
			// The worker sends this only after bmp is non-null.
			case 3:
				((ImageView) findViewById(R.id.img)).setImageBitmap(bmp);
				break;
			case 4:
			case 5:
				// Both actions share one check: anything other than "200", including the empty
				// string set on a parse failure, counts as failure.
				if (!"200".equals(msg.obj)) {
					Toast.makeText(getApplicationContext(), "加入购物车失败", Toast.LENGTH_SHORT).show();
				} else if (msg.what == 4) {
					Toast.makeText(getApplicationContext(), "已加入购物车", Toast.LENGTH_SHORT).show();
				} else {
					// 立即购买：购物车里已有这一行，确认订单按商品编号取它
					try {
						Intent intent = new Intent(getApplicationContext(), ConfirmOrder.class);
						intent.putExtra("shopid", product.getString("ShopID"));
						intent.putExtra("price", price());
						// Passed as a string, so for example num 3 becomes "3".
						intent.putExtra("num", "" + num);
						intent.putExtra("guid", guid);
						intent.putExtra("name", product.getString("Name"));
						intent.putExtra("specname", product.getString("Specification"));
						// 只传 60dp 图位用的小图：原图可能超出 Intent 的传输上限
						intent.putExtra("bmp", bmp == null ? null : ThumbnailUtils.extractThumbnail(bmp, 180, 180));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first, since the lookups below need the layout that setContent installs.
		setContent();
		guid = getIntent().getStringExtra("guid");
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Clicks before the product has loaded do nothing.
		findViewById(R.id.desc).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (product != null) {
					Intent intent = new Intent(getApplicationContext(), ProductInfo.class);
					intent.putExtra("desc", product.optString("Detail"));
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.buy).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Buy-now goes through the same cart post as add-to-cart and differs only in the
				// message code.
				addCart(5);
			}
		});
		// Progress dialog that stays up until message 1 or 2 dismisses it.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/productinfo/" + guid);
				Message msg = Message.obtain();
				try {
					product = new JSONObject(result.toString()).getJSONObject("Product");
					// Runs on this worker thread after product is set and before message 1, so
					// anything a subclass loads here is ready when show() runs.
					fetchMore();
					msg.what = 1;
					handler.sendMessage(msg);
					// Downloaded after message 1 is sent, so the text appears without waiting for
					// the image.
					bmp = httpget.getImage(product.optString("OriginalImage"));
					if (bmp != null) {
						handler.sendEmptyMessage(3);
					}
				} catch (JSONException e) {
					// A JSONException thrown by fetchMore also lands here and clears the product.
					product = null;
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog so it is not left attached to a finished activity.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	/** 商品详情页：数量、看了又看、所在店铺、加入购物车（抢购、团购详情另有页面） */
	protected void setContent() {
		setContentView(R.layout.product_details);
		findViewById(R.id.dialog_jian).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Never goes below 1; at 1 the minus click is ignored.
				if (num > 1) {
					((TextView) findViewById(R.id.num)).setText("" + (--num));
				}
			}
		});
		findViewById(R.id.dialog_jia).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Stock of 3 lets num go 1→2→3, and the next click shows the out-of-stock toast; a
				// missing or zero RepertoryCount reads as 0, so every click toasts.
				if (product != null && num < product.optInt("RepertoryCount")) {
					((TextView) findViewById(R.id.num)).setText("" + (++num));
				} else {
					Toast.makeText(getApplicationContext(), "库存不足", Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.tuijian).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (product != null) {
					Intent intent = new Intent(getApplicationContext(), NewGoodsMoreActivity.class);
					intent.putExtra("guid", guid);
					intent.putExtra("shopid", product.optString("ShopID"));
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.shop).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (product != null) {
					Intent intent = new Intent(getApplicationContext(), ShopDetails.class);
					intent.putExtra("shopid", product.optString("ShopID"));
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.tocart).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				addCart(4);
			}
		});
	}

	/** 取到商品后、显示前（工作线程）再取的内容 */
	protected void fetchMore() throws JSONException {
	}

	/**
	 * Uses the strict getters, so a missing field throws and the handler's catch leaves the rest
	 * of the page unfilled.
	 */
	protected void show() throws JSONException {
		((TextView) findViewById(R.id.name)).setText(product.getString("Name"));
		((TextView) findViewById(R.id.price)).setText("￥" + price());
		((TextView) findViewById(R.id.marketprice)).setText("市场价：￥" + product.getString("MarketPrice"));
		((TextView) findViewById(R.id.number)).setText("库存：" + product.getInt("RepertoryCount") + "　已售：" + product.getInt("SaleNumber"));
		((TextView) findViewById(R.id.specname)).setText("规格：" + product.getString("Specification"));
		((TextView) findViewById(R.id.shop)).setText("进入店铺：" + product.getString("ShopName"));
	}

	/**
	 * Also used for the buy-now extra, so the order screen shows the same price as this page.
	 */
	protected String price() throws JSONException {
		return product.getString("ShopPrice");
	}

	/** 加入购物车（what 4）或立即购买（what 5），未登录先登录 */
	private void addCart(final int what) {
		// Login state is read from the default preferences, where logging out sets islogin to
		// false.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Not logged in: opens the login screen and sends nothing.
		if (!sp.getBoolean("islogin", false)) {
			startActivity(new Intent(getApplicationContext(), UserLogin.class));
			return;
		}
		if (product == null) {
			return;
		}
		// Stock is checked again here because the product may have changed since num was set;
		// stock 0 with num 1 is refused.
		if (product.optInt("RepertoryCount") < num) {
			Toast.makeText(getApplicationContext(), "库存不足", Toast.LENGTH_SHORT).show();
			return;
		}
		// The member name is read on the main thread before the worker starts.
		final String name = sp.getString("name", "");
		new Thread() {
			public void run() {
				// Form-encoded post of member, product, quantity and specification; the member
				// name and specification are URI-encoded.
				StringBuffer result = httpget.postArray("/api/shoppingcart/", "MemLoginID=" + Uri.encode(name)
						+ "&ProductGuid=" + guid + "&BuyNumber=" + num + "&Attributes="
						+ Uri.encode(product.optString("Specification")));
				Message msg = Message.obtain();
				msg.what = what;
				try {
					// The reply's "return" value, for example "200", is passed to the handler as
					// msg.obj.
					msg.obj = new JSONObject(result.toString()).getString("return");
				} catch (JSONException e) {
					msg.obj = "";
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
