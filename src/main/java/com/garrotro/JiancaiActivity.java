/*
 * Builds a store front screen: a pull-to-refresh page holding a banner carousel, two
 * featured-brand images, two product grids and a bottom tab bar that opens other screens.
 * Background threads fetch the brand logos and the cart count through HttpConn. They post message
 * codes 21 and 0 to the main-thread handler, which fills in the images and the cart badge.
 * initLayout and addViewPager run again on restart and on each pull refresh. onStop, onRestart and
 * onDestroy cancel image downloads, drop pending handler messages and stop the carousel timer, and
 * the cart count and a section tag are shared through static HttpConn fields.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;
import com.garrotro.util.MyViewPager;
import com.garrotro.util.PullToRefreshView;
import com.garrotro.util.ViewPagerUtil;
import com.garrotro.util.imgloader.ImageDownLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for both pull directions and for clicks on the two featured-brand images,
 * through the interface methods below.
 */
public class JiancaiActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, OnClickListener {
	private PullToRefreshView mPullToRefreshView;
	private ImageDownLoader mImageDownLoader;
	private GridView qggridView, tjgridView;
	private MyViewPager viewPager;
	private ViewGroup point_group;
	private DisplayImageOptions options;
	/**
	 * The first adapter backs the flash-sale grid, whose taps open PanicProductDetails; the second
	 * backs the recommended grid, whose taps open ProductDetails.
	 */
	private GridViewAdapter qggridViewAdapter,tjgridViewAdapter;
	/**
	 * Written by the getRemenInfo worker thread and read only once message 21 reaches the handler,
	 * after the write has finished.
	 */
	private JSONArray tujianPingPaiArray;
	private ImageView tuijianImg1;
	private ImageView tuijianImg2;
	
