/*
 * Shows a list of related products fetched from the server for the guid and shopid extras this
 * screen was started with. addList shows a progress dialog and builds an ImageAdapter, whose
 * constructor fetches a JSON array on a worker thread and hands it to the main-thread handler. The
 * handler either swaps the array into the adapter, which refills the ListView, or reveals the
 * nocontent view. Tapping a row opens ProductDetails with that product's guid. The header's back
 * button closes the screen, and its more button opens a popup menu that navigates elsewhere and
 * finishes this screen.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.util.HttpConn;
import com.garrotro.util.RoundImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewGoodsMoreActivity extends Activity{
	private ImageAdapter adapter;
	private HttpConn httpget = new HttpConn();
	private DisplayImageOptions options;
	/**
	 * Progress dialog recreated by every addList call; it is dismissed by the handler, by the
	 * first getView and in onDestroy.
	 */
	private Dialog pBar;
	/**
	 * Bound to the main thread because the activity is constructed there. what 1 carries the
	 * fetched array, what 2 shows the empty notice, and what 3 rebuilds the list and starts a new
	 * fetch.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				pBar.dismiss();
				// Swapping the array and notifying on the main thread keeps the ListView from
				// seeing its count change off that thread.
				adapter.companyList = (JSONArray) msg.obj;
				adapter.notifyDataSetChanged();
			}
			if(msg.what == 2){
				pBar.dismiss();
				((TextView)findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
			}
			if(msg.what == 3){
				pBar.dismiss();
				addList();
			}
			super.handleMessage(msg);
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newgoods_main2);
		
		addList();
		
		// Built after addList, which works because rows are only drawn once message 1 is handled,
		// and that happens after onCreate has returned.
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY)// 设置图片显示类型
		.showStubImage(R.drawable.pic1) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.pic1) // 设置图片Uri为空或是错误的时候显示的图片
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.showImageOnFail(R.drawable.pic1) // 设置图片加载或解码过程中发生错误显示的图片 
		.cacheInMemory() // 设置下载的图片是否缓存在内存中
		.cacheOnDisc() // 设置下载的图片是否缓存在SD卡中
		.build();
		
		addLayout();
		
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	private void addList(){
		// A new dialog and a new adapter are made on each call, so a what 3 message replaces the
		// list's adapter and refetches.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		
		ListView listview = (ListView) findViewById(R.id.listview);
		// Creating the adapter starts its network fetch.
		adapter = new ImageAdapter(this);
		listview.setAdapter(adapter);
		registerForContextMenu(listview);
		
		//产品详情
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int i, long arg3) {
				try {
					Intent intent = new Intent(getApplicationContext(),ProductDetails.class);
					// Row position indexes the adapter's array directly, since getItem and
					// getItemId only echo the position.
					intent.putExtra("guid", adapter.getInfo(i).getString("guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public class ImageAdapter extends BaseAdapter {
		private JSONArray companyList = new JSONArray();

		public ImageAdapter(Context c) {	
			new Thread() {
				public void run() {
					try {
						// Both query values are taken from the starting intent, and a missing
						// extra is joined into the path as the text null.
						StringBuffer result = httpget.getArray1("/Api/Shop/showloveproduct.ashx?guid="+getIntent().getStringExtra("guid")+"&shopid="+getIntent().getStringExtra("shopid"));
						// The whole array goes to the main thread in message 1, which swaps it in
						// and calls notifyDataSetChanged.
						JSONArray list = new JSONArray(result.toString());
						// For an empty result, what 2 and then what 1 are both sent, so the notice
						// appears and the adapter receives the empty array, leaving zero rows.
						if(list.length()==0){
							Message message = Message.obtain();
							message.what = 2;
							handler.sendMessage(message);
						}
						Message message = Message.obtain();
						message.what = 1;
						message.obj = list;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure is shown the same way as an empty result.
						handler.sendEmptyMessage(2);
					}
				}
			}.start();
		}
		/**
		 * Logs and returns null when position is outside the array.
		 */
		public JSONObject getInfo(int position) {
			JSONObject result = null;
			try {
				result = companyList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		public int getCount() {
			return companyList.length();
		}

		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg1) {
			return arg1;
		}

		/**
		 * Drawing the first row closes the progress dialog if the handler has not already done so.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			//隐藏loding
			if(pBar.isShowing()){
				pBar.dismiss();
			}
			
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.collect_item, parent, false);
				convertView.setBackgroundResource(R.drawable.listbg);
			}
			try {
				TextView text1 = (TextView) convertView.findViewById(R.id.textView1);
				TextView text2 = (TextView) convertView.findViewById(R.id.textView2);
				text1.setText(companyList.getJSONObject(position).getString("name"));
				text2.setText(companyList.getJSONObject(position).getString("shopprice"));
				RoundImageView imageview = (RoundImageView) convertView.findViewById(R.id.imageView1);
				// When the shared preference isdown_img is true, no image request is made for the
				// row.
				boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
				if(!isdown_img){
					ImageLoader.getInstance().displayImage("http://www.shop.example"+companyList.getJSONObject(position).getString("originalimage"), imageview, options);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
	}
	
	
	
	private void addLayout(){
		
		((TextView) findViewById(R.id.title)).setText("相关商品");
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((LinearLayout) findViewById(R.id.more)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The popup menu is inflated again on each tap of the more button.
				View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short, null);
				final PopupWindow popWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// A background drawable together with focusable lets a touch outside the popup, or
				// the back key, close it.
				popWindow.setBackgroundDrawable(new BitmapDrawable());
				popWindow.setFocusable(true);
				
				
				Rect frame= new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				
				float density = getResources().getDisplayMetrics().density;
	            // Vertical offset is 50 dp minus 6 px; at density 2 that is 94 px, and it is added
	            // to frame.top.
	            int y = (int) (50 * density - 6);
				
				// Horizontal offset centres the menu: a screen width of 1080 and a menu width of
				// 400 give (1080-400)/2 = 340.
				int width = getWindowManager().getDefaultDisplay().getWidth();
				// Measuring before showing gives the menu layout a width to centre with.
				v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int width_menu = ((LinearLayout) v.findViewById(R.id.linearLayout)).getMeasuredWidth();
				popWindow.showAtLocation((View) findViewById(R.id.grid), Gravity.TOP, (width-width_menu)/2, frame.top+y);
				
				((LinearLayout) v.findViewById(R.id.menu1)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each menu choice starts its target, closes the popup and then finishes
						// this screen.
						startActivity(new Intent(getApplicationContext(),MainActivity.class));
						popWindow.dismiss();
						finish();
					}
				});
				((LinearLayout) v.findViewById(R.id.menu2)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Menu entries two and three send users without the islogin flag to
						// UserLogin instead.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
							startActivity(new Intent(getApplicationContext(),UserInfoCenter.class));
						}else{
							startActivity(new Intent(getApplicationContext(),UserLogin.class));
						}
						popWindow.dismiss();
						finish();
					}
				});
				((LinearLayout) v.findViewById(R.id.menu3)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
							startActivity(new Intent(getApplicationContext(),CartActivity2.class));
						}else{
							startActivity(new Intent(getApplicationContext(),UserLogin.class));
						}
						popWindow.dismiss();
						finish();
					}
				});
				((LinearLayout) v.findViewById(R.id.menu4)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),FenLeiActivity.class));
						popWindow.dismiss();
						finish();
					}
				});
				
			}
		});
		
	}
	
}
