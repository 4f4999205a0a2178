/*
 * Runs a shop home screen with three promo tiles, two product grids, an auto-cycling banner pager,
 * a bottom tab bar and a cart-count badge. onCreate and onRestart call initLayout and then
 * addViewPager. initLayout starts three worker threads through getRemenInfo; each stores a JSON
 * array in a field and posts message 21, 22 or 23 to handler, which loads that array's first image
 * into its tile on the main thread. onStart calls getCartNum, which writes the cart size into the
 * static HttpConn.cartNum and posts message 0 to show or hide the badge. onStop, onDestroy and
 * onRestart cancel image tasks, drop queued messages and stop the banner timer.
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
import com.garrotro.util.MyViewPager;
import com.garrotro.util.PullToRefreshView;
import com.garrotro.util.PullToRefreshView.OnFooterRefreshListener;
import com.garrotro.util.PullToRefreshView.OnHeaderRefreshListener;
import com.garrotro.util.ViewPagerUtil;
import com.garrotro.util.imgloader.ImageDownLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the header/footer refresh listener and the click listener shared by the
 * three promo tiles.
 */
public class BaihuoActivity extends Activity implements OnHeaderRefreshListener,OnFooterRefreshListener,OnClickListener{
	
	
  private PullToRefreshView mPullToRefreshView; 
  /**
   * Both adapters are rebuilt on every initLayout call; item clicks read the tapped item's JSON
   * through getInfo(position).
   */
  private GridViewAdapter gridViewAdapter,tjgridViewAdapter;
	private GridView qggridView,tjgridView;
	private Intent it;
	
