/*
 * Lists one member's second-hand postings, keyed by the "name" preference, in two tabs. The first
 * tab merges three goods.ashx queries (showtype 0, 3 and 2); the second shows showtype 1 with a
 * room layout and area. Each query runs on its own thread, stores its JSONArray in a field and
 * posts a code (1–4, or 0 on a parse failure) to handler, which turns the rows into maps in the
 * shared list that MyAdapter reads. Swiping a row left reveals a delete button; confirming sends a
 * delete request and handler1 shows a toast and, on success, reloads through initLayout.
 */
package com.garrotro.secondhand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.R;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 功能描述: 我的二手界面
 */
public class MySecondHandActivity extends Activity {

	/**
	 * One connection object shared by every worker thread started below.
	 */
	public HttpConn http = new HttpConn();
	/**
	 * Written by the getData thread and read by handler case 1; jsonArray2 and jsonArray3 pair the
	 * same way with getCarData and getHouseData.
	 */
	private JSONArray jsonArray1;
	private JSONArray jsonArray2;
	private JSONArray jsonArray3;
	/**
	 * Rows for the second tab, written by getZufangData and read by handler case 4.
	 */
	private JSONArray jsonArray;
	private DisplayImageOptions options;
	private RadioGroup radioGroup;
	private TextView text1;
	private TextView text2;
	private ImageView img1, img2, img3;
	private ListView listview;
	private String name;
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private MyAdapter adapter;
	private Dialog pBar;
	/**
	 * True while the second tab is selected; cases 1–3 skip their rows when it is set.
	 */
	private boolean zufangTab;
	/**
	 * Position of the last ACTION_DOWN; ux and uy hold the latest ACTION_MOVE, and the swipe test
	 * compares the two.
	 */
	private float x;
	private float y;
	private float ux;
	private float uy;
	TextView delete;
	LinearLayout curdel_btn;
	RelativeLayout curmsgContentrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mysecondhand);
		// Appended to every request as mid; a missing preference gives an empty mid.
		name = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext()).getString("name", "");
		initLayout();
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	private void initLayout() {
		// Progress dialog for loading; handler dismisses it on the first message of any code.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		// Three loader threads below normal priority, keeping one decoded size per image in
		// memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().build();
		ImageLoader.getInstance().init(config);
		// pic1 stands in while loading, for an empty URL and on failure; RGB_565 uses 2 bytes per
		// pixel instead of 4.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);

		listview = (ListView) findViewById(R.id.listView);
		setView();
		findViewById(R.id.linearLayout1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setView();
					}
				});
		
		findViewById(R.id.linearLayout2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The selected tab is shown by the red text colour and its visible
						// underline image; setView applies the reverse.
						text1.setTextColor(0xff666666);
						text2.setTextColor(0xffe4273f);
						img1.setVisibility(View.INVISIBLE);
						img2.setVisibility(View.VISIBLE);
						
						zufangTab = true;
						// The fetch is asynchronous, so the new adapter first shows whatever rows
						// the list already holds until case 4 replaces them.
						getZufangData();
						adapter = new MyAdapter(list);
						listview.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				});
	}
	private void setView(){
		// A non-empty list is emptied in place and an empty one is replaced. Either way, the field
		// then names the list that the new adapter and handler both use.
		if (list != null && list.size() > 0) {
			list.clear();
		} else {
			list = new ArrayList<HashMap<String, String>>();
		}
		text1.setTextColor(0xffe4273f);
		text2.setTextColor(0xff666666);
		img1.setVisibility(View.VISIBLE);
		img2.setVisibility(View.INVISIBLE);
		
		zufangTab = false;
		// The three threads race, so rows are appended in the order their responses arrive, not in
		// call order.
		getData();
		getCarData();
		getHouseData();
		// This runs before any response arrives, because the fetches are asynchronous.
		// handleMessage dismisses the dialog when a message comes in.
		pBar.show();
		adapter = new MyAdapter(list);
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Dismisses on any code, so the first response hides the dialog while other fetches
			// may still be running.
			pBar.dismiss();
			switch (msg.what) {
			case 0:
				pBar.dismiss();
				break;
			case 1:
				// Dropped when the second tab is open, so late first-tab results do not mix into
				// its rows.
				if (jsonArray1 != null && !zufangTab) {
					for (int i = 0; i < jsonArray1.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						// On a JSONException the map still gets added, holding only the keys put
						// before the failing field; for example, a missing "secondimg" leaves no
						// imgUrl or price.
						try {
							map.put("type", "1");
							map.put("title", jsonArray1.getJSONObject(i)
									.getString("goodsname"));
							map.put("guid", jsonArray1.getJSONObject(i)
									.getString("guid"));
							map.put("time",
									jsonArray1.getJSONObject(i).getString(
											"createtime"));
							map.put("imgUrl", jsonArray1.getJSONObject(i)
									.getString("secondimg"));
							map.put("price", jsonArray1.getJSONObject(i)
									.getString("goodsprice"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						list.add(map);
					}
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			case 2:
				// Same mapping as case 1, except that the title comes from "title" and the price
				// from "transferprice".
				if (jsonArray2 != null && !zufangTab) {
					for (int i = 0; i < jsonArray2.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						try {
							map.put("type", "2");
							map.put("title", jsonArray2.getJSONObject(i)
									.getString("title"));
							map.put("guid", jsonArray2.getJSONObject(i)
									.getString("guid"));
							map.put("time", jsonArray2.getJSONObject(i)
									.getString("createtime"));
							map.put("imgUrl",
									jsonArray2.getJSONObject(i).getString(
											"secondimg"));
							map.put("price", jsonArray2.getJSONObject(i)
									.getString("transferprice"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						list.add(map);
					}
				}

				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			case 3:
				// Same mapping again, with the price taken from "totalprice".
				if (jsonArray3 != null && !zufangTab) {
					for (int i = 0; i < jsonArray3.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						try {
							map.put("type", "3");
							map.put("title", jsonArray3.getJSONObject(i)
									.getString("title"));
							map.put("guid", jsonArray3.getJSONObject(i)
									.getString("guid"));
							map.put("time", jsonArray3.getJSONObject(i)
									.getString("createtime"));
							map.put("imgUrl",
									jsonArray3.getJSONObject(i).getString(
											"secondimg"));
							map.put("price", jsonArray3.getJSONObject(i)
									.getString("totalprice"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						list.add(map);
					}
				}

				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			case 4:
				// Cleared in place: the rental tab's adapter holds this same list.
				list.clear();
				// Runs whatever tab is open, and stores the raw layout and area instead of a
				// price.
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						try {
							map.put("type", "4");
							map.put("title", jsonArray.getJSONObject(i)
									.getString("title"));
							map.put("guid", jsonArray.getJSONObject(i)
									.getString("guid"));
							map.put("time", jsonArray.getJSONObject(i)
									.getString("createtime"));
							map.put("imgUrl",
									jsonArray.getJSONObject(i).getString(
											"secondimg"));
							map.put("apartment",
									jsonArray.getJSONObject(i).getString(
											"apartmentlayout"));
							map.put("indoorarea", jsonArray.getJSONObject(i).getString(
									"indoorarea"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						list.add(map);
					}
				}

				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Loads the second tab's rows (showtype=1) into jsonArray and posts code 4; a parse failure
	 * posts 0 so the dialog still closes.
	 */
	protected void getZufangData() {
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					StringBuffer result = http
							.getArray1("/api/mobile/secondstore/goods.ashx?pagesize=20&pageindex=1&showtype=1&mid="
									+ name);
					jsonArray = new JSONArray(result.toString());
					msg.what = 4;
				} catch (JSONException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}

		}.start();
	}
	
	/**
	 * Loads showtype=0 into jsonArray1 and posts code 1, or 0 on a parse failure.
	 */
	protected void getData() {
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					StringBuffer result = http
							.getArray1("/api/mobile/secondstore/goods.ashx?pagesize=20&pageindex=1&showtype=0&mid="
									+ name);
					jsonArray1 = new JSONArray(result.toString());
					msg.what = 1;
				} catch (JSONException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * Wraps the list passed in by reference, so rows that handler adds appear after
	 * notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter {

		private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		private JSONObject object = null;

		public MyAdapter(List<HashMap<String, String>> list2) {
			this.list = list2;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Row position doubles as the id.
			return arg0;
		}

		ImageView imageview;

		/**
		 * Inflates a new row on every call without reusing convertView; type "4" rows use the
		 * layout with area text, all others the price layout.
		 */
		@Override
		public View getView(final int index, View arg1, ViewGroup arg2) {
			View view = null;
			if (list.get(index).get("type").equals("4")) {
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.mysecondhand_item1, arg2,false);
				imageview = (ImageView) view.findViewById(R.id.image);
				// The apartment field must split on "|" into at least three parts: "3|2|1" with
				// area 90 shows "3室2厅1卫 - 90㎡".
				String apartment = list.get(index).get("apartment");
				String area = list.get(index).get("indoorarea");
				((TextView) view.findViewById(R.id.area))
						.setText(apartment.split("\\|")[0]
								+ "室"
								+ apartment.split("\\|")[1]
								+ "厅"
								+ apartment.split("\\|")[2]
								+ "卫 - "
								+ area
								+ "㎡");
				((TextView) view.findViewById(R.id.message)).setText(list
						.get(index).get("title"));
				((TextView) view.findViewById(R.id.time)).setText(getTime(list
						.get(index).get("time")));
			} else {
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.mysecondhand_item,null);
				imageview = (ImageView) view.findViewById(R.id.image);
				((TextView) view.findViewById(R.id.message)).setText(list
						.get(index).get("title"));
				((TextView) view.findViewById(R.id.price)).setText("¥ "
						+ list.get(index).get("price"));
				((TextView) view.findViewById(R.id.time)).setText(getTime(list
						.get(index).get("time")));
			}
			// When the isdown_img preference is true, no image is requested and the layout's own
			// image stays.
			boolean isdown_img = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("isdown_img", false);
			if (!isdown_img) {
				String imgUrl = list.get(index).get("imgUrl");
				ImageLoader.getInstance().displayImage(imgUrl, imageview,
						options);
			}
			// The field is overwritten by each built row; the touch listener only checks it for
			// null.
			delete = (TextView) view.findViewById(R.id.delete);
			// Alpha 0x9f makes the red delete background partly transparent.
			view.findViewById(R.id.del_btn).setBackgroundColor(0x9ff12f2e);
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// On a press, hides the delete button and puts rl2 back at zero margin,
					// consuming the event.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						LogUtils.log("---onTouch  ACTION_DOWN---");
						x = event.getX();
						y = event.getY();

						if (delete != null) {
							v.findViewById(R.id.del_btn).setVisibility(View.GONE);

							delete = (TextView) v.findViewById(R.id.delete);
							curmsgContentrl = (RelativeLayout) v
									.findViewById(R.id.rl2);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, 0, 0, 0);
							lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							lp.addRule(RelativeLayout.CENTER_VERTICAL);

							v.findViewById(R.id.rl2).setLayoutParams(lp);

							return true;
						}

					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						LogUtils.log("---onTouch  ACTION_MOVE---");

						ux = event.getX();
						uy = event.getY();
						// A left move over 5 px with vertical drift strictly between -2 and 2
						// counts as a swipe. For example, x 100 to ux 90 and y 50 to uy 51 gives
						// 10 and -1, which shows the button.
						if (v.findViewById(R.id.del_btn) != null && x - ux > 5
								&& y - uy > -2 && y - uy < 2) {
							LogUtils.log("删除按钮显示");
							v.findViewById(R.id.del_btn).setVisibility(
									View.VISIBLE);

							delete = (TextView) v.findViewById(R.id.delete);
							curmsgContentrl = (RelativeLayout) v
									.findViewById(R.id.rl2);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							// The -50 left margin slides the row content left to expose the delete
							// button.
							lp.setMargins(-50, 0, 0, 0);
							lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							lp.addRule(RelativeLayout.CENTER_VERTICAL);
							// The cast applies to the product. For example, SCREEN_WIDTH 1080
							// and DENSITY 3.0 give 1080 - 60 = 1020, while DENSITY 2.75 gives
							// 1080 - 55 = 1025.
							lp.width = Global.SCREEN_WIDTH - (int) (Global.DENSITY * 20);
							v.findViewById(R.id.rl2).setLayoutParams(lp);

							return true;
						}
					}

					return false;
				}
			});
			view.findViewById(R.id.del_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Maps the row type to the delete request's showtype: 1→4, 2→7, 3→6 and 4→5.
					String type = list.get(index).get("type");
					switch (type) {
					case "1":
						delete(4, list.get(index));
						break;
					case "2":
						delete(7, list.get(index));
						break;
					case "3":
						delete(6, list.get(index));
						break;
					case "4":
						delete(5, list.get(index));
						break;
					}
				}
			});
			return view;
		}

		/**
		 * Asks for confirmation, then sends the request on a new thread and hands the response's
		 * "state" string to handler1 as msg.obj under code 1.
		 */
		protected void delete(final int type,final HashMap<String,String> map) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					MySecondHandActivity.this);
			builder.setMessage("真的要删除吗?");

			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							new Thread() {
								@Override
								public void run() {
									Message msg = Message.obtain();
									try {
										StringBuffer result = http
										.getArray1("/api/mobile/secondstore/goods.ashx?showtype=" + type
												+ "&guid="
												+ map.get("guid")
												+ "&mid="
													+ name);
										JSONObject object = new JSONObject(result.toString());
										msg.obj = object.getString("state");
										msg.what = 1;
									} catch (JSONException e) {
										// On a parse failure msg.obj is set to "error", so
										// handler1 shows the failure toast.
										msg.obj = "error";
										msg.what = 1;
										e.printStackTrace();
									}
									handler1.sendMessage(msg);
								}

							}.start();

						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	class ViewHolder {
		ImageView img;
		TextView title;
		TextView area;
		TextView price;
		TextView liulan;
		TextView time;
	}

	/**
	 * Loads showtype=3 into jsonArray2 and posts code 2, or 0 on a parse failure.
	 */
	protected void getCarData() {
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					StringBuffer result = http
							.getArray1("/api/mobile/secondstore/goods.ashx?pagesize=20&pageindex=1&showtype=3&mid="
									+ name);
					jsonArray2 = new JSONArray(result.toString());
					msg.what = 2;
				} catch (JSONException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * Loads showtype=2 into jsonArray3 and posts code 3, or 0 on a parse failure.
	 */
	protected void getHouseData() {
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					StringBuffer result = http
							.getArray1("/api/mobile/secondstore/goods.ashx?pagesize=20&pageindex=1&showtype=2&mid="
									+ name);
					jsonArray3 = new JSONArray(result.toString());
					msg.what = 3;
				} catch (JSONException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}

		}.start();
	}
	
	/**
	 * Parses the createtime string with the legacy Date(String) constructor and formats it as
	 * yyyy-MM-dd in the default time zone.
	 */
	public String getTime(String user_time){
        java.util.Date d=new Date(user_time);
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        String times =sdf.format(d);
        return times;
    }
	Handler handler1=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Only the literal "error" counts as failure. Any other state string shows the
				// success toast and reloads through initLayout, which rebuilds the dialog and
				// listeners and returns to the first tab.
				if ("error".equals(msg.obj)) {
					Toast.makeText(MySecondHandActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(MySecondHandActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
					initLayout();
				}	
				break;
			}
		}
	};
}
