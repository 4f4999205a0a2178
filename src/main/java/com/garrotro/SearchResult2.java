/*
 * Shows a list of shops that match a keyword handed in through the "searchstr" extra, with three
 * sort tabs and a drop-down navigation menu. Each addList call shows a progress dialog and builds
 * a new ImageAdapter, whose constructor fetches the results on a background thread. The thread
 * passes the outcome back to the main thread through the handler: message 1 carries the result
 * array and message 2 shows the empty-result panel. Row images load through the shared ImageLoader
 * singleton with the options built in onCreate.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult2 extends Activity {
	/**
	 * HTTP helper shared by every adapter's background fetch; getArray takes the path-and-query
	 * string built in the adapter constructor and returns the body as a StringBuffer.
	 */
	private HttpConn httpget = new HttpConn();
	/**
	 * This screen's adapter. The handler and the item click read it, and each addList call
	 * replaces it.
	 */
	private ImageAdapter adapter;
	/**
	 * Built once in onCreate and used for every banner and picture load in getView; pic1 stands in
	 * while loading, for an empty URI and on failure, and RGB_565 uses 2 bytes per pixel instead
	 * of 4.
	 */
	private DisplayImageOptions options;
	private String searchstr;
	/**
	 * Sort choice sent as the OderStatus query parameter; the tabs set it to 1, 2 or 3 before
	 * calling addList, and the background thread reads it when the fetch starts.
	 */
	private int OderStatus = 1;
	/**
	 * Each addList call creates a new dialog and overwrites this reference; the handler, the first
	 * getView call and onDestroy dismiss whichever dialog it holds.
	 */
	private Dialog pBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result2);
		// Opens the search screen without finishing, so this result list stays on the back stack.
		RelativeLayout lsearch = (RelativeLayout)findViewById(R.id.lsearch);
		lsearch.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext() ,
						SearchActivity.class));
				
			}});
		LinearLayout back = (LinearLayout)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Returns the incoming intent to the caller with result code 1, as onBackPressed
				// also does.
				setResult(1, getIntent());
				finish();
				
			}});

		LinearLayout more = (LinearLayout)findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				LayoutInflater inflater =LayoutInflater.from(getApplicationContext());			
				View  view = inflater.inflate( R.layout.window_short,  null); 
				PopupWindow popView = new PopupWindow(view,
						    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				
			    // A non-null background lets the focusable popup close when the user touches
			    // outside it.
			    popView.setBackgroundDrawable(new BitmapDrawable());
			    popView.setFocusable(true);
		        Rect frame = new Rect();
		        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				float d = getResources().getDisplayMetrics().density;
				// Vertical offset is 50dp minus 5 pixels; at density 2.0 that is 95 px, added
				// below the top of the visible frame.
				int padding = (int)(d*50 -5);
				WindowManager wm = ( WindowManager )getWindowManager();
				int width = wm.getDefaultDisplay().getWidth();
				LinearLayout container = (LinearLayout)view.findViewById(R.id.linearLayout);
				// Measuring with UNSPECIFIED gives the container a real width before it is shown;
				// without it the measured width is 0. On a 1080 px screen with a 400 px menu, x is
				// 340.
				view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int measuredWidth = container.getMeasuredWidth();
				// Center the menu horizontally, just below the title bar
				int x = (width - measuredWidth) / 2;
				 popView.showAtLocation( (View) findViewById(R.id.search_result2),Gravity.TOP, x, frame.top  +padding);
					
				 // Each menu entry starts its target, closes the popup and finishes this screen.
				 LinearLayout menu1 = (LinearLayout)view.findViewById(R.id.menu1);
				 menu1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getApplicationContext() ,
									MainActivity.class));
							popView.dismiss();
							finish();
						}});
				 
				 LinearLayout menu2 = (LinearLayout)view.findViewById(R.id.menu2);
				 menu2.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// The "islogin" flag in the default preferences decides the target; a
							// logged-out user goes to UserLogin with an empty extra whose key is
							// "mall" here and "cart" for menu3.
							SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							boolean islogin = userSettings.getBoolean("islogin", false);
							if(islogin){
								startActivity(new Intent(getApplicationContext() ,
										UserInfoCenter.class));
							}else{
								Intent intent = new Intent(getApplicationContext(),
										UserLogin.class);
								intent.putExtra("mall", "");
								startActivity(intent);
							}
							popView.dismiss();
							finish();
						}});
				 
				 final LinearLayout menu3 = (LinearLayout)view.findViewById(R.id.menu3);
				 menu3.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {		
							SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							boolean islogin = userSettings.getBoolean("islogin", false);
							if(islogin){
								startActivity(new Intent(getApplicationContext() ,
										CartActivity2.class));
							}else{
								Intent intent = new Intent(getApplicationContext(),
										UserLogin.class);
								intent.putExtra("cart", "");
								startActivity(intent);
							}
							
							popView.dismiss();
							finish();
						}});
				 
				 LinearLayout menu4 = (LinearLayout)view.findViewById(R.id.menu4);
				 menu4.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getApplicationContext() ,
									FenLeiActivity.class));
							popView.dismiss();
							finish();
						}});				 
			}});		

		// Three loader threads run below normal priority; denyCacheImageMultipleSizesInMemory
		// keeps one decoded size per image URI in the memory cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(SearchResult2.this)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()			
				.build();
		ImageLoader.getInstance().init(config);					
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();	
		searchstr = getIntent().getStringExtra("searchstr");
		addList();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here closes a dialog still showing when the screen is destroyed mid-load, so
		// the window does not outlive the activity.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	public void addList(){
		// Runs from onCreate and from each sort tab, so every reload shows a fresh dialog and an
		// empty list until the handler delivers data.
		pBar = new Dialog(SearchResult2.this , R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		ListView listview = (ListView) findViewById(R.id.listview);
		// The constructor starts the fetch at once, so OderStatus and searchstr must already hold
		// their values here.
		adapter = new ImageAdapter(SearchResult2.this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				 try{
					 Intent i = new Intent(getApplicationContext(),
								ShopDetails.class);
						// getInfo returns null for a position outside the array; a row without
						// "ShopID" throws JSONException, which is caught, and no screen opens.
						i.putExtra("shopid", adapter.getInfo(position).getString("ShopID"));
						startActivity(i);
				 }catch (JSONException e) {		
						e.printStackTrace();
				 }   
			}
		});	
		
		// Each tab shows only its own indicator image, sets the sort value and reloads; calling
		// addList again just replaces these listeners.
		LinearLayout ll1 = (LinearLayout)findViewById(R.id.linearLayout1);
		ll1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((ImageView)findViewById(R.id.img1)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.img2)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img3)).setVisibility(View.INVISIBLE);
				OderStatus = 1;
				addList();
			}});
		LinearLayout ll2 = (LinearLayout)findViewById(R.id.linearLayout2);
		ll2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((ImageView)findViewById(R.id.img1)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img2)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.img3)).setVisibility(View.INVISIBLE);
				OderStatus = 2;
				addList();
			}});
		LinearLayout ll3 = (LinearLayout)findViewById(R.id.linearLayout3);
		ll3.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((ImageView)findViewById(R.id.img1)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img2)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img3)).setVisibility(View.VISIBLE);
				OderStatus = 3;
				addList();
			}});
	}
	/**
	 * Sets result code 1 before finishing, so the caller sees the same result as from the back
	 * button in the title bar.
	 */
	public void onBackPressed() {
		setResult(1, getIntent());
		finish();
		super.onBackPressed();
	};
	
	/**
	 * Starts with an empty array, so getCount is 0 until message 1 swaps in the fetched list.
	 */
	public class ImageAdapter extends BaseAdapter {
		private JSONArray companyList = new JSONArray();
		public ImageAdapter(Context context) {		

			    new Thread() {
					public void run() {
						try {						
							// Asks for the first page with a page size of 100, sorted by
							// OderStatus, with the keyword URI-encoded so spaces and non-ASCII
							// text survive in the query.
							StringBuffer bs =  httpget.getArray("/api/shops?pageIndex=1&pageCount=100&OderStatus="+OderStatus+"&keyKeyword="+Uri.encode(searchstr));
							JSONObject json = new JSONObject(bs.toString());		
							// The array goes to the main thread in message 1, which swaps it in
							// and notifies the list.
							JSONArray list =  json.getJSONArray("Data");
							// Message 2 shows the empty panel, but there is no return, so message
							// 1 follows with the empty array and the list is left with zero rows.
							if(list.length() == 0){
								Message msg_getArray = Message.obtain();
								msg_getArray.what = 2;
								handler.sendMessage(msg_getArray); 
							}
							Message msg_getArray_yes = Message.obtain();
							msg_getArray_yes.what = 1;
							msg_getArray_yes.obj = list;
							handler.sendMessage(msg_getArray_yes); 
						} catch (JSONException e) {
							e.printStackTrace();
							// A JSON parse failure shows the same empty-result panel as a search
							// with no hits.
							handler.sendEmptyMessage(2);
						}						
					}
				}.start();			
		}

		/**
		 * Returns null instead of throwing when p is outside the array; callers must handle the
		 * null.
		 */
		public JSONObject getInfo(int p) {
			JSONObject a = null;
			try {
				a = companyList.getJSONObject(p);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			return a;			
		}		

		public int getCount() {
			return companyList.length();
		}

		/**
		 * Returns the position itself, not the row's JSON; row data is read through getInfo.
		 */
		public Object getItem(int i) {
			return i;
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int i, View v, ViewGroup g) {
			// The first row drawn also closes the progress dialog, in case the handler has not
			// closed it yet.
			if(pBar.isShowing()){
				pBar.dismiss();
			}
			// Inflates a row only when the list has no recycled view to reuse; otherwise the old
			// row's views are refilled.
			if (v == null) {
				v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.search_item, g, false);
				v.setBackgroundResource(R.drawable.listbg);
			}		
			  try {
				  TextView text1 = (TextView) v.findViewById(R.id.textView1);
				  TextView text3 = (TextView) v.findViewById(R.id.textView3);
				  text1.setText(companyList.getJSONObject(i).getString("ShopName"));
				  text3.setText("主营："+companyList.getJSONObject(i).getString("MainGoods"));
				  ImageView imageview = (ImageView) v.findViewById(R.id.imageView1);
				   SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				   // When "isdown_img" is true the banner is not loaded, while the picture in
				   // imageView2 loads in every case.
				   boolean isdown_img = userSettings.getBoolean("isdown_img", false);
					  if( !isdown_img){
						  ImageLoader.getInstance().displayImage(companyList.getJSONObject(i).getString("Banner"), imageview, options);
					  }
				  ImageView imageview2 = (ImageView) v.findViewById(R.id.imageView2);
				  ImageLoader.getInstance().displayImage( companyList.getJSONObject(i).getString("Pic"), imageview2, options);
			} catch (JSONException e) {				
				e.printStackTrace();
			}		
			  
			return v;
		}
	}
	
	/**
	 * Created during activity construction on the main thread, so its messages run on the UI
	 * thread and may touch views and the adapter.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==1)
			{
						
						pBar.dismiss();
						// Writes into whichever adapter the field holds when the message arrives,
						// then tells the ListView to redraw from the new array.
						adapter.companyList = (JSONArray) msg.obj;
						adapter.notifyDataSetChanged();
					
					}
					   
	    if(msg.what==2)
			{
					
										
						pBar.dismiss();
						// For no results, the linearLayout section is hidden and the nocontent
						// panel is shown in its place.
						LinearLayout lonly = (LinearLayout) findViewById(R.id.linearLayout);				
						lonly.setVisibility(android.view.View.GONE);	
					    LinearLayout nocontent = (LinearLayout) findViewById(R.id.nocontent);				
					    nocontent.setVisibility(android.view.View.VISIBLE);
					    
					}
					super.handleMessage(msg);		
  				}
				 
			};
				
}
