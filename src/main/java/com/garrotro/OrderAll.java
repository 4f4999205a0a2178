/*
 * Lists the signed-in member's orders for one tab (all, awaiting payment, shipment, receipt,
 * review, or refund/return) and lets the buyer act on each order, including paying from a prepaid
 * balance. onCreate starts initData, which fetches the order list on a background thread and posts
 * a message to handler; handler then calls addList on the main thread, which builds one MyAdapter
 * per order and groups them under title rows in mCategoryAdapter. Background threads never touch
 * views directly; they post numbered messages to handler, which shows the results. Prepaid payment
 * is a chain of three requests (check password, read balance, pay), each started from the handler
 * case that handled the previous reply.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.CategoryAdapter;
import com.garrotro.util.HttpConn;
import com.garrotro.util.ImplementDao;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderAll extends Activity {
	
	private HttpConn httpget = new HttpConn();
	private ImplementDao database = new ImplementDao(this);
	/**
	 * Total row count reported by the server; zero is treated the same as an empty response.
	 */
	private int count = 0;
	private Dialog pBar;
	private Dialog dialog;
	/**
	 * Orders from the server's "Data" array. It is assigned before message 2 is posted, so addList
	 * always sees it filled.
	 */
	private JSONArray companyList;
	/**
	 * Guards the prepaid flow against double submission: set false when the password check starts,
	 * and set back to true on each path that ends without a successful payment, so the OK button
	 * works again.
	 */
	private Boolean toPay = true;
	/**
	 * OrderNumber and password are set by prePayment and its OK button, then read by the payment
	 * threads started from handler cases 6 and 7. name is the member login read in onCreate.
	 */
	private String OrderNumber,PayPW,password,name;
	/**
	 * Amount owed for the order in prePayment; case 8 compares it with the account's
	 * AdvancePayment.
	 */
	private Double totalPrice;
	/**
	 * The prepaid popup, kept so case 5 can close it after a successful payment.
	 */
	private PopupWindow payWindow;
	
	
	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there
	 * and may update views. Codes: 1 empty list, 2 list ready, 3 an image arrived, 4 balance too
	 * low, 5 payment reply, 6 and 7 start the payment, 8 password-check reply.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Hides the progress dialog and shows the "no content" view. It is sent for a short
			// response, a zero Count or a parse error.
			case 1://数据为空
				
				pBar.dismiss();
				((TextView)findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
				break;
			case 2://加载List
				pBar.dismiss();
				addList();
				break;
			case 3://刷新ListView的图片
				// A background thread has put a bitmap into some MyAdapter's bm list; notifying
				// the outer adapter redraws the visible rows, and getView picks the bitmap up.
				mCategoryAdapter.notifyDataSetChanged();
				break;
			// Balance below totalPrice: the flow stops here, so toPay is reset to let the user try
			// again.
			case 4://余额不足
				Toast.makeText(getApplicationContext(), "余额不足", Toast.LENGTH_SHORT).show();
				toPay = true;
				break;
			case 5://返回成功或失败信息
				// msg.obj is the server's "return" string. Only "true" closes the popup and the
				// activity; any other value reports failure and re-enables the OK button.
				if(msg.obj.equals("true")){
					Toast.makeText(getApplicationContext(), "付款成功", Toast.LENGTH_SHORT).show();
					payWindow.dismiss();
					OrderAll.this.finish();
				}else{
					Toast.makeText(getApplicationContext(), "付款失败", Toast.LENGTH_SHORT).show();
					toPay = true;
				}
				break;
			case 6://余额充足，发起付款
				new Thread(){
					@Override
					public void run() {
						// The password is URI-encoded because the user may type characters that
						// would otherwise break the query string.
						StringBuffer payresult = httpget.getArray("/api/order/BuyAdvancePayment/"+name+"?OrderNumber="+OrderNumber+"&PayPwd="+Uri.encode(password));
						try {
							Message message = Message.obtain();
							message.obj = new JSONObject(payresult.toString()).getString("return");
							message.what = 5;
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that isn't valid JSON ends the flow without a message, so
							// toPay is reset here instead.
							toPay = true;
						}
					}
				}.start();
				break;
			// Sends the same payment request as case 6, but on a parse error it leaves toPay
			// unchanged.
			case 7://余额充足
				new Thread(){
					@Override
					public void run() {
						StringBuffer payresult1 = httpget.getArray("/api/order/BuyAdvancePayment/"+name+"?OrderNumber="+OrderNumber+"&PayPwd="+Uri.encode(password));
						try {
							Message message = Message.obtain();
							message.obj = new JSONObject(payresult1.toString()).getString("return");
							message.what = 5;
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
				
				break;
			case 8://核对密码,返回正确或错误信息
				// "200" from the password check means the password matched; only then is the
				// account fetched to compare balance and price.
				if(msg.obj.toString().equals("200")){	
					new Thread(){
						public void run() {
							StringBuffer result = httpget.getArray("/api/account/"+name);
							try {
								JSONObject object = new JSONObject(result.toString());
								JSONObject all = object.getJSONObject("AccoutInfo");
								Double AdvancePayment = all.getDouble("AdvancePayment");
								// Example: AdvancePayment 30.0 and totalPrice 45.5 posts 4
								// (balance too low); AdvancePayment 50.0 posts 6 and the payment
								// request goes out.
								if(AdvancePayment<totalPrice){
									Message message = Message.obtain();
									message.what = 4;
									handler.sendMessage(message);
								}else{
									Message message = Message.obtain();
									message.what = 6;
									handler.sendMessage(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								toPay = true;
							}
						};
					}.start();
						
					
				}else{
					Toast.makeText(getApplicationContext(), "密码错误", Toast.LENGTH_SHORT).show();
					toPay = true;
					
				}
				break;
			}
			
			// Runs for every code, including ones not listed in the switch.
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Holds the whole list: each order adds a title row, whose key string encodes the status
	 * fields, followed by that order's MyAdapter rows.
	 */
	private CategoryAdapter mCategoryAdapter = new CategoryAdapter(){
		

		@Override
		protected View getTitleView(String title, int index, View convertView,
				ViewGroup parent) {
			View view =  LayoutInflater.from(getApplicationContext()).inflate(R.layout.order_title2, null);
			// The key built in addList is
			// "CreateTime-OderStatus-ShipmentStatus-PaymentStatus-RefundStatus-PaymentName" + "a",
			// so split("-") indexes 0 through 5 pick out those fields in that order.
			String OderStatus = title.split("-")[1];
			String ShipmentStatus = title.split("-")[2];
			String PaymentStatus = title.split("-")[3];
			// addList appends "a" so the last field is never empty. String.split drops trailing
			// empty strings, so an empty PaymentName would leave no index 5. replace then removes
			// the "a" again.
			String PaymentName = title.split("-")[5].replace("a", "");
			String RefundStatus = title.split("-")[4];
			// An unpaid order with an offline payment name is waiting on the seller, not the
			// buyer, so it gets its own label before the plain status-0 case.
			if(OderStatus.equals("0")&&!"".equals(PaymentName)&&PaymentName.startsWith("线下")){
				((TextView)view.findViewById(R.id.fee)).setText("等待卖家确认");
			}else if(OderStatus.equals("0")){
				((TextView)view.findViewById(R.id.fee)).setText("等待买家付款");
			}else if(OderStatus.equals("1")){
				// Example: key "T-1-3-1-0-Xa" gives order 1, shipment 3, payment 1, refund 0, so
				// the label is "refund requested". Shipment 3, payment 4, refund 2 means "seller
				// refused refund". Any other combination means "waiting for shipment".
				if(ShipmentStatus.equals("3")&&PaymentStatus.equals("1")&&RefundStatus.equals("0")){
					((TextView)view.findViewById(R.id.fee)).setText("申请退款中");
				}else if (ShipmentStatus.equals("3")&&PaymentStatus.equals("4")&&RefundStatus.equals("2")) {
					((TextView)view.findViewById(R.id.fee)).setText("卖家拒绝退款");
				}else{
					((TextView)view.findViewById(R.id.fee)).setText("等待卖家发货");
				}
				
			}else if(OderStatus.equals("2")){
				// Same pattern for shipped orders: 3/1/0 means "return requested", 1/1/2 means
				// "seller refused return", and otherwise the order is waiting for the buyer to
				// confirm receipt.
				if(ShipmentStatus.equals("3")&&PaymentStatus.equals("1")&&RefundStatus.equals("0")){
					((TextView)view.findViewById(R.id.fee)).setText("申请退货中");
				}else if(ShipmentStatus.equals("1")&&PaymentStatus.equals("1")&&RefundStatus.equals("2")){
					((TextView)view.findViewById(R.id.fee)).setText("卖家拒绝退货");
				}else{
					((TextView)view.findViewById(R.id.fee)).setText("等待买家确认收货");
				}
			}else if(OderStatus.equals("3")){
				((TextView)view.findViewById(R.id.fee)).setText("交易成功");
			}else if(OderStatus.equals("4")){
				((TextView)view.findViewById(R.id.fee)).setText("订单关闭");
			}else if(OderStatus.equals("5")){
				// Status 5 covers refund success (3/3/1), return success (3/1/1) and, otherwise,
				// seller closing. A status outside 0 to 6 leaves the fee text at its layout
				// default.
				if(ShipmentStatus.equals("3")&&PaymentStatus.equals("3")&&RefundStatus.equals("1")){
					((TextView)view.findViewById(R.id.fee)).setText("退款成功");
				}else if(ShipmentStatus.equals("3")&&PaymentStatus.equals("1")&&RefundStatus.equals("1")){
					((TextView)view.findViewById(R.id.fee)).setText("退货成功");
				}else{
					((TextView)view.findViewById(R.id.fee)).setText("卖家关闭订单");
				}
			}else if(OderStatus.equals("6")){
				((TextView)view.findViewById(R.id.fee)).setText("买家关闭订单");
			}
			((TextView)view.findViewById(R.id.paytime)).setText("下单时间："+title.split("-")[0]);
			return view;
		}
	};
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_all2);
		// initData reads the member name from preferences itself, so calling it before the name
		// field is set does not affect the request.
		initData();
		PayPW = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PayPW", "");
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		findViewById(R.id.linearLayout0).setOnClickListener(mylistener);
		findViewById(R.id.linearLayout1).setOnClickListener(mylistener);
		findViewById(R.id.linearLayout2).setOnClickListener(mylistener);
		findViewById(R.id.linearLayout3).setOnClickListener(mylistener);
		findViewById(R.id.linearLayout4).setOnClickListener(mylistener);
		findViewById(R.id.linearLayout5).setOnClickListener(mylistener);
		// The launching intent must carry a "type" extra; a switch on a null String throws
		// NullPointerException. The matching tab marker is shown and the others are hidden.
		switch (getIntent().getStringExtra("type")) {
		case "0":
			findViewById(R.id.img0).setVisibility(View.VISIBLE);
			findViewById(R.id.img1).setVisibility(View.INVISIBLE);
			findViewById(R.id.img2).setVisibility(View.INVISIBLE);
			findViewById(R.id.img3).setVisibility(View.INVISIBLE);
			findViewById(R.id.img4).setVisibility(View.INVISIBLE);
			findViewById(R.id.img5).setVisibility(View.INVISIBLE);
			break;
		case "1":
			findViewById(R.id.img0).setVisibility(View.INVISIBLE);
			findViewById(R.id.img1).setVisibility(View.VISIBLE);
			findViewById(R.id.img2).setVisibility(View.INVISIBLE);
			findViewById(R.id.img3).setVisibility(View.INVISIBLE);
			findViewById(R.id.img4).setVisibility(View.INVISIBLE);
			findViewById(R.id.img5).setVisibility(View.INVISIBLE);
			break;
		case "2":
			findViewById(R.id.img0).setVisibility(View.INVISIBLE);
			findViewById(R.id.img1).setVisibility(View.INVISIBLE);
			findViewById(R.id.img2).setVisibility(View.VISIBLE);
			findViewById(R.id.img3).setVisibility(View.INVISIBLE);
			findViewById(R.id.img4).setVisibility(View.INVISIBLE);
			findViewById(R.id.img5).setVisibility(View.INVISIBLE);
			break;
		case "3":
			findViewById(R.id.img0).setVisibility(View.INVISIBLE);
			findViewById(R.id.img1).setVisibility(View.INVISIBLE);
			findViewById(R.id.img2).setVisibility(View.INVISIBLE);
			findViewById(R.id.img3).setVisibility(View.VISIBLE);
			findViewById(R.id.img4).setVisibility(View.INVISIBLE);
			findViewById(R.id.img5).setVisibility(View.INVISIBLE);
			break;
		case "4":
			findViewById(R.id.img0).setVisibility(View.INVISIBLE);
			findViewById(R.id.img1).setVisibility(View.INVISIBLE);
			findViewById(R.id.img2).setVisibility(View.INVISIBLE);
			findViewById(R.id.img3).setVisibility(View.INVISIBLE);
			findViewById(R.id.img4).setVisibility(View.VISIBLE);
			findViewById(R.id.img5).setVisibility(View.INVISIBLE);
			break;
		// Type "8" is what the review tab sends, and it lights the same marker, img4, as type "4".
		case "8":
			findViewById(R.id.img0).setVisibility(View.INVISIBLE);
			findViewById(R.id.img1).setVisibility(View.INVISIBLE);
			findViewById(R.id.img2).setVisibility(View.INVISIBLE);
			findViewById(R.id.img3).setVisibility(View.INVISIBLE);
			findViewById(R.id.img4).setVisibility(View.VISIBLE);
			findViewById(R.id.img5).setVisibility(View.INVISIBLE);
			break;
		case "7":
			findViewById(R.id.img0).setVisibility(View.INVISIBLE);
			findViewById(R.id.img1).setVisibility(View.INVISIBLE);
			findViewById(R.id.img2).setVisibility(View.INVISIBLE);
			findViewById(R.id.img3).setVisibility(View.INVISIBLE);
			findViewById(R.id.img4).setVisibility(View.INVISIBLE);
			findViewById(R.id.img5).setVisibility(View.VISIBLE);
			break;
		}
		((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OrderAll.this.finish();
			}
		});
		((LinearLayout)findViewById(R.id.more)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The "more" menu popup is rebuilt on each tap, and its item listeners capture
				// this window so they can dismiss it.
				View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short, null);
				PopupWindow window = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// On older platform versions a PopupWindow needs a background drawable to close on
				// outside touches and the back key. Together with setFocusable, this makes the
				// menu dismissible.
				window.setBackgroundDrawable(new BitmapDrawable());
				window.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// Places the menu 50dp (minus 5 px) below the top of the visible frame. Example:
				// density 2.0 gives 95 px.
				int height = (int) (50*OrderAll.this.getResources().getDisplayMetrics().density-5);
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				// The popup's view has not been laid out yet, so it is measured by hand; without
				// this getMeasuredWidth returns 0 and the centring below is wrong.
				view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int width = ((LinearLayout)view.findViewById(R.id.linearLayout)).getMeasuredWidth();
				// Centres the menu horizontally. Example: screen width 1080 and menu width 300
				// give x = 390.
				window.showAtLocation((View) findViewById(R.id.order_all), Gravity.TOP, (screenWidth-width)/2, frame.top + height );
				((LinearLayout)view.findViewById(R.id.menu1)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						OrderAll.this.startActivity(new Intent(getApplicationContext(), MainActivity.class));
						window.dismiss();
						OrderAll.this.finish();
					}
				});
				((LinearLayout)view.findViewById(R.id.menu2)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Account and cart screens need a logged-in member. Otherwise the login
						// screen is opened with an extra whose key tells it where the user was
						// headed.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
							OrderAll.this.startActivity(new Intent(getApplicationContext(), UserInfoCenter.class));
						}else{
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							OrderAll.this.startActivity(intent);
						}
						window.dismiss();
						OrderAll.this.finish();
					}
				});
				((LinearLayout)view.findViewById(R.id.menu3)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
							OrderAll.this.startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						}else{
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							OrderAll.this.startActivity(intent);
						}
						window.dismiss();
						OrderAll.this.finish();
					}
				});
				((LinearLayout)view.findViewById(R.id.menu4)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						OrderAll.this.startActivity(new Intent(getApplicationContext(), FenLeiActivity.class));
						window.dismiss();
						OrderAll.this.finish();
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog if it is still showing, so it does not outlive its
		// activity window.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	
	
	
	
	@Override
	protected void onResume() {
		// The network is checked each time the activity comes to the foreground, not only on
		// creation; the order request from onCreate is not delayed by this check.
		getNetwork();
		super.onResume();
	}




	/**
	 * Three outcomes: connected does nothing, an active but disconnected network shows a toast,
	 * and no active network at all shows a dialog offering retry or system settings.
	 */
	private void getNetwork(){
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo(); 
		if (mNetworkInfo != null) { 
			if(mNetworkInfo.isConnected()){
			}else{
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
			}
		}else {
			dialog = new Dialog(this, R.style.dialog);
	        dialog.setContentView(R.layout.dialog_internet);
	        dialog.getWindow().setGravity(Gravity.CENTER);
	        ((Button)dialog.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Retry re-runs the check by calling onResume, which shows the dialog again if
					// there is still no network.
					onResume();
				}
			});
	        ((Button)dialog.findViewById(R.id.no)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
			        Intent intent = new Intent("android.settings.SETTINGS");
		            startActivity(intent);
				}
			});
	        dialog.show();
		}
	}
	
	/**
	 * Each tab opens a fresh OrderAll with that tab's type and title and then finishes this one,
	 * so tab switching replaces the screen instead of stacking instances.
	 */
	View.OnClickListener mylistener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.linearLayout0:
				intent = new Intent(new Intent(getApplicationContext(), OrderAll.class));
				intent.putExtra("type", "0");
				intent.putExtra("title", "全部订单");
				startActivityForResult(intent, 0);
				findViewById(R.id.img0).setVisibility(View.VISIBLE);
				findViewById(R.id.img1).setVisibility(View.INVISIBLE);
				findViewById(R.id.img2).setVisibility(View.INVISIBLE);
				findViewById(R.id.img3).setVisibility(View.INVISIBLE);
				findViewById(R.id.img4).setVisibility(View.INVISIBLE);
				findViewById(R.id.img5).setVisibility(View.INVISIBLE);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				OrderAll.this.finish();
				break;
			case R.id.linearLayout1:
				intent = new Intent(new Intent(getApplicationContext(), OrderAll.class));
				intent.putExtra("type", "1");
				intent.putExtra("title", "待付款订单");
				startActivityForResult(intent, 0);
				findViewById(R.id.img0).setVisibility(View.INVISIBLE);
				findViewById(R.id.img1).setVisibility(View.VISIBLE);
				findViewById(R.id.img2).setVisibility(View.INVISIBLE);
				findViewById(R.id.img3).setVisibility(View.INVISIBLE);
				findViewById(R.id.img4).setVisibility(View.INVISIBLE);
				findViewById(R.id.img5).setVisibility(View.INVISIBLE);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				OrderAll.this.finish();
				break;
			case R.id.linearLayout2:
				intent = new Intent(new Intent(getApplicationContext(), OrderAll.class));
				intent.putExtra("type", "2");
				intent.putExtra("title", "待发货订单");
				startActivityForResult(intent, 0);
				findViewById(R.id.img0).setVisibility(View.INVISIBLE);
				findViewById(R.id.img1).setVisibility(View.INVISIBLE);
				findViewById(R.id.img2).setVisibility(View.VISIBLE);
				findViewById(R.id.img3).setVisibility(View.INVISIBLE);
				findViewById(R.id.img4).setVisibility(View.INVISIBLE);
				findViewById(R.id.img5).setVisibility(View.INVISIBLE);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				OrderAll.this.finish();
				break;
			case R.id.linearLayout3:
				intent = new Intent(new Intent(getApplicationContext(), OrderAll.class));
				intent.putExtra("type", "3");
				intent.putExtra("title", "待收货订单");
				startActivityForResult(intent, 0);
				findViewById(R.id.img0).setVisibility(View.INVISIBLE);
				findViewById(R.id.img1).setVisibility(View.INVISIBLE);
				findViewById(R.id.img2).setVisibility(View.INVISIBLE);
				findViewById(R.id.img3).setVisibility(View.VISIBLE);
				findViewById(R.id.img4).setVisibility(View.INVISIBLE);
				findViewById(R.id.img5).setVisibility(View.INVISIBLE);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				OrderAll.this.finish();
				break;
			case R.id.linearLayout4:
				intent = new Intent(new Intent(getApplicationContext(), OrderAll.class));
				// The review tab asks the server for type "8", while its marker is img4.
				intent.putExtra("type", "8");
				intent.putExtra("title", "待评价订单");
				startActivityForResult(intent, 0);
				findViewById(R.id.img0).setVisibility(View.INVISIBLE);
				findViewById(R.id.img1).setVisibility(View.INVISIBLE);
				findViewById(R.id.img2).setVisibility(View.INVISIBLE);
				findViewById(R.id.img3).setVisibility(View.INVISIBLE);
				findViewById(R.id.img4).setVisibility(View.VISIBLE);
				findViewById(R.id.img5).setVisibility(View.INVISIBLE);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				OrderAll.this.finish();
				break;
			case R.id.linearLayout5:
				intent = new Intent(new Intent(getApplicationContext(), OrderAll.class));
				intent.putExtra("type", "7");
				intent.putExtra("title", "退款/退货");
				startActivityForResult(intent, 0);
				findViewById(R.id.img0).setVisibility(View.INVISIBLE);
				findViewById(R.id.img1).setVisibility(View.INVISIBLE);
				findViewById(R.id.img2).setVisibility(View.INVISIBLE);
				findViewById(R.id.img3).setVisibility(View.INVISIBLE);
				findViewById(R.id.img4).setVisibility(View.INVISIBLE);
				findViewById(R.id.img5).setVisibility(View.VISIBLE);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				OrderAll.this.finish();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Shows a modal progress dialog, then loads up to 100 orders (page 1) of the current type off
	 * the main thread. The outcome is reported to handler as message 1 or 2.
	 */
	public void initData(){
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
   	 	new Thread(){
	            public void run() {
	            	StringBuffer result = httpget.getArray("/api/order/member/OrderList?pageIndex=1&pageCount=100&t="+getIntent().getStringExtra("type")+"&memLoginID="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""));
	            	Message msg = Message.obtain();
	            	// A response body of exactly four characters is treated as an empty result
	            	// without parsing it.
	            	if(result.toString().length()==4){// 空哦
	            		msg.what = 1;
	            	}else{
		                try {
		                	// Count comes from the same JSON object as Data. A missing key or
		                	// malformed body lands in the catch block and is treated as empty.
		                	count = Integer.parseInt(new JSONObject(result.toString()).get("Count").toString());//获取数据总行数
		                	companyList = new JSONArray();
		                	companyList = new JSONObject(result.toString()).getJSONArray("Data");
		                	if(count==0){
		                		msg.what = 1;
		                	}else{
			                	msg.what = 2;
			                }
		                	
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                    msg.what = 1;
		                } 
	            	}
	            	
	                // Posted on every path, so the progress dialog is always dismissed by case 1
	                // or case 2.
	                handler.sendMessage(msg);
	            }
	        }.start();
	}
	
	/**
	 * Runs on the main thread after message 2. For each order it builds the product adapter and
	 * the title key, then attaches mCategoryAdapter to the ListView.
	 */
	public void addList(){
		for (int i=0;i<companyList.length();i++) {
			try {
				String OderStatus = "";
				// The label chosen here is passed to MyAdapter, which compares it to decide which
				// action buttons the last product row shows. A status outside 0 to 6 leaves it
				// empty, so no branch there matches.
				switch (companyList.getJSONObject(i).getInt("OderStatus")) {
				case 0:
					OderStatus = "等待买家付款";
					break;
				case 1:
					OderStatus = "等待卖家发货";
					break;
				case 2:
					OderStatus = "等待买家确认收货";
					break;
				case 3:
					OderStatus = "交易成功";
					break;
				case 4:
					OderStatus = "订单关闭";
					break;
				case 5:
					OderStatus = "卖家关闭订单";
					break;
				case 6:
					OderStatus = "买家关闭订单";
					break;
			
				}
				adapter = new MyAdapter(companyList.getJSONObject(i), companyList.getJSONObject(i).getJSONArray("ProductList"),OderStatus);
				// Field order in this key must match the split indexes in getTitleView; a JSON
				// error for one order skips only that order.
				mCategoryAdapter.addCategory(companyList.getJSONObject(i).getString("CreateTime")
						+ "-" + companyList.getJSONObject(i).getString("OderStatus") + "-" + companyList.getJSONObject(i).getString("ShipmentStatus") + "-" + companyList.getJSONObject(i).getString("PaymentStatus")+ "-" + companyList.getJSONObject(i).getString("RefundStatus")+ "-" + companyList.getJSONObject(i).getString("PaymentName") + "a", adapter);
			} catch 
			(JSONException e) {
				e.printStackTrace();
			}
		}
		ListView listview = (ListView)findViewById(R.id.listview);
		listview.setAdapter(mCategoryAdapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				TextView text4 =(TextView)view.findViewById(R.id.textView4);
				// Only rows whose layout has textView4 open order details. Other rows, such as
				// title rows without that view, give null and are ignored.
				if(text4!=null){
					Intent intent = new Intent(getApplicationContext(), OrderInfo.class);
					intent.putExtra("ordernum", ((TextView)view.findViewById(R.id.textView4)).getText().toString());
					startActivityForResult(intent, 0);
				}
			}
		});
	}
	
	/**
	 * Opens the prepaid payment popup for one order and stores its number and price in fields that
	 * the handler's payment threads read later.
	 */
	public void prePayment(String OrderNumber,Double totalPrice){
		this.OrderNumber = OrderNumber;
		this.totalPrice = totalPrice;
		View pop = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pre_pay, null);
		PopupWindow window = new PopupWindow(pop, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);
		window.showAtLocation((View) findViewById(R.id.order_all), Gravity.CENTER,0, 0);
		payWindow = window;
		((TextView)pop.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling closes the whole order screen as well as the popup.
				window.dismiss();
				OrderAll.this.finish();
			}
		});
		((TextView)pop.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While a check or payment is in flight, toPay is false and further taps do
				// nothing.
				if(toPay){
					password  = ((EditText)pop.findViewById(R.id.edit)).getText().toString();
					// An empty entry shows a prompt to set a transaction password, and no request
					// is sent.
					if(!password.equals("")){
						toPay = false;
					new Thread(){
						@Override
						public void run() {
							// The server's "return" value is forwarded as message 8, where "200"
							// continues the flow.
							StringBuffer resultpanduan = httpget.getArray("/api/checkequalpaypwd/?MemLoginID="+name+"&PayPwd="+Uri.encode(password));
							try {
								Message msg = Message.obtain();
								msg.obj = new JSONObject(resultpanduan.toString()).getString("return");
								msg.what = 8;
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
								toPay = true;
							}
						}
					}.start();
					}else{
						Toast.makeText(getApplicationContext(), "请设置交易密码", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from a child screen (for example after confirming goods) is passed up with
		// code 1 and this screen closes, so the whole chain of order screens unwinds.
		if(resultCode==1){
			setResult(1, getIntent());
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Product rows for a single order: object is the order, array its ProductList, and OderStatus
	 * the label from addList. Thumbnails load in the background into bm, indexed like array.
	 */
	class MyAdapter extends BaseAdapter{
		
		private JSONObject object;
		private JSONArray array;
		private String OderStatus;
		
		public MyAdapter(JSONObject object,JSONArray array,String OderStatus) {
			super();
			this.object = object;
			this.array = array;
			this.OderStatus = OderStatus;
			// Each slot is filled with null before its loader starts, so the loader's size check
			// passes and getView can read any position. Java runs the bm field initializer before
			// this body, so bm is already a list.
			for(int i = 0;i<array.length();i++){
				bm.add(null);
				addbm(i);
			}
		}
		private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();
		/**
		 * Looks in the local image table first; a hit is shown straight away, and a miss falls
		 * through to bmdown.
		 */
		private void addbm(final int position){
			new Thread(){
				@Override
				public void run() {
					String path;
					try {
						path = array.getJSONObject(position).getString("ProductImg");
						 Bitmap photo = database.imgQuery("proimage", path);
		                 // Checks that the slot still exists before writing; otherwise the loaded
		                 // bitmap is recycled instead of being stored.
		                 if(bm.size()>position){
		                	 if(photo!=null){
		                		 bm.set(position, photo);
		                		 Message message = Message.obtain();
		                		 message.what = 3;
		                		 handler.sendMessage(message);
		                	 }else{
		                		 bmdown(position);
		                	 }
		                 }else{
		                 	if(photo!=null&&!photo.isRecycled()){
		                 		photo.recycle();
		                 	}
		                 }
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
	                
				}
			}.start();
		}
		
		/**
		 * Downloads the product image, scales it to a 150 by 150 thumbnail, stores it in bm,
		 * triggers a redraw and writes it to the local image table for next time.
		 */
		private void bmdown(final int position){
			new Thread(){
				@Override
				public void run() {
					String path;
					try {
						path = array.getJSONObject(position).getString("ProductImg");
						 Bitmap temp = httpget.getImage(path);
		                 if(temp!=null&&bm.size()>position){
		                    float width=temp.getWidth();
		                    float height=temp.getHeight();
		                    Matrix matrix = new Matrix();
		                    // Each axis is scaled separately, so the aspect ratio is not kept.
		                    // Example: a 300 by 600 image gets scales 0.5 and 0.25 and becomes 150
		                    // by 150.
		                    float scaleWidth = ((float) 150) / width;   
		    		        float scaleHeight = ((float) 150) / height;   
		    		        matrix.postScale(scaleWidth, scaleHeight);  
		    		        Bitmap lphoto = Bitmap.createBitmap(temp, 0,0, (int)width,(int)height, matrix, true);
		    		        bm.set(position, lphoto);
		                    Message message = Message.obtain();
		                    message.what = 3;
		                    handler.sendMessage(message);
		                    Log.i("fly", path);
		                    // Cached under the same table and path that addbm queries, so the next
		                    // load skips the download.
		                    database.imgInsert("proimage", path, lphoto);
		                 }else{
		                	 if(temp!=null&&!temp.isRecycled()){
		                 		temp.recycle();
		                 	}
		                 }
					} catch (JSONException e) {
						e.printStackTrace();
					}
	                
				}
			}.start();
		}
		@Override
		public int getCount() {
			// One row per product in this order.
			return array.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflated only when the list has no view to reuse; everything below is reset on each
			// call because a reused view may still show another order's data.
			if(convertView==null){
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.order_item, parent,false);
				convertView.setBackgroundResource(R.drawable.listbg);
			}
			final RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.relativeLayout);
			final TextView text4 = (TextView)convertView.findViewById(R.id.textView4);
			try {
				// Only the last product row of an order shows the summary block with the price and
				// action buttons.
				if(position==array.length()-1){
					layout.setVisibility(View.VISIBLE);
					Double price = Double.valueOf(0);
					int number = 0;
					for(int i = 0;i<array.length();i++){
						number = number + array.getJSONObject(i).getInt("BuyNumber");
					}
					price = object.getDouble("ShouldPayPrice");
				    BigDecimal data1 = new BigDecimal(price);
				    BigDecimal data2 = new BigDecimal(0);
			        int eCode = data1.compareTo(data2);
			        // BigDecimal.compareTo ignores scale, so any zero ShouldPayPrice counts.
			        // Example: ShouldPayPrice 0 and AlreadPayPrice 12.5 display "￥12.50".
			        if(eCode == 0){
			        	price = object.getDouble("AlreadPayPrice");
			        }
					((TextView)convertView.findViewById(R.id.textView5)).setText("￥" +new DecimalFormat("0.00").format(price));
				}else{
					layout.setVisibility(View.GONE);
				}
				((TextView)convertView.findViewById(R.id.textView1)).setText(array.getJSONObject(position).getString("ProductName"));
				((TextView)convertView.findViewById(R.id.textView2)).setText("￥"+ new DecimalFormat("0.00").format(array.getJSONObject(position).getDouble("ShopPrice")));
				((TextView)convertView.findViewById(R.id.textView3)).setText("x" + array.getJSONObject(position).getString("BuyNumber"));
				((TextView)convertView.findViewById(R.id.specname)).setText(array.getJSONObject(position).getString("SpecificationName").replace(";", " "));
				text4.setText(object.getString("OrderNumber"));
				int SellerPingJiaState = Integer.parseInt(object.getString("IsBuyComment"));
			} catch 
			(JSONException e) {
				e.printStackTrace();
			}
			// When the isdown_img preference is true, the image view is left as it is and no
			// thumbnail is shown.
			boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
			if(!isdown_img){
				ImageView imageview = (ImageView)convertView.findViewById(R.id.imageView1);
				// Setting null clears a reused view that still holds another row's image while
				// this slot's bitmap is loading.
				if(bm.get(position)!=null){
					imageview.setImageBitmap(bm.get(position));
				}else{
					imageview.setImageBitmap(null);
				}
			}
			
			// The refund button is hidden first on every row, and only the awaiting-receipt branch
			// shows it again.
			try {
				((Button)convertView.findViewById(R.id.del)).setVisibility(View.GONE);
				// Buttons depend on the status label and only apply to the last row. An unpaid
				// order with an offline payment gets no pay button. Other unpaid orders get a pay
				// button. Awaiting receipt gets refund and confirm. A successful order gets
				// review. Awaiting shipment or any closed label gets no buttons.
				if(OderStatus.equals("等待买家付款")&&position==array.length()-1&&object.getString("PaymentName").startsWith("线下")){
					((Button)convertView.findViewById(R.id.btn)).setVisibility(View.GONE);
				}else if (OderStatus.equals("等待买家付款")&&position==array.length()-1) {
					((Button)convertView.findViewById(R.id.btn)).setVisibility(View.VISIBLE);
					((Button)convertView.findViewById(R.id.btn)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								String PaymentName = object.getString("PaymentName");
								if(PaymentName.startsWith("线下")){
									Toast.makeText(getApplicationContext(), "请联系卖家", Toast.LENGTH_SHORT).show();
								}
								// The three payment-name prefixes differ in their first character,
								// so at most one of these branches runs. This one opens the web
								// payment screen with the order number and the amount due
								// formatted to two decimals.
								if(PaymentName.startsWith("支付宝支付")){
									Intent intent = new Intent(getApplicationContext(), WebActivity.class);
									intent.putExtra("order", text4.getText().toString());
									intent.putExtra("total", new DecimalFormat("0.00").format(object.getDouble("ShouldPayPrice")));
									OrderAll.this.startActivity(intent);
								}
								// A prepaid-balance order opens the in-app payment popup.
								if(PaymentName.startsWith("预存款")){
									prePayment(text4.getText().toString(),object.getDouble("ShouldPayPrice"));
									}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					});
				}else if (OderStatus.equals("等待买家确认收货")&&position==array.length()-1) {
					((Button)convertView.findViewById(R.id.del)).setVisibility(View.VISIBLE);
					((Button)convertView.findViewById(R.id.del)).setText("申请退款");
					((Button)convertView.findViewById(R.id.del)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// The refund request is keyed by the order Guid and shop, and
								// carries the amount due as the server returned it.
								Intent intent = new Intent(getApplicationContext(), ReturnMoney.class);
								intent.putExtra("OrderID", object.getString("Guid"));
								intent.putExtra("ShopID", object.getString("ShopID"));
								intent.putExtra("BuyPrice", object.getString("ShouldPayPrice"));
								startActivityForResult(intent, 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					((Button)convertView.findViewById(R.id.btn)).setVisibility(View.VISIBLE);
					((Button)convertView.findViewById(R.id.btn)).setText("确认收货");
					((Button)convertView.findViewById(R.id.btn)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Confirming receipt passes the product price, order Guid and
								// number; a result code of 1 from that screen closes this one
								// through onActivityResult.
								Intent intent = new Intent(getApplicationContext(), ConfirmGoods.class);
								intent.putExtra("price", new DecimalFormat("0.00").format(object.getDouble("ProductPrice")));
								intent.putExtra("guid",object.getString("Guid"));
								intent.putExtra("OrderNumber",text4.getText().toString());
								startActivityForResult(intent, 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}else if (OderStatus.equals("交易成功")&&position==array.length()-1) {
					((Button)convertView.findViewById(R.id.btn)).setVisibility(View.VISIBLE);
					((Button)convertView.findViewById(R.id.btn)).setText("我要评价");
					((Button)convertView.findViewById(R.id.btn)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The review screen gets the whole order and its products as JSON
							// text.
							Intent intent = new Intent(getApplicationContext(), MyEvaluation.class);
							intent.putExtra("object", object.toString());
							intent.putExtra("array", array.toString());
							startActivityForResult(intent, 0);
						}
					});
				}else if ((OderStatus.equals("等待卖家发货")||OderStatus.contains("关闭"))&&position==array.length()-1) {
					((Button)convertView.findViewById(R.id.del)).setVisibility(View.GONE);
					((Button)convertView.findViewById(R.id.btn)).setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The view is returned even after a JSON error, so a bad field only leaves that row
			// partly filled.
			return convertView;
		}
	
	}
	
}
