/*
 * Phone-number version of the first binding step. The entered number is checked by isMobileNO and
 * sent in a type=2 request. On a reply of "1", a type=16 request follows, and its reply is handed
 * to BindingPhone2. Each request runs on its own worker thread and posts its reply to handler or
 * handler1 on the UI thread, so the second request starts only after the first reply arrives. The
 * header popup gives four navigation shortcuts, each of which finishes this screen.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindingPhone extends Activity {

	private EditText ed_phone;
	private HttpConn httpget = new HttpConn();
	private String name;
	private Button but_confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_phone);
		ed_phone = (EditText) findViewById(R.id.ed_phone);
		but_confirm = (Button) findViewById(R.id.confirm);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Stored "name" is sent as mid; it is empty when the preference was never written.
		name = sp.getString("name", "");
		but_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty case gets its own toast before the pattern check runs.
				if (ed_phone.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "请填写手机号码",
							Toast.LENGTH_SHORT).show();
				} else {
					if (isMobileNO(ed_phone.getText().toString())) {
						new Thread() {
							public void run() {
								StringBuffer result = httpget
										.getArray1("/Api/CheckInfo.ashx?type=2&mobile="
												+ ed_phone.getText().toString()
												+ "&mid=" + name);
								// Logs the raw reply under the "apptag" tag before passing it on.
								Log.i("apptag", "" + result);
								Message msg = Message.obtain();
								msg.obj = result.toString();
								handler.sendMessage(msg);
							}
						}.start();
					} else {
						Toast.makeText(getApplicationContext(), "请正确填写手机号码",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.back);
		ll_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout ll_more = (LinearLayout) findViewById(R.id.more);
		ll_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View contentView = null;
				LayoutInflater inflater = LayoutInflater
						.from(getApplicationContext());
				contentView = inflater.inflate(R.layout.window_short, null);
				final PopupWindow pop = new PopupWindow(contentView,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.setFocusable(true);

				Rect frame = new Rect();
				getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(frame);
				// 50dp converted to pixels, so at density 3 yDis is 150 and the popup top lands at
				// frame.top + 145.
				int yDis = (int) (50 * getResources().getDisplayMetrics().density);
				// 获取屏幕信息
				int screenWidth = getWindowManager().getDefaultDisplay()
						.getWidth();
				LinearLayout ll_wind_sign = (LinearLayout) contentView
						.findViewById(R.id.linearLayout);
				contentView.measure(View.MeasureSpec.UNSPECIFIED,
						View.MeasureSpec.UNSPECIFIED);
				int popupWidth = ll_wind_sign.getMeasuredWidth();
				pop.showAtLocation((View) findViewById(R.id.mall_setting),
						Gravity.TOP, (screenWidth - popupWidth) / 2,
						frame.top + yDis - 5);
				LinearLayout ll_item1 = (LinearLayout) contentView
						.findViewById(R.id.menu1);
				ll_item1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								MainActivity.class));
						pop.dismiss();
						finish();
					}
				});
				LinearLayout ll_item2 = (LinearLayout) contentView
						.findViewById(R.id.menu2);
				// Login state picks the destination; when logged out, the login screen gets an
				// empty "mall" extra.
				ll_item2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getBoolean(
										"islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									UserInfoCenter.class));
						} else {
							Intent intent = new Intent(
									getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						pop.dismiss();
						finish();
					}
				});
				LinearLayout ll_item3 = (LinearLayout) contentView
						.findViewById(R.id.menu3);
				ll_item3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getBoolean(
										"islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									CartActivity2.class));
						} else {
							Intent intent = new Intent(
									getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						pop.dismiss();
						finish();
					}
				});
				LinearLayout ll_item4 = (LinearLayout) contentView
						.findViewById(R.id.menu4);
				// Opens FenLeiActivity; like the other entries, it closes the popup and finishes
				// this screen.
				ll_item4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								FenLeiActivity.class));
						pop.dismiss();
						finish();
					}
				});
			}

		});
	}

	/**
	 * Bound to the UI thread's looper because it is created while the activity is constructed. A
	 * reply of exactly "1" starts the type=16 code request for the same number; other replies show
	 * a failure toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.obj.toString().equals("1")) {
				new Thread() {
					public void run() {
						StringBuffer result1 = httpget
								.getArray1("/Api/CheckInfo.ashx?type=16&mobile="
										+ ed_phone.getText().toString()
										+ "&mid=" + name);
						Message msg = Message.obtain();
						msg.obj = result1.toString();
						handler1.sendMessage(msg);
					}
				}.start();
			} else {
				Toast.makeText(getApplicationContext(), "获取验证码失败",
						Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * Forwards the number and the type=16 reply, whatever it contains, to BindingPhone2 as
	 * "phonenum" and "getnum".
	 */
	Handler handler1 = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Intent it = new Intent(BindingPhone.this, BindingPhone2.class);
			it.putExtra("phonenum", ed_phone.getText().toString());
			it.putExtra("getnum", msg.obj.toString());
			startActivity(it);
			super.handleMessage(msg);
		};
	};

	/**
	 * Requires exactly eleven digits: 13 with any third digit, 15 with any third digit but 4, or
	 * 18 with 0 or 5 to 9, then eight more digits. A number starting 154 or 181 fails, while one
	 * starting 155 followed by eight digits passes.
	 */
	public static boolean isMobileNO(String mobiles) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[05-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

}
