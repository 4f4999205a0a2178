/*
 * Shows the top-level product categories fetched from the server and wires the header buttons and
 * bottom tab bar to other screens. onCreate first attaches the button listeners, then getFenlei
 * starts a worker thread. That thread downloads the category array into fenleiArray and posts an
 * empty message to mHandler. The handler runs on the main thread, binds MyAdapter to the list and
 * makes each row open FenLeiActivity2 with that category's code and name. options is assigned
 * later in onCreate, but the handler's message is only processed after onCreate returns, so rows
 * always see the built options.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;

public class FenLeiActivity extends Activity {

	private HttpConn httpget = new HttpConn();
	/**
	 * Each element is a category object from which "code", "name" and "mobilepic" are read; it
	 * stays null until the worker thread parses the response.
	 */
	private JSONArray fenleiArray;
	private DisplayImageOptions options;// DisplayImageOptions是用于设置图片显示的类

	/** 请求二维码故设置ID为1 */
	private static final int SCANNIN_GREQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fenlei);
		initLayout();
		getFenlei();
		options = new DisplayImageOptions.Builder()

		.imageScaleType(ImageScaleType.EXACTLY)
				.showStubImage(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)// 设置图片Uri为空或是错误的时候显示的图片
				.bitmapConfig(Bitmap.Config.ARGB_8888)// 设置最常见的Bitmap配置
				.showImageOnFail(R.drawable.pic1)
				.cacheInMemory()// 设置下载的图片是否缓存在内存中
				.cacheOnDisc()// 设置下载的图片是否缓存在SD卡中
				.build();// 构建完成
	}

	/**
	 * 处理UI
	 */
	private void initLayout() {
		// overridePendingTransition must come right after startActivity so the cross-fade applies
		// to this transition.
		findViewById(R.id.fenlei2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				startActivity(new Intent(getApplicationContext(),
						MainActivity.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		LinearLayout erwei = (LinearLayout) findViewById(R.id.erwei);
		erwei.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),
						MipcaActivityCapture.class);
				// FLAG_ACTIVITY_CLEAR_TOP makes Android reuse a scanner already in the task,
				// clearing what sits above it, instead of stacking another copy; the result comes
				// back tagged with request code 1.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			}
		});

		findViewById(R.id.shouye_search2).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View arg0) {

						Intent intent = new Intent(getApplicationContext(),
								SearchActivity.class);
						// HttpConn.mess is a static field, so the value travels to the next screen
						// through the class itself rather than through the intent.
						HttpConn.mess = "main";
						startActivity(intent);
					}
				});

		// Marks the home tab as current by switching its background, icon and text colour to the
		// "on" resources.
		findViewById(R.id.zhuyeRl).setBackgroundResource(
				R.drawable.gongjulan_on);
		findViewById(R.id.zhuyeImg).setBackgroundResource(R.drawable.shouye_on);
		((TextView) findViewById(R.id.zhuyeTv)).setTextColor(getResources()
				.getColor(R.color.lightred2));
		findViewById(R.id.faxianRl).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						HttpConn.mess = "main";
						startActivity(new Intent(getApplicationContext(),
								FaXian.class));
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				});

		findViewById(R.id.rl_chaoshi).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				HttpConn.mess = "main";
				startActivity(new Intent(getApplicationContext(),
						ChaoShiActivity.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		findViewById(R.id.cartRl).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Reads the "islogin" flag from the default shared preferences, false when it was
				// never written. A logged-in user goes to the cart; otherwise the login screen
				// opens with an extra keyed "cart" that has an empty value.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean islogin = pref.getBoolean("islogin", false);
				if(islogin){
				Intent intent = new Intent(FenLeiActivity.this,
						CartActivity2.class);
				HttpConn.mess = "main";
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				}else{
					Intent intent = new Intent(
							getApplicationContext(),
							UserLogin.class);
					intent.putExtra("cart","");
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.wodeRl).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Same login check as the cart tab, but this one leads to the user centre, or to
				// login with an empty "mall" extra.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean islogin = pref.getBoolean("islogin", false);
				if(islogin){
				Intent intent = new Intent(FenLeiActivity.this,
						UserInfoCenter.class);
				HttpConn.mess = "main";
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				}else{
					Intent intent = new Intent(
							getApplicationContext(),
							UserLogin.class);
					intent.putExtra("mall","");
					startActivity(intent);
				}
			}
		});
	}

	
	/**
	 * Built on the main thread with the activity, so handleMessage runs there and may touch views;
	 * the message's content is ignored, and any message binds the list.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			ListView lv = (ListView) findViewById(R.id.lv_fenlei);
			lv.setAdapter(new MyAdapter());
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					try {
						Intent intent = new Intent(getApplicationContext(),
								FenLeiActivity2.class);
						// arg2 is the tapped row position, which is also the index into
						// fenleiArray because MyAdapter maps row i to element i.
						intent.putExtra("code",fenleiArray.getJSONObject(arg2)
								.getString("code"));
						intent.putExtra("name",
								fenleiArray.getJSONObject(arg2).getString(
										"name"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		};
	};

	private void getFenlei() {
		new Thread() {
			public void run() {
				try {
					// The network call runs off the main thread. If the text does not parse as a
					// JSON array, no message is sent and the list is never bound.
					StringBuffer result = httpget
							.getArray1("/api/mobile/categoryshow.ashx?shoptype=0");
					fenleiArray = new JSONArray(result.toString());
					Message msg = Message.obtain();
					mHandler.sendMessage(msg);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * getCount returns the array length. getItem and getItemId return fixed placeholder values,
	 * which is why the click listener reads fenleiArray directly.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return fenleiArray.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and both the text and the image are set again each time,
			// so the row shows its current position and not an earlier one.
			if(convertView==null)
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.fenlei_item, null);
			try {
				((TextView)convertView.findViewById(R.id.textView1)).setText(fenleiArray.getJSONObject(position).getString("name"));
				ImageView imageview1 = (ImageView)convertView.findViewById(R.id.imageView1);
				// The URL is a fixed host followed by the relative "mobilepic" path, so a path
				// "/a.png" is loaded from that host's "/a.png".
				ImageLoader.getInstance().displayImage("http://www.mall.example"+fenleiArray.getJSONObject(position).getString("mobilepic"), imageview1,options);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

}
