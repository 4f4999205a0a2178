/*
 * Shows the signed-in user's shopping cart as an expandable list: one group per shop, with that
 * shop's items as children. onResume wires the buttons and starts getData on a background thread.
 * That thread posts numbered messages to handler, and handler updates the screen on the main
 * thread. dataHolder holds the checked state the screen works from, and viewholder mirrors it onto
 * the views. Message 2 recomputes the total from the checked items. Delete, collect, checkout and
 * the bottom toolbar all read from that checked list.
 */
package com.garrotro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.expandlistview.ChildData;
import com.garrotro.expandlistview.ChildView;
import com.garrotro.expandlistview.DataHolder;
import com.garrotro.expandlistview.GroupData;
import com.garrotro.expandlistview.GroupView;
import com.garrotro.expandlistview.ViewHolder;
import com.garrotro.util.HttpConn;
import com.garrotro.util.ImplementDao;
import com.garrotro.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GroupView and ChildView listener methods are implemented so that a checkbox change updates
 * dataHolder and viewholder together.
 */
public class CartActivity2 extends Activity implements GroupView.OnGroupClickListener, ChildView.OnChildClickListener {
	private HttpConn httpget = new HttpConn();
	private DataHolder dataHolder;
	private ViewHolder viewholder;
	private ExpandableListView listView;
	private ImplementDao database;
	private boolean is_down;
	
	private ArrayList<GroupData> contentData;
	protected ImageLoader imageLoader;
	/** 每张图片由各自的线程放入，故为同步的 Map */
	private Map<String, Bitmap> map;
	private Boolean isconfirm;
	boolean isedit = true;
	
	private TextView zj_tv;
	private Dialog pBar, dialog;
	