	/**
	 * Shared by both fetch threads.
	 */
	private HttpConn httpget = new HttpConn();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiancai_market);
		// On a fresh instance the field is still null, so this branch creates the loader.
		if (null != mImageDownLoader) {
			mImageDownLoader.cancelTask();
		} else {
			mImageDownLoader = new ImageDownLoader(this);
		}

		initLayout();

		addViewPager();//加载滚动图片
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs every time the screen becomes visible, including after onRestart, so the cart badge
		// is refreshed on each return.
		getCartNum();
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mImageDownLoader) {
			mImageDownLoader.cancelTask();
		}
		if (null != handler) {
			handler.removeCallbacksAndMessages(null);
		}
		if (myViewPager != null && myViewPager.getTimer() != null) {
			myViewPager.getTimer().cancel();
			myViewPager.setTimer(null);
		}
	}

	@Override
	protected void onStop() {
		// Stopping the carousel timer and clearing queued messages here keeps background work from
		// touching views while the screen is hidden; onRestart rebuilds both.
		super.onStop();
		if (null != mImageDownLoader) {
			mImageDownLoader.cancelTask();
		}
		if (null != handler) {
			handler.removeCallbacksAndMessages(null);
		}
		if (myViewPager != null && myViewPager.getTimer() != null) {
			myViewPager.getTimer().cancel();
			myViewPager.setTimer(null);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (null != mImageDownLoader) {
			mImageDownLoader.cancelTask();
		}
		if (null != handler) {
			handler.removeCallbacksAndMessages(null);
		}
		if (myViewPager != null && myViewPager.getTimer() != null) {
			myViewPager.getTimer().cancel();
			myViewPager.setTimer(null);
		}
		// Rebuilds listeners, images and grids, since downloads and the carousel were torn down in
		// onStop.
		initLayout();
		addViewPager();
	}

	
	/**
	 * 初始化控件
	 */
	private void initLayout() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.baihuo_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		findViewById(R.id.lsearch).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
				HttpConn.mess = "jiancai";
				startActivity(intent);
			}
		});
		
		// Reinitialises the global ImageLoader on every initLayout call, with three loader threads
		// at below-normal priority and one in-memory copy per image rather than one per size.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().build();

		ImageLoader.getInstance().init(config);

		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, so a 200x200 image takes
		// 80,000 bytes rather than 160,000; pic1 covers loading, an empty URI and failure.
		options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1).showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		tuijianImg1 = (ImageView) findViewById(R.id.jiashi);
		tuijianImg2 = (ImageView) findViewById(R.id.fuwu);
		tuijianImg1.setOnClickListener(this);
		tuijianImg2.setOnClickListener(this);
		// Starts the logo fetch; its result arrives later as message 21.
		getRemenInfo();
		
		// The two grids differ only by the integer passed here, 8 and 9, which goes to the adapter
		// unchanged.
		qggridViewAdapter = new GridViewAdapter(this, 8);
		qggridView = (GridView) findViewById(R.id.qgGridView);
		qggridView.setAdapter(qggridViewAdapter);
		qggridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					Intent it = new Intent(getApplicationContext(), PanicProductDetails.class);//抢购执行的页面
					//传值
					it.putExtra("guid", qggridViewAdapter.getInfo(arg2).getString("guid"));
					// If the tapped entry lacks guid or repertorycount, the JSONException is
					// caught and no screen opens.
					it.putExtra("num", qggridViewAdapter.getInfo(arg2).getString("repertorycount"));
					startActivity(it);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		findViewById(R.id.qianggou).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(), PanicResult.class);//抢购执行的页面
				it.putExtra("type", "3");
				startActivity(it);
			}
		});
		
		tjgridViewAdapter = new GridViewAdapter(this, 9);
		tjgridView = (GridView) findViewById(R.id.tjGridView);
		tjgridView.setAdapter(tjgridViewAdapter);
		tjgridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					//传值
					Intent it = new Intent(getApplicationContext(), ProductDetails.class);
					it.putExtra("guid", tjgridViewAdapter.getInfo(arg2).getString("guid"));

					startActivity(it);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		
		// Marks the home tab as selected in the bottom bar.
		findViewById(R.id.zhuyeImg).setBackgroundResource(R.drawable.mainbtn_on);
		((TextView) findViewById(R.id.zhuyeTv)).setTextColor(getResources().getColor(R.color.lightred2));
		
		findViewById(R.id.fenleiRl).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(JiancaiActivity.this, CategroyActivity.class);
				// HttpConn.mess is a static field, so setting it before each launch gives any
				// screen that reads it this section's tag.
				HttpConn.mess = "jiancai";
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});

		findViewById(R.id.faxianRl).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HttpConn.mess = "jiancai";
				startActivity(new Intent(getApplicationContext(), FaXian.class));
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});

		findViewById(R.id.cartRl).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login state comes from the default shared preferences and counts as logged out
				// when the key is absent.
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean("islogin", false);
				if (islogin) {
					Intent intent = new Intent(JiancaiActivity.this, CartActivity2.class);
					HttpConn.mess = "jiancai";
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				} else {
					Intent intent = new Intent(getApplicationContext(), UserLogin.class);
					// Only the extra's key differs between this cart tab ("cart") and the profile
					// tab ("mall").
					intent.putExtra("cart", "");
					startActivity(intent);
				}
			}
		});

		findViewById(R.id.wodeRl).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean("islogin", false);
				if (islogin) {
					Intent intent = new Intent(JiancaiActivity.this, UserInfoCenter.class);
					HttpConn.mess = "jiancai";
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				} else {
					Intent intent = new Intent(getApplicationContext(), UserLogin.class);
					intent.putExtra("mall", "");
					startActivity(intent);
				}
			}
		});
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(JiancaiActivity.this, ChaoShiActivity.class));
			}
		});
	}


	public void getRemenInfo() {
		// Runs the request off the main thread; on success it stores the LogoList array and posts
		// message 21, while on a JSONException nothing is posted and the featured images keep
		// their previous content.
		new Thread() {
			@Override
			public void run() {
				try {
					StringBuffer result = httpget.getArray1("/api/main/ashx/main.ashx?handle=LogoList&CategoryID=002&showCountProduct=3");
					JSONObject obj = new JSONObject(result.toString());
					tujianPingPaiArray = obj.getJSONArray("LogoList");
					Message msg = Message.obtain();
					msg.what = 21;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	void getCartNum() {
		new Thread() {
			public void run() {
				// The cart path ends with the saved user name, or with nothing when no name is
				// stored.
				StringBuffer result = httpget.getArray("/api/shoppingcart/" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""));
				try {
					JSONObject obj = new JSONObject(result.toString());

					// The count is the number of entries in shoppingCart (three entries give 3),
					// kept in a static field shared across the app.
					HttpConn.cartNum = obj.getJSONArray("shoppingCart").length();

					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Created on the main thread with the no-argument constructor, so handleMessage runs there and
	 * may touch views; message 0 updates the cart badge and 21 shows the featured logos.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				// The badge shows only with a positive count while logged in; a count of 0 or a
				// logged-out user hides it.
				if (HttpConn.cartNum > 0 && islogin) {
					((TextView)findViewById(R.id.num)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.num)).setText(HttpConn.cartNum + "");
				} else {
					((TextView)findViewById(R.id.num)).setVisibility(View.GONE);
				}
				break;
			case 21:
				try {		
					int Length = tujianPingPaiArray.length();
					if (Length > 0) {
						String path1 = tujianPingPaiArray.getJSONObject(0).getString("logo");
						// With a single logo, path2 stays null and the second image falls under
						// the options' empty-URI placeholder.
						String path2 = Length > 1 ? tujianPingPaiArray.getJSONObject(1).getString("logo") : null;
						// Only path1 is checked, so a relative path1 causes both paths to receive
						// the site prefix.
						if(!path1.startsWith("http")){
							path1 = "http://www.mall.example" + path1;
							if (path2 != null) {
								path2 = "http://www.mall.example" + path2;
							}
							LogUtils.log("path1: " + path1);
							LogUtils.log("path3: " + path2);
							}
							
						//显示图片
						 ImageLoader.getInstance().displayImage(path1,tuijianImg1, options);
						 ImageLoader.getInstance().displayImage(path2,tuijianImg2, options);
					} else {
						// An empty logo list hides the whole featured section.
						findViewById(R.id.tuijianpinpai).setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		addViewPager();
		initLayout();
		// Both refresh directions do the same reload, and the spinner closes after a fixed 1000
		// ms, independent of when the reloaded data arrives.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		addViewPager();
		initLayout();
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}
	/**
	 * Helper driving the carousel; it holds the timer that is cancelled before the helper is
	 * replaced or the screen stops.
	 */
	private ViewPagerUtil myViewPager;
	// 广告轮播
	public void addViewPager() {

		viewPager = (MyViewPager) this.findViewById(R.id.viewPager1);
		viewPager.setFocusable(true);
		viewPager.setFocusableInTouchMode(true);
		viewPager.requestFocus();
		viewPager.requestFocusFromTouch();
		// While a finger is down or moving on the carousel, the pull-to-refresh parent is told not
		// to intercept, so horizontal swipes are not taken as pulls; ACTION_UP releases it.
		// Returning false leaves the event to the pager.
		viewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mPullToRefreshView
							.requestDisallowInterceptTouchEvent(false);
				} else {
					mPullToRefreshView.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});
		point_group = (ViewGroup) findViewById(R.id.point_group);
		String path = "/api/mobile/wapImg.ashx?waptype=0&shoptype=4";
		// Cancels the previous helper's timer first; otherwise it would keep firing after being
		// replaced.
		if (myViewPager != null && myViewPager.getTimer() != null) {
			myViewPager.getTimer().cancel();
			myViewPager.setTimer(null);
		}
		// Built from the banner image path, the pager and the indicator dot group.
		myViewPager = new ViewPagerUtil(this, path, viewPager, point_group);
		
	}

	/**
	 * Handles taps on the two featured images registered in initLayout.
	 */
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.jiashi:
			it = new Intent(getApplicationContext(), NewGoodsActivity2.class);
			it.putExtra("type", "7");
			it.putExtra("title", "家居家饰");
			startActivity(it);
			break;
		case R.id.fuwu:
			startActivity(new Intent(getApplicationContext(), JiaZhuangWebActivity.class));
			break;
		}
	}

}
