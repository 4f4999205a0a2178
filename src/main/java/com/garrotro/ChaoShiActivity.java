/*
 * Builds a storefront screen that fills its sections from background HTTP requests: a banner
 * pager, a brand strip, four shortcut images, a new-goods grid, a hot-sellers grid and a paged
 * product grid. Each worker thread stores parsed JSON in a field and then sends a message whose
 * what code picks the UI step that the main-thread handler runs. The product grid instead uses an
 * AsyncTask and grows page by page as the user pulls up; pulling down resets and reloads every
 * section. The handler also drives a self-update flow: it compares a version code from the server,
 * downloads an APK with a progress dialog, and installs it only if its signature matches the
 * running app.
 */
package com.garrotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.push.example.Utils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.adapter.TuijianAdapter;
import com.garrotro.bean.GoodsAccseeStatisticsNews;
import com.garrotro.bean.GoodsData;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;
import com.garrotro.util.MyViewPager;
import com.garrotro.util.NoScrollGridView;
import com.garrotro.util.PullToRefreshView;
import com.garrotro.util.ViewPagerUtil;
import com.garrotro.util.imgloader.ImageDownLoader;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Registered as both refresh listeners on the pull view. A header pull resets and reloads every
 * section; a footer pull fetches the next page of the product grid.
 */
