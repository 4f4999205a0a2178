/*
 * Shows the account hub screen: each time it starts, it fills in the layout, connects click
 * handlers that open other screens, and starts background threads that fetch account data and
 * various counts through HttpConn. The worker threads store their results in fields of this
 * activity or in static fields of HttpConn, then post a Message whose what code tells the handler
 * which views to refresh. The handler runs on the main thread and reads those same fields, so each
 * value must be written before its message is sent. Every request is keyed by the stored "name"
 * preference.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoCenter extends Activity {
	/**
	 * One HttpConn instance, shared by every worker thread started in getUserInfo and getCartNum.
	 */
	private HttpConn httpget = new HttpConn();
	Intent intent;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so handleMessage may touch views. The codes are 0 for the cart badge, 1 for account
	 * info, 3 for the collection count, 4 for unread messages and 5 for the three order-status
	 * badges; any other code matches no case and changes nothing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any exception, such as a JSONException when obj1 lacks a key, is printed rather than
			// thrown. Views already set earlier in that case keep their new values, and the views
			// after it are left unchanged.
			try {

				switch (msg.what) {
				case 0:
					// The cart badge shows only for a positive count and has no cap, so a count of
					// 3 shows "3" and 150 shows "150".
					if (HttpConn.cartNum > 0) {
						((TextView) findViewById(R.id.num))
								.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.num)).setText(""
								+ HttpConn.cartNum);
					} else {
						((TextView) findViewById(R.id.num))
								.setVisibility(View.GONE);
					}

					break;
				case 1:
					// Placeholder pic1 covers loading, an empty URI and a failure alike. Images
					// are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes
					// per pixel instead of 4.
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.imageScaleType(ImageScaleType.EXACTLY)
							.showImageOnLoading(R.drawable.pic1)
							.showImageForEmptyUri(R.drawable.pic1)
							.showImageOnFail(R.drawable.pic1).cacheInMemory(true)
							.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
							.build();
					SharedPreferences setting =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// When the "isdown_img" preference is true the avatar is not loaded, so the
					// view keeps the image the layout gives it; a missing key counts as false and
					// the avatar loads.
					boolean isdown_img=setting.getBoolean("isdown_img", false);
					if(!isdown_img){
							ImageLoader.getInstance().displayImage(
								obj1.getString("Photo"),
								(ImageView) findViewById(R.id.userhead),options);	
					}
					// The balance is shown with the 元 currency suffix appended, while the score is
					// shown unchanged.
					String yu_e = obj1.getString("AdvancePayment");
					((TextView) findViewById(R.id.yu_e)).setText(yu_e + "元");

					String jifen_num = obj1.getString("Score");
					((TextView) findViewById(R.id.jifen_num))
							.setText(jifen_num);
					break;
				case 3:
					// count3 is written by the getUserInfo thread before it sends code 3; a
					// positive count gets a "+" suffix, so 5 shows "5+", and zero or less hides
					// the badge.
					if (count3 > 0) {
						findViewById(R.id.shoucang_num).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.shoucang_num))
								.setBackgroundResource(R.drawable.dingdan_num_bg);
						((TextView) findViewById(R.id.shoucang_num))
								.setText(count3 + "+");
					} else {
						findViewById(R.id.shoucang_num).setVisibility(View.GONE);
					}
					break;
				case 4:
					// Same rule as the collection badge, applied to count4, the unread-message
					// count.
					if (count4 > 0) {
						findViewById(R.id.xiaoxi_num).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.xiaoxi_num))
								.setBackgroundResource(R.drawable.dingdan_num_bg);
						((TextView) findViewById(R.id.xiaoxi_num))
								.setText(count4 + "+");
					} else {
						findViewById(R.id.xiaoxi_num).setVisibility(View.GONE);
					}

					break;
				case 5:
					// Each order counter above 99 is capped, so 150 shows "99+" and 42 shows "42".
					// Zero hides the badge, and a negative value leaves the view as it was.
					if (HttpConn.Num1 > 0) {
						((TextView) findViewById(R.id.num1))
								.setVisibility(View.VISIBLE);
						if (HttpConn.Num1 > 99) {
							((TextView) findViewById(R.id.num1)).setText("99+");
						} else {
							((TextView) findViewById(R.id.num1)).setText(""
									+ HttpConn.Num1);
						}
					} else if (HttpConn.Num1 == 0) {
						((TextView) findViewById(R.id.num1))
								.setVisibility(View.GONE);
					}
					if (HttpConn.Num2 > 0) {
						((TextView) findViewById(R.id.num2))
								.setVisibility(View.VISIBLE);
						if (HttpConn.Num2 > 99) {
							((TextView) findViewById(R.id.num2)).setText("99+");
						} else {
							((TextView) findViewById(R.id.num2)).setText(""
									+ HttpConn.Num2);
						}
					} else if (HttpConn.Num2 == 0) {
						((TextView) findViewById(R.id.num2))
								.setVisibility(View.GONE);
					}
					if (HttpConn.Num3 > 0) {
						((TextView) findViewById(R.id.num3))
								.setVisibility(View.VISIBLE);
						if (HttpConn.Num3 > 99) {
							((TextView) findViewById(R.id.num3)).setText("99+");
						} else {
							((TextView) findViewById(R.id.num3)).setText(""
									+ HttpConn.Num3);
						}
					} else if (HttpConn.Num3 == 0) {
						((TextView) findViewById(R.id.num3))
								.setVisibility(View.GONE);
					}

					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Holds the "AccoutInfo" object from the account response; written on the worker thread and
	 * read by case 1.
	 */
	private JSONObject obj1;
	private int count2;
	/**
	 * Written by the getUserInfo thread and read by the handler in case 3, and count4 likewise in
	 * case 4.
	 */
	private int count3;
	private int count4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the layout is set here. View setup and fetching happen in onStart, so they run
		// again whenever the screen becomes visible, for example on return from OrderAll.
		setContentView(R.layout.userinfo_center);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// initLayout also starts the getCartNum threads, so the cart and order-status requests
		// begin before getUserInfo starts its own.
		initLayout();
		getUserInfo();
	}

	/**
	 * The username comes from the "name" preference, defaulting to empty. Eight rows share
	 * mylistener, and the own-tab icon, background and text are set to their highlighted state.
	 */
	public void initLayout() {

		((TextView) findViewById(R.id.username)).setText(PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString(
						"name", ""));

		findViewById(R.id.setup).setOnClickListener(mylistener);
		findViewById(R.id.mll).setOnClickListener(mylistener);
		findViewById(R.id.shangpingjie_rl).setOnClickListener(mylistener);
		findViewById(R.id.dianpujie_rl).setOnClickListener(mylistener);
		findViewById(R.id.jifen_rl).setOnClickListener(mylistener);
		findViewById(R.id.dingdan_rl).setOnClickListener(mylistener);
		findViewById(R.id.shoucang_rl).setOnClickListener(mylistener);
		findViewById(R.id.xiaoxi_rl).setOnClickListener(mylistener);
				findViewById(R.id.wodeRl).setBackgroundResource(
				R.drawable.gongjulan_on);
		findViewById(R.id.wodeImg).setBackgroundResource(R.drawable.wode_on);
		((TextView) findViewById(R.id.wodeTv)).setTextColor(getResources().getColor(
				R.color.lightred2));

		findViewById(R.id.zhuyeRl).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The home tab picks its target from the static HttpConn.mess: "baihuo", "jiaju",
				// "jiancai" and "dianqi" each open their own activity, and any other value opens
				// MainActivity.
				if (HttpConn.mess.equals("baihuo")) {
					intent = new Intent(getApplicationContext(),
							BaihuoActivity.class);
				} else if (HttpConn.mess.equals("jiaju")) {
					intent = new Intent(getApplicationContext(),
							JiajuActivity.class);
				} else if (HttpConn.mess.equals("jiancai")) { // 家居建材
					intent = new Intent(getApplicationContext(),
							JiancaiActivity.class);
				} else if (HttpConn.mess.equals("dianqi")) { // 电器数码
					intent = new Intent(getApplicationContext(),
							DianqiActivity.class);
				} else {
					// 首页
					intent = new Intent(getApplicationContext(),
							MainActivity.class);
				}
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
		
		findViewById(R.id.rl_chaoshi).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Setting mess to "main" before leaving means that a later tap on the home tab
				// routes to MainActivity.
				HttpConn.mess="main";
				startActivity(new Intent(getApplicationContext(),ChaoShiActivity.class));
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
		

		findViewById(R.id.faxianRl).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HttpConn.mess = "main";
				startActivity(new Intent(getApplicationContext(), FaXian.class));
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});

		findViewById(R.id.faxianRl).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HttpConn.mess = "main";
				startActivity(new Intent(getApplicationContext(), FaXian.class));
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});

		// Starts two background threads and returns at once; their results reach the handler as
		// codes 0 and 5.
		getCartNum();
		findViewById(R.id.cartRl).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A missing "islogin" preference counts as logged out, which sends the user to
				// UserLogin with an empty "cart" extra instead of opening the cart.
				boolean islogin = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getBoolean("islogin", false);
				if (islogin) {
					startActivity(new Intent(getApplicationContext(),
							CartActivity2.class));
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
		
		((RelativeLayout)findViewById(R.id.linearLayout1)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Each order-status row opens OrderAll with a type code and a title: 1, 2, 3, 8
				// and 7 here, and 0 for all orders in mylistener. The counts refresh through
				// onStart when the user comes back.
				Intent intent =new  Intent(new Intent(getApplicationContext(),
						OrderAll.class));
				intent.putExtra("type", "1");
				intent.putExtra("title","待付款");
				startActivityForResult(intent, 0);
			}
		});
		
		((RelativeLayout)findViewById(R.id.linearLayout2)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(new Intent(getApplicationContext(),OrderAll.class));
				intent.putExtra("type", "2");
				intent.putExtra("title", "待发货");
				startActivityForResult(intent, 0);
			}
		});
		
		((RelativeLayout)findViewById(R.id.linearLayout3)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(new Intent(getApplicationContext(),OrderAll.class));
				intent.putExtra("type", "3");
				intent.putExtra("title", "待收货");
				startActivityForResult(intent, 0);
			}
		});
		
		((LinearLayout)findViewById(R.id.linearLayout4)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(new Intent(getApplicationContext(),OrderAll.class));
				intent.putExtra("type", "8");
				intent.putExtra("title", "待评价");
				startActivityForResult(intent, 0);
			}
		});
		
		((LinearLayout)findViewById(R.id.linearLayout5)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(new Intent(getApplicationContext(),OrderAll.class));
				intent.putExtra("type", "7");
				intent.putExtra("title", "退款/退货");
				startActivityForResult(intent, 0);
			}
		});
		
		((RelativeLayout)findViewById(R.id.phone_rl)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// ACTION_DIAL only opens the dialer with the number filled in and places no call,
				// so no call permission is involved.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:000-0000000")));
			}
		});
		
		((RelativeLayout)findViewById(R.id.shouhuo_rl)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(getApplicationContext(),DeliveryAddress.class);
				startActivity(intent);
			}
		});
	

	}

	/**
	 * Dispatches on the id of the clicked view among those registered in initLayout; an id with no
	 * case does nothing.
	 */
	OnClickListener mylistener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setup:
				startActivity(new Intent(getApplicationContext(),Setting2.class));	
				break;
			case R.id.mll:
				startActivity(new Intent(getApplicationContext(),UserInfo.class));
				break;
			case R.id.dingdan_rl:
				// intent is declared in this case, and the later cases assign it before using it,
				// since all cases of a Java switch share one scope.
				Intent intent =new  Intent(new Intent(getApplicationContext(),
						OrderAll.class));
				intent.putExtra("type", "0");
				intent.putExtra("title","全部订单");
				startActivityForResult(intent, 0);
				break;
			case R.id.shangpingjie_rl:
				// ShangPinJieList receives an empty search string and a display name.
				intent = new Intent(UserInfoCenter.this, ShangPinJieList.class);
				intent.putExtra("searchstr", "");
				intent.putExtra("name", "商品街");
				startActivity(intent);
				break;
			case R.id.dianpujie_rl:
				// SearchResult2 receives the type "search" with an empty shop id and an empty
				// search string.
				intent = new Intent(UserInfoCenter.this, SearchResult2.class);
				intent.putExtra("type", "search");
				intent.putExtra("shopid", "");
				intent.putExtra("searchstr", "");
				startActivity(intent);
				break;
			case R.id.xiaoxi_rl:
				startActivity(new Intent(getApplicationContext(),
						MyMessage.class));
				break;
			case R.id.shoucang_rl:
				startActivity(new Intent(getApplicationContext(),
						CollectProduct.class));
				break;

			}

		};
	};

	/**
	 * One thread makes four GET requests in sequence, then parses them in order: account, orders,
	 * collections, messages. Because they share one try block, a JSONException in an earlier
	 * response stops the later counts from being parsed and their messages from being sent.
	 */
	public void getUserInfo() {
		LogUtils.log("获取用户信息");
		new Thread(){
			public void run() {
				StringBuffer array = httpget.getArray("/api/account/"
						+ PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getString("name", ""));
				StringBuffer orderArray = httpget
						.getArray("/api/order/member/OrderList?pageIndex=1&pageCount=100&t=0&memLoginID="
								+ PreferenceManager.getDefaultSharedPreferences(
										getApplicationContext()).getString(
										"name", ""));
				StringBuffer collectArray = httpget.getArray("/api/CollectList?MemLoginID="
						+ PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getString("name", "")+"&pageIndex=1&pageCount=100");
				StringBuffer messageArray=httpget.getArray("/api/membermessage/list/1/"
						+ PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getString("name",""));
				try {
					obj1 = new JSONObject(array.toString()).getJSONObject("AccoutInfo");
					Message msg = Message.obtain();

					String userName = obj1.getString("MemLoginID");
					// An empty MemLoginID sends code 0, which only re-renders the cart badge from
					// HttpConn.cartNum and leaves the avatar, balance and score as they were.
					if (!"".equals(userName) && userName != null) {
						msg.what = 1;
					} else {
						msg.what = 0;
					}
					handler.sendMessage(msg);

					JSONObject obj2 = new JSONObject(orderArray.toString());
					count2=obj2.getInt("Count");
					msg = Message.obtain();
					msg.what = 2;
					handler.sendMessage(msg);
					
					
					// The "Count" field of the collection list is stored in count3 before code 3
					// is posted, so the handler reads the new value.
					JSONObject obj3=new JSONObject(collectArray.toString());
					count3=obj3.getInt("Count");
					msg=Message.obtain();
					msg.what=3;
					handler.sendMessage(msg);
					
					
					// The unread count comes from the "noread" field, not from "Count".
					JSONObject obj4=new JSONObject(messageArray.toString());
					count4=obj4.getInt("noread");					
					msg=Message.obtain();
					msg.what=4;
					handler.sendMessage(msg);
					

				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * The two threads run independently, so codes 0 and 5 can reach the handler in either order.
	 * The cart size is the length of the "shoppingCart" array, so four entries give a badge of 4.
	 */
	void getCartNum() {
		new Thread() {
			public void run() {

				StringBuffer array = httpget
						.getArray("/api/shoppingcart/"
								+ PreferenceManager.getDefaultSharedPreferences(
										getApplicationContext()).getString(
										"name", ""));
				try {
					JSONObject jsonObject = new JSONObject(array.toString());
					HttpConn.cartNum = jsonObject.getJSONArray("shoppingCart")
							.length();
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
		
		// The login name is read once on the calling thread and captured as final for the second
		// thread.
		final String name = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");
		new Thread() {			
			public void run() {
				// The three requests differ only in t=1, 2 and 3, and only each "Count" field is
				// used, going into Num1 to Num3. Code 5 is sent only if all three parse.
				StringBuffer orderArray1 = httpget
						.getArray("/api/order/member/OrderList?pageIndex=0&pageCount=0&memLoginID="+ name
								+ "&t=1");
				StringBuffer orderArray2 = httpget
						.getArray("/api/order/member/OrderList?pageIndex=0&pageCount=0&memLoginID="+ name
								+ "&t=2");
				StringBuffer orderArray3 = httpget
						.getArray("/api/order/member/OrderList?pageIndex=0&pageCount=0&memLoginID="+ name
								+ "&t=3");
				try {
					HttpConn.Num1 = new JSONObject(orderArray1.toString())
							.getInt("Count");
					HttpConn.Num2 = new JSONObject(orderArray2.toString())
							.getInt("Count");
					HttpConn.Num3 = new JSONObject(orderArray3.toString())
							.getInt("Count");
					Message msg = Message.obtain();
					msg.what = 5;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			};
		}.start();
	}
}