	/**
	 * Worker threads in getRemenInfo write these, and handler cases 21, 22 and 23 read them. Each
	 * request asks for showcount=1, so only index 0 is used.
	 */
	private JSONArray zuixinhuodongArray,zuixinhuodongArray1,zuixinhuodongArray2;
	private HttpConn httpget = new HttpConn();
	private ImageDownLoader mImageDownLoader;
	private ImageView tejia,pinpai,xinkuan;
	/**
	 * Re-read from preferences in every tile case of handler; when true, the tile image is not
	 * loaded.
	 */
	private boolean isdown_img;
	private MyViewPager viewPager;
	/**
	 * Banner helper whose timer must be cancelled and nulled before it is replaced or the screen
	 * stops.
	 */
	ViewPagerUtil myViewPager;
	private ViewGroup point_group;
	private DisplayImageOptions options; //定义图片加载设置（如加载时显示什么图片，等等）
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baihuo_market);
		// On a fresh instance the field is still null, so the else branch creates the downloader.
		if (mImageDownLoader != null) 
			mImageDownLoader.cancelTask(); 
		else 
			mImageDownLoader = new ImageDownLoader(this); 

		// initLayout assigns mPullToRefreshView, which the pager touch listener set up in
		// addViewPager relies on.
		initLayout();
		addViewPager();
	}
	 
	@Override
	protected void onStart() { 
		super.onStart();
		// Runs on every return to the foreground, for example after visiting the cart or logging
		// in, so the badge shows the current count.
		getCartNum();
	}
	@Override
	protected void onDestroy() { 
		super.onDestroy();
		if (mImageDownLoader != null) mImageDownLoader.cancelTask();
		// Passing null removes every pending message, so results that were queued before the stop
		// do not touch the views.
		if(handler!=null)handler.removeCallbacksAndMessages(null);
		if(myViewPager!=null){
			// Nulling the timer after cancelling lets addViewPager's check see that no timer is
			// running.
			if(myViewPager.getTimer()!=null){
				myViewPager.getTimer().cancel();
				myViewPager.setTimer(null);
			}
		}
	}

	@Override
	protected void onStop() { 
		// Same teardown as onDestroy, so banner cycling and tile loading pause while the screen is
		// hidden.
		super.onStop();
		if (mImageDownLoader != null) mImageDownLoader.cancelTask();
		if(handler!=null)handler.removeCallbacksAndMessages(null);
		if(myViewPager!=null){
			if(myViewPager.getTimer()!=null){
				myViewPager.getTimer().cancel();
				myViewPager.setTimer(null);
			}
		}
	}
	 
	@Override
	protected void onRestart() { 
		super.onRestart();
		if (mImageDownLoader != null) mImageDownLoader.cancelTask();
		if(handler!=null)handler.removeCallbacksAndMessages(null);
		if(myViewPager!=null){
			if(myViewPager.getTimer()!=null){
				myViewPager.getTimer().cancel();
				myViewPager.setTimer(null);
			}
		}
		
		// onStop already stopped the timer, so the layout and banner are rebuilt; onStart then
		// follows and refreshes the badge.
		initLayout();
		addViewPager();
	}

	/**
	 * Wires every view and starts the three tile fetches. Each call also re-initialises
	 * ImageLoader and replaces both grid adapters, so repeated calls from refresh repeat all of
	 * this work.
	 */
	private void initLayout() {
	
			mPullToRefreshView = (PullToRefreshView)findViewById(R.id.baihuo_pull_refresh_view);  
			 mPullToRefreshView.setOnHeaderRefreshListener(this);  
			 mPullToRefreshView.setOnFooterRefreshListener(this); 
			 
		findViewById(R.id.lsearch).setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(
							getApplicationContext(),
							SearchActivity.class);
					// The static HttpConn.mess is set to "baihuo" before the search, category,
					// discovery, cart and profile screens are opened. It is not set for the login
					// or back paths.
					HttpConn.mess="baihuo";
					startActivity(intent);
					
				}
				
			});
		
 
			tejia = (ImageView)findViewById(R.id.tejiaImg);
			tejia.setOnClickListener(this);
			// Each call starts its own thread, so the three requests run concurrently and their
			// messages may arrive in any order. Each handler case touches only its own array and
			// tile.
			getRemenInfo("tejia");

			pinpai	= (ImageView)findViewById(R.id.pinpaiImg);
			pinpai.setOnClickListener(this);
			getRemenInfo("pinpai");

			xinkuan = (ImageView)findViewById(R.id.xinkuanImg);
			xinkuan.setOnClickListener(this);
			getRemenInfo("xinkuan");
			gridViewAdapter = new GridViewAdapter(this, 1);
			qggridView = (GridView)findViewById(R.id.qgGridView);
			qggridView.setAdapter(gridViewAdapter);
			qggridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					try {
						Intent it = new Intent(getApplicationContext(),
								PanicProductDetails.class);
						// A missing "guid" or "repertorycount" key throws JSONException, which is
						// only printed, so no screen opens.
						it.putExtra("guid", gridViewAdapter.getInfo(arg2).getString("guid"));
						it.putExtra("num", gridViewAdapter.getInfo(arg2).getString("repertorycount"));
						startActivity(it);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
			});
			
			findViewById(R.id.qianggou).setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent it = new Intent(getApplicationContext(),
							PanicResult.class);
					// The "more" link of the first grid opens the result list with type "1".
					it.putExtra("type", "1");
					startActivity(it);
					
				}
				
			});

			// Items in the second grid open ProductDetails and pass only the guid.
			tjgridViewAdapter = new GridViewAdapter(this, 2);
			tjgridView = (GridView)findViewById(R.id.tjGridView);
			tjgridView.setAdapter(tjgridViewAdapter);
			tjgridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					try {
						Intent it = new Intent(getApplicationContext(),
								ProductDetails.class);
						it.putExtra("guid", tjgridViewAdapter.getInfo(arg2).getString("guid"));
						startActivity(it);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					  
				}
				
			});

			 //初始化图片加载器
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.threadPoolSize(3)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory() //不在内存中缓存同一图片的多种尺寸
		.build();
		// Three loader threads at below-normal priority, keeping one decoded size per image in
		// memory.
		ImageLoader.getInstance().init(config);
		 // Shared by all three tile loads in handler. pic1 is shown while loading, for an empty
		 // URI and on failure. RGB_565 uses 2 bytes per pixel instead of 4, so a 400x300 image
		 // takes 240,000 bytes rather than 480,000.
		 options = new DisplayImageOptions.Builder()
		
		
		.imageScaleType(ImageScaleType.EXACTLY)//保持宽高比缩小图片；如果大则缩小图片
		.showImageOnLoading(R.drawable.pic1) //设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.pic1) //设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.pic1) //设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory(true)
		.cacheOnDisc(true) //设置图片可以缓存在磁盘
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();



	
		// Marks the home tab as the selected tab in the bottom bar.
		findViewById(R.id.zhuyeImg).setBackgroundResource(R.drawable.mainbtn_on);
		((TextView)findViewById(R.id.zhuyeTv)).setTextColor(getResources().getColor(R.color.lightred2));
		findViewById(R.id.fenleiRl).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
                         BaihuoActivity.this,
						CategroyActivity.class);
				HttpConn.mess="baihuo";
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
			
		});
		
		findViewById(R.id.faxianRl).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				HttpConn.mess="baihuo";
				startActivity(new Intent(getApplicationContext(),
						FaXian.class));
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
			
		});
		
		
		
		
		findViewById(R.id.cartRl).setOnClickListener(new OnClickListener(){


			@Override
			public void onClick(View v) {
				// The "islogin" preference defaults to false, so a missing value sends the user to
				// UserLogin. The empty "cart" extra marks where the login request came from; the
				// profile tab uses "mall".
				boolean islogin = PreferenceManager
						.getDefaultSharedPreferences(
								getApplicationContext()).getBoolean(
								"islogin", false); 
				if (islogin) {
				Intent intent = new Intent(
						BaihuoActivity.this,
						 CartActivity2.class);
				HttpConn.mess="baihuo";
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
				}else{
					Intent intent = new Intent(
							BaihuoActivity.this,
							UserLogin.class);
					intent.putExtra("cart", "");
					startActivity(intent);
				}		
			}
			
		});
		
		findViewById(R.id.wodeRl).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				boolean islogin = PreferenceManager
						.getDefaultSharedPreferences(
								getApplicationContext()).getBoolean(
								"islogin", false);
				if (islogin) {
				Intent intent = new Intent(
						BaihuoActivity.this,
						UserInfoCenter.class);
				HttpConn.mess="baihuo";
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
				} else {
					Intent intent = new Intent(
							BaihuoActivity.this,
							UserLogin.class);
					intent.putExtra("mall", "");
					startActivity(intent);
				}
			}
			
		});
		
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Opens ChaoShiActivity as a new screen without finishing this one.
				startActivity(new Intent(BaihuoActivity.this,
						ChaoShiActivity.class));
			}
			
		});
			
	}
    /**
     * Created as a field on the main thread, so it is bound to the main Looper and all its cases
     * run on the UI thread even though the worker threads post to it.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 21://获取最新活动信息
				isdown_img = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean("isdown_img", false);
				if (!isdown_img) {
				if(zuixinhuodongArray!=null)
					try {
						// An empty array makes getJSONObject(0) throw JSONException, which is
						// caught, so the tile keeps its current image.
						String path = zuixinhuodongArray.getJSONObject(0).getString("originalimage");
						path = "http://www.mall.example"+path;
						ImageLoader.getInstance().displayImage(path, tejia, options);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			// The brand tile reads the "logo" key, while the other two tiles read "originalimage".
			case 22:// 品牌
				isdown_img = PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean("isdown_img", false);
				if (!isdown_img) {
				try {
					if(zuixinhuodongArray1!=null){
				
						String path = zuixinhuodongArray1.getJSONObject(0)
								.getString("logo");
						path = "http://www.mall.example"+path;
						ImageLoader.getInstance().displayImage(path, pinpai, options);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
				break;
				case 23:// 新款
					isdown_img = PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getBoolean("isdown_img", false);
					if (!isdown_img) {

						try {
							if(zuixinhuodongArray2!=null){
						
								String path = zuixinhuodongArray2.getJSONObject(0)
										.getString("originalimage");
								path = "http://www.mall.example"+path;
								ImageLoader.getInstance().displayImage(path, xinkuan, options);
							}
							} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					break;				
					// The badge needs a positive count and a logged-in user. cartNum 3 with
					// islogin true shows "3"; cartNum 0, or a logged-out user, hides it.
					case 0:// 购物车数量
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getBoolean("islogin", false);
					if (HttpConn.cartNum>0&&islogin) {
						((TextView) findViewById(R.id.num)).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.num)).setText(HttpConn.cartNum + "");

					} else {
						((TextView) findViewById(R.id.num)).setVisibility(View.GONE);

					}
					break;
								
			}
		}
	};
    
/**
 * Any mess value other than "tejia" or "pinpai" falls through to the new-products request. A JSON
 * parse error is printed and no message is sent, so the tile is left as it was.
 */
