/*
 * Confirms receipt of an order after the user enters the payment password. The caller supplies
 * guid, OrderNumber and price extras. The sure button opens a password popup; a worker thread
 * checks the password and posts message 8, and on success a second worker thread updates the
 * order's shipment status and posts message 1. The handler then shows the outcome, sets result
 * code 1 on success and closes the screen. A separate menu popup offers navigation to home,
 * account, cart and categories.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmGoods extends Activity {
	private String password,PayPW,name,guid,OrderNumber;
	private HttpConn httpget = new HttpConn();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_goods);
		PayPW = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PayPW","");
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name","");
		guid = getIntent().getStringExtra("guid");
		OrderNumber = getIntent().getStringExtra("OrderNumber");
		initLayout();
	}
	
	public void initLayout() {
		TextView text = (TextView)findViewById(R.id.text);
		String s1 = text.getText().toString();
		// Every occurrence of 5566 in the layout text is replaced with the price extra, so that
		// extra must be present for replace to succeed.
		s1 = s1.replace("5566", getIntent().getStringExtra("price"));
	    text.setText(s1);
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((LinearLayout)findViewById(R.id.more)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View view = inflater.inflate(R.layout.window_short, null);
				PopupWindow pw= new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				pw.setBackgroundDrawable(new BitmapDrawable());
				pw.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// The menu is placed 50 density-independent pixels minus 5 px below the top of the
				// visible frame and centred horizontally. For example, on a 1080 px wide screen at
				// density 2 with a 400 px menu, x is 340 and y is frame.top plus 95.
				int width = (int) (getResources().getDisplayMetrics().density * 50 - 5);
				int w = getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout l=(LinearLayout)view.findViewById(R.id.linearLayout); 
				// Measuring before showing gives the menu's natural width, which the centring
				// needs.
				view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int width_w = l.getMeasuredWidth();
				pw.showAtLocation((View) findViewById(R.id.confirm_goods), Gravity.TOP, (w-width_w)/2,frame.top + width);
				((LinearLayout)view.findViewById(R.id.menu1)).setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						// 跳转到首页
						startActivity(new Intent(getApplicationContext(),MainActivity.class));
						// Every menu entry dismisses the popup and finishes this screen after
						// starting its target, so going back does not return here.
						pw.dismiss();
						finish();
					}
				});
				((LinearLayout)view.findViewById(R.id.menu2)).setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						// The account and cart entries check the islogin preference and open the
						// login screen when it is false.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin",false);
						if(islogin){
							// 跳转到我的账号
							startActivity(new Intent(getApplicationContext(),UserInfoCenter.class));
						} else {
							Intent it = new Intent(getApplicationContext(),
									UserLogin.class);
							it.putExtra("mall", "");
							startActivity(it);
						}
						pw.dismiss();
						finish();
					}
				});
				((LinearLayout)view.findViewById(R.id.menu3)).setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						// 跳转到购物车
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin",false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),CartActivity2.class));
						} else {
							Intent it = new Intent(getApplicationContext(),
									UserLogin.class);
							it.putExtra("cart", "");
							startActivity(it);
						}
						pw.dismiss();
						finish();
					}
				});
				((LinearLayout)view.findViewById(R.id.menu4)).setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						// 跳转到分类页面
						startActivity(new Intent(getApplicationContext(),FenLeiActivity.class));
						pw.dismiss();
						finish();
					}
				});
			}	
		});
		((Button)findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((Button)findViewById(R.id.sure)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				final View pop = inflater.inflate(R.layout.pre_pay, null);
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the popup is full width and as
				// tall as its content. setFocusable lets the password field take input.
				final PopupWindow window = new PopupWindow(pop, -1, -2);
				window.setBackgroundDrawable(new BitmapDrawable());
				window.setFocusable(true);
				window.showAtLocation((View) findViewById(R.id.confirm_goods),Gravity.CENTER, 0, 0);
				((TextView)pop.findViewById(R.id.cancel)).setText("取消");
				((TextView)pop.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						// Cancelling the password prompt also closes the whole confirm screen.
						window.dismiss();
						finish();
					}
				});
				((TextView)pop.findViewById(R.id.ok)).setText("确定");
				Log.i("fly", "/api/order/UpdateShipmentStatus/"+getIntent().getStringExtra("guid")+"/111111?OrderNumber="+getIntent().getStringExtra("OrderNumber"));
				((TextView)pop.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
					
					public void onClick(View arg0) {
						password = ((EditText)pop.findViewById(R.id.edit)).getText().toString();
						// Only an empty entry is rejected here; any other text, including spaces,
						// goes to the server check.
						if(!password.equals("")){
								new Thread(){
									public void run(){
				            			// The password is URI-encoded so that any character
				            			// survives in the query string.
				            			StringBuffer resultpanduan = httpget.getArray("/api/checkequalpaypwd/?MemLoginID="+name+"&PayPwd="+Uri.encode(password));
				            			try {
				            				// Only a JSONException is caught. When parsing fails,
				            				// no message is posted and the popup stays open.
				            				JSONObject json = new JSONObject(resultpanduan.toString());
				            				Message msg = Message.obtain();
				            				msg.obj = json.getString("return").toString();
				            				msg.what = 8;
											handler.sendMessage(msg);
										} catch (JSONException e) {
											e.printStackTrace();
										}
				            		}
								}.start();
						}else{
							Toast.makeText(getApplicationContext(), "请输入交易密码", Toast.LENGTH_SHORT).show();
						}
							}
						});
			}
		});
	}
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Message 1 carries the update response's return field. Only the string true
				// counts as success, and the screen closes either way.
				if(msg.obj.equals("true")){
				Toast.makeText(getApplicationContext(), "交易成功", Toast.LENGTH_SHORT).show();
				// Result code 1 is what the starting activity receives on success; any other
				// outcome leaves the default canceled result.
				setResult(1, getIntent());
				}else{
					Toast.makeText(getApplicationContext(), "交易失败", Toast.LENGTH_SHORT).show();
				}
				finish();
				break;
			case 8:
				// Message 8 carries the password check's return field. Only 200 starts the
				// shipment status update with guid, the login name and OrderNumber; any other
				// value shows the wrong-password toast.
				if(msg.obj.toString().equals("200")){
					new Thread(){
						public void run() {
							StringBuffer result = httpget.getArray("/api/orderUpdateShipmentStatus/?id="+guid+ "&MemLoginID="+name+ "&OrderNumber="+OrderNumber);
							try {
								JSONObject json = new JSONObject(result.toString());
								Message msg = Message.obtain();
								msg.obj = json.getString("return").toString();
								msg.what = 1;
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						};
					}.start();
				} else {
					Toast.makeText(getApplicationContext(), "密码错误", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
