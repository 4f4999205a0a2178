/*
 * Shows an order confirmation screen for one product described by Intent extras (guid, name,
 * price, num, specname, shopid, bmp), then submits the order and can pay it. Network work runs on
 * plain threads that call HttpConn and report back through the single Handler, whose message codes
 * chain the steps: address lookup (14 or 10) leads to the fee request (1), which builds the
 * layout; payment methods load on their own (7). Submitting fetches an order number (2), posts the
 * order (3), and a deposit payment goes through a password check (8), a balance check (9 or 6) and
 * the purchase (5). Boolean flags block double submission and double payment, and the amounts sent
 * are read back from the TextView texts.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State here is shared between worker threads and the handler; a worker writes fields such as
 * name, code, the fees or OrderNumber, then sends the message whose handler case reads them.
 */
public class ConfirmOrder extends Activity {

	private HttpConn httpget = new HttpConn();
	private String name, mobile, address, code;
	private String password, namelogin;
	/**
	 * Product subtotal, price times quantity, computed in initLayout from the displayed label
	 * texts.
	 */
	private float totalfee = 0;
	/**
	 * Shipping fee picked in the dispatch dialog; dispatch adds it to totalfee to rebuild the
	 * total.
	 */
	private Double postfee = 0.0;
	/**
	 * Set to 1 once a delivery address is known, from the server list or from DeliveryAddress;
	 * commit refuses to submit while it is 0.
	 */
	private int addressList = 0;
	/**
	 * True when the fee template returned zero for all four fees; the shipping row then shows no
	 * choice and its click does nothing.
	 */
	private Boolean baoyou = false;
	private Double Post_fee;
	private Double Ems_fee;
	private Double Express_fee;
	private String PayPW;
	/**
	 * Platform fee from the template; when non-zero it is added to the initial total and the
	 * shipping row is disabled.
	 */
	private float Sys_fee = 0;
	private String OrderNumber;
	private String PaymentGuid;
	private String PaymentName;
	private ArrayList<String> DispatchList;
	private ArrayList<Map<String, String>> PaymentList;
	/**
	 * postOrder and toPay are cleared while a request is in flight and set again on failure, so
	 * repeated taps do not start a second order or payment check.
	 */
	private Boolean postOrder = true;
	private Boolean toPay = true;
	/**
	 * True until the user picks an address in DeliveryAddress; afterwards getData makes no request
	 * and handler cases 1 and 10 stop overwriting the address views.
	 */
	private Boolean getCode = true;
	/**
	 * Lets the duplicate-submit toast appear once for the life of the screen.
	 */
	private Boolean showToast = true;
	private Dialog pBar;
	String shopid;
	/**
	 * obj holds the shop JSON from getShopInfo and is read by handler case 13.
	 */
	JSONObject obj, addressObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order);
		// The progress dialog stays up until initLayout dismisses it, after the address and fee
		// requests have answered.
		pBar = new Dialog(ConfirmOrder.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		PayPW = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("PayPW", "");
		namelogin = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");
		shopid = getIntent().getStringExtra("shopid");
		// The three requests run in parallel and their results reach the handler in any order;
		// only the address chain leads on to initLayout.
		getShopInfo();
		getData();
		getPayment();
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Loads the member's saved addresses and uses the first as the delivery address, sending 14
	 * when one exists and 10 with placeholder texts when the list is empty or fails to parse. With
	 * getCode false no request is made and the message keeps what 0, which no handler case
	 * matches.
	 */
	public void getData() {
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				try {
					if (getCode) {

						StringBuffer result = httpget.getArray("/api/address/"
								+ PreferenceManager.getDefaultSharedPreferences(
										getApplicationContext()).getString(
										"name", ""));
						JSONObject json = new JSONObject(result.toString());
						JSONArray datalist = json.getJSONArray("AddressList");
						if (datalist.length() > 0) {
							name = datalist.getJSONObject(0).getString("NAME");
							mobile = datalist.getJSONObject(0)
									.getString("Mobile");
							address = datalist.getJSONObject(0).getString(
									"Address");
							code = datalist.getJSONObject(0).getString(
									"AddressCode");
							msg.what = 14;
							// Marks that a real address exists so commit may submit; the
							// empty-list branch resets it to 0.
							addressList = 1;
						} else {
							name = "填写默认收货人";
							mobile = "填写默认电话";
							address = "填写默认收货地址";
							msg.what = 10;
							addressList = 0;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					name = "填写默认收货人";
					mobile = "填写默认电话";
					address = "填写默认收货地址";
					msg.what = 10;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Asks the server for this product's fee template at the current address code and stores the
	 * four fees, then sends 1 after success or a JSON failure so the layout still gets built.
	 */
	public void getData1() {
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				try {
					// Shipping fees depend on the address code and the order amount
					double money = Double.parseDouble(getIntent()
							.getStringExtra("price"))
							* Double.parseDouble(getIntent().getStringExtra(
									"num"));
					// The product parameter joins guid and quantity with "/,"; money is price
					// times quantity, e.g. price "12.5" and num "2" give 25.0.
					StringBuffer result2 = httpget
							.getArray1("/Api/Appshopfeetemplate.ashx?code="
									+ code
									+ "&productguid="
									+ getIntent().getStringExtra("guid")
									+ "/,"
									+ getIntent().getStringExtra("num")
									+ "&money=" + money);
					JSONObject json2 = new JSONObject(result2.toString());
					Express_fee = json2.getJSONObject("WL").getDouble("Express");
					Ems_fee = json2.getJSONObject("WL").getDouble("Ems");
					Post_fee = json2.getJSONObject("WL").getDouble("Surface");
					Sys_fee = (float) json2.getJSONObject("WL").getDouble("Sys");
					// All four zero means free shipping; any non-zero fee clears the flag, so a
					// re-query for another address can switch it back.
					if (Express_fee == 0 && Ems_fee == 0 && Post_fee == 0
							&& Sys_fee == 0) {
						baoyou = true;
					} else {
						baoyou = false;
					}
					msg.what = 1;
				} catch (JSONException e) {
					e.printStackTrace();
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Handler cases run on the main thread that created the activity and advance the flow: 14/10
	 * address, 1 fees ready, 7 payments loaded, 13 shop info, 2 order number, 3 order posted, 4
	 * deposit payment, 8 password checked, 6/9 balance result, 5 payment done.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Shows the fetched address only while getCode is true, so an address picked in
				// DeliveryAddress is kept.
				if (getCode) {
					((TextView) findViewById(R.id.textView1)).setText(name);
					((TextView) findViewById(R.id.textView2)).setText(mobile);
					((TextView) findViewById(R.id.textView3)).setText(address);
				}
				// initLayout re-registers every listener and recomputes the total each time code 1
				// arrives, including after an address change, so an earlier shipping choice is
				// replaced by the base total.
				initLayout();
				break;
			case 2:
				postData();
				break;
			case 3:
				// The order endpoint answers "201" on success; any other value, including the
				// empty string postData sends on a parse error, shows a toast and re-arms submit.
				if (msg.obj.equals("201")) {
					// The three name checks are independent: the first opens PayFinished with the
					// offpay extra and finishes, the second opens WebActivity with the order
					// number and the total minus its currency sign, the third starts the deposit
					// flow through code 4.
					if (PaymentName.equals("线下支付")) {
						Intent intent0 = new Intent(getApplicationContext(),
								PayFinished.class);
						intent0.putExtra("offpay", "offpay");
						startActivity(intent0);
						finish();
					}
					if (PaymentName.startsWith("支付宝支付")) {
						Intent intent = new Intent(getApplicationContext(),
								WebActivity.class);
						intent.putExtra("order", OrderNumber);
						intent.putExtra("flush", "flush");
						intent.putExtra("total",
								((TextView) findViewById(R.id.total)).getText()
										.toString().substring(1));
						startActivity(intent);
					}
					if (PaymentName.startsWith("预存款支付")) {
						Message msg1 = Message.obtain();
						msg1.what = 4;
						handler.sendMessage(msg1);
					}
				} else {
					Toast.makeText(getApplicationContext(), "下单失败",
							Toast.LENGTH_SHORT).show();
					postOrder = true;
				}
				break;
			case 4:
				prePayment();
				break;
			case 5:
				// The purchase endpoint returns "true" on success; on either outcome the screen
				// finishes after the toast or the PayFinished start.
				if (msg.obj.equals("true")) {
					startActivity(new Intent(getApplicationContext(),
							PayFinished.class));
				} else {
					Toast.makeText(getApplicationContext(), "付款失败",
							Toast.LENGTH_SHORT).show();
					toPay = true;
				}
				finish();
				break;
			case 6:
				Toast.makeText(getApplicationContext(), "余额不足",
						Toast.LENGTH_SHORT).show();
				// Low balance leaves the password popup open and re-arms its OK button.
				toPay = true;
				break;
			case 7:
				paymentDialog();
				break;
			case 8:
				// The password check returns "200" for a match, and only then is the balance
				// fetched and compared with the displayed total minus its sign; e.g. balance 30.0
				// against "￥33.00" gives 30 < 33, so code 6.
				if (msg.obj.toString().equals("200")) {
					new Thread() {
						public void run() {
							StringBuffer result = httpget
									.getArray("/api/account/" + namelogin);
							try {
								JSONObject json = new JSONObject(
										result.toString());
								Double AdvancePayment = json.getJSONObject(
										"AccoutInfo")
										.getDouble("AdvancePayment");
								Double totalPrice = Double
										.parseDouble(((TextView) findViewById(R.id.total))
												.getText().toString()
												.substring(1));
								if (AdvancePayment < totalPrice) {
									Message msg2 = Message.obtain();
									msg2.what = 6;
									handler.sendMessage(msg2);
								} else {
									Message msg3 = Message.obtain();
									msg3.what = 9;
									handler.sendMessage(msg3);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}.start();
				} else {
					Toast.makeText(getApplicationContext(), "密码错误",
							Toast.LENGTH_SHORT).show();
					toPay = true;
				}
				break;
			case 9:
				// Buys the order from the deposit with the password URL-encoded, so characters
				// such as & or + stay inside the query value; the return string goes to code 5.
				new Thread() {
					public void run() {
						StringBuffer payresult = httpget
								.getArray("/api/order/BuyAdvancePayment/"
										+ namelogin + "?OrderNumber="
										+ OrderNumber + "&PayPwd="
										+ Uri.encode(password));
						try {
							JSONObject payobj = new JSONObject(payresult
									.toString());
							Message msg4 = Message.obtain();
							msg4.obj = payobj.getString("return");
							msg4.what = 5;
							handler.sendMessage(msg4);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
				break;
			case 10:
				// Placeholder texts are shown and fees are still requested for the current code,
				// so the layout appears even without a saved address.
				if (getCode) {
					((TextView) findViewById(R.id.textView1)).setText(name);
					((TextView) findViewById(R.id.textView2)).setText(mobile);
					((TextView) findViewById(R.id.textView3)).setText(address);
					getData1();
				}
				break;
			case 12:
				Toast.makeText(getApplicationContext(), "请设置默认收货地址",
						Toast.LENGTH_SHORT).show();
				startActivityForResult(new Intent(getApplicationContext(),
						DeliveryAddress.class), 0);
				break;
			case 13:
				// Shows the shop name from the JSON that getShopInfo stored in obj.
				try {
					((TextView) findViewById(R.id.dianpu)).setText(obj
							.getString("ShopName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 14:
				getData1();
				break;
			}
		}

	};

	/**
	 * Wires all click handlers and fills the product and total views; it runs from handler code 1,
	 * after getData1 has set the fee fields.
	 */
	public void initLayout() {
		((LinearLayout) findViewById(R.id.back))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hands the original intent back with result 1, as onBackPressed and the
						// popup's cancel also do.
						setResult(1, getIntent());
						finish();
					}
				});
		((LinearLayout) findViewById(R.id.more))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						View view = LayoutInflater
								.from(getApplicationContext()).inflate(
										R.layout.window_short, null);
						final PopupWindow pop = new PopupWindow(view,
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						// The empty background drawable together with focus lets the popup close
						// on a touch outside it.
						pop.setBackgroundDrawable(new BitmapDrawable());
						pop.setFocusable(true);
						Rect frame = new Rect();
						getWindow().getDecorView().getWindowVisibleDisplayFrame(
								frame);
						// Places the menu 50 dp below the top of the visible frame, less 5 px,
						// centred horizontally: at density 2, width 1080 and a menu measuring 400
						// px, x is 340 and y is frame.top + 95.
						float scale = getResources().getDisplayMetrics().density;
						int dp_50 = (int) ((50 * scale) - 5);
						WindowManager wm = getWindowManager();
						int width = wm.getDefaultDisplay().getWidth();
						// The inflated menu is not laid out yet, so it is measured unconstrained
						// to get the width used for centring.
						view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						int width1 = ((LinearLayout) view
								.findViewById(R.id.linearLayout))
								.getMeasuredWidth();
						pop.showAtLocation((View) findViewById(R.id.confirm_order),
								Gravity.TOP, (width - width1) / 2, frame.top
										+ dp_50);
						((LinearLayout) view.findViewById(R.id.menu1))
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										// Each menu item starts its target, dismisses the popup
										// and finishes this screen.
										startActivity(new Intent(
												getApplicationContext(),
												MainActivity.class));
										pop.dismiss();
										finish();
									}
								});
						((LinearLayout) view.findViewById(R.id.menu2))
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										boolean islogin = PreferenceManager
												.getDefaultSharedPreferences(
														getApplicationContext())
												.getBoolean("islogin", false);
										// Logged-in users go to the user centre; others go to
										// UserLogin with a mall extra, and the next item does the
										// same for the cart with a cart extra.
										if (islogin) {
											startActivity(new Intent(
													getApplicationContext(),
													UserInfoCenter.class));
										} else {
											Intent intent = new Intent(
													getApplicationContext(),
													UserLogin.class);
											intent.putExtra("mall", "");
											startActivity(intent);
										}
										pop.dismiss();
										finish();
									}
								});
						((LinearLayout) view.findViewById(R.id.menu3))
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										boolean islogin = PreferenceManager
												.getDefaultSharedPreferences(
														getApplicationContext())
												.getBoolean("islogin", false);
										if (islogin) {
											startActivity(new Intent(
													getApplicationContext(),
													CartActivity2.class));
										} else {
											Intent intent = new Intent(
													getApplicationContext(),
													UserLogin.class);
											intent.putExtra("cart", "");
											startActivity(intent);
										}
										pop.dismiss();
										finish();
									}
								});
						((LinearLayout) view.findViewById(R.id.menu4))
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										startActivity(new Intent(
												getApplicationContext(),
												SearchActivity.class));
										pop.dismiss();
										finish();
									}
								});
					}
				});

		((RelativeLayout) findViewById(R.id.relativeLayout1))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The address row opens DeliveryAddress; its result comes back in
						// onActivityResult with request code 0.
						startActivityForResult(new Intent(
								getApplicationContext(), DeliveryAddress.class),
								0);
					}
				});
		pBar.dismiss();
		boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("isdown_img", false);
		// When this preference is false the product bitmap passed in the bmp extra is shown.
		if (!isdown_img) {
			((ImageView) findViewById(R.id.imageView2)).setImageBitmap((Bitmap) this
					.getIntent().getExtras().getParcelable("bmp"));
		}
		((TextView) findViewById(R.id.textView4)).setText(getIntent()
				.getStringExtra("name"));
		((TextView) findViewById(R.id.textView5)).setText("价格："
				+ "￥"
				+ getIntent().getStringExtra("price"));
		((TextView) findViewById(R.id.textView6)).setText("数量："
				+ getIntent().getStringExtra("num"));
		((TextView) findViewById(R.id.textView7)).setText(getIntent()
				.getStringExtra("specname"));

		// Price and quantity are parsed back from the label texts by skipping their fixed 4- and
		// 3-character prefixes, so changing those labels breaks parsing. Example: price "12.50"
		// and num "2" give totalfee 25.0, and with Sys_fee 3 the total reads "￥28.00".
		Float price = Float.parseFloat(((TextView) findViewById(R.id.textView5))
				.getText().toString().substring(4));
		Float count = Float.parseFloat(((TextView) findViewById(R.id.textView6))
				.getText().toString().substring(3));
		totalfee = price * count;
		// Express_fee is still null when the fee request failed before assigning it; it becomes 0
		// here.
		if (Express_fee == null)
			Express_fee = (double) 0;
		// Free shipping shows its label and hides the arrow; otherwise a non-zero platform fee
		// shows that fee and disables the shipping row; in the remaining case text1 keeps its
		// current text for the user to choose.
		if (baoyou) {
			((TextView) findViewById(R.id.text1)).setText("包邮");
			((ImageView) findViewById(R.id.text11)).setVisibility(View.INVISIBLE);
		} else if (Sys_fee != 0) {
			((TextView) findViewById(R.id.text1)).setText("平台邮费￥"
					+ new DecimalFormat("0.00").format(Sys_fee));
			((RelativeLayout) findViewById(R.id.relativeLayout3))
					.setEnabled(false);
			((ImageView) findViewById(R.id.text11)).setVisibility(View.INVISIBLE);
		}
		((TextView) findViewById(R.id.total)).setText("￥"
				+ new DecimalFormat("0.00").format((totalfee + Sys_fee)));

		((RelativeLayout) findViewById(R.id.relativeLayout3))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Lists only the non-zero fees, each with a label prefix that dispatch
						// later matches to pick the fee.
						if (!baoyou) {
							DispatchList = new ArrayList<String>();
							if (Post_fee != 0) {
								DispatchList.add("平邮￥"
										+ new DecimalFormat("0.00")
												.format(Post_fee));
							}
							if (Express_fee != 0) {
								DispatchList.add("快递￥ "
										+ new DecimalFormat("0.00")
												.format(Express_fee));
							}
							if (Ems_fee != 0) {
								DispatchList.add("EMS￥"
										+ new DecimalFormat("0.00")
												.format(Ems_fee));
							}
							dispatch();
						}
					}
				});

		((Button) findViewById(R.id.commit))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Submitting needs no order in flight, a known address and a chosen
						// payment method, i.e. text2 no longer showing its initial prompt, which
						// paymentDialog replaces with the chosen name.
						if (postOrder) {
							if (addressList > 0) {
								if (!((TextView) findViewById(R.id.text2))
										.getText().toString().equals("请选择")) {
									// Cleared before the thread starts, so a tap during the
									// request only reaches the duplicate-submit branch.
									postOrder = false;
									new Thread() {
										public void run() {
											// Fetches a fresh order number first; code 2 then
											// posts the order with it. A parse failure re-arms
											// submit without a toast.
											StringBuffer result = httpget
													.getArray("/api/getorderno");
											try {
												JSONObject json = new JSONObject(
														result.toString());
												OrderNumber = json
														.getString("OrderNumber");
												Message msg = Message.obtain();
												msg.what = 2;
												handler.sendMessage(msg);
											} catch (JSONException e) {
												e.printStackTrace();
												postOrder = true;
											}
										}
									}.start();
								} else {
									Toast.makeText(getApplicationContext(),
											"请选择支付方式", Toast.LENGTH_SHORT)
											.show();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"请选择收货地址", Toast.LENGTH_SHORT).show();
								startActivityForResult(new Intent(
										getApplicationContext(),
										DeliveryAddress.class), 0);
							}
						} else {
							if (showToast) {
								Toast.makeText(getApplicationContext(),
										"请勿重复提交", Toast.LENGTH_SHORT).show();
								showToast = false;
							}
						}
					}
				});
	}

	/**
	 * Loads payment methods into PaymentList as guid/name maps for the SimpleAdapter, then sends 7
	 * so paymentDialog attaches the chooser; on a parse failure no message is sent and the payment
	 * row gets no listener.
	 */
	public void getPayment() {
		new Thread() {
			public void run() {
				try {
					StringBuffer result = httpget.getArray("/api/payment/");
					JSONObject json = new JSONObject(result.toString());
					JSONArray payList = json.getJSONArray("PaymentList");
					PaymentList = new ArrayList<Map<String, String>>();
					HashMap<String, String> map;
					for (int i = 0; i < payList.length(); i++) {
						map = new HashMap<String, String>();
						map.put("guid", payList.getJSONObject(i).getString(
								"Guid"));
						map.put("name", payList.getJSONObject(i)
								.getString("NAME"));
						PaymentList.add(map);
					}
					Message msg = Message.obtain();
					msg.what = 7;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Makes the payment row open a list dialog of PaymentList; the tapped row's guid and name
	 * views become PaymentGuid and PaymentName, and the name replaces text2, which lets commit
	 * proceed. With an empty list the tap does nothing.
	 */
	public void paymentDialog() {
		((RelativeLayout) findViewById(R.id.relativeLayout4))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (PaymentList.size() > 0) {
							final Dialog dialog = new Dialog(ConfirmOrder.this,
									R.style.MyDialog);
							View view = LayoutInflater
									.from(getBaseContext()).inflate(
											R.layout.dialog, null);

							ListView lv = (ListView) view
									.findViewById(R.id.listview);
							SimpleAdapter adapter = new SimpleAdapter(
									getBaseContext(), PaymentList,
									R.layout.list_item1, new String[] { "guid",
											"name" }, new int[] { R.id.guid,
											R.id.name });
							lv.setAdapter(adapter);

							dialog.setContentView(view);
							dialog.show();
							lv.setOnItemClickListener(new OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									dialog.dismiss();
									PaymentName = ((TextView) view
											.findViewById(R.id.name)).getText()
											.toString();
									PaymentGuid = ((TextView) view
											.findViewById(R.id.guid)).getText()
											.toString();
									((TextView) findViewById(R.id.text2))
											.setText(PaymentName);
								}

							});
						}
					}

				});
	}

	/**
	 * Shows DispatchList in a dialog; the tapped label's prefix selects which fee becomes postfee,
	 * and the total is rebuilt from totalfee plus that fee only, e.g. subtotal 25.0 and express
	 * 8.0 show "￥33.00".
	 */
	public void dispatch() {
		final Dialog dialog = new Dialog(ConfirmOrder.this, R.style.MyDialog);
		View view = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.dialog, null);
		ListView lv = (ListView) view.findViewById(R.id.listview);
		ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.list_item,
				DispatchList);
		lv.setAdapter(adapter);
		dialog.setContentView(view);
		dialog.show();
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				dialog.dismiss();
				// Reads the view with id name from the list_item row layout, so that layout has to
				// contain it.
				String str = ((TextView) arg1.findViewById(R.id.name))
						.getText().toString();
				if (str.startsWith("平邮")) {
					postfee = Post_fee;
				}
				if (str.startsWith("快递")) {
					postfee = Express_fee;
				}
				if (str.startsWith("EMS")) {
					postfee = Ems_fee;
				}
				if (str.startsWith("Sys")) {
					postfee = (double) Sys_fee;
				}
				((TextView) findViewById(R.id.text1)).setText(str);
				((TextView) findViewById(R.id.total)).setText("￥"
						+ new DecimalFormat("0.00")
								.format((totalfee + postfee)));
			}
		});
	}

	/**
	 * Builds the order JSON from the values now on screen, adds this product's cart entries with
	 * BuyNumber set to the requested quantity, posts it as the model form field and reports the
	 * return string as code 3; a JSON failure reports 3 with an empty string so submit is
	 * re-armed.
	 */
	public void postData() {
		new Thread() {
			public void run() {
				JSONObject Param = new JSONObject();
				JSONArray ProductList = new JSONArray();
				try {
					Param.put("Address",
							((TextView) findViewById(R.id.textView3))
									.getText());
					Param.put(
							"ClientToSellerMsg",
							((EditText) findViewById(R.id.editText)).getText());
					Param.put("DispatchPrice", "0");
					Param.put("Email", "");
					Param.put("MemLoginID", PreferenceManager
							.getDefaultSharedPreferences(
									getApplicationContext()).getString(
									"username", ""));
					Param.put("Mobile",
							((TextView) findViewById(R.id.textView2))
									.getText());
					Param.put("Name",
							((TextView) findViewById(R.id.textView1))
									.getText());
					Param.put("OrderNumber", OrderNumber);
					Param.put("OutOfStockOperate", "");
					Param.put("PaymentGuid", PaymentGuid);
					Param.put("PostType", "2");
					Param.put("Postalcode", "");
					// Product, payable and order price all take the displayed total without its
					// currency sign, so they include any chosen shipping fee.
					Param.put(
							"ProductPrice",
							((TextView) findViewById(R.id.total)).getText()
									.toString().substring(1));
					Param.put("RegionCode", "");
					Param.put(
							"ShouldPayPrice",
							((TextView) findViewById(R.id.total)).getText()
									.toString().substring(1));
					Param.put("Tel", "");
					Param.put(
							"OrderPrice",
							((TextView) findViewById(R.id.total)).getText()
									.toString().substring(1));
					// Cart entries are matched by ProductGuid against the guid extra; if none
					// match, ProductList is sent empty.
					StringBuffer cart = httpget.getArray("/api/shoppingcart/"
							+ PreferenceManager.getDefaultSharedPreferences(
									getApplicationContext()).getString(
									"name", ""));
					JSONObject json = new JSONObject(cart.toString());
					JSONArray array = json.getJSONArray("shoppingCart");
					for (int i = 0; i < array.length(); i++) {
						if (array.getJSONObject(i).getString("ProductGuid")
								.equals(getIntent().getStringExtra("guid"))) {
							// JSONObject.put returns the same object, so the cart entry itself
							// gets the new BuyNumber before being added.
							ProductList.put(array.getJSONObject(i).put("BuyNumber", getIntent().getStringExtra("num")));
						}
					}
					Param.put("ProductList", ProductList);
					StringBuffer result1 = httpget.postArray("/api/order/",
							"model=" + Param.toString());
					Message msg1 = Message.obtain();
					JSONObject json1 = new JSONObject(result1.toString());
					msg1.obj = json1.getString("return");
					msg1.what = 3;
					handler.sendMessage(msg1);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendMessage(Message.obtain(handler, 3, ""));
				}
			}
		}.start();
	}

	/**
	 * Shows a centred password popup for paying from the deposit; cancel returns result 1 and
	 * closes the screen, while OK checks the password on the server and sends its return string as
	 * code 8.
	 */
	public void prePayment() {
		final View pop = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.pre_pay, null);
		final PopupWindow window = new PopupWindow(pop,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);
		window.showAtLocation((View) findViewById(R.id.confirm_order), Gravity.CENTER,
				0, 0);
		((TextView) pop.findViewById(R.id.cancel))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						window.dismiss();
						setResult(1, getIntent());
						finish();
					}
				});
		((TextView) pop.findViewById(R.id.ok))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// toPay blocks a second check while one runs; it is re-armed by an empty
						// password, a parse failure, a wrong password or a low balance.
						if (toPay) {
							password = ((EditText) pop.findViewById(R.id.edit))
									.getText().toString();
							if (!password.equals("")) {
								toPay = false;
								new Thread() {
									public void run() {
										StringBuffer resultpanduan = httpget
												.getArray("/api/checkequalpaypwd/?MemLoginID="
														+ namelogin
														+ "&PayPwd="
														+ Uri.encode(password));
										try {
											JSONObject json3 = new JSONObject(
													resultpanduan.toString());
											Message msg3 = Message.obtain();
											msg3.obj = json3.getString("return");
											msg3.what = 8;
											handler.sendMessage(msg3);

										} catch (JSONException e) {
											e.printStackTrace();
											toPay = true;
										}

									}
								}.start();
							} else {
								Toast.makeText(getApplicationContext(),
										"请输入交易密码", Toast.LENGTH_SHORT).show();
								toPay = true;
							}
						}
					}
				});
	}

	/**
	 * Result 1 carries the address picked in DeliveryAddress: it fills the views, stores its code,
	 * stops getData from overriding it and re-queries fees, which through code 1 rebuilds the
	 * layout. Result 2 reloads the default address, which only makes a request while getCode is
	 * still true.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			((TextView) findViewById(R.id.textView1)).setText(data.getExtras()
					.getString("name"));
			((TextView) findViewById(R.id.textView2)).setText(data.getExtras()
					.getString("mobile"));
			((TextView) findViewById(R.id.textView3)).setText(data.getExtras()
					.getString("address"));
			code = data.getExtras().getString("addresscode");
			getCode = false;
			addressList = 1;
			getData1();
		}
		if (resultCode == 2) {
			getData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets result 1 with the original intent before finishing, matching the back arrow in the
	 * title bar.
	 */
	public void onBackPressed() {
		setResult(1, getIntent());
		finish();
		super.onBackPressed();
	}

	/**
	 * Fetches the shop named by the shopid extra and keeps its Shop object in obj for handler code
	 * 13; on a parse failure no message is sent and the shop name stays unset.
	 */
	void getShopInfo() {
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/shopsinfo/"
						+ shopid);
				try {
					Message msg = Message.obtain();
					JSONObject json = new JSONObject(result.toString());
					obj = json.getJSONObject("Shop");
					msg.what = 13;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
