/*
 * Builds the home-furnishing mall screen: a pull-to-refresh layout holding an auto-scrolling
 * banner pager, three featured product images, two product grids and a bottom navigation bar.
 * Worker threads fetch data through HttpConn and post messages to the handler, which updates the
 * views on the main thread: what 21 fills the featured images from zuixinhuodongArray, and what 0
 * sets the cart badge from the static HttpConn.cartNum. initLayout and addViewPager run again on
 * restart and on every pull refresh. onStop and onDestroy cancel image tasks, clear queued handler
 * messages and stop the banner timer, and onRestart does the same before rebuilding.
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
import com.garrotro.util.PullToRefreshView.OnFooterRefreshListener;
import com.garrotro.util.PullToRefreshView.OnHeaderRefreshListener;
import com.garrotro.util.ViewPagerUtil;
import com.garrotro.util.imgloader.ImageDownLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**商城（家居主页面）
 */
public class JiajuActivity extends Activity implements OnHeaderRefreshListener,OnFooterRefreshListener,OnClickListener {
   private DisplayImageOptions options;
   private PullToRefreshView mPullToRefreshView;// 自定义刷新控件  
   private HttpConn httpget=new HttpConn();
   /**
    * Written by the getRemenInfo worker thread and read by handler case 21 and by onClick; it
    * starts empty, so a tap before the fetch finishes makes getJSONObject throw a JSONException,
    * which is caught.
    */
   private JSONArray zuixinhuodongArray = new JSONArray();
   private ImageDownLoader mImageDownLoader;
   /**
    * The pager view itself; myViewPager below is the ViewPagerUtil helper that owns its timer.
    */
   private MyViewPager viewPager;
   private ViewGroup point_group;
   private ViewPagerUtil myViewPager;
   private ImageView xinpin1,xinpin2,xinpin3;
   private GridView qggridView;
   private GridViewAdapter qggridViewAdapter;
   private GridView tjgridView;
   private GridViewAdapter tjgridViewAdapter;
   private boolean isdown_img;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiaju_market);
		// Cancels pending tasks if a loader already exists, otherwise creates one.
		if (mImageDownLoader != null) {
			mImageDownLoader.cancelTask();
		} else {
			mImageDownLoader = new ImageDownLoader(this);
		}
		initLayout();
		addViewPager();  
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Refreshes the cart badge each time the activity becomes visible, for example after
		// returning from the cart screen.
		getCartNum();
	}
	
	@Override
	protected void onDestroy() {  
		super.onDestroy(); 
		if (mImageDownLoader != null) {
			mImageDownLoader.cancelTask();
		}
		if (handler!=null) {  
			// A null token removes every queued message and callback, so results already posted
			// are not applied while the screen is stopped.
			handler.removeCallbacksAndMessages(null);
        }  
		if (myViewPager!=null && myViewPager.getTimer() != null) {  
			// The timer is cancelled and then set to null, so addViewPager starts from a clean
			// state when the screen is built again.
			myViewPager.getTimer().cancel(); 
			myViewPager.setTimer(null);
       } 
	}
	
	@Override
	protected void onStop() {  
		super.onStop();
		if (mImageDownLoader != null) {
			mImageDownLoader.cancelTask();
		}
		if (handler!=null) {  
			handler.removeCallbacksAndMessages(null);
        }  
		if (myViewPager!=null && myViewPager.getTimer() != null) {  
			myViewPager.getTimer().cancel(); 
			myViewPager.setTimer(null);
       } 
	}
	
	@Override
	protected void onRestart() {  
		super.onRestart();
		if (mImageDownLoader != null) {
			mImageDownLoader.cancelTask();
		}
		if (handler!=null) {  
			handler.removeCallbacksAndMessages(null);
        }  
		if (myViewPager!=null && myViewPager.getTimer() != null) {  
			myViewPager.getTimer().cancel(); 
			myViewPager.setTimer(null);
       } 
		// The banner timer was cancelled in onStop, so the pager and layout are rebuilt here to
		// restart it and re-fetch data.
		initLayout();
		addViewPager();
	}
	   
	private void initLayout() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.baihuo_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);  
		// Three loader threads at below-normal priority; initLayout runs again on every refresh
		// and restart, so this init is reached each time.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.threadPoolSize(3)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.build();
		ImageLoader.getInstance().init(config); 
		// One placeholder image is used while loading, for an empty URI and on failure. RGB_565
		// uses 2 bytes per pixel instead of ARGB_8888's 4, which halves the memory used by decoded
		// bitmaps.
		options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnLoading(R.drawable.pic1)
						.showImageForEmptyUri(R.drawable.pic1)
						.showImageOnFail(R.drawable.pic1)
						.cacheInMemory(true)
						.cacheOnDisc(true) 
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
		
		findViewById(R.id.lsearch).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(JiajuActivity.this.getApplicationContext(), SearchActivity.class);
				// HttpConn.mess is a static field shared across screens; it is set before the
				// target activity starts.
				HttpConn.mess = "jiaju";
				startActivity(intent);
			}
		});
		
		xinpin1 = (ImageView) findViewById(R.id.remenImg1);
		xinpin2 = (ImageView) findViewById(R.id.remenImg2);
		xinpin3 = (ImageView) findViewById(R.id.remenImg3);
		xinpin1.setOnClickListener(this);
		xinpin2.setOnClickListener(this);
		xinpin3.setOnClickListener(this);
		// The fetch is called from initLayout, so every refresh and restart re-requests the
		// featured products.
		getRemenInfo();
		findViewById(R.id.remenmore).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getApplicationContext(), NewGoodsActivity2.class);
				it.putExtra("type", "4");
				it.putExtra("title", "新品上市");
				startActivity(it);
			}
		});
		
		qggridViewAdapter = new GridViewAdapter(this, 5);
		qggridView = (GridView) findViewById(R.id.qgGridView);
		qggridView.setAdapter(qggridViewAdapter);
		qggridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Intent it = new Intent(getApplicationContext(),PanicProductDetails.class);
					// Each grid item is a JSON object read through getInfo; if "guid" or
					// "repertorycount" is missing, the JSONException is caught and nothing opens.
					it.putExtra("guid", qggridViewAdapter.getInfo(position).getString("guid"));
					it.putExtra("num", qggridViewAdapter.getInfo(position).getString("repertorycount"));
					startActivity(it);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		findViewById(R.id.qianggou).setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				Intent it=new Intent(getApplicationContext(),PanicResult.class);
				it.putExtra("type", "2");
				startActivity(it);
			}
		});

		tjgridViewAdapter = new GridViewAdapter(this, 6);
		tjgridView = (GridView) findViewById(R.id.tjGridView);
		tjgridView.setAdapter(tjgridViewAdapter);
		tjgridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Intent it = new Intent(getApplicationContext(),
							ProductDetails.class);
					it.putExtra("guid", tjgridViewAdapter.getInfo(position).getString("guid"));
					startActivity(it);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Highlights the home tab in the bottom bar, since this screen is that tab.
		findViewById(R.id.zhuyeImg).setBackgroundResource(R.drawable.mainbtn_on);
		((TextView) findViewById(R.id.zhuyeTv)).setTextColor(getResources().getColor(R.color.lightred2));
	    //分类
		findViewById(R.id.fenleiRl).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            Intent intent = new Intent(JiajuActivity.this, CategroyActivity.class);
	            HttpConn.mess = "jiaju";
	            startActivity(intent);
	            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);  
	        }
	    });
	    //发现
	    findViewById(R.id.faxianRl).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            HttpConn.mess="jiaju";
	            Intent intent = new Intent(getApplicationContext(), FaXian.class);
	            startActivity(intent);
	            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);  
	        }
	    });
	    //购物车
	    findViewById(R.id.cartRl).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
            	SharedPreferences mySharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            	// The islogin flag decides the target: logged in opens the cart, otherwise the
            	// login screen opens with a "cart" extra whose value is empty.
            	boolean islogin = mySharedPreferences.getBoolean("islogin", false);
            	if(islogin){
            		Intent intent = new Intent(JiajuActivity.this, CartActivity2.class);
            		HttpConn.mess="jiaju";
        			startActivity(intent);
        			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);  
            	}else{
            		Intent intent = new Intent(getApplicationContext(), UserLogin.class);
        			intent.putExtra("cart", "");
        			startActivity(intent);
            	}
	        }
	    });
	    //我的
	    findViewById(R.id.wodeRl).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
            	SharedPreferences mySharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            	// Same login gate as the cart tab, but the login screen gets a "mall" extra
            	// instead.
            	boolean islogin = mySharedPreferences.getBoolean("islogin", false);
            	if(islogin){
            		Intent intent = new Intent(JiajuActivity.this, UserInfoCenter.class);
            		HttpConn.mess="jiaju";
        			startActivity(intent);
        			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);  
            	}else{
            		Intent intent = new Intent(getApplicationContext(), UserLogin.class);
        			intent.putExtra("mall", "");
        			startActivity(intent);
            	}
	        }
	    });
	    
	    //返回
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Starts ChaoShiActivity as a new activity instead of finishing this one.
				startActivity(new Intent(JiajuActivity.this, ChaoShiActivity.class));
			}
		});
	   
   }
   
   public void getRemenInfo() {
		// Runs the request off the main thread, because view updates must happen on the main
		// thread and so go through the handler. Only JSONException is caught, so a parse failure
		// sends no message and the images keep their placeholder.
		new Thread() {
			public void run() {
				try {
					   StringBuffer result=httpget.getArray1("/api/mobile/showproduct.ashx?showtype=1&shoptype=3&showcount=3");
					   zuixinhuodongArray=new JSONArray(result.toString());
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
				// The cart path ends with the "name" preference. The badge count is the length of
				// the response's "shoppingCart" array, so 4 entries give cartNum 4.
				StringBuffer result = httpget.getArray("/api/shoppingcart/"+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "")); 
			     try {
				         JSONObject cartJson=new JSONObject(result.toString());
				         HttpConn.cartNum=cartJson.getJSONArray("shoppingCart").length();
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
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 购物车数量
               SharedPreferences mySharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            	boolean islogin = mySharedPreferences.getBoolean("islogin", false);
      			// The badge shows only when the count is above zero and the user is logged in:
      			// cartNum 3 with islogin true shows "3", while cartNum 3 with islogin false hides
      			// it.
      			if(HttpConn.cartNum>0 && islogin){
      				((TextView)findViewById(R.id.num)).setVisibility(View.VISIBLE);
      				((TextView)findViewById(R.id.num)).setText(HttpConn.cartNum+"");
      			}else{
      				((TextView)findViewById(R.id.num)).setVisibility(View.GONE);
      			}
				break;
			case 21:
				SharedPreferences mpreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean isdown_img = mpreferences.getBoolean("isdown_img", false);
	      		// Featured images load only while the "isdown_img" preference is false; when it is
	      		// true the placeholders stay.
	      		if(!isdown_img){
	      			try {
	      				int Length= zuixinhuodongArray.length();
	      				if(Length>0){
	      					LogUtils.log("Length: "+Length);
	      					  // Length 1 fills xinpin1, 2 fills xinpin1 and xinpin2. Exactly 3 fills all three. More
	      					  // than 3 matches no case, so no image loads.
	      					  switch (Length) {
	      					  case 1:
	      						String path1=zuixinhuodongArray.getJSONObject(0).getString("originalimage"); 
	      						// A relative image path is made absolute by prefixing the shop
	      						// host, so a path like "/img/a.jpg" becomes host plus
	      						// "/img/a.jpg".
	      						if(!path1.startsWith("http")){
	      							path1="http://www.shop.example"+path1;
	      							LogUtils.log("path1: "+path1);
	      						}  
									ImageLoader.getInstance().displayImage(path1, xinpin1, options);
								break;	
							case 2:
	      						String path2=zuixinhuodongArray.getJSONObject(0).getString("originalimage"); 
	      						String path2b=zuixinhuodongArray.getJSONObject(1).getString("originalimage");
	      						if(!path2.startsWith("http")){
	      							path2="http://www.shop.example"+path2;
	      							path2b="http://www.shop.example"+path2b;
	      							LogUtils.log("path1: "+path2);
	      						}  
	      						ImageLoader.getInstance().displayImage(path2, xinpin1, options);
	      						ImageLoader.getInstance().displayImage(path2b, xinpin2, options);
								break;	
							case 3:
	      						String path3=zuixinhuodongArray.getJSONObject(0).getString("originalimage");
	      						String path4=zuixinhuodongArray.getJSONObject(1).getString("originalimage");
	      						String path5=zuixinhuodongArray.getJSONObject(2).getString("originalimage");
	      						if(!path3.startsWith("http")){
	      							path3="http://www.shop.example"+path3;
	      							path4="http://www.shop.example"+path4;
	      							path5="http://www.shop.example"+path5;
	      							LogUtils.log("path1: "+path3);
	      							LogUtils.log("path2: "+path4);
	      							LogUtils.log("path3: "+path5);
	      						}  
	      						ImageLoader.getInstance().displayImage(path3, xinpin1, options);
	      						ImageLoader.getInstance().displayImage(path4, xinpin2, options);
	      						ImageLoader.getInstance().displayImage(path5, xinpin3, options);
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
	public void onFooterRefresh(PullToRefreshView view) {
		// Both refresh callbacks rebuild the pager and layout and then close the spinner after a
		// fixed 1000 ms, whether or not the fetches have finished.
		addViewPager();  
		initLayout();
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
	
	public void addViewPager() {
		viewPager = (MyViewPager) findViewById(R.id.viewPager1);
		viewPager.setFocusable(true);
		viewPager.setFocusableInTouchMode(true);
		viewPager.requestFocus();
		viewPager.requestFocusFromTouch();
		viewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// While a finger is down or moving, the parent refresh view may not intercept
				// touches, so horizontal swipes reach the pager; lifting the finger gives
				// interception back.
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					// 当手指松开时，让父控件重新获取onTouch权限
					mPullToRefreshView.requestDisallowInterceptTouchEvent(false);
				} else {
					// 当手指按下的时候，让父控件不能获取onTouch权限
					mPullToRefreshView.requestDisallowInterceptTouchEvent(true);
				}
				// Returning false lets the pager still process the event itself.
				return false;
			}
		});
		point_group = (ViewGroup) findViewById(R.id.point_group);
		String path="/api/mobile/wapImg.ashx?waptype=0&shoptype=3";//首页码
		// Stops the previous helper's timer before replacing it; without this, repeated refreshes
		// would leave earlier timers running against the same pager.
		if (myViewPager!=null && myViewPager.getTimer() != null) {  
			myViewPager.getTimer().cancel(); 
			myViewPager.setTimer(null);
		}
		// The helper gets the banner request path, the pager and the dot container used for its
		// page indicators.
		myViewPager = new ViewPagerUtil(this, path, viewPager,point_group);  
	}
	
	@Override
	public void onClick(View v) {
		// The three featured images map to indices 0, 1 and 2 of zuixinhuodongArray; when fewer
		// items came back, the out-of-range lookup throws a JSONException, which is caught, and
		// nothing opens.
		switch (v.getId()) {
		case R.id.remenImg1:
			try {
				Intent intent=new Intent(getApplicationContext(),ProductDetails.class);
				intent.putExtra("guid", zuixinhuodongArray.getJSONObject(0).getString("guid"));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.remenImg2:
			try {
				Intent intent=new Intent(getApplicationContext(),ProductDetails.class);
				intent.putExtra("guid", zuixinhuodongArray.getJSONObject(1).getString("guid"));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.remenImg3:
			try {
				Intent intent=new Intent(getApplicationContext(),ProductDetails.class);
				intent.putExtra("guid", zuixinhuodongArray.getJSONObject(2).getString("guid"));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
}