	/**
	 * The helpers are built in the constructor, before onCreate. The bitmap map is wrapped as
	 * synchronized because several download threads write to it at once.
	 */
	public CartActivity2() {
		super();
		dataHolder = new DataHolder();
		viewholder = new ViewHolder();
		database = new ImplementDao(this);
		is_down = false;
		imageLoader = ImageLoader.getInstance();
		map = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		isconfirm = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cart2);
		// HttpConn.mess is a static string shared across activities; the toolbar handlers below
		// read it and set it.
		LogUtils.log("HttpConn.mess: "+HttpConn.mess);
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * This method runs again whenever the activity returns to the foreground or the network
	 * dialog's retry button is pressed, so every listener is re-registered and the cart is
	 * reloaded each time.
	 */
	@Override
	protected void onResume() {
		((CheckBox) findViewById(R.id.btn_del)).setChecked(false);
		if (pBar != null) {
			pBar.dismiss();
		}
		// A fresh progress dialog replaces any old one, and the old one is dismissed first so it
		// is not left on screen. handler dismisses this dialog on every message it receives.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		initLayout();
		getNetwork();
		final String name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("name", "");

		// isedit toggles between the two bottom panels crl1 and crl2, and the button label
		// switches between 完成 and 编辑.
		findViewById(R.id.edit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(isedit){
					findViewById(R.id.crl1).setVisibility(View.GONE);
					findViewById(R.id.crl2).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.edit)).setText("完成");
					isedit = false;
				}else{
					findViewById(R.id.crl1).setVisibility(View.VISIBLE);
					findViewById(R.id.crl2).setVisibility(View.GONE);
					((TextView) findViewById(R.id.edit)).setText("编辑");
					isedit = true;
				}			
			}
		});

		findViewById(R.id.shoucang).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// This runs off the main thread because the network calls block. If the user is
				// not logged in, the login screen opens instead.
				new Thread() {
					@Override
					public void run() {
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.getBoolean("islogin", false);
						if (islogin) {
							// 收藏所有选中的商品，只处理最后一次请求的返回结果
							StringBuffer result = new StringBuffer();
							for(int i = 0; i<dataHolder.getCheckedDataList().size();i++){
								// The loop indices are copied into the fields currentGroupIndex
								// and currentChildIndex, and the request URL is built from those
								// fields.
								currentGroupIndex = i;
								for(int j = 0;j<dataHolder.getCheckedDataList().get(i).getData().size();j++){
									currentChildIndex = j;
									result = httpget.getArray(
											"/api/Collect/?productGuid="+dataHolder.getCheckedDataList().get(currentGroupIndex).getData().get(currentChildIndex).getProductGuid()
											+"&sellLoginid="+dataHolder.getCheckedDataList().get(currentGroupIndex).getData().get(currentChildIndex).getShopID()
											+"&shopname="+dataHolder.getCheckedDataList().get(currentGroupIndex).getData().get(currentChildIndex).getShopName()+"&MemLoginID="+name);
								}								
							}
							try {
								JSONObject json = new JSONObject(result.toString());
								Message msg = Message.obtain();
								msg.obj = json.getInt("return");
								msg.what = 7;
								handler.sendMessage(msg);
								
							} catch (JSONException e) {	
								e.printStackTrace();
							}
						} else {
							startActivity(new Intent(CartActivity2.this,UserLogin.class));
						}
					}
				}.start();
			}
		});
		// 删除功能
		findViewById(R.id.shanchu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The total text is "￥0.00" exactly when no item is checked, so this string test
				// stands in for an "anything selected" check.
				if(zj_tv.getText().toString().trim().equals("￥0.00")){
					Toast.makeText(getApplicationContext(), "请选择商品",Toast.LENGTH_SHORT).show();
				}else{
					new Thread() {
						@Override
						public void run() {
							for (int i = 0; i < dataHolder.getCheckedDataList().size(); i++) {
								for (int j = 0; j < dataHolder.getCheckedDataList().get(i).getData().size(); j++) {
									try {
										// One request is sent per checked item. The user name is
										// URL-encoded and the item guid is appended as a path
										// segment. Only after every request returns does message 4
										// reload the screen.
										httpget.getArray7("/api/shoppingcart/"+URLEncoder.encode(name, "utf-8")+"/" + dataHolder.getCheckedDataList().get(i).getData().get(j).getGuid());
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
							}
							Message msg = Message.obtain();
							msg.what = 4;
							handler.sendMessage(msg);
						}
					}.start();
				}				
			}
		});

		zj_tv = (TextView) findViewById(R.id.zj);

		listView = (ExpandableListView) findViewById(R.id.listview_group_list);
		listView.setGroupIndicator(null);
		// Returning true consumes group clicks, so a tap never collapses a group. Message 1
		// expands every group on load.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});

		// The load starts only after zj_tv and listView are assigned, because the messages it
		// posts use both.
		getData();

		// 去结算按钮监听事件
		((Button) findViewById(R.id.btn_select_js)).setOnClickListener(new OnClickListener() {
			String newStr;
			@Override
			public void onClick(View v) {
				isconfirm = true;
				// UPPER_CAMEL_CASE makes Gson write each ChildData field with a capitalised JSON
				// name.
				Gson gson2 = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
				String ProductList = "[";
				for (int i = 0; i < dataHolder.getCheckedDataList().size(); i++) {
					for (int j = 0; j < dataHolder.getCheckedDataList().get(i).getData().size(); j++) {
						String guid = dataHolder.getCheckedDataList().get(i)
								.getData().get(j).getGuid();
						String strJson = gson2.toJson(dataHolder
								.getCheckedDataList().get(i).getData().get(j));
						// Each item's JSON is appended followed by a comma. The trailing comma is
						// removed before the list is sent, so two items give "[{...},{...}]".
						ProductList = ProductList + strJson + ",";
						// 判断购买数量是否超过库存数量
						if (dataHolder.getCheckedDataList().get(i).getData()
								.get(j).getBuyNumber()>Integer.parseInt(dataHolder
								.getCheckedDataList().get(i).getData().get(j)
								.getRepertoryCount())) {
							// A single item whose buy count exceeds its stock count blocks
							// checkout for the whole order.
							isconfirm = false;
						}
					}
				}
				if(zj_tv.getText().toString().trim().equals("￥0.00")){
					Toast.makeText(getApplicationContext(), "请选择商品",Toast.LENGTH_SHORT).show();
				}else{
					if (isconfirm) {
						pBar.show();
						newStr = ProductList.substring(0,
								ProductList.length() - 1)
								+ "]";
						Intent it = new Intent(getApplicationContext(),
								ConfirmOrders.class);
						// All_Price holds the numeric total from the last message 2; "price"
						// carries the formatted string shown on screen.
						it.putExtra("total", All_Price);
						it.putExtra("ProductList", newStr);
						it.putExtra("price", zj_tv.getText().toString().trim());
						LogUtils.log("newStr: " + newStr);
						// Request code 0 is used here. onActivityResult reloads the cart when the
						// result code is 1.
						startActivityForResult(it, 0);
						pBar.dismiss();
					} else {
						Toast.makeText(getApplicationContext(), "有商品库存不足",
								Toast.LENGTH_SHORT).show();
						// When stock is short, a fresh CartActivity2 is started so the cart is
						// reloaded from the server.
						startActivity(new Intent(getApplicationContext(),CartActivity2.class));
						pBar.dismiss();
					}
				}	
			}
		});

		// 全选按钮点击监听事件
		final CheckBox btn_del = (CheckBox) findViewById(R.id.btn_del);

		btn_del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Select-all pushes the new state to both holders. Message 2 then recomputes the
				// total and re-syncs this checkbox.
				if (btn_del.isChecked()) {
					dataHolder.setAllGroupAndChildChecked();
					viewholder.setAllGroupAndChildChecked();
				} else {
					dataHolder.setAllGroupAndChildUnChecked();
					viewholder.setAllGroupAndChildUnChecked();
				}
				Message msg = Message.obtain();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		});
		super.onResume();
	}
	
	/**
	 * With no active network at all, a dialog offers Retry or Settings. Retry re-runs onResume,
	 * and Settings opens the system settings screen and closes the progress dialog. With a network
	 * that is present but not connected, only a toast is shown.
	 */
	private void getNetwork() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			if (!mNetworkInfo.isConnected()) {
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
			}
		} else {              
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(R.layout.dialog_internet);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			Button ok = (Button) dialog.findViewById(R.id.ok);
			ok.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// onResume is called directly so that all setup and the cart load run again
					// after the dialog closes.
					onResume();
				}
			});
			Button no = (Button) dialog.findViewById(R.id.no);
			no.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					pBar.dismiss();
					dialog.dismiss();
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
				}
			});
			dialog.show();
		}
	}

	/**
	 * This method wires the header and bottom toolbar, and highlights the cart tab as the current
	 * one.
	 */
	public void initLayout() {
		findViewById(R.id.btn_tonext).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(getApplicationContext(),
								MainActivity.class);
						startActivity(it);
					}
				});

		((RelativeLayout) findViewById(R.id.relativelayout)).getBackground()
				.setAlpha(150);
		// 底部工具栏
		findViewById(R.id.cartRl).setBackgroundResource(R.drawable.gongjulan_on);
		findViewById(R.id.cartImg).setBackgroundResource(R.drawable.gouwuche_on);
		((TextView) findViewById(R.id.cartTv)).setTextColor(getResources().getColor(R.color.lightred2));
		
		findViewById(R.id.rl_chaoshi).setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// mess is set to "main" before leaving, and the home tab reads this value
						// later.
						HttpConn.mess = "main";
						startActivity(new Intent(getApplicationContext(),
								ChaoShiActivity.class));
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});
		findViewById(R.id.faxianRl).setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HttpConn.mess = "main";
						startActivity(new Intent(getApplicationContext(),
								FaXian.class));
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});

		findViewById(R.id.zhuyeRl).setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it;
						// The home tab goes back to the category screen named in HttpConn.mess:
						// baihuo, jiaju, jiancai or dianqi. Any other value opens MainActivity.
						if (HttpConn.mess.equals("baihuo")) {
							it = new Intent(getApplicationContext(),
									BaihuoActivity.class);
						} else if (HttpConn.mess.equals("jiaju")) {
							it = new Intent(getApplicationContext(),
									JiajuActivity.class);
						} else if (HttpConn.mess.equals("jiancai")) {
							it = new Intent(getApplicationContext(),
									JiancaiActivity.class);
						} else if (HttpConn.mess.equals("dianqi")) {
							it = new Intent(getApplicationContext(),
									DianqiActivity.class);
						} else {
							it = new Intent(getApplicationContext(),
									MainActivity.class);
						}
						startActivity(it);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
					}
				});
		findViewById(R.id.wodeRl).setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext())
								.getBoolean("islogin", false);
						// A logged-in user goes to the user centre. Otherwise the login screen
						// opens with an empty "mall" extra.
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									UserInfoCenter.class));
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);
						} else {
							Intent intent = new Intent(getApplicationContext(),
									UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
					}
				});
	}

	/**
	 * Every worker thread in this class reports through this handler, so all view changes happen
	 * on the main thread. The message codes mean: 1 cart loaded, 2 recompute the total, 3 an image
	 * is ready, 4 reload after delete, 5 cart empty, 6 shop id found, 7 collect result. Any other
	 * code, such as the 0 sent after a parse error, only closes the progress dialog.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// This adapter is created by message 1. Message 3 refreshes it, so it must already exist
		// when an image arrives.
		private ExpandableListAdapter eadter;
		@Override
		public void handleMessage(Message msg) {
			pBar.dismiss();
			switch (msg.what) {
			case 1:

				findViewById(R.id.edit).setVisibility(View.VISIBLE);
				// A new adapter is built on every load, and its constructor clears the checked
				// state and starts the image loads.
				dataHolder.setContentData(contentData);
				eadter = new ExpandableListAdapter(CartActivity2.this);
				listView.setAdapter(eadter);
				for (int i = 0; contentData != null && i < contentData.size(); i++) {
					listView.expandGroup(i);
				}
				break;
			case 2:// 品名和数量栏目
				// The total is the sum of buy count times buy price over the checked items. For
				// example, 2 × 12.5 + 1 × 3 = 28.0, which is shown as "￥28.00".
				All_Price = 0.00;
				int num = 0;
				for (int i = 0; i < dataHolder.getCheckedDataList().size(); i++) {
					for (int j = 0; j < dataHolder.getCheckedDataList().get(i)
							.getData().size(); j++) {
						num++;
						All_Price += dataHolder.getCheckedDataList().get(i)
								.getData().get(j).getBuyNumber()
								* dataHolder.getCheckedDataList().get(i)
										.getData().get(j).getBuyPrice();
					}
				}
				zj_tv.setText("￥" + new DecimalFormat("0.00").format(All_Price));
				if(All_Price!=0.0){
					findViewById(R.id.edit).setVisibility(View.VISIBLE);
				}
				// num counts the checked items. When it equals HttpConn.cartNum, the item count
				// from the first cart request, the select-all box is ticked.
				if (num == HttpConn.cartNum) {
					((CheckBox) findViewById(R.id.btn_del)).setChecked(true);
				} else{					
					((CheckBox) findViewById(R.id.btn_del)).setChecked(false);
				}				
				break;
			case 3:// 下载图片
				// A single refresh redraws the whole list, so children pick up any bitmaps now in
				// map.
				is_down = true;
				eadter.notifyDataSetChanged();
				break;
			case 4:
				// The current instance is finished and a new one started, so the list is rebuilt
				// from the server after the deletions.
				finish();
				startActivity(new Intent(getApplicationContext(),CartActivity2.class));
				break;
			case 5:
				// 购物车无商品
				pBar.dismiss();
				findViewById(R.id.nogoods).setVisibility(View.VISIBLE);
				findViewById(R.id.edit).setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.relativelayout)).setVisibility(View.GONE);
				((ExpandableListView)findViewById(R.id.listview_group_list)).setVisibility(View.GONE);
				// This calls initLayout on the static MainActivity.instance, which must already
				// exist when the cart is empty.
				MainActivity.instance.initLayout();
				break;
			case 6:
				shopId = (String) msg.obj;
				// A shop details screen opens only for a non-empty shop id. The id is also kept in
				// the shopId field.
				if(!"".equals(shopId)&&shopId!=null){
					Intent intent = new Intent(CartActivity2.this,ShopDetails.class);
					intent.putExtra("shopid", shopId);
					startActivity(intent);
				}
					break;
			case 7:
				// Only the return value of the last collect request reaches this case. A value of
				// 202 shows 收藏成功, and any other value shows 已收藏.
				if((Integer)msg.obj == 202){
					Toast toast = Toast.makeText(CartActivity2.this, "收藏成功", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else{
					Toast toast = Toast.makeText(CartActivity2.this, "已收藏", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}				
				break;
			default:
				break;
			}			
			super.handleMessage(msg);
		}
	};
	/**
	 * This field is set only in message 2. Checkout sends it as the "total" extra.
	 */
	private Double All_Price;

	/**
	 * Two cart endpoints are queried for the stored user name. /api/shoppingcart gives the item
	 * count saved in HttpConn.cartNum, and /api/shoppingcart2 gives the shop-grouped list parsed
	 * into GroupData.
	 */
	public void getData() {
		new Thread() {
			@Override
			public void run() {
				String name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getString("name", "");
				StringBuffer result1 = httpget.getArray("/api/shoppingcart/" + name);
				StringBuffer result2 = httpget.getArray("/api/shoppingcart2/" + name);
				// 解析
				try {
					JSONObject json1 = new JSONObject(result1.toString());
					HttpConn.cartNum = json1.getJSONArray("shoppingCart").length();
					JSONObject json2 = new JSONObject(result2.toString());
					// DATA equal to the string "[]" means an empty cart. In that case message 5
					// shows the no-goods view instead of the list.
					if (json2.getString("DATA").equals("[]")) {
						Message msg = Message.obtain();
						msg.what = 5;
						handler.sendMessage(msg);
					} else {
						Gson gsonList = new Gson();
						Type type = new TypeToken<List<GroupData>>() {
						}.getType();
						contentData = new ArrayList<GroupData>();
						// Gson maps the DATA array onto GroupData objects through the TypeToken's
						// generic list type. contentData is then read by the handler and the
						// adapter.
						contentData = gsonList.fromJson(json2.getJSONArray("DATA").toString(), type);
						Message msg = Message.obtain();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					// On a parse failure the list is not filled; the empty message closes the dialog.
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * These four callbacks are used by the group and child views and by this adapter. Each one
	 * updates the data model and the view registry for the same position.
	 */
	@Override
	public void onChildChecked(int groupPosition, int childPosition) {
		dataHolder.setChildChecked(groupPosition, childPosition);
		viewholder.setChildChecked(groupPosition, childPosition);
	}

	@Override
	public void onChildUnChecked(int groupPosition, int childPosition) {
		dataHolder.setChildUnChecked(groupPosition, childPosition);
		viewholder.setChildUnChecked(groupPosition, childPosition);
	}

	@Override
	public void onGroupChecked(int groupPosition) {
		dataHolder.setGroupChecked(groupPosition);
		viewholder.setGroupChecked(groupPosition);
	}

	@Override
	public void onGroupUnChecked(int groupPosition) {
		dataHolder.setGroupUnChecked(groupPosition);
		viewholder.setGroupUnChecked(groupPosition);
	}

	/**
	 * The adapter reads groups and children from dataHolder. It sends checkbox, quantity and image
	 * changes back through the activity callbacks and through handler message 2 or 3.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {
		private Activity activity;
		public ExpandableListAdapter(Activity activity) {
			this.activity = activity;
			// This runs when message 1 builds the adapter, so each load starts with nothing
			// checked and with the image loads running.
			ALLnoselect();
		}

		public void ALLnoselect(){
			// Each checked item is unchecked through onChildUnChecked, which clears dataHolder and
			// viewholder together.
			for (int i = 0; i < dataHolder.getCheckedDataList().size(); i++) {
				for(int j =0; j<dataHolder.getCheckedDataList().get(i).getData().size();j++){
					((CartActivity2)activity).onChildUnChecked(i, j);
				}	
			}
			for (int i = 0; i < contentData.size(); i++) {
				for(int j =0; j<contentData.get(i).getData().size();j++){  
					// The +"" turns a null image path into the string "null", so the path passed
					// on is never null.
					addbm(contentData.get(i).getData().get(j).getOriginalImge()+""); // 下载Icon
				}	
			}
		}
		/**
		 * The local "proimage" table is tried first. A stored bitmap goes straight into map, and a
		 * missing one starts a download.
		 */
		private void addbm(final String url) {
			new Thread() {
				@Override
				public void run() {
					Bitmap photo = database.imgQuery("proimage", url);
					if (photo != null) {
						map.put(url, photo);
						Message message = Message.obtain();
						message.what = 3;
						handler.sendMessage(message);
					} else {
						bmdown(url);
					}
				}

			}.start();
		}
		
		private void bmdown(final String path) {
			new Thread() {
				@Override
				public void run() {
					// The downloaded image is scaled to a fixed 150×150. For example, a 300×600
					// image gets scale factors 0.5 and 0.25.
					Bitmap temp = httpget.getImage(path);					
					if (temp != null) {
						float width = temp.getWidth();
						float height = temp.getHeight();
						Matrix matrix = new Matrix();
						float scaleWidth = 150 / width;
						float scaleHeight = 150 / height;
						matrix.postScale(scaleWidth, scaleHeight);
						Bitmap lphoto = Bitmap.createBitmap(temp, 0, 0, (int) width, (int) height, matrix, true);
						map.put(path, lphoto);
						Message message = Message.obtain();
						message.what = 3;
						handler.sendMessage(message);
						// The scaled bitmap is stored in the local table after the refresh message
						// is sent, so later loads find it there without downloading.
						database.imgInsert("proimage", path, lphoto);
					}
				}

			}.start();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return dataHolder.getGroupData(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return dataHolder.getGroupCount();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return dataHolder.getChildData(groupPosition, childPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return dataHolder.getChildCount(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Ids are the positions themselves, as returned by getGroupId and getChildId.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A new GroupView is made on every call, and convertView is not reused. It is then
			// registered in viewholder under its position.
			GroupView groupView=new GroupView((CartActivity2)activity,getBaseContext());
			groupView.setGroupPosition(groupPosition);
			
			GroupData groupData=(GroupData) getGroup(groupPosition);
			groupView.getSelectGroup().setChecked(groupData.isGroupSelected());
			groupView.getGroupName().setText(groupData.getShop());
			viewholder.setGroupView(groupPosition, groupView);
			groupView.getSelectGroup().setOnClickListener(new OnClickListener(){  
				@Override
				public void onClick(View v){
					// The group checkbox toggles from the state in dataHolder, not from the
					// checkbox widget's own state.
					if(dataHolder.isGroupSelected(groupPosition))					
					{
						((CartActivity2)activity).onGroupUnChecked(groupPosition);
					}
					else
					{
						((CartActivity2)activity).onGroupChecked(groupPosition);	
					}                 
					Message msg = Message.obtain();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			});
			groupView.getRl().setOnClickListener(new OnClickListener(){  
				@Override
				public void onClick(View arg0) {
					LogUtils.log("getRl OnClickListener...");
					// The group's shop id is sent as the MemLoginID lookup key. Message 6 then
					// opens that shop's page.
					getShopId(contentData.get(groupPosition).getShopID());
				}			
			});
			return groupView;
		}
		
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
						ImageHolder holder ; 
			// Child views are recycled: the ChildView is kept in an ImageHolder tag, and every
			// field is set again below.
			if (convertView == null) {  
				holder = new ImageHolder();
				ChildView childView = new ChildView((CartActivity2)activity, getBaseContext());
				holder.childView = childView;
				convertView = childView;
				convertView.setTag(holder); // 绑定ViewHolder对象
			} else {
				// 取出ViewHolder对象
				holder = (ImageHolder) convertView.getTag();
			}
			final ChildView childView = holder.childView;
			childView.setGroupPosition(groupPosition);
			childView.setChildPosition(childPosition);
			final ChildData childData=(ChildData) getChild(groupPosition, childPosition);
			childView.getSelectChild().setChecked(childData.isChildSelected());
			childView.getChildName().setText(childData.getName());	
			childView.getNumber().setText(childData.getBuyNumber()+"");		
			
			childView.getCount().setText("数量："+childData.getBuyNumber());

			// The minus button always starts with its disabled icon here, whatever the current
			// count is. It is switched to the active icon only after a plus tap.
			childView.getJian().setBackgroundResource(R.drawable.no_minus);
			childView.getBuyPrice().setText("￥"+ new DecimalFormat("0.00").format(childData.getBuyPrice()));
			childView.getMarketPrice().setText("￥"+ new DecimalFormat("0.00").format(childData.getMarketPrice()));
			childView.getS_N().setText(childData.getSpecificationName().replace(";", " "));
			boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
									.getBoolean("isdown_img", false);
			// Pictures are shown only when the isdown_img preference is false. The bitmap comes
			// from map by the item's image path and stays null until that image has loaded.
			if(!isdown_img){
				childView.getChildImage().setImageBitmap(map.get(childData.getOriginalImge()));
			}
			childView.getChildImage().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent it = new Intent(getApplicationContext(),
							ProductDetails.class);
					it.putExtra("guid", contentData.get(groupPosition)
							.getData().get(childPosition).getProductGuid());
					startActivity(it);
				}
			});
			childView.getAdd().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = Integer.parseInt(childData.getBuyNumber()+"");
					// The stock count is stored as a string and parsed on each tap. The buy count
					// can rise only while it is below that stock.
					int j = Integer.parseInt(contentData.get(groupPosition).getData().get(childPosition).getRepertoryCount());
					if (i < j) {
						// 修改加减数量
						childData.setBuyNumber(i+1);
						childView.getNumber().setText((i + 1)+"");					
						childView.getCount().setText("数量："+(i+1));
						
						Message msg = Message.obtain();
						msg.what = 2;
						handler.sendMessage(msg);
						childView.getJian().setBackgroundResource(R.drawable.minus_click);
						// When the new count reaches the stock, the plus icon is greyed out. For
						// example, with stock 3 and count 2, a tap makes the count 3 and disables
						// plus.
						if (i == j - 1) {
							childView.getAdd().setBackgroundResource(R.drawable.no_plus);
						}
					} else {
						Toast.makeText(getApplicationContext(), "最多只能购买" + i+"件", Toast.LENGTH_SHORT).show();
						childView.getAdd().setBackgroundResource(R.drawable.no_plus);
					}
				}
			});
			childView.getJian().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current count is read from the number TextView, not from childData. The
					// two are kept equal by the plus and minus handlers.
					int i = Integer.parseInt(childView.getNumber().getText().toString());
					if(i > 1){		
						childData.setBuyNumber(i-1);
						childView.getNumber().setText((i - 1)+"");
						childView.getCount().setText("数量："+(i-1));
						Message msg = Message.obtain();
						msg.what = 2;
						handler.sendMessage(msg);
						// When the count drops from 2 to 1, the minus icon is greyed out, since 1
						// is the lowest allowed count.
						if(i==2){
							childView.getJian().setBackgroundResource(R.drawable.no_minus);
						}
						childView.getAdd().setBackgroundResource(R.drawable.plus_click);
					}else{
						childView.getJian().setBackgroundResource(R.drawable.no_minus);
					}
				}
			});
			viewholder.setChildView(groupPosition, childPosition, childView);
			childView.getSelectChild().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Message 2 is sent before the toggle, but handler runs it only after this
					// click returns on the main thread. So the recomputed total already includes
					// the toggle.
					Message msg = Message.obtain();
					msg.what = 2;
					handler.sendMessage(msg);
					if (dataHolder.isChildSelected(groupPosition, childPosition)) {
						((CartActivity2)activity).onChildUnChecked(groupPosition, childPosition);
					}else{	
						((CartActivity2)activity).onChildChecked(groupPosition, childPosition);
					}
				}
			});
			return childView;
		}		
		class ImageHolder {
			ChildView childView;
		}
	}

	/**
	 * These fields are written by the collect thread as it walks the checked items.
	 */
	int currentGroupIndex;
	int currentChildIndex;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// A result code of 1 from ConfirmOrders restarts this screen so the cart is fetched again.
		if(resultCode==1){
			finish();
			startActivity(new Intent(getApplicationContext(),CartActivity2.class));
		}			
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	String shopId;
	
	/**
	 * The argument is a login id, even though the parameter is named shopname. The ShopID found
	 * for it is posted as message 6; on a parse error nothing is posted.
	 */
	void getShopId(final String shopname){
		new Thread() {
			@Override
			public void run() {
				StringBuffer result = httpget.getArray("/api/getshopinfobymemloginid/?MemLoginID="+shopname);
				try {
					JSONObject json = new JSONObject(result.toString());
					JSONObject json2 = json.getJSONObject("Shop");
					Message msg = Message.obtain();
					msg.what = 6;
					msg.obj = json2.getString("ShopID");
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}.start();	
	}
}
