/*
 * Submits a refund or return request for one order after the server confirms the user's pay
 * password. The order's price, ID and shop ID come from Intent extras, and the member name from
 * default shared preferences. The submit button checks that the form is filled, then a worker
 * thread verifies the pay password and posts the result to handler as what 2. On success the
 * handler checks logistics and amount and starts a second thread that posts the request and
 * reports back as what 1. The img toggle sets isReceived, which decides whether courier details
 * are required, and a popup menu leads to other screens.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnGoods extends Activity {
	private EditText ed_number, ed_kuaidi, ed_price, ed_pw, ed_explain;
	/**
	 * BuyPrice caps the refund amount and must parse as a double, since both onCreate and handler
	 * pass it to Double.parseDouble.
	 */
	private String PayPW, name, BuyPrice, OrderID, ShopID;
	private HttpConn httpget = new HttpConn();
	/**
	 * isReceived follows the img toggle; clickable is cleared while a refund request is in flight,
	 * and toRefund records that the logistics check passed.
	 */
	private Boolean isReceived = false, toRefund = false, clickable = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.return_goods);
		// 获取支付密码和用户名
		PayPW = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("PayPW", "");
		name = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");
		BuyPrice = getIntent().getStringExtra("BuyPrice");
		OrderID = getIntent().getStringExtra("OrderID");
		ShopID = getIntent().getStringExtra("ShopID");
		ed_number = (EditText) findViewById(R.id.ed_number);
		ed_kuaidi = (EditText) findViewById(R.id.ed_kuaidi);
		ed_price = (EditText) findViewById(R.id.ed_price);
		ed_pw = (EditText) findViewById(R.id.ed_pw);
		ed_explain = (EditText) findViewById(R.id.ed_explain);
		// 设置输入提示
		DecimalFormat df = new DecimalFormat("0.00");
		String temp_price = getIntent().getStringExtra("BuyPrice");
		// Formats the price to two decimals for the hint, so a BuyPrice of 12.5 shows as 12.50.
		String price = df.format(Double.parseDouble(temp_price));
		ed_price.setHint("小于等于" + price);
		
		((Button) findViewById(R.id.btn_cancle)).setOnClickListener(new on_btn_cancle());
		LinearLayout back_button = (LinearLayout) findViewById(R.id.back);
		back_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View shareButton) {
				LayoutInflater layoutInflater = LayoutInflater
						.from(getApplicationContext());
				View popView = layoutInflater.inflate(
						R.layout.window_short, null);
				final PopupWindow popupWindow = new PopupWindow(popView,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// The popup is centered horizontally and placed 50 dp minus 5 px below the top of
				// the visible frame: at density 2 that is 95 px, and on a 1080 px screen a 400 px
				// popup sits at x 340.
				int marginTop = (int) (getResources().getDisplayMetrics().density * 50 - 5);
				WindowManager manager = getWindowManager();
				int width = manager.getDefaultDisplay().getWidth();
				LinearLayout linearLayout = (LinearLayout) popView
						.findViewById(R.id.linearLayout);
				// Measuring with UNSPECIFIED yields the popup's natural width before it is shown,
				// which the centering needs.
				popView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int popupWidth = linearLayout.getMeasuredWidth();
				popupWindow.showAtLocation(
						(View) findViewById(R.id.return_goods), Gravity.TOP,
						(width - popupWidth) / 2, frame.top + marginTop);
				LinearLayout menu1 = (LinearLayout) popView
						.findViewById(R.id.menu1);
				// Each menu entry starts another screen, dismisses the popup and finishes this
				// activity.
				menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								MainActivity.class));
						popupWindow.dismiss();
						finish();
					}
				});
				LinearLayout menu2 = (LinearLayout) popView
						.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Entries 2 and 3 open their target only when logged in; otherwise they
						// open UserLogin with an empty extra keyed mall or cart.
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getBoolean(
										"islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									UserInfoCenter.class));
						} else {
							Intent intent = new Intent(getApplicationContext(),
									UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						popupWindow.dismiss();
						finish();
					}
				});
				LinearLayout menu3 = (LinearLayout) popView
						.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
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
							Intent intent = new Intent(getApplicationContext(),
									UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						popupWindow.dismiss();
						finish();
					}
				});
				LinearLayout menu4 = (LinearLayout) popView
						.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								FenLeiActivity.class));
						popupWindow.dismiss();
						finish();
					}
				});
			}
		});

		ImageView img = (ImageView) findViewById(R.id.img);
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips isReceived and swaps the image between the on and off drawables.
				if (!isReceived) {
					((ImageView) findViewById(R.id.img))
							.setImageResource(R.drawable.on);
					isReceived = true;
				} else {
					((ImageView) findViewById(R.id.img))
							.setImageResource(R.drawable.off);
					isReceived = false;
				}
			}
		});
	}

	/**
	 * Requires pay password, amount and explanation here; courier fields are checked later in
	 * handler, and only when isReceived is set.
	 */
	public class on_btn_cancle implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (ed_pw.getText().toString().equals("")
					|| ed_price.getText().toString().equals("")
					|| ed_explain.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(), "请输入完整信息",
						Toast.LENGTH_LONG).show();
			} else {
				new Thread() {
					@Override
					public void run() {
						StringBuffer resultpanduan = httpget
								.getArray("/api/checkequalpaypwd/?MemLoginID="
										+ name
										+ "&PayPwd=" + Uri.encode(ed_pw.getText().toString()));
						// If the response does not parse, no message is sent and nothing changes
						// until the next tap.
						try {
							JSONObject msgg = new JSONObject(resultpanduan.toString());
							Message msg1 = Message.obtain();
							msg1.obj = msgg.getString("return");
							msg1.what = 2;
							ReturnGoods.this.handler.sendMessage(msg1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Runs on the main thread; case 2 handles the pay-password check and may start the refund
	 * request, whose answer arrives as case 1.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A return of "true" opens PayFinished; any other value shows a toast, and both
				// branches then set result 1 and close the screen.
				if (msg.obj.toString().equals("true")) {
					Intent intent = new Intent(getApplicationContext(),
							PayFinished.class);
					intent.putExtra("goods", "goods");
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), "已申请", Toast.LENGTH_SHORT).show();
				}
				setResult(1, getIntent());
				finish();
				break;
			case 2:
				// Only "200" means the pay password matched.
				if (msg.obj.toString().equals("200")) {
					// 已收货时需填写物流信息
					if (isReceived) {
						if (!ed_kuaidi.getText().toString().equals("")
								&& !ed_number.getText().toString().equals("")) {
							toRefund = true;
						} else {
							Toast.makeText(getApplicationContext(),
									"请输入物流信息", Toast.LENGTH_LONG).show();
						}
					} else {
						// 未收货可直接退款
						toRefund = true;
					}
					if (toRefund) {
						// The amount must be digits with at most one dot and no more than
						// BuyPrice: with BuyPrice 30, an input of 12.5 passes and 40 fails.
						if (((isDecimal(ed_price.getText().toString())) || (isInteger(ed_price
								.getText().toString())))
								&& (Double.parseDouble(ed_price.getText()
										.toString()) <= Double
										.parseDouble(BuyPrice))) {
							// clickable is false once a request has been started, so a further
							// confirmation only shows a toast.
							if (!clickable) {
								Toast.makeText(getApplicationContext(),
										"请输入正确的退款金额", Toast.LENGTH_LONG).show();
							} else {
								clickable = false;
								new Thread() {
									@Override
									public void run() {
										// The fixed fields ProductGuid 0, RefundID 0, RefundType 1
										// and RefundImg 0 go with each request, and courier fields
										// are sent even when empty for an order not yet received.
										StringBuffer result = httpget
												.postArray(
														"/api/order/Returnofgoods2",
														"OrderID=" + OrderID
																+ "&ProductGuid="
																+ "0"
																+ "&RefundID=0"
																+ "&RefundType="
																+ "1"
																+ "&RefundMoney="
																+ ed_price
																		.getText()
																		.toString()
																+ "&RefundContent="
																+ ed_explain
																		.getText()
																		.toString()
																+ "&RefundImg="
																+ "0"
																+ "&MemLoginID="
																+ name
																+ "&ShopID="
																+ ShopID
																+ "&LogisticName="
																+ ed_kuaidi
																		.getText()
																		.toString()
																+ "&LogisticNumber="
																+ ed_number
																		.getText()
																		.toString());
										try {
											JSONObject json = null;
											json = new JSONObject(result
													.toString());
											Message msg1 = Message.obtain();
											msg1.obj = json.getString("return");
											msg1.what = 1;
											handler.sendMessage(msg1);
										} catch (JSONException e) {
											e.printStackTrace();
											// A parse failure re-enables submission, since no case
											// 1 message will arrive to close the screen.
											clickable = true;
										}
									}
								}.start();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请输入正确的退款金额",
									Toast.LENGTH_LONG).show();
						}
					}

				} else {
					Toast.makeText(getApplicationContext(), "密码错误", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Accepts digits with at most one dot, such as 12, 12.5, .5 or 5.; rejects null, empty, a lone
	 * dot, 1.2.3 and any sign.
	 */
	public static boolean isDecimal(String str) {
		if (str == null || "".equals(str) || ".".equals(str))
			return false;
		Pattern pattern = Pattern.compile("[0-9]*(\\.?)[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * True only for one or more digits, so an empty string, a sign or a dot all fail.
	 */
	public static boolean isInteger(String str) {
		if (str == null) {
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]+");
		return pattern.matcher(str).matches();
	}
}
