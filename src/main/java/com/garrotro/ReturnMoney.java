/*
 * Collects a refund request for an order: the user enters an amount, the payment password and a
 * reason. The btn_cancel listener checks that all three are filled, then verifies the password
 * against the server on a worker thread and hands the result to the handler as what=2. If the
 * server answered "200" and the amount is a number no larger than the purchase price, a second
 * thread posts the refund and reports back as what=1. That opens PayFinished or shows a toast,
 * then closes the screen with result code 1. The "more" button shows a popup menu for jumping to
 * other screens.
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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnMoney extends Activity {

	/**
	 * Payment password and login name are read from default shared preferences in onCreate; name
	 * is sent as MemLoginID in both requests.
	 */
	private String PayPW;
	private HttpConn httpget = new HttpConn();
	/**
	 * Purchase price as text from the launching intent. It caps the refund amount, and onCreate
	 * parses it with Double.parseDouble, so a missing or non-numeric extra throws there.
	 */
	private String BuyPrice;
	private String name;
	private EditText ed_price, ed_pw, ed_reson;
	private String refund_price;
	/**
	 * Set to false when a refund post starts and not reset in this class, so at most one refund
	 * post runs per screen instance even if the password check passes again.
	 */
	private Boolean clickable = true;
	/**
	 * Created on the main thread, so both worker threads pass their parsed "return" values here
	 * before views are touched or activities started.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The refund post finished: "true" opens PayFinished, and any other value shows a
			// toast. Either way the caller gets result code 1 and this screen closes.
			case 1:
				if (msg.obj.toString().equals("true")) {
					Intent intent = new Intent(getApplicationContext(),
							PayFinished.class);
					intent.putExtra("money", "money");
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), "已申请", Toast.LENGTH_SHORT).show();
				}
				setResult(1, getIntent());
				finish();
				break;

			case 2:
				// The password check passed only when the server's return field is the string
				// "200". The amount is re-read from the field here, not when the button was
				// pressed.
				if (msg.obj.toString().equals("200")) {
					refund_price = ed_price.getText().toString();
					// The amount must match isDecimal or isInteger and be at most BuyPrice. For
					// example, with a price of "20", "12.5" passes and "25" fails; "5." and ".5"
					// also pass and parse as 5.0 and 0.5.
					if ((isDecimal(refund_price) || isInteger(refund_price))
							&& Double.parseDouble(refund_price) <= Double
									.parseDouble(BuyPrice) && clickable) {
						clickable = false;
						new Thread() {

							@Override
							public void run() {
								// The form body is concatenated from the intent's OrderID and
								// ShopID, the typed amount and reason, and name. Product, refund
								// ID, refund type and image are sent as 0, and the logistics
								// fields are sent empty.
								StringBuffer result = httpget.postArray(
										"/api/order/Returnofgoods2", "OrderID="
												+ getIntent().getStringExtra(
														"OrderID")
												+ "&"
												+ "ProductGuid=0&RefundID=0&RefundType=0&RefundMoney="
												+ ed_price.getText().toString()
												+ "&RefundContent="
												+ ed_reson.getText().toString()
												+ "&RefundImg=0&MemLoginID="
												+ name + "&ShopID="+getIntent().getStringExtra(
														"ShopID")+"&LogisticName=&LogisticNumber=");
								try {
									// If the response is not JSON with a return field, the
									// exception is only printed and no message is sent, so the
									// screen stays open with clickable still false.
									Message msg = Message.obtain();
									msg.obj = new JSONObject(result.toString())
											.getString("return");
									msg.what = 1;
									handler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}.start();
					} else {
						Toast.makeText(getApplicationContext(), "请输入正确的退款金额",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "密码错误",
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.return_money);
		// The hint on ed_price shows the price to two decimals, so a BuyPrice of "20" appears as
		// 20.00 after the prefix.
		PayPW = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("PayPW", "");
		name = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");
		BuyPrice = getIntent().getStringExtra("BuyPrice");
		ed_price = (EditText) findViewById(R.id.ed_price);
		ed_pw = (EditText) findViewById(R.id.ed_pw);
		ed_reson = (EditText) findViewById(R.id.ed_reson);
		ed_price.setHint("小于等于"
				+ new DecimalFormat("0.00").format(Double
						.parseDouble(getIntent().getStringExtra("BuyPrice"))));
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		// Despite its id, this button starts the refund flow through on_btn_cancle.
		btn_cancel.setOnClickListener(new on_btn_cancle());

		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The popup is centred horizontally and placed 50dp minus 5 pixels below the
				// visible frame's top. At density 2.0 that is frame.top + 95, and a 400-pixel menu
				// on a 1080-pixel screen starts at x = 340.
				View view = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.window_short, null);
				// 实例化一个PopuoWindow对象
				PopupWindow window = new PopupWindow(view,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);// 创建 一个PopuoWindow对象
				// A non-null background together with focusability lets the popup close on outside
				// touches and Back.
				window.setBackgroundDrawable(new BitmapDrawable());
				window.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				DisplayMetrics dm = getResources().getDisplayMetrics();
				int yshort = (int) ((dm.density) * 50 - 5);
				WindowManager manager = getWindowManager();
				Display display = manager.getDefaultDisplay();
				int x = display.getWidth();
				LinearLayout linearlayout = (LinearLayout) view
						.findViewById(R.id.linearLayout);
				// The content is measured first, so its natural width is known for centring before
				// it is shown.
				view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int width = linearlayout.getMeasuredWidth();
				window.showAtLocation((View) findViewById(R.id.return_money),
						Gravity.TOP, (x - width) / 2, frame.top + yshort);

				// 设置菜单各个按钮的点击响应
				LinearLayout menu1 = (LinearLayout) view
						.findViewById(R.id.menu1);
				// Each menu item starts its target, dismisses the popup and finishes this screen.
				// Items 2 and 3 read the login flag at click time and send logged-out users to
				// UserLogin with a marker extra instead.
				menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ReturnMoney.this,
								MainActivity.class);
						startActivity(intent);
						window.dismiss();
						finish();
					}
				});
				LinearLayout menu2 = (LinearLayout) view
						.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getBoolean(
										"islogin", false);
						if (islogin) {
							Intent intent = new Intent(ReturnMoney.this,
									UserInfoCenter.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(ReturnMoney.this,
									UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						window.dismiss();
						finish();
					}
				});

				LinearLayout menu3 = (LinearLayout) view
						.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getBoolean(
										"islogin", false);
						if (islogin) {
							Intent intent = new Intent(ReturnMoney.this,
									CartActivity2.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(ReturnMoney.this,
									UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						window.dismiss();
						finish();
					}
				});
				LinearLayout menu4 = (LinearLayout) view
						.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ReturnMoney.this,
								FenLeiActivity.class);
						startActivity(intent);
						window.dismiss();
						finish();
					}
				});
			}
		});
	}

	/**
	 * Runs only when amount, password and reason are all non-empty. It checks the payment password
	 * on a worker thread and forwards the server's return value to the handler as what=2.
	 */
	public class on_btn_cancle implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (!ed_price.getText().toString().equals("")
					&& !ed_pw.getText().toString().equals("")&&!ed_reson.getText().toString().equals("")) {
				if (!ed_pw.equals("")) {
					new Thread() {

						@Override
						public void run() {
							// The password is URI-encoded for the query string, and name is
							// appended as it is.
							StringBuffer resultpanduan = httpget
									.getArray("/api/checkequalpaypwd/?MemLoginID="
											+ name
											+ "&PayPwd="
											+ Uri.encode(ed_pw.getText().toString()));
							try {
								Message msg = Message.obtain();
								msg.obj = new JSONObject(resultpanduan
										.toString()).getString("return");
								msg.what = 2;
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}.start();
				} else {
					Toast.makeText(getApplicationContext(), "请设置交易密码", Toast.LENGTH_SHORT).show();

				}
			} else {
				Toast.makeText(getApplicationContext(), "请填写完整信息",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Digits with at most one dot anywhere, so "3", "3.", ".5" and "3.14" all pass. The empty
	 * string and a lone dot are rejected first because the pattern alone would match them.
	 */
	public static boolean isDecimal(String str) {
		if (str == null || "".equals(str) || ".".equals(str)) {
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]*(\\.?)[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * One or more digits only, with no sign, so "-1" and "" both fail.
	 */
	public static boolean isInteger(String value) {
		if (value == null) {
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]+");
		return pattern.matcher(value).matches();
	}
}
