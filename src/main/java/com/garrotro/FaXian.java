/*
 * Drives the discovery tab of a bottom bar. It highlights its own tab, routes five category tiles
 * to their screens through one shared listener, and wires the home, discovery, supermarket, cart
 * and profile tabs. The home tab picks its target from the static HttpConn.mess, which the other
 * tabs set to "main" before leaving. getCartNum fetches the cart for the stored login name on a
 * worker thread and saves the entry count in the static HttpConn.cartNum. It then signals handler,
 * which shows or hides the cart badge on the main thread.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.garrotro.findjob.JobMain;
import com.garrotro.localservice.LocalServiceMainActivity;
import com.garrotro.marriage.MarriageMainActivity;
import com.garrotro.secondhand.SecondHandActivity;
import com.garrotro.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

public class FaXian extends Activity {
	private HttpConn httpget = new HttpConn();
    /**
     * Reused by the home-tab click to hold whichever activity it picks.
     */
    Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faxian);
		initLayout();
		getCartNum();
	}

	public void initLayout() {
		findViewById(R.id.ershoull).setOnClickListener(mylistener);// 二手市场
		findViewById(R.id.zhaopinll).setOnClickListener(mylistener);// 招聘求职
		findViewById(R.id.bendill).setOnClickListener(mylistener);// 本地服务加分类信息
		findViewById(R.id.hunlian).setOnClickListener(mylistener);// 婚恋
		findViewById(R.id.nongshang).setOnClickListener(mylistener);// 农商

		// Marks this tab as active by swapping its background, icon and text colour.
		findViewById(R.id.faxianRl).setBackgroundResource(
				R.drawable.gongjulan_on);
		findViewById(R.id.faxianImg).setBackgroundResource(R.drawable.faxian_on);
		((TextView) findViewById(R.id.faxianTv)).setTextColor(getResources()
				.getColor(R.color.lightred2));
		findViewById(R.id.zhuyeRl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "baihuo", "jiaju", "jiancai" and "dianqi" each open their own activity; any
				// other value, including "main", opens MainActivity.
				if (HttpConn.mess.equals("baihuo"))
					intent = new Intent(FaXian.this.getApplicationContext(),
							BaihuoActivity.class);
				else if (HttpConn.mess.equals("jiaju"))
					intent = new Intent(FaXian.this.getApplicationContext(),
							JiajuActivity.class);
				else if (HttpConn.mess.equals("jiancai"))
					intent = new Intent(FaXian.this.getApplicationContext(),
							JiancaiActivity.class);
				else if (HttpConn.mess.equals("dianqi"))
					intent = new Intent(FaXian.this.getApplicationContext(),
							DianqiActivity.class);
				else
					intent = new Intent(FaXian.this.getApplicationContext(),
							MainActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
		findViewById(R.id.faxianRl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mess is reset to "main" before relaunching this activity, so a later home-tab
				// click goes to MainActivity.
				HttpConn.mess = "main";
				startActivity(new Intent(FaXian.this.getApplicationContext(),
						FaXian.class));
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
		findViewById(R.id.rl_chaoshi).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						HttpConn.mess = "main";
						startActivity(new Intent(FaXian.this
								.getApplicationContext(), ChaoShiActivity.class));
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});
		findViewById(R.id.cartRl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the cart only when the "islogin" preference is true; otherwise it opens
				// the login screen with a "cart" extra whose value is empty.
				if (PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean("islogin", false)) {// 是否登录
					startActivity(new Intent(FaXian.this
							.getApplicationContext(), CartActivity2.class));
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				} else {
					Intent intent = new Intent(getApplicationContext(),
							UserLogin.class);
					intent.putExtra("cart", "");
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.wodeRl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile tab uses the same login check, but passes a "mall" extra to the
				// login screen and sets mess to "main" only on the logged-in path.
				if (PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean(
						"islogin", false)) {// 是否登录
					Intent intent= new Intent(FaXian.this,UserInfoCenter.class);
					HttpConn.mess = "main";
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				} else {
					Intent intent = new Intent(
							getApplicationContext(), UserLogin.class);
					intent.putExtra("mall", "");
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * One listener serves all five tiles by switching on the view id; an id not listed does
	 * nothing.
	 */
	View.OnClickListener mylistener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.ershoull:
				startActivity(new Intent(FaXian.this, SecondHandActivity.class));
				break;
			case R.id.zhaopinll:
				startActivity(new Intent(FaXian.this, JobMain.class));
				break;
			case R.id.bendill:
				startActivity(new Intent(FaXian.this,
						LocalServiceMainActivity.class));
				break;
			case R.id.hunlian:
				startActivity(new Intent(FaXian.this,
						MarriageMainActivity.class));
				break;
			case R.id.nongshang:
				startActivity(new Intent(FaXian.this, NongShangActivity.class));
				break;
			}
		}
	};

	// 获取购物车商品数量
	void getCartNum() {
		new Thread() {
			@Override
			public void run() {
				// The login name is appended to the path, so with no stored name the request goes
				// to the bare cart path.
				StringBuffer result = httpget.getArray("/api/shoppingcart/"
						+ PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getString("name", ""));
				try {
					JSONObject j = new JSONObject(result.toString());
					// The count is the number of entries in the "shoppingCart" array, for example
					// 3 entries give cartNum 3.
					HttpConn.cartNum = j.getJSONArray("shoppingCart").length();
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there and can touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 0:
					// A positive count shows the badge with the number, for example "3"; zero
					// hides it with GONE so it takes no space.
					if (HttpConn.cartNum > 0) {
						((TextView) findViewById(R.id.num))
								.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.num)).setText("" + HttpConn.cartNum);
					} else
						((TextView) findViewById(R.id.num))
								.setVisibility(View.GONE);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
}
