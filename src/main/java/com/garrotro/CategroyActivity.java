/*
 * Shows a two-pane category browser: top-level categories for the current shop section on the
 * left, their subcategories on the right, plus a search box and the bottom tab bar. Network calls
 * run on plain background threads, which put parsed JSON into fields or message objects and post
 * to the handler, so every view change happens on the main thread. Loading the top list starts the
 * child fetch for row 0. Each row tap sets postion and fetches again, and the handler applies only
 * child replies whose tagged position still matches postion.
 */
package com.garrotro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotro.util.HttpConn;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 分类Activity
public class CategroyActivity extends Activity {
	private ListView category;
	private ListView category_child;
	private EditText companySearchET;
	private CategroyAdapter categroyAdapter;
	private CategroyChildAdapter categroyChildAdapter;
	Intent intent;
	private HttpConn httpget = new HttpConn();
	/**
	 * Index of the selected top-level row. It starts at 0 so the first category's children load
	 * first and match the adapter's default highlight. It is written only on the main thread and
	 * compared with each child reply's arg1.
	 */
	private int postion = 0;
	private JSONArray categoryList = new JSONArray();
	private JSONArray category_childList = new JSONArray();
	/**
	 * Child adapters cached by top-level row index. A row that already has an adapter reuses it
	 * instead of wrapping the newly received array.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, CategroyChildAdapter> map = new HashMap<Integer, CategroyChildAdapter>();
	/**
	 * Runs on the main thread. what 0 updates the cart badge, 1 installs the top-level list, 2
	 * shows a child list, and 3 clears the child pane after a failed child fetch. Messages 2 and 3
	 * carry the requesting position in arg1.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// The badge shows only for a positive count; zero hides it with GONE, so it takes
				// no layout space.
				if (HttpConn.cartNum > 0) {
					((TextView) findViewById(R.id.num)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.num)).setText(HttpConn.cartNum
							+ "");
				} else {
					((TextView) findViewById(R.id.num)).setVisibility(View.GONE);

				}
				break;
			case 1:
				categroyAdapter = new CategroyAdapter(CategroyActivity.this,
						categoryList);
				// Fetches children for the first row, matching postion 0. An empty category array
				// makes getJSONObject(0) throw, so no child fetch starts, but the empty adapter is
				// still attached below.
				try {
					getChildDate(categoryList.getJSONObject(0).getString("code")
							.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				category.setAdapter(categroyAdapter);
				break;
			case 2:
				// Drops stale replies. If the user taps row 2 and then row 5 before row 2's reply
				// arrives, that reply carries arg1 2 while postion is 5, so it is ignored.
				if (msg.arg1 == postion) {
					category_childList = (JSONArray) msg.obj;
					setChildView(postion);
				}
				break;
			case 3:
				// Only a failure for the still-selected row clears the child pane; failures for
				// rows the user has already left change nothing.
				if (msg.arg1 == postion) {
					((ListView) findViewById(R.id.category_child)).setAdapter(null);
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		category = (ListView) this.findViewById(R.id.category);
		companySearchET = (EditText) this.findViewById(R.id.search_key);
		changeEditext();
		// category must be looked up before this, because message 1 calls category.setAdapter.
		// That message is handled on the main thread after onCreate returns.
		getData();
		initLayout();
	}

	// 获得数据
	private void getData() {
		new Thread() {
			public void run() {
				try {
					String mess = HttpConn.mess;
					StringBuffer result = null;
					// Maps the shop section in HttpConn.mess to the shoptype query value: baihuo
					// 1, dianqi 2, jiaju 3, jiancai 4, and main or any other value 0.
					switch (mess) {
					case "baihuo":
						result = httpget
								.getArray1("/api/mobile/categoryshow.ashx?shoptype=1");
						break;
					case "dianqi":
						result = httpget
								.getArray1("/api/mobile/categoryshow.ashx?shoptype=2");
						break;
					case "jiaju":
						result = httpget
								.getArray1("/api/mobile/categoryshow.ashx?shoptype=3");
						break;
					case "jiancai":
						result = httpget
								.getArray1("/api/mobile/categoryshow.ashx?shoptype=4");
						break;
					case "main":
						result = httpget
								.getArray1("/api/mobile/categoryshow.ashx?shoptype=0");
						break;
					default:
						result = httpget
								.getArray1("/api/mobile/categoryshow.ashx?shoptype=0");
						break;
					}

					// The parsed array replaces the field on this worker thread before message 1
					// is posted, so the handler sees the new list. On a parse failure nothing is
					// posted and the left pane stays empty.
					categoryList = new JSONArray(result.toString());
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};

		}.start();

	}

	private void getChildDate(String code) {
		// Captures the selected position when the request starts, so the reply can be checked
		// against postion when it returns.
		final int requested = postion;
		new Thread() {
			public void run() {
				try {
					StringBuffer result = httpget
							.getArray1("/Api/Main/Ashx/main.ashx?CategoryID="
									+ code
									+ "&showCountProduct=10&handle=ProductSubCategory1&_=1433382680996");
					// The child list is read from the ProductSubCategory key of the response
					// object. If that key is missing or the body is not JSON, message 3 is posted
					// instead.
					JSONArray list = new JSONObject(result.toString())
							.getJSONArray("ProductSubCategory");
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = requested;
					msg.obj = list;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 3;
					msg.arg1 = requested;
					handler.sendMessage(msg);
				}
			}
		}.start();

	}

	private void initLayout() {
		// 商品搜索功能
		this.findViewById(R.id.search_img).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent it = new Intent(getApplicationContext(),
								SearchActivity.class);
						it.putExtra("mess", HttpConn.mess);
						startActivity(it);
					}
				});
		category
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// item点击事件
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						try {
							// Order matters here. postion changes before getChildDate, so the new
							// request is tagged with this row and any older replies then fail the
							// position check.
							postion = arg2;
							categroyAdapter.SelectPosition(arg2);
							categroyAdapter.notifyDataSetChanged();
							getChildDate(categoryList.getJSONObject(arg2)
									.getString("code").toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		this.findViewById(R.id.fenleiImg).setBackgroundResource(
				R.drawable.fenlei_on);
		((TextView) this.findViewById(R.id.fenleiTv)).setTextColor(getResources().getColor(R.color.lightred2));
		this.findViewById(R.id.zhuyeRl).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The home tab returns to the landing screen of the current shop section,
						// and falls back to MainActivity for main or any unknown value.
						if (HttpConn.mess.equals("baihuo")) {
							intent = new Intent(getApplicationContext(),
									BaihuoActivity.class);
						} else if (HttpConn.mess.equals("jiaju")) {
							intent = new Intent(getApplicationContext(),
									JiajuActivity.class);
						} else if (HttpConn.mess.equals("jiancai")) {
							intent = new Intent(getApplicationContext(),
									JiancaiActivity.class);
						} else if (HttpConn.mess.equals("dianqi")) {
							intent = new Intent(getApplicationContext(),
									DianqiActivity.class);
						} else {
							intent = new Intent(getApplicationContext(),
									MainActivity.class);
						}
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});
		this.findViewById(R.id.faxianRl).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(getApplicationContext(),
								FaXian.class);
						startActivity(it);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});
		getCartNum();
		this.findViewById(R.id.cartRl).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cart and account tabs both check the islogin preference. When it is
						// false, the login screen opens instead, with an empty cart or mall extra.
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getBoolean(
										"islogin", false);
						if (islogin) {
							Intent it = new Intent(getApplicationContext(),
									CartActivity2.class);
							startActivity(it);
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);
						} else {
							Intent it = new Intent(getApplicationContext(),
									UserLogin.class);
							it.putExtra("cart", "");
							startActivity(it);
						}
					}
				});
		this.findViewById(R.id.wodeRl).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getBoolean(
										"islogin", false);
						if (islogin) {
							Intent it = new Intent(getApplicationContext(),
									UserInfoCenter.class);
							startActivity(it);
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);
						} else {
							Intent it = new Intent(getApplicationContext(),
									UserLogin.class);
							it.putExtra("mall", "");
							startActivity(it);
						}
					}
				});
	}

	// 子分类的点击事件
	protected void setChildView(int i) {
		category_child = (ListView) this.findViewById(R.id.category_child);
		// The first reply for row i builds an adapter over the just-received category_childList.
		// Later replies for that row reuse the cached adapter and its first array, while the click
		// listener below reads the latest category_childList.
		if (map.get(i) == null) {
			categroyChildAdapter = new CategroyChildAdapter(
					CategroyActivity.this, category_childList);
			map.put(i, categroyChildAdapter);
		} else {
			categroyChildAdapter = map.get(i);
		}
		category_child.setAdapter(categroyChildAdapter);
		category_child
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						try {
							Intent it = new Intent(getApplicationContext(),
									NewGoodsActivity2.class);
							it.putExtra("type", "9");
							// Opens the product list for the tapped subcategory, passing its Code
							// and Name fields along with the fixed type 9.
							it.putExtra("code",
									category_childList.getJSONObject(arg2)
											.getString("Code").toString());
							it.putExtra(
									"title",
									category_childList.getJSONObject(arg2)
											.getString("Name").toString());
							startActivity(it);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	void getCartNum() {
		new Thread() {
			public void run() {
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// The saved login name, or an empty string when none is stored, becomes the last
				// path segment of the cart request.
				String username = preferences.getString("name", "");
				StringBuffer result = httpget.getArray("/api/shoppingcart/"
						+ username);
				try {
					JSONObject json = new JSONObject(result.toString());
					// The badge count is the number of entries in the shoppingCart array. It is
					// stored in the static HttpConn.cartNum, which the handler reads for message
					// 0.
					HttpConn.cartNum = json.getJSONArray("shoppingCart")
							.length();
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	// 商品搜索功能
	void changeEditext() {
		companySearchET
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						String value = companySearchET.getText().toString()
								.trim();
						boolean flag = false;
						// Fires on the keyboard's search action or on an Enter key event; event
						// can be null for IME actions, hence the check. The trimmed text is sent
						// even when empty, and returning true marks the event as handled.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							Intent it = new Intent(getApplicationContext(),
									SearchActivity.class);
							it.putExtra("mess", HttpConn.mess);
							it.putExtra("searchstr", value);
							startActivity(it);
							flag = true;
						}
						return flag;
					}

				});
	}

}
