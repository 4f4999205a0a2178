/*
 * Second step of email binding: it shows the address passed in, lets the user request the code
 * again, and submits the entered code. onCreate reads the "getnum" extra and the stored "name",
 * then getData fills the address label and wires the listeners. The resend tap sends the type=15
 * request, and handler1 compares its reply with getnum. The confirm tap sends the type=5 request
 * with the code, and handler reports the result and opens SafeManager. Requests run on worker
 * threads and their replies come back through the handlers on the UI thread.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

public class BindingEmail2 extends Activity {

	private HttpConn httpget = new HttpConn();
	private String getnum;
	private EditText ed_phone;
	private String name;

	private Button confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_email2);
		confirm = (Button) findViewById(R.id.confirm);
		ed_phone = (EditText) findViewById(R.id.ed_phone);
		Intent i = getIntent();
		// The reply from the previous screen's code request; handler1 compares fresh replies
		// against it.
		getnum = i.getStringExtra("getnum");
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		name = sp.getString("name", "");

		getData();
	}

	/**
	 * Can run more than once, because handler1 calls it again. Each run resets the label text and
	 * replaces each click listener with a new one that reads the same intent.
	 */
	private void getData() {
		Intent i1 = getIntent();
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(i1.getStringExtra("phonenum"));

		Button getPW = (Button) findViewById(R.id.getPW);
		getPW.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						// The address comes from the "phonenum" extra set by BindingEmail, not
						// from the input field, which holds the code on this screen.
						StringBuffer result = httpget
								.getArray1("/Api/CheckInfo.ashx?type=15&email="
										+ getIntent().getStringExtra(
												"phonenum")
										+ "&mid=" + name);
						Message msg = Message.obtain();
						msg.obj = result.toString();
						handler1.sendMessage(msg);
					}
				}.start();
			}
		});

		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank code is rejected locally with a toast; anything else is sent.
				if (!ed_phone.getText().toString().equals("")) {
					new Thread() {
						public void run() {
							StringBuffer result1 = httpget
									.getArray1("/Api/CheckInfo.ashx?type=5&key="
											+ Uri.encode(ed_phone.getText().toString())
											+ "&email="
											+ getIntent().getStringExtra("phonenum")
											+ "&mid=" + name);
							Message msg = Message.obtain();
							msg.obj = result1.toString();
							handler.sendMessage(msg);
						}
					}.start();
				} else {
					Toast.makeText(getApplicationContext(), "请输入验证码",
							Toast.LENGTH_SHORT).show();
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
				int yDis = (int) (50 * getResources().getDisplayMetrics().density);
				// 获取屏幕信息
				int screenWidth = getWindowManager().getDefaultDisplay()
						.getWidth();
				LinearLayout ll_wind_sign = (LinearLayout) contentView
						.findViewById(R.id.linearLayout);
				// Passing UNSPECIFIED directly acts as a spec of size 0 with no limit, because
				// that mode's value is 0. The popup is therefore measured at its natural width for
				// the centring (screenWidth - popupWidth) / 2.
				contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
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
						// Same rule as the account entry: logged-in users go to CartActivity2,
						// others go to login with an empty "cart" extra.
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

	// 邮箱绑定结果
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The reply String is compared with "1" directly, so any other reply, including error
			// text, counts as a failed binding. Both branches open SafeManager and differ only in
			// the toast.
			if (msg.obj.equals("1")) {
				Toast.makeText(BindingEmail2.this, "邮箱绑定成功", Toast.LENGTH_SHORT)
						.show();
				Intent step2 = new Intent(getApplicationContext(),
						SafeManager.class);
				startActivity(step2);

			} else {
				Toast.makeText(BindingEmail2.this, "输入的验证码有误，邮箱绑定失败",
						Toast.LENGTH_SHORT).show();
				Intent step2 = new Intent(getApplicationContext(),
						SafeManager.class);
				startActivity(step2);
			}
			super.handleMessage(msg);
		};
	};
	// 获取验证码
	Handler handler1 = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Only a reply equal to the stored getnum triggers getData; a different reply leaves
			// the screen as it is and shows no message.
			if (getnum.equals(msg.obj)) {
				getData();
			}
			super.handleMessage(msg);
		};
	};

}
