/*
 * Builds a shopping home screen with a rotating banner, three "latest" product images, three
 * product grids and a bottom tab bar. Background threads fetch JSON through HttpConn and post a
 * message to the handler, which updates views on the main thread: message 0 redraws the cart badge
 * from the static HttpConn.cartNum, and message 21 loads the latest images. onCreate and onRestart
 * call initLayout then addviewPager, and onStart fetches the cart count. onStop and onDestroy
 * cancel image downloads, drop pending messages and stop the banner timer, and both
 * pull-to-refresh callbacks rerun the two setup methods.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class DianqiActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener,View.OnClickListener {
	private GridView qggridView,tggridView,tjgridView;
	private GridViewAdapter qggridViewAdapter,tggridViewAdapter,tjgridViewAdapter;
	private HttpConn httpget = new HttpConn();
	private ViewGroup point_group;
	private MyViewPager viewPager;
	private PullToRefreshView mPullToRefreshView;
	private ViewPagerUtil myViewPager;
	private ImageDownLoader mImageDownLoader; 
	private boolean isdown_img;
	private JSONArray zuixinhuodongArray = new JSONArray();
	private ImageView xinpin1, xinpin2,xinpin3;
	private DisplayImageOptions options;
	
	/**
	 * Created during field initialisation on the main thread, so the no-argument Handler binds to
	 * the main Looper and handleMessage may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
		switch(msg.what){		
			// Shows the badge with the count when it is positive and hides it for zero, so an
			// empty cart leaves no "0" on screen.
			case 0:
				if (HttpConn.cartNum > 0) {
					((TextView)findViewById(R.id.num)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.num)).setText(HttpConn.cartNum+"");
				} else {
					((TextView)findViewById(R.id.num)).setVisibility(View.GONE);
				}		
				break;
			case 21://最新活动初始数据
				// When the "isdown_img" preference is true, the whole image step is skipped and
				// the three image views keep whatever they already show.
				isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
				if (!isdown_img) {
					try {
						int Length = zuixinhuodongArray.length();
						if (Length > 0) {
							LogUtils.log("Length: "+Length);
							String path1,path2,path3;
							// Maps the first one to three entries onto xinpin1..xinpin3; for
							// example a length of 2 fills xinpin1 and xinpin2 and leaves xinpin3
							// untouched, while a length above 3 falls to default and loads
							// nothing.
							switch (Length) {
							case 1:
							    path1 = zuixinhuodongArray.getJSONObject(0).getString("originalimage");
								// A relative path such as "/img/a.jpg" gets the site host
								// prepended, while a path already starting with "http" is used as
								// is.
								if (!path1.startsWith("http")) {
									path1 = "http://www.shop.example" + path1;
									LogUtils.log("path1: "+path1);
								}
								ImageLoader.getInstance().displayImage(path1, xinpin1, options);
								break;
							case 2:
								path1 = zuixinhuodongArray.getJSONObject(0).getString("originalimage");
								path2 = zuixinhuodongArray.getJSONObject(1).getString("originalimage");
								if (!path1.startsWith("http")) {
									path1 = "http://www.shop.example" + path1;
									LogUtils.log("path1: "+path1);
								}
								if (!path2.startsWith("http")) {
									path2 = "http://www.shop.example" + path2;
									LogUtils.log("path2: "+path2);
								}
								ImageLoader.getInstance().displayImage(path1, xinpin1, options);
								ImageLoader.getInstance().displayImage(path2, xinpin2, options);
								break;
							case 3:
								path1 = zuixinhuodongArray.getJSONObject(0).getString("originalimage");
								path2 = zuixinhuodongArray.getJSONObject(1).getString("originalimage");
								path3 = zuixinhuodongArray.getJSONObject(2).getString("originalimage");
								// In the three-entry case the decision to prefix all three paths
								// follows path1 alone.
								if (!path1.startsWith("http")) {
									path1 = "http://www.shop.example" + path1;
									path2 = "http://www.shop.example" + path2;
									path3 = "http://www.shop.example" + path3;
									LogUtils.log("path1: "+path1);
									LogUtils.log("path2: "+path2);
									LogUtils.log("path3: "+path3);
								}
								ImageLoader.getInstance().displayImage(path1, xinpin1, options);
								ImageLoader.getInstance().displayImage(path2, xinpin2, options);
								ImageLoader.getInstance().displayImage(path3, xinpin3, options);
								break;
							default:
								break;
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;								
			default:				
				break;
			}				
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dianqi_market);
		// On a fresh instance the field is still null, so the loader is built; the cancel branch
		// only runs if one already exists.
		if (mImageDownLoader != null) {
			mImageDownLoader.cancelTask();
		} else {
			mImageDownLoader = new ImageDownLoader(this);
		}
		initLayout();
		addviewPager();
	}

	/**
	 * onStart runs each time the screen becomes visible again, so the badge is refetched after
	 * returning from the cart or other screens.
	 */
	protected void onStart() {
		super.onStart();		
		getCartNum();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mImageDownLoader != null) {
			mImageDownLoader.cancelTask();
		}
		// Dropping every queued message stops late results from reaching the views, though a
		// worker thread that finishes afterwards can still post.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		// The timer is cancelled and cleared so the banner stops rotating and addviewPager finds
		// no stale timer to cancel.
		if (myViewPager !=null && myViewPager.getTimer() !=null) {
			myViewPager.getTimer().cancel();
			myViewPager.setTimer(null);
		}
	}
	protected void onStop() {
		super.onStop();
		if (mImageDownLoader != null) {
			mImageDownLoader.cancelTask();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (myViewPager !=null && myViewPager.getTimer() !=null) {
			myViewPager.getTimer().cancel();
			myViewPager.setTimer(null);
		}
	}
	
	/**
	 * Repeats the stop cleanup and then rebuilds the layout and banner; the system calls onStart
	 * right after, which refreshes the cart count.
	 */
	protected void onRestart() {
		super.onRestart();
		if (mImageDownLoader != null) {
			mImageDownLoader.cancelTask();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (myViewPager !=null && myViewPager.getTimer() !=null) {
			myViewPager.getTimer().cancel();
			myViewPager.setTimer(null);
		}
		initLayout();		
		addviewPager();
	
	}

	/**
	 * Called from onCreate, onRestart and both refresh callbacks, so each call rebinds listeners,
	 * replaces all three grid adapters and relaunches the latest-items fetch.
	 */
	private void initLayout() {	
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.baihuo_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		//图片下载配置
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.build();
		ImageLoader.getInstance().init(config);
		// Every image uses pic1 while loading, for an empty URI and on failure, is cached in
		// memory and on disk, and is decoded as RGB_565, which takes two bytes per pixel instead
		// of four.
		options = new DisplayImageOptions.Builder()		
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		 
		findViewById(R.id.lsearch).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),SearchActivity.class);
				// Before leaving, this screen's tag is stored in the static HttpConn.mess; the
				// same value is set for the category, discover, cart and profile tabs.
				HttpConn.mess = "dianqi";
				startActivity(intent);
			}
		});
		
		//最新活动
		xinpin1 = (ImageView) findViewById(R.id.remenImg1);
		xinpin2 = (ImageView) findViewById(R.id.remenImg2);
		xinpin3 = (ImageView) findViewById(R.id.remenImg3);
		xinpin1.setOnClickListener(this);
		xinpin2.setOnClickListener(this);
		xinpin3.setOnClickListener(this);
		// The fetch starts only after the three image views are bound, so message 21 never meets
		// null views.
		getRemenInfo();
		findViewById(R.id.remenmore).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(), NewGoodsActivity2.class);
				it.putExtra("type", "5");
				it.putExtra("title", "新品上市");
				startActivity(it);
			}
		});
		
		
		//抢购
		qggridViewAdapter = new GridViewAdapter(DianqiActivity.this, 11);
		qggridView = (GridView) findViewById(R.id.qgGridView);
		qggridView.setAdapter(qggridViewAdapter);
		qggridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					Intent it = new Intent(getApplicationContext(), PanicProductDetails.class);
					// A row missing "guid" or "repertorycount" throws JSONException, which is
					// caught, so the tap opens nothing.
					it.putExtra("guid", qggridViewAdapter.getInfo(arg2).getString("guid"));
					it.putExtra("num", qggridViewAdapter.getInfo(arg2).getString("repertorycount"));
					startActivity(it);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		findViewById(R.id.qianggou).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(), PanicResult.class);
				it.putExtra("type", "4");
				startActivity(it);
			}
		});
		
		
		//团购
		tggridViewAdapter = new GridViewAdapter(DianqiActivity.this, 10);
		tggridView = (GridView) findViewById(R.id.tgGridView);
		tggridView.setAdapter(tggridViewAdapter);
		tggridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					// Passes five fields of the tapped group-buy row; any one missing aborts the
					// whole launch.
					Intent it = new Intent(getApplicationContext(), GroupProductDetails.class);
					it.putExtra("guid", tggridViewAdapter.getInfo(arg2).getString("guid"));
					it.putExtra("issell", tggridViewAdapter.getInfo(arg2).getString("groupstock"));
					it.putExtra("Introduce", tggridViewAdapter.getInfo(arg2).getString("introduce"));
					it.putExtra("Aname", tggridViewAdapter.getInfo(arg2).getString("aname"));
					it.putExtra("aid", tggridViewAdapter.getInfo(arg2).getString("aid"));
					startActivity(it);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.tuangou).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(), GroupResult.class);
				it.putExtra("type", "1");
				startActivity(it);
			}
		});
		
		//推荐
		tjgridViewAdapter = new GridViewAdapter(DianqiActivity.this, 12);
		tjgridView = (GridView) findViewById(R.id.tjGridView);
		tjgridView.setAdapter(tjgridViewAdapter);
		tjgridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					Intent it = new Intent(getApplicationContext(), ProductDetails.class);
					it.putExtra("guid", tjgridViewAdapter.getInfo(arg2).getString("guid"));
					startActivity(it);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		
		
		
		// Marks the home tab as the active one in the bottom bar.
		findViewById(R.id.zhuyeImg).setBackgroundResource(R.drawable.mainbtn_on);
		((TextView)findViewById(R.id.zhuyeTv)).setTextColor(getResources().getColor(R.color.lightred2));
		findViewById(R.id.fenleiRl).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DianqiActivity.this, CategroyActivity.class);
				HttpConn.mess = "dianqi";
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		findViewById(R.id.faxianRl).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HttpConn.mess = "dianqi";
				startActivity(new Intent(getApplicationContext(), FaXian.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		findViewById(R.id.cartRl).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The "islogin" preference defaults to false, so without a stored login the user
				// is sent to UserLogin with an empty "cart" extra instead of the cart.
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				if (islogin) {
					Intent intent = new Intent(DianqiActivity.this, CartActivity2.class);
					HttpConn.mess = "dianqi";
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					Intent intent = new Intent(getApplicationContext(),UserLogin.class);
					intent.putExtra("cart", "");
					startActivity(intent);
				}
			}
		});

		findViewById(R.id.wodeRl).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				if (islogin) {
					Intent intent = new Intent(DianqiActivity.this, UserInfoCenter.class);
					HttpConn.mess = "dianqi";
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					Intent intent = new Intent(getApplicationContext(),UserLogin.class);
					// Same login gate as the cart tab, but the login screen gets an empty "mall"
					// extra.
					intent.putExtra("mall", "");
					startActivity(intent);
				}
			}
		});
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DianqiActivity.this, ChaoShiActivity.class);
				startActivity(intent);
			}
		});
	}
	//最新活动信息获取
	public void getRemenInfo() {
		// Runs on a worker thread and swaps the zuixinhuodongArray reference before posting 21; if
		// parsing fails, the previous array stays and no message is sent.
		new Thread() {
			public void run() {
				try {
					// showcount=3 matches the three image slots the handler can fill.
					StringBuffer result = httpget.getArray1("/api/mobile/showproduct.ashx?showtype=1&shoptype=2&showcount=3");
					zuixinhuodongArray = new JSONArray(result.toString());
					
					Message msg = Message.obtain();
					msg.what = 21;
					handler.sendMessage(msg);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}.start();
	}
	//获取购物车数量
	void getCartNum() {
		new Thread() {
			public void run() {
				// Uses the stored "name" preference as the path segment, or an empty string when
				// none is saved.
				StringBuffer result = httpget.getArray("/api/shoppingcart/"
						+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""));
				try {
					// The badge count is the number of entries in "shoppingCart"; two entries give
					// cartNum 2 and the badge reads "2".
					HttpConn.cartNum = new JSONObject(result.toString()).getJSONArray("shoppingCart").length();
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		addviewPager();
		initLayout();
		// The refresh indicator is closed after a fixed 1000 ms, whether or not the restarted
		// fetches have finished.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		addviewPager();
		initLayout();
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}
	
	public void addviewPager() {
		viewPager = (MyViewPager) findViewById(R.id.viewPager1);
		viewPager.setFocusable(true);
		viewPager.setFocusableInTouchMode(true);
		viewPager.requestFocus();
		viewPager.requestFocusFromTouch();	
		
		// While a finger is down or moving on the banner, the pull-to-refresh parent is told not
		// to intercept, so horizontal swipes do not start a refresh; ACTION_UP releases that hold.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
		     
	        public boolean onTouch(View v, MotionEvent event) {
	        	if (event.getAction() == MotionEvent.ACTION_UP) {


					mPullToRefreshView.requestDisallowInterceptTouchEvent(false);

				} else
					mPullToRefreshView.requestDisallowInterceptTouchEvent(true);
	               // Returning false leaves the event to the pager itself, so paging still works.
	               return false;
	           	}
	   	});
		
		point_group = (ViewGroup) findViewById(R.id.point_group);
		String path = "/api/mobile/wapImg.ashx?waptype=0&shoptype=5"; 
		// Stops the old timer before building a new ViewPagerUtil, so repeated refreshes do not
		// leave several timers rotating the same pager.
		if (myViewPager !=null && myViewPager.getTimer() !=null) {
			myViewPager.getTimer().cancel();
			myViewPager.setTimer(null);
		}
		myViewPager = new ViewPagerUtil(DianqiActivity.this, path, viewPager, point_group);
	}

	@Override
	public void onClick(View v) {
		
		// Each latest image maps to index 0, 1 or 2 of the array; if the array holds fewer
		// entries, getJSONObject throws JSONException, which is caught, and the tap does nothing.
		switch (v.getId()) {
		case R.id.remenImg1:
			try {
				Intent it = new Intent(getApplicationContext(), ProductDetails.class);
				it.putExtra("guid", zuixinhuodongArray.getJSONObject(0).getString("guid"));
				startActivity(it);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
		case R.id.remenImg2:
			try {
				Intent it = new Intent(getApplicationContext(), ProductDetails.class);
				it.putExtra("guid", zuixinhuodongArray.getJSONObject(1).getString("guid"));
				startActivity(it);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
			
		case R.id.remenImg3:
			try {
				Intent it = new Intent(getApplicationContext(), ProductDetails.class);
				it.putExtra("guid", zuixinhuodongArray.getJSONObject(2).getString("guid"));
				startActivity(it);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
			
		}
		
	}
}