public void  getRemenInfo(final String mess){// 获取热门信息
	
	new Thread() {
		
		@Override
		public void run() {
			StringBuffer result ;
			try {
				if (mess.equals("tejia")) {
					// Requests showtype 6 for shoptype 1, one item.
					result = httpget.getArray1("/api/mobile/showproduct.ashx?showtype="
							+ 6 + "&shoptype=" + 1 + "&showcount=1");
					zuixinhuodongArray = new JSONArray(result.toString());
				 
					
					// 获取最新活动成功，更新UI
					Message msg = Message.obtain();
					msg.what = 21;
					handler.sendMessage(msg);
				} else if (mess.equals("pinpai")) {
					// Requests the brand list for shoptype 0, one item.
					result = httpget.getArray1("/Api/Mobile/brandlist.ashx?"
							+ "shoptype=" + 0 + "&showcount=1");
					zuixinhuodongArray1 = new JSONArray(result.toString());
					Message msg = Message.obtain();
					msg.what = 22;
					handler.sendMessage(msg);

				} else {
					result = httpget.getArray1("/api/mobile/showproduct.ashx?showtype="
							+ 1 + "&shoptype=" + 1 + "&showcount=1");
					zuixinhuodongArray2 = new JSONArray(result.toString());
					Message msg = Message.obtain();
					msg.what = 23;
					handler.sendMessage(msg);

				}
 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}.start();
}

/**
 * Builds the cart path from the "name" preference, or "" if that is unset, and counts the entries
 * in the "shoppingCart" array.
 */
void getCartNum() {
	new Thread() {
		
		@Override
		public void run() {
			StringBuffer result = httpget.getArray("/api/shoppingcart/" + 
					PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString(
							"name", ""));

			try {
				JSONObject json = new JSONObject(result.toString());
				// For example, {"shoppingCart":[{},{}]} stores 2. The static field carries the
				// value to handler case 0.
				HttpConn.cartNum =json.getJSONArray("shoppingCart").length();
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
 * Rebuilds the banner and layout, then hides the footer indicator after 1000 ms whether or not the
 * fetches have finished.
 */
@Override
public void onFooterRefresh(PullToRefreshView view) {
	addViewPager();
	initLayout();
	mPullToRefreshView.postDelayed(new Runnable() {  
        @Override  
        public void run() {  
 
            mPullToRefreshView.onFooterRefreshComplete();  
        }  
    }, 1000);  
	
}

/**
 * Same rebuild as the footer refresh, then hides the header indicator after 1000 ms.
 */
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


public void addViewPager()
{
	viewPager = (MyViewPager) findViewById(R.id.viewPager1);
	viewPager.setFocusable(true);
	viewPager.setFocusableInTouchMode(true);
	viewPager.requestFocus();
	viewPager.requestFocusFromTouch();
	viewPager.setOnTouchListener(new OnTouchListener() {  

		 @Override  
		 public boolean onTouch(View v, MotionEvent event) {


		  // Down and move events stop the pull-to-refresh parent from intercepting, so horizontal
		  // swipes reach the pager. ACTION_UP lets the parent intercept again.
		  if (event.getAction() == MotionEvent.ACTION_UP) {
		   // 允许下拉刷新控件截断点击事件，可滚动  
		   mPullToRefreshView.requestDisallowInterceptTouchEvent(false);  
		  } else {  
		   // 不允许下拉刷新控件截断点击事件，点击事件由子View处理  
		   mPullToRefreshView.requestDisallowInterceptTouchEvent(true);  
		  }  
		  

		  // Returning false lets the pager still handle the event itself.
		  return false;
		 }  
		}); 
	point_group = (ViewGroup) findViewById(R.id.point_group);
	// The path is "/api/mobile/wapImg.ashx?waptype=0&shoptype=2".
	String path = "/api/mobile/wapImg.ashx?waptype=0&shoptype="
			+ 2;
	// Without this cancel, the old helper's timer would keep running after the field is
	// overwritten, and nothing would be left to stop it.
	if(myViewPager!=null&&myViewPager.getTimer()!=null){
		myViewPager.getTimer().cancel();
		myViewPager.setTimer(null);
	}
	myViewPager = new ViewPagerUtil(BaihuoActivity.this, path,
			viewPager, point_group); 
	
}

@Override
public void onClick(View v) {
	// Each tile opens a list screen with a type code and title. Both the special-price tile and
	// the new-style tile open NewGoodsActivity2, with types "6" and "8".
	switch (v.getId()) {
	case R.id.tejiaImg:// 今日特价
		it = new Intent(getApplicationContext(),
				NewGoodsActivity2.class);
		it.putExtra("type", "6" );
		it.putExtra("title", "今日特价");
		startActivity(it);
		break;
	case R.id.pinpaiImg:// 品牌超市 
		it = new Intent(getApplicationContext(),
				PinPaiListActivity.class);
		it.putExtra("type", "0" );
		it.putExtra("title", "品牌超市");
		startActivity(it);
		break;
	case R.id.xinkuanImg:// 春装新款 
		it = new Intent(getApplicationContext(),
				NewGoodsActivity2.class);
		it.putExtra("type", "8" );
		it.putExtra("title", "春装新款");
		startActivity(it);
		break; 
	default:
		break;
	}
}

}