public class ChaoShiActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Request code passed with the scanner launch in initerweima, so a returned result can be told
	 * apart from other activity results.
	 */
	private static final int SCANNIN_GREQUEST_CODE = 1;
	private MyViewPager viewPager;
	/**
	 * One HTTP helper shared by every worker thread below; all paths passed to it are relative to
	 * the server.
	 */
	private HttpConn httpget = new HttpConn();
	private GridViewAdapter xinpinAdapter, remaiAdapter,tuijianAdapter;
	private PullToRefreshView mPullToRefreshView;
	NoScrollGridView tuijianGridView;
	/**
	 * Filled by gettuijianInfo on a worker thread. It is read by handler case 21 to show logos and
	 * by mylistener, which uses fixed indices 0 to 2 to pick a brand guid.
	 */
	JSONArray tujianPingPaiArray;
	ImageView tuijianImg1,tuijianImg2,tuijianImg3;
	private TuijianAdapter adapter;
	/**
	 * One-based page index read by GatDataTask; onHeaderRefresh resets it to 1 and onFooterRefresh
	 * adds 1 before each fetch.
	 */
	private int page=1;	
	/**
	 * Products from every page fetched so far. The product grid's click listener indexes this list
	 * by position, so it must stay the same list the TuijianAdapter shows.
	 */
	private List<GoodsData> all = new ArrayList<GoodsData>();	
	private DisplayImageOptions options; 
	
	private ViewGroup point_group;
	private ImageView ima1,ima2,ima3,ima4;
	/**
	 * Set by getButton. Handler case 22 reads each entry's Value as an image path, and myButton
	 * reads each entry's Url as a link.
	 */
	private JSONArray buttonArray;
	String[] button;
	private Dialog dialog;	
	ViewPagerUtil myViewPager;
	private ImageDownLoader mImageDownLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chanshi);
        // Push: 以apikey的方式登录，apikey存放于manifest文件中
     	Utils.logStringCache = Utils.getLogText(getApplicationContext());
     	
     	// Starts push registration using the api_key value from the manifest meta-data.
     	PushManager.startWork(getApplicationContext(),
     	0,
     	Utils.getMetaValue(this, "api_key"));
     	PushManager.enableLbs(getApplicationContext());
     	
		initerweima();
		// On a fresh instance the field is still null, so onCreate always takes the else branch
		// and creates the downloader.
		if (mImageDownLoader != null) {//if not null cancel the task
			mImageDownLoader.cancelTask();
		}else{
			mImageDownLoader = new ImageDownLoader(this);	
		}	
		// getNetwork runs before initLayout, but its dialog buttons can only be tapped after
		// onCreate returns, by which point mPullToRefreshView has been set. The loader threads
		// started below post their results back through the handler, so those results are handled
		// only after initLayout has configured ImageLoader and options.
		getNetwork();
		initLayout();
		addViewPager();
		gettuijianInfo();
		addGrid();
		getButton();
		new GatDataTask().execute();

	}


	@Override
	protected void onStart() {
		super.onStart();
		//从后台返回前台
		getCartNum();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from the background first stops pending image loads, queued handler messages
		// and the banner timer. It then rebuilds the banner, brand strip and both grids, which
		// fire fresh requests.
		if (mImageDownLoader != null) {//if not null cancel the task
			mImageDownLoader.cancelTask();
		}
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
		}
		// The timer is cancelled and set to null so the banner can start a new one on init()
		// without two timers running.
		if (myViewPager!=null&& myViewPager.getTimer()!=null) {
			myViewPager.getTimer().cancel();
			myViewPager.setTimer(null);
		}
		if (myViewPager == null) {
			addViewPager();
		} else {
			myViewPager.init();
		}
		gettuijianInfo();
		addGrid();
	}
	@Override
	protected void onDestroy() { 
		// The download dialog is dismissed before super.onDestroy so its window is not left
		// attached to the finishing activity.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
		if (mImageDownLoader != null) {//if not null cancel the task
			mImageDownLoader.cancelTask();
		}
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
		}
		// Same cleanup as onStop, repeated here because onDestroy can also be reached without a
		// matching stop cleanup, for example after finish() during the install step.
		if (myViewPager!=null &&myViewPager.getTimer()!=null) {
			myViewPager.getTimer().cancel();
			myViewPager.setTimer(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mImageDownLoader != null) {//if not null cancel the task
			mImageDownLoader.cancelTask();
		}
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
		}
		if (myViewPager!=null&& myViewPager.getTimer()!=null) {
			myViewPager.getTimer().cancel();
			myViewPager.setTimer(null);
		}
	}

	/**
	 * Runs on the main thread. It receives messages from the worker threads: 0 for the cart badge,
	 * 21 for brands, 22 for shortcut images, 7, 8 and 9 for the update flow, and 1 to 3 to refresh
	 * the matching grid adapter.
	 */
	Handler handler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 0:
				boolean islogin =PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				// The badge appears only when the user is logged in and the count from getCartNum
				// is above zero; otherwise it is hidden.
				if(HttpConn.cartNum>0&&islogin){
					((TextView)findViewById(R.id.num)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.num)).setText(HttpConn.cartNum+"");
				}else{
					((TextView)findViewById(R.id.num)).setVisibility(View.GONE);
				}
				break;
			case 21:		
				try {
					// When the isdown_img preference is true the whole brand section is hidden and
					// no logos are loaded.
					boolean isdown_img =PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
					if(isdown_img){
						findViewById(R.id.tuijianpinpai).setVisibility(View.GONE);
					}else{
						findViewById(R.id.tuijianpinpai).setVisibility(View.VISIBLE);
						int Length=tujianPingPaiArray.length();
						if(Length>0){
							ImageView[] imgs={tuijianImg1,tuijianImg2,tuijianImg3};
							// Shows at most three logos. If the server sends five brands only the
							// first three appear; if it sends one, only tuijianImg1 gets an image.
							for(int i=0;i<Length&&i<imgs.length;i++){
								String path=tujianPingPaiArray.getJSONObject(i).getString("logo");
								// Relative paths get the site host prepended; absolute http or
								// https paths are used as they are.
								if(!path.startsWith("http")){
									path="http://www.mall.example"+path;
								}
								ImageLoader.getInstance().displayImage(path, imgs[i], options);
							}
						}else{
							findViewById(R.id.tuijianpinpai).setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 22:		
				try {
					boolean isdown_img =PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
					ImageView[] imas={ima1,ima2,ima3,ima4};
					// When isdown_img is true the four shortcut images keep their current
					// visibility and load nothing.
					if(!isdown_img){
						for(ImageView ima:imas) ima.setVisibility(View.VISIBLE);
						int Length=buttonArray.length();
						if(Length>0){
							// Loads at most four images, one per shortcut; an empty array hides
							// all four.
							for(int i=0;i<Length&&i<imas.length;i++){
								String path=buttonArray.getJSONObject(i).getString("Value");
								if(!path.startsWith("http")){
									path="http://www.mall.example"+path;
								}
								ImageLoader.getInstance().displayImage(path, imas[i], options);
							}
						}else{
							for(ImageView ima:imas) ima.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;	
				//版本更新
			case 7:		
				 // newCode is 0 whenever the version file could not be parsed, so a failed check
				 // never prompts for an update.
				 if (newCode > verCode) {
					 doNewVersionUpdate();
			     }
				break;
			case 8:
				// Progress percent is the byte count so far times 100 divided by the total. The
				// long cast keeps sumSize * 100 from overflowing int once more than about 21 MB
				// has been read. Example: 512000 of 2048000 bytes gives 51200000 / 2048000 = 25.
				pBar.setProgress((int) ((long) sumSize  * 100 / fileSize));
				break;
			case 9:
				pBar.cancel();
				File apkFile = new File(Environment.getExternalStorageDirectory(), "mallapp.apk");
				// Installs only if the downloaded package is signed like the running app;
				// otherwise the file is deleted and a failure toast is shown.
				if (!hasSameSigner(apkFile)) {
					apkFile.delete();
					Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
					break;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");  
				startActivity(intent);  
				// The activity finishes after handing the APK to the package installer.
				finish();
				break;
			case 1:
				// Codes 1 and 2 equal the type passed to each GridViewAdapter, whose loader thread
				// sends its own type as the message code.
				xinpinAdapter.notifyDataSetChanged();
				break;
			case 2:
				remaiAdapter.notifyDataSetChanged();
				break;	
			case 3:
				tuijianAdapter.notifyDataSetChanged();
				break;	
			}
			super.handleMessage(msg);
		}
	};
	//网络检测
	private void getNetwork() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		// A null NetworkInfo means there is no active network. In that case a dialog offers a
		// retry, which runs a full header refresh, or opens system Settings. A network that exists
		// but is not connected only gets a toast.
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {			
			if (!mNetworkInfo.isConnected()) {
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
			}
		} else {
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(R.layout.dialog_internet);
			dialog.getWindow().setGravity(Gravity.CENTER);
			((Button) dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							dialog.dismiss();
							onHeaderRefresh(mPullToRefreshView);
						}
			});
			((Button) dialog.findViewById(R.id.no)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							dialog.dismiss();
							Intent intent = new Intent(Settings.ACTION_SETTINGS);
							startActivity(intent);
						}
					});
			dialog.show();
		}
	}

	/**
	 * Opens the brand page for the tapped logo. If fewer brands loaded than the logo's index,
	 * getJSONObject throws and the catch swallows it, so the tap does nothing.
	 */
	View.OnClickListener mylistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				switch (v.getId()) {			
				case R.id.tuijianImg1:
					Intent intent=new Intent(ChaoShiActivity.this,NewGoodsActivity2.class);
					intent.putExtra("brandguid", tujianPingPaiArray.getJSONObject(0).getString("guid"));
					intent.putExtra("type", "10");
					intent.putExtra("title", "品牌盛宴");
					startActivity(intent);
					break;
				case R.id.tuijianImg2:
					Intent intent2=new Intent(ChaoShiActivity.this,NewGoodsActivity2.class);
					intent2.putExtra("brandguid", tujianPingPaiArray.getJSONObject(1).getString("guid"));
					intent2.putExtra("type", "10");
					intent2.putExtra("title", "品牌盛宴");
					startActivity(intent2);
					break;
				case R.id.tuijianImg3:
					Intent intent3=new Intent(ChaoShiActivity.this,NewGoodsActivity2.class);
					intent3.putExtra("brandguid", tujianPingPaiArray.getJSONObject(2).getString("guid"));
					intent3.putExtra("type", "10");
					intent3.putExtra("title", "品牌盛宴");
					startActivity(intent3);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};	
	View.OnClickListener myButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// The Url array is rebuilt from buttonArray on every tap. If one entry lacks Url,
				// its slot stays null and the lookup below throws into the outer catch.
				button=new String[buttonArray.length()];
				for (int i = 0; i < buttonArray.length(); i++) {
					try {
						button[i]=buttonArray.getJSONObject(i).getString("Url");	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// 按钮链接为分区名时进入该分区市场（首页按钮按 HttpConn.mess 打开）
				String url = button[v == ima1 ? 0 : v == ima2 ? 1 : v == ima3 ? 2 : 3];
				// String.matches needs the whole Url to equal one of the four section names. Such
				// a link sets HttpConn.mess and reuses the home tab's click routing instead of
				// opening a category page.
				if (url.matches("baihuo|dianqi|jiaju|jiancai")) {
					HttpConn.mess = url;
					findViewById(R.id.zhuyeRl).performClick();
					return;
				}
				// Any other Url is passed to the category screen as its code.
				switch (v.getId()) {			
				case R.id.ima1:
					Intent intent=new Intent(getApplicationContext(),FenLeiActivity2.class);
					intent.putExtra("code", button[0]);
					intent.putExtra("name", "返回");
					startActivity(intent);
					break;
				case R.id.ima2:
					Intent intent2=new Intent(getApplicationContext(),FenLeiActivity2.class);
					intent2.putExtra("code", button[1]);
					intent2.putExtra("name", "返回");
					startActivity(intent2);
					break;
				case R.id.ima3:
					Intent intent3=new Intent(getApplicationContext(),FenLeiActivity2.class);
					intent3.putExtra("code", button[2]);
					intent3.putExtra("name", "返回");
					startActivity(intent3);
					break;
				case R.id.ima4:
					Intent intent4=new Intent(getApplicationContext(),FenLeiActivity2.class);
					intent4.putExtra("code", button[3]);
					intent4.putExtra("name", "返回");
					startActivity(intent4);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	//米扑扫描
	private void initerweima(){
		((LinearLayout)findViewById(R.id.erwei)).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),MipcaActivityCapture.class);
				// CLEAR_TOP makes an existing scanner instance in the task be brought forward
				// rather than stacked again.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNIN_GREQUEST_CODE);	
			}
		});	
	}

	/**
	 * Looks up views and wires all click listeners, including the bottom navigation tabs. It also
	 * configures the shared ImageLoader and the options used by the handler's logo and shortcut
	 * loads.
	 */
	public void initLayout() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		tuijianGridView = (NoScrollGridView) findViewById(R.id.tjGridView);
		findViewById(R.id.tuijianmore).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(), PinPaiListActivity.class);
				it.putExtra("type", "0");
				it.putExtra("title", "品牌盛宴");
				startActivity(it);
			}
		});
		tuijianImg1=(ImageView) findViewById(R.id.tuijianImg1);
		tuijianImg2=(ImageView) findViewById(R.id.tuijianImg2);
		tuijianImg3=(ImageView) findViewById(R.id.tuijianImg3);		
		tuijianImg1.setOnClickListener(mylistener);
		tuijianImg2.setOnClickListener(mylistener);
		tuijianImg3.setOnClickListener(mylistener);
		
		ima1=(ImageView) findViewById(R.id.ima1);
		ima2=(ImageView) findViewById(R.id.ima2);
		ima3=(ImageView) findViewById(R.id.ima3);
		ima4=(ImageView) findViewById(R.id.ima4);
		ima1.setOnClickListener(myButton);
		ima2.setOnClickListener(myButton);
		ima3.setOnClickListener(myButton);
		ima4.setOnClickListener(myButton);
		//显示
		findViewById(R.id.fenleiImg).setBackgroundResource(R.drawable.chaoshi_on);
		((TextView)findViewById(R.id.fenleiTv)).setTextColor(getResources().getColor(R.color.lightred2));
		
		//实现底部导航
		findViewById(R.id.zhuyeRl).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent;
				// HttpConn.mess records which home section the user last came from; any other
				// value, including main, opens MainActivity.
				if(HttpConn.mess.equals("baihuo")){
					intent=new Intent(getApplicationContext(), BaihuoActivity.class);
				}else if (HttpConn.mess.equals("jiaju")) {
					intent=new Intent(getApplicationContext(), JiajuActivity.class);
				}else if (HttpConn.mess.equals("jiancai")) {
					intent=new Intent(getApplicationContext(), JiancaiActivity.class);
				}else if(HttpConn.mess.equals("dianqi")){
					intent=new Intent(getApplicationContext(),DianqiActivity.class);
				}else {
					intent=new Intent(getApplicationContext(), MainActivity.class);
				}
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in , android.R.anim.fade_out); 
			}
		});
		findViewById(R.id.faxianRl).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Bottom-tab moves set HttpConn.mess to main, so a later tap on the home tab opens
				// MainActivity.
				HttpConn.mess="main";
				Intent intent=new Intent(getApplicationContext(),FaXian.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in , android.R.anim.fade_out); 
			}
		});
		findViewById(R.id.cartRl).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean islogin=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				// Cart and profile tabs need the islogin preference. Without it they open the
				// login screen, with an extra that tells the login screen which tab was requested.
				if(islogin){
					Intent intent=new Intent(ChaoShiActivity.this,CartActivity2.class);
					HttpConn.mess="main";
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in , android.R.anim.fade_out); 
				}else{
					Intent intent=new Intent(getApplicationContext(), UserLogin.class);
					intent.putExtra("cart", "");
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.wodeRl).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean islogin=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				if(islogin){
					Intent intent=new Intent(ChaoShiActivity.this,UserInfoCenter.class);
					HttpConn.mess="main";
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in , android.R.anim.fade_out);
				}else{
					Intent intent=new Intent(getApplicationContext(), UserLogin.class);
					intent.putExtra("mall", "");
					startActivity(intent);
				}
			}
		});
		//跳转到搜索页面
		findViewById(R.id.lsearch).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(getApplicationContext(),SearchActivity.class);
				HttpConn.mess="main";
				startActivity(intent);
			}
		});
		// ImageLoader.init is called on every initLayout; the image loader library ignores repeat
		// init calls after the first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2) // 设置线程的优先级
				.denyCacheImageMultipleSizesInMemory().build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		options = new DisplayImageOptions.Builder()
				// 这个是设置图片缩放的方式，这一条是EXACTLY方式的；
				.imageScaleType(ImageScaleType.EXACTLY)
				// 当开始要加载的时候显示默认的图片
				.showImageOnLoading(R.drawable.pic1)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.pic1)
				// 是否在加载失败后的时候显示默认的图片
				.showImageOnFail(R.drawable.pic1)
				// 是否缓存在内存当中
				.cacheInMemory(true)
				// 是否缓存在SDcard当中
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		tuijianGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				Intent intent = new Intent(getApplicationContext(),ProductDetails.class);
				// arg2 is the grid position, used as an index into all, which backs the
				// TuijianAdapter.
				intent.putExtra("guid", all.get(arg2).getGuid());
				startActivity(intent);
			}
		});
	}

	/**
	 * Each call builds a new ViewPagerUtil bound to the pager and its indicator dots. Later
	 * refreshes call init() on it instead when it already exists.
	 */
	public void addViewPager() {
		
		viewPager = (MyViewPager) findViewById(R.id.viewPager1);
		viewPager.setFocusable(false);
		viewPager.setFocusableInTouchMode(false);
		point_group = (ViewGroup) findViewById(R.id.point_group);
		
		String path = "/api/mobile/wapImg.ashx?waptype=0&shoptype=1";
		myViewPager = new ViewPagerUtil(ChaoShiActivity.this, path, viewPager, point_group);
		
	
	}

	/**
	 * Each call creates two new adapters, and each adapter constructor starts its own request. So
	 * onRestart and header refresh re-fetch both grids.
	 */
	public void addGrid() {
		
		findViewById(R.id.xinpinmore).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(), NewGoodsActivity2.class);
				it.putExtra("type", "1");
				it.putExtra("title", "新品推荐");
				startActivity(it);
			}
		});
		
		
		NoScrollGridView xinpinGridView = (NoScrollGridView) findViewById(R.id.xinpinGridView);
		xinpinGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Type 1 requests new goods and type 2 requests hot sellers, three items each.
		xinpinAdapter = new GridViewAdapter(1);
		xinpinGridView.setAdapter(xinpinAdapter);
		xinpinGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i,long arg3) {
				try {
					Intent intent = new Intent(getApplicationContext(),ProductDetails.class);
					intent.putExtra("guid", xinpinAdapter.getInfo(i).getString("guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		findViewById(R.id.remaimore).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(), NewGoodsActivity2.class);
				it.putExtra("type", "3");
				it.putExtra("title", "热卖推荐");
				startActivity(it);
			}
		});
		
		
		NoScrollGridView remaiGridView = (NoScrollGridView) findViewById(R.id.remaiGridView);
		remaiGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		remaiAdapter = new GridViewAdapter(2);
		remaiGridView.setAdapter(remaiAdapter);
		remaiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i,long arg3) {
				try {
					Intent intent = new Intent(getApplicationContext(),ProductDetails.class);
					intent.putExtra("guid", remaiAdapter.getInfo(i).getString("guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Grid adapter whose data comes from a request started in its constructor. When parsing
	 * succeeds, the loader sends a message coded with the adapter's type so the handler refreshes
	 * the matching grid; until then the grid shows zero items.
	 */
	class GridViewAdapter extends BaseAdapter {
		private JSONArray companyList = new JSONArray();
		int type;
		private GridViewAdapter(final int type) {
			this.type = type;
			new Thread() {
				public void run() {
					StringBuffer result;
					Message message = Message.obtain();
					try {
						switch (type) {
						case 1:
							result = httpget.getArray1("/api/mobile/showproduct.ashx?showtype=1&shoptype=0&showcount=3");
							break;
						case 2:
							result = httpget.getArray1("/api/mobile/showproduct.ashx?showtype=3&shoptype=0&showcount=3");
							break;
						default:
							// Any type other than 1 or 2 uses a paged endpoint whose JSON object
							// wraps the list under Data.
							result = httpget.getArray("/api/product2/type/?type=" + type + "&sorts=ModifyTime&isASC=true&pageIndex="+ 1 + "&pageCount=6");
							break;
						}
						// Types 1 and 2 get a bare JSON array. Other types get an object whose
						// Data field holds the array, which is why field names differ in getView.
						if (type == 1||type==2) {
							companyList = new JSONArray(result.toString());
						} else{
							JSONObject object = new JSONObject(result.toString());
							companyList = object.getJSONArray("Data");
						}
						message.what = type;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		/**
		 * Returns null when position is outside the list. The grid click listeners then throw
		 * NullPointerException, which their JSONException catch does not handle.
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

		@Override
		public int getCount() {
			return companyList.length();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself rather than the JSON item; callers use getInfo to get
			// data.
			return arg0;
		}

		@Override
		public long getItemId(int arg1) {
			return arg1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				if(type==3){
					convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_item3, parent, false);
				}else{
					convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.remai_item, parent, false);
				}
			}
			try {
				TextView text2 = (TextView) convertView.findViewById(R.id.text2);
				TextView text3 = (TextView) convertView.findViewById(R.id.text3);
				if (type == 1||type==2) {
					text2.setText(companyList.getJSONObject(position).getString("name"));// 获取简称,并显示在界面上
					// Price is formatted with two decimals, for example 12.5 becomes ￥12.50.
					text3.setText("￥" + new DecimalFormat("0.00").format(companyList.getJSONObject(position).getDouble("shopprice")));
				} else {
					text2.setText(companyList.getJSONObject(position).getString("Name"));// 获取简称,并显示在界面上
					text3.setText("￥" + new DecimalFormat("0.00").format(companyList.getJSONObject(position).getDouble("ShopPrice")));
				}
				ImageView imageview = (ImageView) convertView.findViewById(R.id.img);
				if(type ==3){
					ViewGroup.LayoutParams para = imageview.getLayoutParams();
					// Type 3 cells are square and half the screen width minus a 5 dp gap. Example:
					// screen width 1080 and density 3 give (1080 - 15) / 2 = 532 px for both
					// sides.
					para.width = (Global.SCREEN_WIDTH -(int)(Global.DENSITY*5))/2;
					para.height=para.width;
					imageview.setLayoutParams(para);
				}
				boolean isdown_img =PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
				if(isdown_img){

				}else{
					String code = "";
					String imgUrl = "";
					if(type==1||type==2){
						imgUrl = companyList.getJSONObject(position).getString("originalimage");
						if(!imgUrl.startsWith("http")){
							imgUrl="http://www.mall.example"+imgUrl;
						}
					}else{
						// For these types only absolute URLs are used, cut at the first
						// underscore; a relative value leaves imgUrl empty.
						code = companyList.getJSONObject(position).getString("OriginalImage");// 获取图片
						if(code.startsWith("http")){
							imgUrl = code.split("_")[0];
						}
					}
					// A non-null return is shown at once; otherwise the placeholder shows. When
					// the listener fires, notifyDataSetChanged makes the grid call getView again
					// so the image can be picked up.
					Bitmap bitmap = mImageDownLoader.downloadImage(imgUrl,new ImageDownLoader.onImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							notifyDataSetChanged();
						}
					});
					if (bitmap != null) {
						imageview.setImageBitmap(bitmap);
					} else {
						imageview.setImageResource(R.drawable.pic1);// 默认图片
					}
					imageview.setAdjustViewBounds(true);
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	//更新
	private int newCode;			//最新版本
	private int sumSize;
	private int verCode;
	private int fileSize;
	private InputStream is;
	private FileOutputStream fos;
	private ProgressDialog pBar;
	/**
	 * Volatile because the cancel button sets it on the main thread while the download thread
	 * reads it before each chunk.
	 */
	private volatile boolean downCancelled;
	public void  update(){  	
		new Thread(){
			public void run() {			
				StringBuffer result = httpget.getArray("/update/versionCode.xml");	
				// An empty response skips the check entirely and sends no message.
				if(!"".equals(result.toString())){					
					newCode = parser(result.toString());
					verCode=getVersion();			
					Message msg = new Message();
					msg.what=7;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * Returns the integer text of the first versionCode element. For example, a body containing
	 * versionCode 12 yields 12. It returns 0 when no such element exists or the XML fails to
	 * parse.
	 */
	public int parser(String content){
		XmlPullParserFactory pullFactory;
		try {
			pullFactory = XmlPullParserFactory.newInstance();
			XmlPullParser pullParser = pullFactory.newPullParser();
			StringReader reader = new StringReader(content);
			pullParser.setInput(reader);
			int eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType){							
				case XmlPullParser.START_TAG:
					if ("versionCode".equals(pullParser.getName())) {
						return Integer.parseInt(pullParser.nextText().toString());
					}
					break;
				}
				eventType = pullParser.next();
			}
		}catch (XmlPullParserException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
		return 0;
	}

	private void doNewVersionUpdate() {  
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("软件更新")
				.setMessage("发现有新版本")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						pBar = new ProgressDialog(ChaoShiActivity.this);    
						pBar.setTitle("正在下载...");    
						pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    
						// Cancelling sets the flag and closes both streams, so a read blocked on
						// the network ends with an IOException. It also deletes the partial file.
						// Because the flag is set first, the download thread shows no failure
						// toast.
						pBar.setButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								downCancelled = true;
								try {
									if (fos != null) fos.close();
									if (is != null) is.close();
									File file = new File(Environment.getExternalStorageDirectory(), "mallapp.apk");
									file.delete();
									dialog.dismiss();
								} catch (IOException e) {		
									e.printStackTrace();
								}	
							}
						});
						// Both are reset so a second attempt starts its progress at zero and is
						// not stopped by an earlier cancel.
						sumSize = 0;
						downCancelled = false;
						downFile("http://app.mall.example/update/mallapp.apk");
					}
				}).setNegativeButton("暂不更新",  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();// 创建
		alertDialog.show();

	}    
	public void downFile(final String path)    
	{    
		pBar.show();     
		new Thread(){    
			public void run(){    
				try {    
					URL url = new URL(path);     //创建连接    
					URLConnection conn = url.openConnection();    
					// getContentLength returns -1 when the server sends no length. The
					// completeness check below is then skipped.
					fileSize = conn.getContentLength();//根据响应获取文件大小    
					is = conn.getInputStream();    
					File file = new File(Environment.getExternalStorageDirectory(), "mallapp.apk");
					// The target file is deleted and recreated whenever it already exists, so each
					// download starts from an empty file.
					if (!file.exists()) 
					{
						file.createNewFile();
					}
					else
					{
						file.delete();
						file.createNewFile();
					}
					fos = new FileOutputStream(file);     //实例化流对象    
					byte[] buf = new byte[1024];    
					int len = 0;    
					// The flag is checked before each 1 KB read. After a cancel no further bytes
					// are written, even if the stream could still be read.
					while (!downCancelled && (len = is.read(buf)) != -1) //循环读取流    
					{    
						sumSize  = sumSize  + len;    
						fos.write(buf, 0, len);   
						fos.flush();
						Message msg = new Message();
						msg.what=8;
						// One progress message per chunk, so a 2 MB file posts about 2000 updates
						// to the handler.
						handler.sendMessage(msg);
					}    
					fos.close();    
					is.close();    
					// A cancelled download exits quietly; the finally block still runs.
					if (downCancelled) {
						return;
					}
					// With a known length, a short read counts as failure. Example: 3000000 of
					// 5000000 bytes throws here and shows the failure toast instead of installing.
					if (fileSize > 0 && sumSize < fileSize) {
						throw new IOException("incomplete download");
					}
					Message msg = new Message();
					msg.what=9;
					handler.sendMessage(msg);
				} 
				catch (MalformedURLException e) {    
					e.printStackTrace();    
				} catch (IOException e) {    
					e.printStackTrace();    
					if (!downCancelled) {
						// The toast and dismiss are posted to the handler because the dialog and
						// toast must be touched on the main thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								pBar.dismiss();
								Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} finally {
					// Runs after the normal close too; this covers the paths where an exception
					// skipped it.
					closeQuietly(fos);
					closeQuietly(is);
				}  

			}    
		}.start();    
	} 

    private long exitTime;
	/**
	 * Back must be pressed twice within two seconds to leave. Example: a press at 10000 ms shows
	 * the toast, and a second press at 11500 ms is 1500 ms later, so the activity finishes.
	 * exitTime starts at 0, so the first press always shows the toast.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            //这里判断按键是否是“返回键”
            if((System.currentTimeMillis()-exitTime) >= 2000){
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            }else{
            	// Without auto-login, leaving clears the islogin flag, so the next launch treats
            	// the user as logged out.
            	boolean autologin =PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("autologin", true);
    			if(!autologin){
	    			SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
	    			editor.putBoolean("islogin", false);
	    			editor.commit();
    			}
            	finish();
            }
        }else{
        	flag = super.onKeyDown(keyCode, event);
        }
		return flag;
	}
	/**
	 * Returns true only if the archive parses, carries at least one signature, has this app's
	 * package name, and its signature array equals the installed one element by element. Any
	 * failure, including an exception, returns false.
	 */
	private boolean hasSameSigner(File apk) {
		try {
			PackageManager manager = getPackageManager();
			PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Closes the stream if it is non-null and logs an IOException instead of throwing, so one
	 * failed close cannot stop the second in the finally block.
	 */
	private void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	//获取当前版本号，本地跟服务器比较
	public int getVersion(){
		int i=0;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			i = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return i;
	}
    public void gettuijianInfo() {
		new Thread() {
			public void run() {
				// Requests up to 100 brands, though handler case 21 shows only the first three.
				StringBuffer result = httpget.getArray1("/Api/Mobile/brandlist.ashx?shoptype=0&showcount=100");
				try {
					tujianPingPaiArray = new JSONArray(result.toString());
					Message msg=Message.obtain();
					msg.what=21;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Clearing the list and resetting the page to 1 makes the next GatDataTask start the
		// product grid from its first page.
		all.clear();
		page = 1;
		if (myViewPager==null) {
			addViewPager();
		} else {
			myViewPager.init();
		}
		gettuijianInfo();
		addGrid();
		getNetwork();
		new GatDataTask().execute();
		// The header spinner is closed after a fixed second, whether or not the reloads have
		// finished.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page number is advanced before the fetch, so the task reads the new value.
		page = page+1;		
		new GatDataTask().execute();
	}
	class GatDataTask extends AsyncTask<Integer, Void, List<GoodsData>> {
		@Override
		protected List<GoodsData> doInBackground(Integer... params) {			
			// Each page holds four products; page is read here on the background thread.
			StringBuffer stringBuffer = httpget.getArray("/api/product2New/type/?type=2&sorts=ModifyTime&isASC=true&pageIndex="
									+ page + "&pageCount=4&ProductTemplateType=0");
			GoodsAccseeStatisticsNews goodsAccsee = new Gson().fromJson(stringBuffer.toString(),GoodsAccseeStatisticsNews.class);
			// If Gson produces no object, for example from an empty body, the task returns null
			// and onPostExecute adds nothing.
			if (goodsAccsee == null) {
				return null;
			}
			return goodsAccsee.getData();

		}
		@Override
		protected void onPostExecute(List<GoodsData> result) {
			if(result!=null){
				all.addAll(result);
				// A new adapter is built over the growing list after each page; null results only
				// refresh the existing adapter.
				adapter=new TuijianAdapter(all, getApplicationContext());
				tuijianGridView.setAdapter(adapter);   
			}else if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Always ends the footer spinner, even when nothing was added.
			mPullToRefreshView.onFooterRefreshComplete();
			super.onPostExecute(result);
		}

	}
	//查询购物车数量
	void getCartNum(){
		new Thread(){
			@Override
			public void run() {
				// The cart is looked up by the name stored in preferences. With no name stored,
				// the path ends at the bare endpoint.
				StringBuffer result = httpget.getArray("/api/shoppingcart/" +PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name",""));
				try {
					JSONObject object = new JSONObject(result.toString());
					JSONArray array = object.getJSONArray("shoppingCart");
					// The badge count is the number of entries in shoppingCart, stored statically
					// so other screens can read it.
					HttpConn.cartNum = array.length();
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	//查询
	private void getButton() {
		new Thread() {
			public void run() {
				// Fetches the shortcut list; its ImageList entries supply both the images and the
				// links used by myButton.
				StringBuffer result = httpget.getArray("/api/ShopGGlist/69");
				try {
					JSONObject object=new JSONObject(result.toString());
					buttonArray=object.getJSONArray("ImageList");
					Message msg=Message.obtain();
					msg.what=22;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
}
