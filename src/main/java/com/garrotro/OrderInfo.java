/*
 * Shows one order fetched from the server by the "ordernum" intent extra and offers the actions
 * its status allows: cancel, pay, refund, return, confirm receipt, review or delete. addData loads
 * the order on a worker thread, stores the "Orderinfo" object and its product array in fields, and
 * posts message 1. The handler then builds the screen through initLayout on the main thread. Every
 * later network action also runs on its own thread and reports back through a handler message
 * code, so the handler's switch is where results reach the UI. Prepaid payment is a chain of
 * messages: password check (9), balance check (6 or 7), then payment (3).
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;
import com.garrotro.util.ImplementDao;
import com.garrotro.util.LogUtils;
import com.garrotro.util.NoScrollListView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情页面
 */
public class OrderInfo extends Activity {
	/**
	 * Shared client used by every background request in this class.
	 */
	private HttpConn httpget = new HttpConn();
	/**
	 * The "Orderinfo" object parsed in addData. It is null until message 1 arrives, and initLayout
	 * and the click handlers read it after that.
	 */
	private JSONObject jsonObject;
	/**
	 * Items of the order. The adapter, the row click and the image loaders all index it by list
	 * position.
	 */
	private JSONArray ProductList;
	private MyAdapter adapter;
	/**
	 * Local image cache. addbm reads it and bmdown writes to it, both under the "proimage" table.
	 */
	private ImplementDao database= new ImplementDao(this);
	/**
	 * Progress dialog shown while the order loads. It is dismissed by handler case 1, on a parse
	 * failure, or in onDestroy.
	 */
	private Dialog pBar;
	private String PayPW;
	/**
	 * Login id from preferences. It is sent as the member id in the delete, password-check,
	 * account and payment requests.
	 */
	private String name;
	/**
	 * Prepaid password typed in prePayment. It is kept so that handler case 7 can send it again
	 * with the payment request.
	 */
	private String password;
	/**
	 * Sum of ShopPrice × BuyNumber over all items, built in addData. initLayout subtracts it from
	 * the order's ProductPrice to show freight. Example: items 10.00×2 and 5.50×1 give 25.50; an
	 * order ProductPrice of 30.00 then shows freight 4.50.
	 */
	private Double ProductPrice = 0.00D;
	/**
	 * Blocks a second prepaid submission. It is cleared when a request starts and set back to true
	 * on a wrong password (case 9) or low balance (case 6).
	 */
	private Boolean toPay= true;
	/**
	 * Copied from the order's "Guid" in initLayout. The cancel request and ConfirmGoods use it.
	 */
	private String guid;
	/**
	 * Copied from the order in initLayout. The delete, Alipay, confirm-receipt and prepaid payment
	 * requests use it.
	 */
	private String OrderNumber;
	private int IsBuyComment;
	/**
	 * Raw refund state string. RefundMoney and RefundGoods compare it against "null", "0" and "2".
	 */
	private String RefundStatus;

	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_info);
		// Stored pay password, defaulting to an empty string when none is saved.
		PayPW=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PayPW", "");
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		( (LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			// The back bar just closes this screen.
			public void onClick(View arg0) {
				OrderInfo.this.finish();
			}
		});
		(( LinearLayout)findViewById(R.id.more)).setOnClickListener(new OnClickListener() {
			// The "more" bar opens a shortcut menu popup. Each of its four entries opens another
			// screen and then closes both the popup and this activity.
			public void onClick(View arg0) {
				View view = LayoutInflater.from(
						getApplicationContext()).inflate(
						R.layout.window_short, null);
				final PopupWindow window = new PopupWindow(view,
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// Giving the popup a background drawable and focus lets it close on an outside
				// touch or the back key.
				window.setBackgroundDrawable(new BitmapDrawable());
				window.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(frame);
				// Vertical offset of 50 dp minus 5 pixels. At density 2.0 this is 95, so the popup
				// sits 95 px below the top of the visible frame.
				final int xoff = (int) ((50 * getResources()
						.getDisplayMetrics().density) - 5);
				int w = getWindowManager().getDefaultDisplay().getWidth();  // 屏幕宽度
				// Measuring before the popup is shown is what makes getMeasuredWidth return the
				// content width; without it gw would be 0.
				view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int gw = ((LinearLayout)view.findViewById(R.id.linearLayout)).getMeasuredWidth();  // 布局宽度
				// Centers the popup horizontally. Example: a screen 1080 wide and a layout 400
				// wide give left = 340.
				int left = (w - gw)/2;
				window.showAtLocation((View) findViewById(R.id.order_info), Gravity.TOP, left,
						frame.top + xoff);
				((LinearLayout)view.findViewById(R.id.menu1)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								MainActivity.class);
						startActivity(intent);
						window.dismiss();
						OrderInfo.this.finish();
					}
				});
				((LinearLayout)view.findViewById(R.id.menu2)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Profile entry: opens the user center when logged in, otherwise the login
						// screen with a "mall" extra.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if (islogin) {
							Intent intent = new Intent(getApplicationContext(),
									UserInfoCenter.class);
							startActivity(intent);
							window.dismiss();
							OrderInfo.this.finish();
						}else {
							Intent intent = new Intent(getApplicationContext(),UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
							window.dismiss();
							OrderInfo.this.finish();
						}
					}
				});
				((LinearLayout)view.findViewById(R.id.menu3)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Cart entry: opens the cart when logged in, otherwise the login screen
						// with a "cart" extra.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if (islogin) {
							Intent intent = new Intent(getApplicationContext(),
									CartActivity2.class);
							startActivity(intent);
							window.dismiss();
							OrderInfo.this.finish();
						}else {
							Intent intent = new Intent(getApplicationContext(),UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
							window.dismiss();
							OrderInfo.this.finish();
						}
					}
				});
				((LinearLayout)view.findViewById(R.id.menu4)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Category entry, opened without a login check.
						Intent intent = new Intent(getApplicationContext(),
								FenLeiActivity.class);
						startActivity(intent);
						window.dismiss();
						OrderInfo.this.finish();
					}
				});
			}
		});
		// Only starts the load; the order-dependent views are wired later in initLayout.
		addData();
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when its activity is destroyed leaks its window, so it is closed
		// here if the load never finished.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	public void addData() {
		// The dialog is shown before the thread starts and stays up until message 1 or a parse
		// error.
		pBar = new Dialog(OrderInfo.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			public void run() {
				// GET /api/order/<ordernum>, run on this worker thread because it blocks.
				StringBuffer result = httpget.getArray("/api/order/"
						+ getIntent().getStringExtra("ordernum"));
				try {
					jsonObject = new JSONObject(result.toString())
							.getJSONObject("Orderinfo");
					ProductList = jsonObject.getJSONArray("ProductList");
					// ProductPrice starts at 0 and this is the only place it is added to, so after
					// the loop it holds the item total for this load.
					for(int i=0;i<ProductList.length();i++) {
						ProductPrice += ProductList.getJSONObject(i).getDouble("ShopPrice") * ProductList.getJSONObject(i).getDouble("BuyNumber");
					}
					// Views may only be touched on the main thread, so message 1 hands the parsed
					// data to the handler, which calls initLayout.
					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					// 解析失败时关闭等待框（dismiss 可在任意线程调用）
					pBar.dismiss();
				}
			}
		}.start();
	}

	/**
	 * Runs from handler case 1 on the main thread, after jsonObject and ProductList are set. It
	 * wires the buttons and fills every order field.
	 */
	public void initLayout() {
		// Delete asks for confirmation in a bottom popup first.
		findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				View view = LayoutInflater.from(
						getApplicationContext()).inflate(
						R.layout.del_order_delete, null);
				// Alpha 200 out of 255 makes the popup background partly see-through.
				view.getBackground().setAlpha(200);
				final PopupWindow window = new PopupWindow(view,
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				window.setBackgroundDrawable(new BitmapDrawable());
				window.setFocusable(true);
				window.showAtLocation((View) findViewById(R.id.order_info), Gravity.BOTTOM, 0,
						0);
				((Button)view.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						window.dismiss();
						new Thread() {
							public void run() {
								try {
									Message msg = Message.obtain();
									// POSTs orid=OrderNumber and mid=name. The "returnstate" value
									// goes to handler case 12, where "ok" means the order was
									// deleted.
									StringBuffer result = httpget
											.postArray1("/Api/MobileApi/delOrder.ashx?",
													"orid=" + OrderNumber+ "&mid="+name);
									msg.obj = new JSONObject(result
											.toString())
											.getString("returnstate");
									msg.what = 12;
									handler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				});
				((Button)view.findViewById(R.id.no)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						window.dismiss();
					}
				});
			}
		});
		try {
			TextView	status = (TextView) findViewById(R.id.status);
			// Status codes: 0 awaiting payment (or confirmation for offline payment), 1 awaiting
			// shipment, 2 awaiting receipt, 3 complete, 4–6 closed. Each case shows only the
			// buttons that fit that state.
			int	num = Integer.parseInt(jsonObject.getString("OderStatus"));
			IsBuyComment = Integer.parseInt(jsonObject.getString("IsBuyComment"));
			RefundStatus = jsonObject.getString("RefundStatus");
			switch (num) {
				case 0:
					// An offline payment name waits for the buyer to confirm instead of waiting
					// for payment.
					if (jsonObject.getString("PaymentName").startsWith("线下")) {
						status.setText("等待买家确认");
					}else {
						status.setText("等待买家付款");
					}
					delOrPay();
					break;
				case 1:
					status.setText("等待卖家发货");
					RefundMoney();
					break;
				case 2:
					status.setText("等待买家确认收货");
					// State 2 uses both buttons: RefundGoods drives the close button and
					// receiveGoods drives the pay button.
					RefundGoods();
					receiveGoods();
					break;
				case 3:
					status.setText("交易成功");
					MyEvaluation();
					break;
				case 4:
					status.setText("订单关闭");
					break;
				case 5:
					status.setText("卖家关闭订单");
					break;
				case 6:
					status.setText("买家关闭订单");
					break;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		( (NoScrollListView) this.findViewById(R.id.listview)).setAdapter(
				adapter = new MyAdapter());
		( (NoScrollListView) this.findViewById(R.id.listview))
				.setOnItemClickListener(new OnItemClickListener() {
					// Opens product details with the tapped row's ProductGuid. If that key is
					// missing, it opens without a guid.
					public void onItemClick(AdapterView<?> arg0, View arg1,
											int position, long arg3) {
						Intent it = new Intent(getApplicationContext(),
								ProductDetails.class);
						try {
							it.putExtra("guid", ProductList.getJSONObject(
									position).getString("ProductGuid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						startActivity(it);
					}
				});
		try {
			if (!jsonObject.getString("PaymentName").equals(null)) {
				((TextView) findViewById(R.id.address_address))
						.setText(jsonObject.getString("Address"));
			}
			((TextView) findViewById(R.id.address_mem)).setText(jsonObject
					.getString("Name"));
			((TextView) findViewById(R.id.address_mobile)).setText(jsonObject
					.getString("Mobile"));
			((TextView) findViewById(R.id.shop)).setText("店名："
					+ jsonObject.getString("ShopName"));
			((TextView) findViewById(R.id.sales)).setText("卖家："
					+ jsonObject.getString("ShopID"));
			// getString returns the text "null" for a JSON null, so that value, like an empty
			// string, counts as no phone and leaves only the label.
			if (jsonObject.getString("shopPhone") != null && !"".equals(jsonObject.getString("shopPhone")) && !"null".equals(jsonObject.getString("shopPhone"))) {
				((TextView) findViewById(R.id.tele)).setText("电话："
						+ jsonObject.getString("shopPhone"));
			}else {
				((TextView) findViewById(R.id.tele)).setText("电话："
				);
			}
			((TextView) findViewById(R.id.order_number)).setText(jsonObject
					.getString("OrderNumber"));
			((TextView) findViewById(R.id.order_time)).setText(jsonObject
					.getString("CreateTime").replace("/", "-"));
			((TextView) findViewById(R.id.order_payment)).setText(jsonObject
					.getString("PaymentName"));
			((TextView) findViewById(R.id.order_words)).setText(jsonObject
					.getString("ClientToSellerMsg"));
			// The amount shown is ShouldPayPrice, or AlreadPayPrice when that is zero.
			// BigDecimal.compareTo ignores scale, so 0.0 matches 0. Example: 0 and 58.5 show
			// "实付款：￥58.50".
			Double price = 0.00;
			price = jsonObject.getDouble("ShouldPayPrice");
			BigDecimal data1 = new BigDecimal(price);
			BigDecimal data2 = new BigDecimal(0.00);
			if( data1.compareTo( data2 )==0 ){
				price = jsonObject.getDouble("AlreadPayPrice");
			}
			((TextView) findViewById(R.id.order_price)).setText("实付款：￥"
					+ new DecimalFormat("0.00").format(price));
			// Freight appears only when the order's ProductPrice is at least the summed item
			// price; otherwise order_ems keeps its layout text.
			if((jsonObject.getDouble("ProductPrice") >= ProductPrice)) {
				((TextView) findViewById(R.id.order_ems)).setText("运费：￥"
						+ new DecimalFormat("0.00").format(jsonObject.getDouble("ProductPrice")-ProductPrice));
			}
			// Saved here for the button handlers, which can only be clicked after this method
			// returns.
			OrderNumber=jsonObject.getString("OrderNumber");
			guid= jsonObject.getString("Guid");
			((RelativeLayout)findViewById(R.id.shopinfo)).setOnClickListener(new OnClickListener() {
				// The shop row opens shop details by ShopID2, while the seller line above shows
				// ShopID.
				@Override
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(getApplicationContext(), ShopDetails.class);
						intent.putExtra("shopid", jsonObject.getString("ShopID2"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	// 待付款状态
	public void delOrPay(){
		( (Button) findViewById(R.id.close)).setVisibility(View.VISIBLE);
		if(!((TextView) findViewById(R.id.order_payment)).getText().toString().endsWith("支付方式：线下")) {
			( (Button) findViewById(R.id.pay)).setVisibility(View.GONE);
		}
		( (Button) findViewById(R.id.close)).setOnClickListener(new OnClickListener() {
					// Cancel first confirms in a bottom popup. Confirming sends GET
					// OrderUpdate/<guid>, and handler case 2 treats a "return" of "200" as
					// cancelled.
					public void onClick(View arg0) {
						View view = LayoutInflater.from(
								getApplicationContext()).inflate(
								R.layout.del_order, null);
						view.getBackground().setAlpha(200);
						final PopupWindow window = new PopupWindow(view,
								LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT);
						window.setBackgroundDrawable(new BitmapDrawable());
						window.setFocusable(true);
						window.showAtLocation((View) findViewById(R.id.order_info), Gravity.BOTTOM, 0,
								0);
						((Button) view.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								window.dismiss();
								new Thread() {
									public void run() {
										StringBuffer result = httpget
												.getArray("/api/order/OrderUpdate/"
														+ guid);
										try {
											Message msg = Message.obtain();
											msg.obj = new JSONObject(result
													.toString()).getString("return");
											msg.what = 2;
											handler.sendMessage(msg);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}.start();
							}
						});
						((Button) view.findViewById(R.id.no)).setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								window.dismiss();
							}
						});
					}
				});
		((Button) findViewById(R.id.pay)).setOnClickListener(new OnClickListener() {
					// Chooses the payment path when tapped, by the prefix of the payment text
					// initLayout filled in. Offline only shows a toast; Alipay opens WebActivity;
					// prepaid opens the password popup. Any other prefix does nothing.
					public void onClick(View arg0) {
						LogUtils.log("((TextView)findViewById(R.id.order_payment)).getText().toString()： "+((TextView)findViewById(R.id.order_payment)).getText().toString());
						if (((TextView)findViewById(R.id.order_payment)).getText().toString().startsWith("线下")) {
							Toast.makeText(getApplicationContext(), "请联系卖家去付款", Toast.LENGTH_SHORT).show();
						}else if(((TextView)findViewById(R.id.order_payment)).getText().toString().startsWith("支付宝")) {
							//跳转到支付宝页面
							Intent intent = new Intent(getApplicationContext(), WebActivity.class);
							intent.putExtra("order",OrderNumber);
							// Strips the 5-character label "实付款：￥" from the price text, so
							// "实付款：￥58.50" sends "58.50".
							intent.putExtra("total",((TextView)findViewById(R.id.order_price)).getText().toString().substring(5));
							startActivity(intent);
						}else if(((TextView)findViewById(R.id.order_payment)).getText().toString().startsWith("预存款")) {
							// 弹出预存款支付窗口
							prePayment();
						}
					}
				});
	}
	// 预存款支付窗口
	public void prePayment() {
		// Centered popup with a password field used for prepaid payment.
		View pop = LayoutInflater.from(
				getApplicationContext()).inflate(
				R.layout.pre_pay, null);
		final PopupWindow window = new PopupWindow(pop,
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);
		window.showAtLocation((View) findViewById(R.id.order_info), Gravity.CENTER, 0,
				0);
		((TextView) pop.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
			// Cancel closes the popup and this whole screen.
			@Override
			public void onClick(View arg0) {
				window.dismiss();
				OrderInfo.this.finish();
			}
		});
		((TextView) pop.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// While toPay is false a request is in flight, so further taps are ignored.
				if (toPay) {
					password = ((EditText) pop.findViewById(R.id.edit)).getText().toString();
					// An empty entry shows a toast and sends nothing.
					if (!password.equals("")) {
						toPay=false;
						new Thread() {
							public void run() {
								// The password is URI-encoded before it goes into the query; the
								// member id is added as it is.
								StringBuffer resultpanduan = httpget
										.getArray("/api/checkequalpaypwd/?MemLoginID=" + name
												+ "&PayPwd=" + Uri.encode(password));
								try {
									Message msg = Message.obtain();
									msg.obj = new JSONObject(resultpanduan
											.toString()).getString("return");
									// Handler case 9 receives the check result; "200" means the
									// password matched.
									msg.what = 9;
									handler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}.start();
					} else {
						Toast.makeText(getApplicationContext(), "请设置交易密码",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

	}
	// 待收货状态
	public void receiveGoods(){
		((Button) findViewById(R.id.pay)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.pay)).setText("确认收货");
		( (Button) findViewById(R.id.pay)).setOnClickListener(new OnClickListener() {
			// Opens ConfirmGoods with the stripped amount, guid and order number. A result of 1 is
			// passed on by onActivityResult.
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),ConfirmGoods.class);
				intent.putExtra("price", ((TextView)findViewById(R.id.order_price)).getText().toString().substring(5));
				intent.putExtra("guid", guid);
				intent.putExtra("OrderNumber", OrderNumber);
				startActivityForResult(intent, 0);
			}
		});
	}
	// 申请退款
	public void RefundMoney(){
		((Button) findViewById(R.id.pay)).setVisibility(View.VISIBLE);
		// getString gives "null" for a JSON null, which marks a refund not yet requested. "0"
		// means pending and "2" means refused; both hide the button row and show the refund text
		// instead.
		if (RefundStatus.equals("null")) {
			((Button) findViewById(R.id.pay)).setText("申请退款");
			((Button) findViewById(R.id.pay)).setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(getApplicationContext(),	ReturnMoney.class);
						intent.putExtra("OrderID", jsonObject.getString("Guid"));
						intent.putExtra("ShopID", jsonObject.getString("ShopID"));
						intent.putExtra("BuyPrice", jsonObject.getString("ShouldPayPrice"));
						startActivityForResult(intent, 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}else if (RefundStatus.equals("0")) {
			((LinearLayout)findViewById(R.id.linearLayout1)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.refund_money)).setVisibility(View.VISIBLE);
		}else if (RefundStatus.equals("2")) {
			((LinearLayout)findViewById(R.id.linearLayout1)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.refund_money)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.refund_money)).setText("卖家拒绝退款");
		}

	}
	// 申请退货
	public void RefundGoods(){
		((Button) findViewById(R.id.close)).setVisibility(View.VISIBLE);
		// Same refund states as RefundMoney, but on the close button. It sends the goods total
		// ProductPrice as BuyPrice instead of ShouldPayPrice.
		if (RefundStatus.equals("null")) {
			((Button) findViewById(R.id.close)).setText("申请退货");
			((Button) findViewById(R.id.close)).setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(getApplicationContext(),ReturnGoods.class);
						intent.putExtra("OrderID", jsonObject.getString("Guid"));
						intent.putExtra("ShopID", jsonObject.getString("ShopID"));
						intent.putExtra("BuyPrice", jsonObject.getString("ProductPrice"));
						startActivityForResult(intent, 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}else if (RefundStatus.equals("0")) {
			((Button) findViewById(R.id.close)).setText("正在退货");
		}else if (RefundStatus.equals("2")) {
			((Button) findViewById(R.id.close)).setVisibility(View.GONE);
		}

	}
	// 我的评价
	public void MyEvaluation(){
		((Button) findViewById(R.id.close)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.close)).setText("立即评价");
		((Button) findViewById(R.id.close)).setOnClickListener(new OnClickListener() {
			// Passes the whole order and item array as JSON strings so the review screen can
			// rebuild them.
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),MyEvaluation.class);
				intent.putExtra("object", jsonObject.toString());
				intent.putExtra("array", ProductList.toString());
				startActivityForResult(intent, 0);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen returning 1 means the order changed, so this screen passes 1 on to its
		// own caller and closes. Other codes keep it open.
		if (resultCode==1) {
			setResult(1, getIntent());
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One row per product. Images load on background threads into the list bm and are drawn on the
	 * next refresh.
	 */
	class MyAdapter extends BaseAdapter {
		/**
		 * One slot per product, in list order; a slot stays null until its image is ready.
		 */
		private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();

		public MyAdapter() {
			// The null placeholder is added before addbm starts, so the thread's index already
			// exists when set is called.
			for (int i = 0; i < ProductList.length(); i++) {
				bm.add(null);
				addbm(i);
			}
		}
		/**
		 * Checks the local cache first. A hit fills the slot and posts message 5 to refresh; a
		 * miss falls back to bmdown.
		 */
		private void addbm(final int position) {
			new Thread() {
				public void run() {
					try {
						String path = ProductList.getJSONObject(position).getString(
								"ProductImg");
						Bitmap photo = database.imgQuery("proimage", path);
						// A bitmap is kept only if its slot exists; otherwise it is recycled to
						// free its memory.
						if (bm.size()> position) {
							if (photo != null)
							{
								bm.set(position, photo);
								Message message = Message.obtain();
								message.what= 5;
								handler.sendMessage(message);
							}
							else {
								bmdown(position);
							}
						}else {
							if (photo != null) {
								if (!photo.isRecycled()) {
									photo.recycle();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		/**
		 * Downloads the image, scales it to a 150×150 thumbnail, stores it, triggers a refresh,
		 * then caches it for next time.
		 */
		private void bmdown(final int position) {
			new Thread() {
				public void run() {
					try {
						String path = ProductList.getJSONObject(position).getString(
								"ProductImg");
						Bitmap temp = httpget
								.getImage(path);
						if (temp != null&&bm.size()>position) {
							float width = temp.getWidth();  //获取位图的宽
							float height = temp.getHeight();
							Matrix matrix = new Matrix();
							// Width and height scale separately, so the aspect ratio is not kept.
							// Example: 300×600 gives factors 0.5 and 0.25, and both come out at
							// 150.
							float scaleWidth = (float) 150/width;
							float scaleHeight = (float) 150/height;
							//使用构建的matrix处理图片
							matrix.postScale(scaleWidth, scaleHeight);
							Bitmap lphoto = Bitmap.createBitmap(temp, 0, 0, (int)width, (int)height, matrix, true);
							bm.set(position, lphoto);
							Message message = Message.obtain();
							message.what= 5;
							handler.sendMessage(message);
							// The cache write comes after the refresh message, so the row can
							// update before the insert finishes.
							database.imgInsert("proimage", path, lphoto);
						}else {
							if (temp != null) {
								if (!temp.isRecycled()) {
									temp.recycle();
								}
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
			// Sized from ProductList rather than bm, which has the same length once the
			// constructor has run.
			return ProductList.length();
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
		public View getView(final int position, View convertview,
							ViewGroup arg2) {
			// Reuses a recycled row view when the list offers one, and inflates a new one only
			// otherwise.
			if (convertview == null) {
				convertview = LayoutInflater.from(
						getApplicationContext()).inflate(
						R.layout.search_item, arg2, false);
			}
			TextView text1 = (TextView) convertview
					.findViewById(R.id.textView1);
			TextView text2 = (TextView) convertview
					.findViewById(R.id.textView2);
			TextView text3 = (TextView) convertview
					.findViewById(R.id.textView3);
			try {
				text1.setText(ProductList.getJSONObject(position).getString(
						"ProductName"));
				text2.setTextColor(Color.GRAY);
				text2.setTextSize(12);
				text2.setText(ProductList.getJSONObject(position).getString(
						"SpecificationName").replace(";", " "));
				// Example: ShopPrice 12.5 and BuyNumber "2" give "订单金额  ￥12.50  x2".
				text3.setText("订单金额  ￥"
						+ new DecimalFormat("0.00")
						.format(ProductList
								.getJSONObject(position).getDouble(
										"ShopPrice"))
						+ "  x"
						+ ProductList.getJSONObject(position)
						.getString("BuyNumber"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// An image is applied only when the "isdown_img" preference is false, its default, and
			// that row's bitmap has arrived.
			boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(OrderInfo.this.getApplicationContext()).getBoolean("isdown_img", false);
			if (!isdown_img) {
				ImageView imageview = (ImageView) convertview
						.findViewById(R.id.imageView1);
				if (bm.get(position) != null) {
					imageview.setImageBitmap(bm.get(position));
				}
			}
			return convertview;
		}
	}

	/**
	 * Created while the activity is built on the main thread, so every message posted from worker
	 * threads is handled there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Order loaded: close the progress dialog and build the screen.
				case 1:
					pBar.dismiss();
					initLayout();
					break;
				// Cancel result. On "200" the screen closes with result 1; otherwise it only shows
				// a failure toast.
				case 2:
					if (msg.obj.equals("200")) {
						Toast.makeText(getApplicationContext(), "取消成功",
								Toast.LENGTH_SHORT).show();
						setResult(1, getIntent());
						finish();
					}else {
						Toast.makeText(getApplicationContext(), "取消失败",
								Toast.LENGTH_SHORT).show();
					}
					break;
				// Prepaid payment result. Only "true" sets result 1, but the screen closes either
				// way.
				case 3:
					if (msg.obj.equals("true")) {
						Toast.makeText(getApplicationContext(), "付款成功",
								Toast.LENGTH_SHORT).show();
						setResult(1, getIntent());
					}else {
						Toast.makeText(getApplicationContext(), "付款失败",
								Toast.LENGTH_SHORT).show();
					}
					finish();
					break;
				case 4:
					if (msg.obj.equals("true")) {
						Toast.makeText(getApplicationContext(),
								"交易成功", Toast.LENGTH_SHORT)
								.show();
						setResult(1, getIntent());
					}else {
						Toast.makeText(getApplicationContext(),
								"交易失败", Toast.LENGTH_SHORT)
								.show();
					}

					finish();
					break;
				// A product image arrived, so the rows are redrawn to pick up the filled bm slot.
				case 5:
					adapter.notifyDataSetChanged();
					break;
				// Balance too low for the displayed price. toPay is reset so the user can try
				// again.
				case 6:
					Toast.makeText(getApplicationContext(),
							"余额不足", Toast.LENGTH_SHORT)
							.show();
					toPay = true;
					break;
				// Balance is enough, so the actual payment is sent for OrderNumber with the saved
				// password. Its "return" value comes back as message 3.
				case 7:
					new Thread() {
						public void run() {
							StringBuffer payresult = httpget
									.getArray("/api/order/BuyAdvancePayment/"
											+ name
											+"?OrderNumber="+OrderNumber+"&PayPwd="+Uri.encode(password));
							try {
								Message message = Message.obtain();
								message.obj = new JSONObject(
										payresult.toString())
										.getString("return");
								message.what = 3;
								handler.sendMessage(message);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}.start();
					break;
				// If the password matched, the account's AdvancePayment is compared with the
				// displayed price. Example: balance 40.00 and price 58.50 send message 6;
				// otherwise message 7 follows.
				case 9:
					if (msg.obj.toString().equals("200")) {
						new Thread() {
							public void run() {
								try {
									StringBuffer result = httpget
											.getArray("/api/account/" + name);
									JSONObject object = new JSONObject(result
											.toString());
									Double AdvancePayment = object
											.getJSONObject("AccoutInfo")
											.getDouble("AdvancePayment");
									Double price = Double
											.parseDouble((((TextView) findViewById(R.id.order_price))
													.getText().toString())
													.substring(5));
									if(AdvancePayment<price) {
										Message message = Message.obtain();
										message.what=6;
										handler.sendMessage(message);
									}else {
										Message message = Message.obtain();
										message.what=7;
										handler.sendMessage(message);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}.start();
					} else {
						Toast.makeText(getApplicationContext(),
								"密码错误", Toast.LENGTH_SHORT).show();
						toPay = true;
					}
					break;
				// Delete result. "ok" goes to the user center and closes this screen; anything
				// else, including null, shows a failure toast.
				case 12:
					if ("ok".equals(msg.obj)) {
						Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
						// 跳转到个人中心页面
						Intent it = new Intent(OrderInfo.this, UserInfoCenter.class);
						startActivity(it);
						OrderInfo.this.finish();
					}else {
						Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}

	};

}
