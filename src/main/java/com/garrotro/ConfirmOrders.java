/*
 * Confirms a checkout whose products are split by shop. It loads the default delivery address and
 * the payment methods, fetches shipping fees for each shop, and shows the products in a list
 * sectioned by shop with a running total. On commit it creates one order per shop under a shared
 * trade ID, then hands off to offline, web or prepaid-deposit payment. All network calls run on
 * background threads and report back through the numbered message codes of `handler`, which does
 * every UI update. The layout is only wired after the address result arrives (code 1 or 11), and
 * the product list is only built after the fee result (code 6).
 */
package com.garrotro;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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

import com.garrotro.util.CategoryAdapter;
import com.garrotro.util.HttpConn;
import com.garrotro.util.ImplementDao;
import com.garrotro.util.LogUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrders extends ListActivity {
	/**
	 * One `HttpConn` serves every GET and POST in this screen; each call passes only a server
	 * path, never a full address.
	 */
	private HttpConn httpget = new HttpConn();
	private Context context = this;
	private ImplementDao database = new ImplementDao(this);
	/**
	 * Parsed in `initLayout` from the "ProductList" intent extra; each element must carry
	 * ShopName, Name, BuyPrice, BuyNumber, ProductGuid, SpecificationName and OriginalImge, or the
	 * parsing helpers stop early.
	 */
	private JSONArray ProductList;
	private MyAdapter myadapter;
	JSONObject addressObj;
	private String name;
	private String mobile;
	private String address;
	/**
	 * Shared ID for all shop orders of one submit: the first order number with its last two
	 * characters replaced by "00", so "ABC123" becomes "ABC100". It is only regenerated while no
	 * shop has been ordered yet, so a retry keeps it.
	 */
	private String TradeID;
	private String namelogin;
	/**
	 * Address region code sent to the fee endpoint; it stays "001" until `getData` or the address
	 * picker supplies the real code.
	 */
	private String code = "001";
	private String PayPW;
	private String PaymentName;
	private String PaymentGuid;
	private String password;
	/**
	 * Each map has the keys "guid" and "name" to match the `SimpleAdapter` in `paymentDialog`; the
	 * list is null until `getPayment` finishes on its thread.
	 */
	private ArrayList<Map<String, String>> PaymentList;
	/**
	 * Order numbers of the orders created in this screen; an entry is added before posting and
	 * removed again if the post fails, so prepaid payment only charges orders that exist.
	 */
	private ArrayList<String> OrderNumberList = new ArrayList<String>();
	/** 已下单成功的店铺，再次提交时不再下单 */
	private HashSet<String> orderedShops = new HashSet<String>();
	/**
	 * Labels of the fee options for the shop whose fee row was clicked last; rebuilt on each click
	 * before `choose` shows them.
	 */
	private ArrayList<String> listitem = new ArrayList<String>();
	/**
	 * Distinct shop names; after the `HashSet` pass their order follows set iteration, not the
	 * order of the products.
	 */
	private ArrayList<String> shopname = new ArrayList<String>();
	/**
	 * Buyer message per shop, stored when the footer text field changes focus; a shop with no
	 * entry sends null as its message.
	 */
	private HashMap<String, String> msgList = new HashMap<String, String>();
	/**
	 * Each fee map is keyed by shop name and filled in `getFee` from the four fee values in the
	 * server's "WL" object.
	 */
	private HashMap<String, Double> postfeeList = new HashMap<String, Double>();
	private HashMap<String, Double> expressfeeList = new HashMap<String, Double>();
	private HashMap<String, Double> emsfeeList = new HashMap<String, Double>();
	private HashMap<String, Double> Sys_feeList = new HashMap<String, Double>();
	/**
	 * Fee actually charged per shop; `postData` adds it to the goods price, and `choose` or the
	 * adapter overwrite it when the choice changes.
	 */
	private HashMap<String, Double> feeList = new HashMap<String, Double>();
	private int addressList = 0;
	/**
	 * While true, the adapter writes each shop's default fee into `feeList` and recomputes the
	 * total; it is cleared once the user opens a fee chooser and set again after an address
	 * change.
	 */
	private Boolean firstFee = true;
	/**
	 * Guards the commit button against a second submit; it is set back to true only when an order
	 * fails or the prepaid popup is cancelled.
	 */
	private Boolean postOrder = true;
	/**
	 * Guards the prepaid confirm button while a password or balance check is running; each failure
	 * path sets it back to true.
	 */
	private Boolean toPay = true;
	/**
	 * Makes the "don't submit twice" toast appear only once.
	 */
	private Boolean showToast = true;
	/**
	 * Set when the activity restarts so that an address reload only refreshes the text instead of
	 * running `initLayout` again.
	 */
	private Boolean reLoad = false;
	/**
	 * True until an address is picked; after that, code 6 only refreshes the existing sections
	 * instead of adding them again.
	 */
	private Boolean first = true;
	private Boolean postSuccess = true;
	/**
	 * Number of shops ordered successfully; each submit starts it at the count of shops already
	 * ordered, so earlier successes count toward finishing.
	 */
	private int posted;
	/**
	 * Progress dialog created in `initLayout`; the handler codes 0, 3, 4, 5, 6 and 8 dismiss it.
	 */
	private Dialog pBar;
	/**
	 * True only when a real address is shown (from the server or the picker); commit refuses to
	 * post without it.
	 */
	boolean have_moren = false;
	/**
	 * Sections the list by shop; it inflates a new title view for each call instead of reusing
	 * `convertView`.
	 */
	private CategoryAdapter mCategoryAdapter = new CategoryAdapter() {
		@Override
		protected View getTitleView(String title, int index,
				View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.title, null);
			((TextView) view.findViewById(R.id.name)).setText(title);
			return view;
		}
	};

	/**
	 * The address load and the payment load start in parallel; `initLayout` waits for the address
	 * message, so `ProductList` and `pBar` stay null until that message arrives.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_orders);
		PayPW = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("PayPW", "");
		namelogin = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");
		getData();
		getPayment();
	}

	@Override
	protected void onDestroy() {
		// `pBar` is still null if the screen closes before the address message arrives.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Coming back from another screen must not rebuild the layout when the address is reloaded.
	 */
	protected void onRestart() {
		super.onRestart();
		reLoad = true;
	}

	/**
	 * Shows the progress dialog until the fee message (code 6) dismisses it, wires the back, menu,
	 * address and commit controls, then parses the products and starts the fee load.
	 */
	public void initLayout() {
		pBar = new Dialog(ConfirmOrders.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		((LinearLayout) findViewById(R.id.back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Result code 1 is sent on every exit path here, including back presses
						// and a cancelled prepayment.
						setResult(1, getIntent());
						finish();
					}
				});
        //菜单事件
		((LinearLayout) findViewById(R.id.more))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The menu popup offers four targets; each one starts another screen and
						// finishes this one.
						View view = LayoutInflater.from(context).inflate(
								R.layout.window_short, null);
						final PopupWindow window = new PopupWindow(view,
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						window.setBackgroundDrawable(new BitmapDrawable());
						window.setFocusable(true);
						Rect frame = new Rect();
						getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(frame);
						// The vertical offset is 50 dp less 5 px; at density 2 that gives 95 px
						// below the top of the visible frame.
						int offsetX = (int) (50 * getResources()
								.getDisplayMetrics().density - 5);
						int screenWidth = getWindowManager().getDefaultDisplay().getWidth();// 屏幕宽度
						view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						int popWidth = ((LinearLayout)view.findViewById(R.id.linearLayout)).getMeasuredWidth();// pop宽度
						// Centres the popup horizontally: with a 1080 px screen and a 400 px
						// measured popup, x is (1080 - 400) / 2 = 340. The `measure` call above is
						// needed, or the measured width would still be 0.
						window.showAtLocation(
								(View) findViewById(R.id.confirm_orders),
								Gravity.TOP, (screenWidth - popWidth) / 2,
								frame.top + offsetX);

						((LinearLayout) view.findViewById(R.id.menu1))
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										startActivity(new Intent(context,
												MainActivity.class));
										window.dismiss();
										finish();
									}
								});

						((LinearLayout) view.findViewById(R.id.menu2))
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Logged-in users go straight to their account screen;
										// others go to login with a "mall" extra, or with a "cart"
										// extra for the cart item below.
										boolean islogin = PreferenceManager
												.getDefaultSharedPreferences(
														getApplicationContext())
												.getBoolean("islogin", false);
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
										window.dismiss();
										finish();
									}
								});

						((LinearLayout) view.findViewById(R.id.menu3))
								.setOnClickListener(new View.OnClickListener() {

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
										window.dismiss();
										finish();
									}
								});

						((LinearLayout) view.findViewById(R.id.menu4))
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										startActivity(new Intent(context,
												SearchActivity.class));
										window.dismiss();
										finish();
									}
								});
					}
				});

		((RelativeLayout) findViewById(R.id.relativeLayout1))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Request code 0; the picker's answer arrives in `onActivityResult` as
						// result code 1 (an address was chosen) or 2 (reload from the server).
						startActivityForResult(new Intent(
								getApplicationContext(),DeliveryAddress.class), 0);
					}
				});

		// If the products extra fails to parse, no shop names are collected and `getFee` is not
		// started, so the fee message never arrives.
		try {
			ProductList = new JSONArray(getIntent().getStringExtra(
					"ProductList"));
			for (int i = 0; i < ProductList.length(); i++) {
				shopname.add(ProductList.getJSONObject(i).getString("ShopName"));
			}
			// Removes duplicate shops so that each shop gets one section and one order: [A, B, A]
			// becomes two entries.
			HashSet<String> hs = new HashSet<String>(shopname);
			shopname.clear();
			shopname.addAll(hs);
			getFee();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		((Button) findViewById(R.id.commit))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The payment text still showing the "please choose" placeholder means no
						// payment method has been picked, because `paymentDialog` replaces that
						// text.
						if (!((TextView)findViewById(R.id.text2)).getText().toString().equals("请选择")) {
							if (postOrder) {
								if (have_moren) {
									postOrder = false;
									// Shops ordered in an earlier, partly failed submit already
									// count toward the total.
									posted = orderedShops.size();
									pBar.show();
									new Thread() {
										public void run() {
											try {
												// A new trade ID is only fetched on the first
												// attempt, so all orders of a retried submit share
												// the original ID.
												if (orderedShops.isEmpty()) {
													String number = new JSONObject(
															httpget.getArray(
																	"/api/getorderno")
																	.toString())
															.getString("OrderNumber");
													TradeID = number.substring(0,
															number.length() - 2)
															+ "00";
												}
												// Shops that already have an order are skipped, so a
												// retry only posts the shops that failed.
												for (int i = 0; i < shopname
														.size(); i++) {
													if (orderedShops.contains(shopname.get(i))) {
														continue;
													}
													// Each shop gets its own order number from the
													// server, separate from the trade ID.
													String OrderNumber = new JSONObject(
															httpget.getArray(
																	"/api/getorderno")
																	.toString())
															.getString("OrderNumber");
													// The number is recorded before posting; `postData`
													// removes it again when the server does not answer
													// "201".
													OrderNumberList
															.add(OrderNumber);
													postData(
															OrderNumber,
															TradeID,
															msgList.get(shopname
																	.get(i)),
															getOrderName(shopname
																	.get(i)),
															shopname.get(i));
													// Code 0 dismisses the progress dialog after each
													// shop; `postData` has already sent its own code 2
													// result.
													Message msg = Message
															.obtain();
													msg.what = 0;
													handler.sendMessage(msg);
												}
											} catch (JSONException e) {
												e.printStackTrace();
												// An empty object is treated by code 2 as a failed
												// order, which re-enables submitting; code 0 then
												// closes the progress dialog.
												handler.sendMessage(Message.obtain(handler, 2, ""));
												handler.sendEmptyMessage(0);
											} 
										};
									}.start();
								} else {
									Toast.makeText(getApplicationContext(),
											"请选择收货地址", Toast.LENGTH_SHORT).show();
									startActivityForResult(new Intent(
											getApplicationContext(),
											DeliveryAddress.class), 0);
								}
							}
							else if(showToast){
								// After the first warning, further taps while a submit is running
								// do nothing.
								Toast.makeText(getApplicationContext(),
										"请勿重复提交", Toast.LENGTH_SHORT).show();
									showToast = false;
							}	
						}
						else{
								Toast.makeText(getApplicationContext(),
											"请选择支付方式", Toast.LENGTH_SHORT).show();
							}
						
					}
				});
	}

	public void getPayment() {
		new Thread() {
			public void run() {
				try {
					// Expects a "PaymentList" array of objects with Guid and NAME; on a JSON error
					// no message is sent and the payment row gets no click listener.
					StringBuffer result = httpget
							.getArray("/api/payment/");
					JSONArray array = new JSONObject(result.toString())
							.getJSONArray("PaymentList");
					PaymentList = new ArrayList<Map<String, String>>();
					for (int i = 0; i < array.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("guid", array.getJSONObject(i).getString(
								"Guid"));
						map.put("name", array.getJSONObject(i).getString(
								"NAME"));
						PaymentList.add(map);
					}
					// Code 7 makes the main thread wire the payment chooser once the list exists.
					Message msg = Message.obtain();
					msg.what = 7;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Installs the payment row's click handler; the dialog opens only when at least one method was
	 * loaded.
	 */
	public void paymentDialog() {
		((RelativeLayout) findViewById(R.id.relativeLayout4))
				.setOnClickListener(new View.OnClickListener() {
                    @Override
					public void onClick(View v) {
						LogUtils.log("PaymentList.size():  " + PaymentList.size());
						if (PaymentList.size() > 0) {
							final Dialog dialog = new Dialog(ConfirmOrders.this,
									R.style.MyDialog);
							View view = LayoutInflater.from(getBaseContext())
									.inflate(R.layout.dialog, null);
							ListView listview = (ListView) view
									.findViewById(R.id.listview);
							SimpleAdapter adapter = new SimpleAdapter(
									getBaseContext(), PaymentList,
									R.layout.list_item1, new String[] { "guid",
											"name" }, new int[] { R.id.guid,
											R.id.name });
							listview.setAdapter(adapter);
							dialog.setContentView(view);
							dialog.show();
							listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View view, int arg2, long arg3) {
									dialog.dismiss();
									// The choice is read back from the clicked row's name and
									// hidden guid views, which the `SimpleAdapter` filled from the
									// same map.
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
	 * The fee work runs on an inner thread started by an outer one. The inner loop handles each
	 * shop in turn and finishes with code 6, or stops with code 0 on the first shop whose reply
	 * fails to parse.
	 */
	public void getFee() {
		new Thread() {
			public void run() {
				new Thread() {
					public void run() {
						for (int i = 0; i < shopname.size(); i++) {
							List<Map<String, Object>> itemlist = getChildName(shopname
									.get(i));
							// Builds "guid,count" pairs joined by "|": items g1 ×2 and g2 ×1 give
							// "g1,2|g2,1", with no trailing separator.
							String proguidlist = "";
							for (int j = 0; j < itemlist.size(); j++) {
								String proguid = itemlist.get(j).get("proguid")
										+ "";
								String buynum = itemlist.get(j).get("buynum")
										+ "";
								if (j < itemlist.size() - 1) {
									proguidlist = proguidlist + proguid + ","
											+ buynum + "|";
								} else {
									proguidlist = proguidlist + proguid + ","
											+ buynum;
								}
							}
							// The query also appends the "num" intent extra after a comma, the
							// address region `code`, and the intent's "total" as money (0 if
							// absent).
							StringBuffer result = httpget
									.getArray1("/api/Appshopfeetemplate.ashx?"
											+ "productguid="
											+ proguidlist
											+ ","
											+ getIntent().getStringExtra("num")
											+ "&code="
											+ code
											+ "&money="
											+ getIntent().getDoubleExtra("total",
													0));
							// Every reply must contain the WL object with Surface, Express, Ems
							// and Sys fees; if any one is missing, the whole shop fails.
							try {
								Double Post_fee = new JSONObject(result
										.toString()).getJSONObject("WL")
										.getDouble("Surface");
								Double Express_fee = new JSONObject(result
										.toString()).getJSONObject("WL")
										.getDouble("Express");
								Double Ems_fee = new JSONObject(result
										.toString()).getJSONObject("WL")
										.getDouble("Ems");
								Double Sys_fee = new JSONObject(result
										.toString()).getJSONObject("WL")
										.getDouble("Sys");
								// Stores all four fees under the shop name; `MyAdapter` later uses
								// them to choose the label and the options for that shop.
								postfeeList.put(shopname.get(i), Post_fee);
								expressfeeList
										.put(shopname.get(i), Express_fee);
								emsfeeList.put(shopname.get(i), Ems_fee);
								Sys_feeList.put(shopname.get(i), Sys_fee);
								// 未显示的店铺也按默认邮费（平台邮费或平邮）下单
								feeList.put(shopname.get(i), Sys_fee != 0 ? Sys_fee : Post_fee);
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(0);
								return;
							}
						}
						Message msg = Message.obtain();
						msg.what = 6;
						handler.sendMessage(msg);
					};
				}.start();
			};
		}.start();
	}

	/**
	 * Collects this shop's product objects from `ProductList` into the array that is posted as the
	 * order's product list; it returns an empty array when nothing matches, and a partial one on a
	 * JSON error.
	 */
	public JSONArray getOrderName(String shopname) {
		JSONArray array = new JSONArray();
		try {
			for (int i = 0; i < ProductList.length(); i++) {
				if (shopname.equals(ProductList.getJSONObject(i).getString(
						"ShopName"))) {
					array.put(ProductList.getJSONObject(i));
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return array;
	}

	/**
	 * Builds one display map per product of this shop for `MyAdapter`; on a JSON error it returns
	 * the items gathered so far.
	 */
	public List<Map<String, Object>> getChildName(String shopname) {
		List<Map<String, Object>> subname = new ArrayList<Map<String, Object>>();
		try {
			for (int i = 0; i < ProductList.length(); i++) {
				if (shopname.equals(ProductList.getJSONObject(i).getString(
						"ShopName"))) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", ProductList.getJSONObject(i).getString(
							"Name"));
					// Prices are shown with two decimals, so 12.5 becomes "12.50".
					map.put("price", new DecimalFormat("0.00")
							.format(ProductList.getJSONObject(i).getDouble(
									"BuyPrice")));
					map.put("buynum", ProductList.getJSONObject(i).getString(
							"BuyNumber"));
					map.put("proguid", ProductList.getJSONObject(i).getString(
							"ProductGuid"));
					map.put("spec", ProductList.getJSONObject(i).getString(
							"SpecificationName"));
					map.put("image", ProductList.getJSONObject(i).getString(
							"OriginalImge"));
					subname.add(map);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return subname;
	}

	/**
	 * Shows the fee options of one shop and applies the pick. The displayed total (without its
	 * leading currency sign) minus the old fee plus the new fee becomes the new total: ￥110.00
	 * with an old fee of 10.00 and a pick of "快递￥ 15.00" gives 115.00, because the number parsers
	 * ignore the space after the sign.
	 */
	public void choose(final View convertView, final String price1, 
			final String shopName) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.list_menu, null);
		final PopupWindow window = new PopupWindow(view, 
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);
		window.showAtLocation((View) findViewById(R.id.confirm_orders), Gravity.CENTER, 0, 0);
		
		ListView listview = (ListView) view.findViewById(R.id.listview);
		// Reads the field `listitem` at the moment the popup opens; the click handler rebuilds it
		// just before calling here.
		ListAdapter adapter = new ArrayAdapter<String>(ConfirmOrders.this,
				R.layout.list_item, listitem);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
					window.dismiss();
					String text = ((TextView)view.findViewById(R.id.name)).getText().toString();
					Float oldfee = Float.parseFloat(((TextView) findViewById(R.id.total))
							.getText().toString().substring(1));
					Float newfee = (oldfee - Float.parseFloat(price1))
							+ Float.parseFloat(text.split("￥")[1]);
					// The pick is also stored in `feeList`, so `postData` charges the fee the user
					// chose.
					feeList.put(shopName, Double.parseDouble(text
							.split("￥")[1]));
					Log.i("fly", feeList.toString());
					((TextView) convertView.findViewById(R.id.text1)).setText(text);
					((TextView) findViewById(R.id.total))
							.setText("￥"
									+ new DecimalFormat("0.00")
											.format(newfee));
			}
		});
	}

	/**
	 * Loads the addresses of the stored login name. The first address becomes the default and also
	 * replaces the region `code`; an empty list or a bad reply shows placeholder prompts with code
	 * 11, which leaves `have_moren` false.
	 */
	public void getData() {
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/address/"
						+ PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getString("name", ""));
				Message msg = Message.obtain();
				try {
					JSONArray datalist = new JSONObject(result.toString())
							.getJSONArray("AddressList");
					if (datalist.length() > 0) {
						name = datalist.getJSONObject(0).getString("NAME");
						mobile = datalist.getJSONObject(0).getString("Mobile");
						address = datalist.getJSONObject(0).getString(
								"Address");
						code = datalist.getJSONObject(0).getString(
								"AddressCode");
						msg.what = 1;
					} else {
						name = "填写默认收货人";
						mobile = "填写默认电话";
						address = "填写默认收货地址";
						msg.what = 11;
					}
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					name = "填写默认收货人";
					mobile = "填写默认电话";
					address = "填写默认收货地址";
					msg.what = 11;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Runs on the commit thread for one shop. The goods sum is BuyPrice × BuyNumber over the
	 * shop's products, and the chosen fee is added on top: 2 × 12.50 + 1 × 5.00 = 30.00, and a fee
	 * of 8 makes 38.00.
	 */
	public void postData(String OrderNumber, String TradeID,
			String SellerMsg, JSONArray array, String shopName) {
		JSONObject Param = new JSONObject();
		try {
			Double price1 = 0.0;
			for (int j = 0; j < array.length(); j++) {
				price1 = price1
						+ array.getJSONObject(j).getDouble("BuyPrice")
						* array.getJSONObject(j).getDouble("BuyNumber");
			}
			// Requires a `feeList` entry for this shop, which `getFee` writes for every shop whose
			// fee reply parsed.
			Double price2 = price1 + feeList.get(shopName);

			// Name, mobile and address come from the text views on screen, so they match whatever
			// the user last picked.
			Param.put("Address", ((TextView) findViewById(R.id.textView3))
					.getText());
			Param.put("ClientToSellerMsg", SellerMsg);
			Param.put("DispatchPrice", "0");
			Param.put("Email", "");
			Param.put("MemLoginID", PreferenceManager
					.getDefaultSharedPreferences(context).getString(
							"username", ""));
			Param.put("Mobile", ((TextView) findViewById(R.id.textView2))
					.getText());
			Param.put("Name", ((TextView) findViewById(R.id.textView1))
					.getText());
			Param.put("OrderNumber", OrderNumber);
			Param.put("TradeID", TradeID);
			Param.put("OutOfStockOperate", "");
			Param.put("PaymentGuid", PaymentGuid);
			Param.put("PostType", "2");
			Param.put("Postalcode", "");
			Param.put("ProductPrice", new DecimalFormat("0.00")
					.format(price2));
			Param.put("RegionCode", "");
			// The product, payable and order prices are all the same goods-plus-fee value,
			// formatted with two decimals.
			Param.put("ShouldPayPrice", new DecimalFormat("0.00")
					.format(price2));
			Param.put("Tel", "");
			Param.put("OrderPrice", new DecimalFormat("0.00").format(price2));
			Param.put("ProductList", array.toString());
			// The order is sent form-encoded as a "model" field whose value is the JSON text.
			StringBuffer result = httpget.postArray("/api/order/", "model="
					+ Param.toString());

			LogUtils.log("result.toString(): " +result.toString());

			Message msg = Message.obtain();
			msg.obj = new JSONObject(result.toString()).getString("return");
			// "201" marks the shop as ordered so that a later submit skips it; any other reply
			// drops its order number from the list to pay.
			if (msg.obj.equals("201")) {
				orderedShops.add(shopName);
			} else {
				OrderNumberList.remove(OrderNumber);
			}
			msg.what = 2;
			handler.sendMessage(msg);
		} catch (JSONException e1) {
			e1.printStackTrace();
			OrderNumberList.remove(OrderNumber);
			handler.sendMessage(Message.obtain(handler, 2, ""));
		}
	}

	/**
	 * Prepaid-deposit confirmation popup. Cancel leaves the screen with result 1; OK sends the
	 * entered password for checking, and the handler continues with code 8.
	 */
	public void prePayment() {
		final View pop = LayoutInflater.from(context).inflate(R.layout.pre_pay, null);
		final PopupWindow window = new PopupWindow(pop, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);
		window.showAtLocation((View) findViewById(R.id.confirm_orders), Gravity.CENTER, 0, 0);
		((TextView) pop.findViewById(R.id.cancel))
				.setOnClickListener(new View.OnClickListener() {
                    @Override
					public void onClick(View arg0) {
						window.dismiss();
						setResult(1, getIntent());
						postOrder = true;
						finish();
					}
				});
		
		((TextView) pop.findViewById(R.id.ok))
		.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View arg0) {
				if (toPay) {
					password = ((EditText) pop.findViewById(R.id.edit)).getText().toString();
					// An empty password only shows a toast and leaves the button usable.
					if (!password.equals("")) {
						toPay = false;
						pBar.show();
							new Thread() {
		                        @Override
								public void run() {
									// The password is URI-encoded because it travels in the query
									// string.
									StringBuffer resultpanduan = httpget
											.getArray("/api/checkequalpaypwd/?"
													+ "MemLoginID="
													+ namelogin
													+ "&PayPwd=" + Uri.encode(password));
									try {
										Message msg = Message.obtain();
										msg.obj = new JSONObject(
												resultpanduan.toString())
												.getString("return");
										msg.what = 8;
										handler.sendMessage(msg);
									} catch (JSONException e) {
										e.printStackTrace();
										toPay = true;
										handler.sendEmptyMessage(0);
									}
								};
							}.start();
					}
					else {
						Toast.makeText(getApplicationContext(), "请设置交易密码", Toast.LENGTH_SHORT)
								.show();
						toPay = true;
					}
				}
			}
		});
	}

	/**
	 * Created during field setup on the activity's thread, so every branch below runs on the UI
	 * thread and may touch views.
	 */
	Handler handler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Closes the progress dialog after a step finishes or fails.
			case 0:
				pBar.dismiss();
				break;
			// A real address was loaded; the layout is only built the first time, not after a
			// restart.
			case 1:
				have_moren = true;
				((TextView) findViewById(R.id.textView1))
						.setText(name);
				((TextView) findViewById(R.id.textView2))
						.setText(mobile);
				((TextView) findViewById(R.id.textView3))
						.setText(address);
				if (!reLoad) {
					initLayout();
				}
				break;
			case 2:
				// One shop's order result. Payment waits until every shop has succeeded: with
				// three shops and one done earlier, `posted` starts at 1 and the third success
				// reaches 3 and goes on.
				if (msg.obj.equals("201")) {
					// 每个店铺一张订单：全部下单成功后才进入付款
					if (++posted < shopname.size()) {
						break;
					}
					// Offline payment finishes right away on the done screen, without any online
					// step.
					if (PaymentName.equals("线下支付")) {
						postSuccess = true;
						Intent intent = new Intent(getApplicationContext(),
								PayFinished.class);
						intent.putExtra("offpay", "offpay");
						startActivity(intent);
						finish();
					} 
					if (PaymentName.startsWith("支付宝支付")) {
						Intent intent = new Intent(context,WebActivity.class);
						// With one shop the web page pays its single order; with several shops it
						// pays the shared trade ID that groups them.
						if(shopname.size()==1){
							intent.putExtra("order", OrderNumberList.get(0));
						}
						else {
							intent.putExtra("order", TradeID);
						}
						intent.putExtra("flush", "flush");
						// Passes the displayed total without its leading currency sign.
						intent.putExtra("total", ((TextView) findViewById(R.id.total)).getText().toString().substring(1));
						startActivity(intent);
					}
					// Prepaid deposit continues to the password popup through code 3.
					if (PaymentName.startsWith("预存款")) {
						Message msg1 = Message.obtain();
						msg1.what = 3;
						handler.sendMessage(msg1);
					}
				} else {
					// The failure re-enables the commit button; shops that already succeeded stay
					// in `orderedShops`.
					postSuccess = false;
					Toast.makeText(context, "下单失败", Toast.LENGTH_SHORT).show();
					postOrder = true;
				}
				break;
			case 3:
				pBar.dismiss();
				prePayment();
				break;
				
			// Result of paying every order from the deposit: "true" opens the done screen,
			// anything else returns result 1. The screen closes either way.
			case 4:
				pBar.dismiss();
				if (msg.obj.equals("true")) {
					startActivity(new Intent(context,PayFinished.class));
					
				} else {
					Toast.makeText(context, "付款失败", Toast.LENGTH_SHORT).show();
					toPay = true;
					setResult(1, getIntent());
				}
				finish();
				break;
			// The deposit is lower than the displayed total; the user may try again.
			case 5:
				pBar.dismiss();
				Toast.makeText(context, "余额不足", Toast.LENGTH_SHORT).show();
				toPay = true;
				break;
			// Fees are loaded. The first time it adds one section per shop; later it only
			// refreshes. The total is reset to the intent's goods total, and the adapter then adds
			// the fees while `firstFee` is set.
			case 6:
				((RelativeLayout) findViewById(R.id.relativeLayout1))
						.setVisibility(RelativeLayout.VISIBLE);
				if (first) {
					for (int i = 0; i < shopname.size(); i++) {
						myadapter = new MyAdapter(getChildName(shopname
								.get(i)), shopname.get(i));
						mCategoryAdapter.addCategory(
								shopname.get(i), myadapter);
					}
					getListView().setAdapter(mCategoryAdapter);
				} else {
					mCategoryAdapter.notifyDataSetChanged();
				}
				((RelativeLayout) findViewById(R.id.relativeLayout4))
						.setVisibility(RelativeLayout.VISIBLE);
				((RelativeLayout) findViewById(R.id.relativeLayout2))
						.setVisibility(RelativeLayout.VISIBLE);
				((TextView) findViewById(R.id.total))
						.setText("￥"
								+ new DecimalFormat("0.00")
										.format(Float.parseFloat(getIntent().getExtras().get("total").toString())));
				// The list is ready, so the progress shown since `initLayout` can close.
				pBar.dismiss();
				break;
			case 7:
				paymentDialog();
				break;
			// "200" means the payment password is correct; a thread then compares the account's
			// AdvancePayment with the displayed total and sends 5 (not enough) or 9 (pay).
			case 8:
				pBar.dismiss();
				if (msg.obj.toString().equals("200")) {
					new Thread() {
                        @Override
						public void run() {
							StringBuffer result = httpget
									.getArray("/api/account/" + namelogin);
							try {
								Double AdvancePayment = new JSONObject(
										result.toString())
										.getJSONObject("AccoutInfo")
										.getDouble("AdvancePayment");
								// The amount due is the displayed total with its first character,
								// the currency sign, removed.
								Double totalPrice = Double
										.parseDouble(((TextView) findViewById(R.id.total))
												.getText().toString()
												.substring(1));
								if (AdvancePayment < totalPrice) {
									Message message = Message.obtain();
									message.what = 5;
									handler.sendMessage(message);
								} else {
									Message message = Message.obtain();
									message.what = 9;
									handler.sendMessage(message);
								}

							} catch (JSONException e) {
								e.printStackTrace();
								toPay = true;
							}
						}
					}.start();
				} else {
					Toast.makeText(getApplicationContext(),
							"密码错误", Toast.LENGTH_SHORT).show();
					toPay = true;
				}
				break;
			// Pays each recorded order with the deposit.
			case 9:
				new Thread(){
                    @Override
					public void run() {
						// Keeps the first non-"true" answer: for orders o1, o2, o3 where o2 fails,
						// o3 is still requested, but the result stays "false". Code 4 is sent only
						// after the last order, so an empty list sends nothing.
						String paid = "true";
						for (int i = 0; i < OrderNumberList.size(); i++) {
							StringBuffer payresult = httpget
									.getArray("/api/order/BuyAdvancePayment/"
											+ namelogin + "?OrderNumber="
											+ OrderNumberList.get(i)
											+ "&PayPwd="
											+ Uri.encode(password));
							try {
								// 任一订单付款失败，整笔付款即为失败
								if (paid.equals("true")) {
									paid = new JSONObject(payresult.toString())
											.getString("return");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								paid = "false";
							}
							if(i==OrderNumberList.size()-1){
								Message message = Message.obtain();
								message.obj = paid;
								message.what=4;
								handler.sendMessage(message);
							}
						}
					}
				}.start();
				
				break;
			// No usable address: shows the placeholder prompts, and commit will send the user to
			// the address picker.
			case 11:
				have_moren = false;
				((TextView) findViewById(R.id.textView1))
						.setText(name);
				((TextView) findViewById(R.id.textView2))
						.setText(mobile);
				((TextView) findViewById(R.id.textView3))
						.setText(address);
				if (!reLoad) {
					initLayout();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Lists the products of one shop. Only the last row shows the shop footer with the message
	 * field, the shipping label and the fee chooser.
	 */
	class MyAdapter extends BaseAdapter {
		List<Map<String, Object>> childlist;
		String shopName;
		String proguidlist = "";
		/**
		 * Set when all four fees are zero; the fee row click then does nothing.
		 */
		Boolean baoyou = false;

		public MyAdapter(List<Map<String, Object>> childlist, String shopName) {
			super();
			this.childlist = childlist;
			this.shopName = shopName;
		}

		@Override
		public int getCount() {
			return childlist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses the recycled row view when there is one; the footer's visibility and
			// listeners are set again below for every position.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_cart, parent, false);
			}
			final View view = convertView;
			final EditText msgText = (EditText)convertView.findViewById(R.id.edit);
			LinearLayout linear = (LinearLayout) convertView
					.findViewById(R.id.linearLayout1);
			if (position == childlist.size() - 1) {
				linear.setVisibility(LinearLayout.VISIBLE);
				// The message is saved only when focus changes, so text typed while the field
				// keeps focus is not stored yet.
				msgText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
					public void onFocusChange(View arg0, boolean arg1) {
						msgList.put(shopName, msgText
										.getText().toString());

					}
				});
				// All four fees zero means free shipping: the fee is 0 and the chooser arrow is
				// hidden.
				if (postfeeList.get(shopName) == 0
						&& expressfeeList.get(shopName) == 0
						&& emsfeeList.get(shopName) == 0
						&& Sys_feeList.get(shopName) == 0) {
					baoyou = true;
					feeList.put(shopName, 0.0);
					((TextView) convertView.findViewById(R.id.text1))
							.setText("包邮");
					((ImageView) convertView.findViewById(R.id.text11))
							.setVisibility(View.GONE);
					
				} else {
					// A nonzero platform fee is fixed: the row is disabled and the arrow hidden,
					// so no other option can be chosen.
					if (Sys_feeList.get(shopName) != 0) {
						((TextView) convertView.findViewById(R.id.text1))
								.setText("平台邮费￥"
										+ new DecimalFormat("0.00")
												.format(Sys_feeList
														.get(shopName)));
						((RelativeLayout) convertView
								.findViewById(R.id.relativeLayout1))
								.setEnabled(false);
						((ImageView) convertView.findViewById(R.id.text11))
								.setVisibility(View.GONE);
						// While no choice has been made, the total is the intent's goods total
						// plus every fee in `feeList`: goods 100, platform fee 10 for shop A and
						// surface fee 5 for shop B show ￥115.00.
						if (firstFee) {
							feeList.put(shopName, Sys_feeList.get(shopName));
							double totalfee = 0;
							for (double fee : feeList.values()) {
								totalfee += fee;
							}
							((TextView) findViewById(R.id.total))
									.setText("￥"
											+ new DecimalFormat("0.00")
													.format(Float.parseFloat(getIntent().getExtras().get("total").toString()
															)+totalfee));
						}
					} else {
						((TextView) convertView.findViewById(R.id.text1))
								.setText("平邮￥"
										+ new DecimalFormat("0.00")
												.format(postfeeList
														.get(shopName)));
						// Same total update as above, but with the surface fee as this shop's
						// default.
						if (firstFee) {
							feeList.put(shopName, postfeeList.get(shopName));
							double totalfee = 0;
							for (double fee : feeList.values()) {
								totalfee += fee;
								
							}
							((TextView) findViewById(R.id.total))
									.setText("￥"
											+ new DecimalFormat("0.00")
													.format(Float.parseFloat(getIntent().getExtras().get("total").toString()
															)+totalfee));
						}
						((RelativeLayout) convertView
								.findViewById(R.id.relativeLayout1))
								.setOnClickListener(new View.OnClickListener() {
			                        @Override
									public void onClick(View v) {
									// Free-shipping shops offer no options.
									if (baoyou) {

									} else {
										// Builds the option labels for the nonzero fees only; each
										// label keeps its amount after the currency sign so that
										// `choose` can parse it.
										listitem = new ArrayList<String>();
										if (postfeeList.get(shopName) != 0) {
											listitem.add("平邮￥"
													+ new DecimalFormat("0.00")
															.format(postfeeList
																	.get(shopName)));
										}
										if (expressfeeList.get(shopName) != 0) {
											listitem.add("快递￥ "
													+ new DecimalFormat("0.00")
															.format(expressfeeList
																	.get(shopName)));
										}
										if (emsfeeList.get(shopName) != 0) {
											listitem.add("ems￥ "
													+ new DecimalFormat("0.00")
															.format(emsfeeList
																	.get(shopName)));
										}
										if (Sys_feeList.get(shopName) != 0) {
											listitem.add("Sys￥ "
													+ new DecimalFormat("0.00")
															.format(Sys_feeList
																	.get(shopName)));
										}
										// The current fee is the part of the shown label after the
										// currency sign; it is passed so that `choose` can take it
										// out of the total.
										choose(view,((TextView) view.findViewById(R.id.text1)).getText()
														.toString().split("￥")[1],
												shopName);
										// Stops later row redraws from resetting the fee and the
										// total to the defaults.
										firstFee = false;
									}
								}
							});
					}
				}
			} else {
				// Rows other than the last hide the shop footer.
				linear.setVisibility(LinearLayout.GONE);
			}
			
			((CheckBox) (convertView.findViewById(R.id.check)))
					.setVisibility(View.GONE);
			((TextView) convertView.findViewById(R.id.textView1))
					.setText(childlist.get(position).get("name") + "");
			((TextView) convertView.findViewById(R.id.textView2))
					.setText("￥" + childlist.get(position).get("price"));
			((TextView) convertView.findViewById(R.id.textView4))
					.setText(childlist.get(position).get("buynum") + "");
			((TextView) convertView.findViewById(R.id.textView5))
					.setText(childlist.get(position).get("spec").toString()
							.replace(";", " "));
			// Unless the "isdown_img" preference is set, the product image comes from the local
			// image store by its image key; a missing image leaves the view unchanged.
			Boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
			if(!isdown_img){
				Bitmap photo = database.imgQuery("proimage", childlist.get(
						position).get("image")+"");
				ImageView imageview = (ImageView) convertView
						.findViewById(R.id.imageView1);
				if (photo != null) {
					imageview.setImageBitmap(photo);
				}
			}
			return convertView;
		}

	}

	/**
	 * Result code 1 carries a picked address; code 2 asks for a reload from the server.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			name = data.getExtras().getString("name");
			mobile = data.getExtras().getString("mobile");
			address = data.getExtras().getString("address");
			// The shown address changes only when all three fields are non-empty, but the region
			// code below is taken in every case.
			if (name != null && !"".equals(name) && mobile != null
					&& !"".equals(mobile) && address != null
					&& !"".equals(address)) {
				have_moren = true;
				((TextView) findViewById(R.id.textView1))
						.setText(name);
				((TextView) findViewById(R.id.textView2))
						.setText(mobile);
				((TextView) findViewById(R.id.textView3))
						.setText(address);
			}
			// A new region code can change the fees, so they are fetched again with the defaults
			// restored (`firstFee`), and code 6 only refreshes the existing sections.
			code = data.getExtras().getString("addresscode");
			first = false;
			firstFee = true;
			getFee();
		}
		if (resultCode == 2) {
			// Clearing `reLoad` makes the next address message run `initLayout` again.
			reLoad = false;
			getData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Back always reports result 1 to the caller, the same as the back button in the title bar.
	 */
	public void onBackPressed() {
		setResult(1, getIntent());
		finish();
		super.onBackPressed();
	}
}
