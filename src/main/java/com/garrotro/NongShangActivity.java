/*
 * Builds the agriculture landing screen from three server queries: a banner pager, a grid of
 * product images and a list of shops. initLayout wires the pager through ViewPagerUtil and starts
 * the grid and shop fetches on worker threads. It then configures the shared ImageLoader and the
 * display options that the grid rows use. Worker threads report back through the handler: message
 * 0 refreshes the grid, and message 1 attaches the shop list once the jo array has been set. Nine
 * category tiles share one click listener that opens the matching activity, and the publish tile
 * first checks the login flag.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.util.HttpConn;
import com.garrotro.util.MyViewPager;
import com.garrotro.util.NoScrollGridView;
import com.garrotro.util.ViewPagerUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NongShangActivity extends Activity{

	private HttpConn httpget = new HttpConn();
	ViewPagerUtil myViewPager;
	private MyViewPager viewPager;
	/**
	 * Container passed to ViewPagerUtil together with the pager.
	 */
	private ViewGroup point_group; 
	private MyGridViewAdapter chanpinAdapter;// 产品
	private DisplayImageOptions options;
	
	/**
	 * Main-thread handler. what 0 refreshes the product grid after its array has loaded. what 1
	 * creates the shop list adapter only at this point, so jo is already set when getCount first
	 * reads it.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				chanpinAdapter.notifyDataSetChanged();
				break;
			case 1:
				ListView listView = (ListView) findViewById(R.id.shangjia_list);
				listView.setAdapter(new MyAdapter());
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							Intent intent = new Intent(getApplicationContext(),ShangJiaDetailed.class);
							// Row position indexes jo directly, and the shop's id is passed on as
							// the id extra.
							intent.putExtra("id", jo.getJSONObject(position).getString("id"));
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				break;
			}
		}
	};
	/**
	 * Shop array written by the getListView thread and read only after message 1, which is sent
	 * after the assignment.
	 */
	private JSONArray jo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nongshang_page);
		initLayout();
	}
	
	/**
	 * getGridView starts the grid fetch before the ImageLoader and options are set up below. This
	 * works because grid rows are drawn only after message 0 is handled, once onCreate has
	 * returned.
	 */
	private void initLayout(){
		getViewPager();
		getGridView();
		getListView();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		findViewById(R.id.ll_fabu).setOnClickListener(mylistener);
		findViewById(R.id.ll_yangzhi).setOnClickListener(mylistener);
		findViewById(R.id.ll_shuichan).setOnClickListener(mylistener);
		findViewById(R.id.ll_liangyou).setOnClickListener(mylistener);
		findViewById(R.id.ll_yuanyi).setOnClickListener(mylistener);
		findViewById(R.id.ll_shucai).setOnClickListener(mylistener);
		findViewById(R.id.ll_shuiguo).setOnClickListener(mylistener);
		findViewById(R.id.ll_gongying).setOnClickListener(mylistener);
		findViewById(R.id.ll_qiugou).setOnClickListener(mylistener);
		
		//初始化ImageLoader
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(NongShangActivity.this)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.build();
				// Configures the shared ImageLoader singleton with three loader threads at lowered
				// priority and one cached size per image in memory.
				ImageLoader.getInstance().init(config);
				
				options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)// 设置图片显示类型
				.showImageOnLoading(R.drawable.pic1) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.pic1) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.pic1) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
	
	private void getViewPager(){
			//viewpager
			viewPager = (MyViewPager) findViewById(R.id.viewPager);
			viewPager.setFocusable(true);
			viewPager.setFocusableInTouchMode(true);
			viewPager.requestFocus();
			viewPager.requestFocusFromTouch();
			
			point_group = (ViewGroup) findViewById(R.id.point_group);
			
			// Banner ad ids are fixed in the query string; the path, the pager and the indicator
			// group are all passed to ViewPagerUtil.
			String path="/Api/Mobile/Agriculture/AgricultureAD.ashx?type=getad&adid=490,491,492,493,494"; 
			myViewPager = new ViewPagerUtil(this,path,viewPager,point_group);
	}
	
	private void getGridView(){
		// 产品
		NoScrollGridView chanpinGridView = (NoScrollGridView) findViewById(R.id.gv_chanpin);
		chanpinGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		chanpinAdapter = new MyGridViewAdapter();
		chanpinGridView.setAdapter(chanpinAdapter);
	}
	
	private void getListView(){
		new Thread(){
			public void run() {
				try {
					// Requests at most 25 shops. On a JSONException no message is sent, so the
					// list never receives an adapter.
					StringBuffer result = httpget.getArray1("/Api/Mobile/Agriculture/ShopAgriculture.ashx?type=getshopdata&showcount=25");
					final JSONObject js = new JSONObject(result.toString());
					jo = js.getJSONArray("GetShopAgricultureData");
					
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * One listener serves all nine category tiles by branching on the clicked view's id; any other
	 * id does nothing.
	 */
	View.OnClickListener mylistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_fabu://发布商品
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				String username = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "");
				// Only a logged-in user reaches FaBuActivity, and the static HttpConn.mess is set
				// to main before it starts.
				if (islogin) {
					Intent intent = new Intent(NongShangActivity.this,FaBuActivity.class);
					HttpConn.mess="main";
					startActivity(intent);
				} else {
					// Without the islogin flag, the login screen opens with an empty mall extra.
					Intent intent = new Intent(getApplicationContext(),UserLogin.class);
					intent.putExtra("mall", "");
					startActivity(intent);
				}
				break;
			case R.id.ll_yangzhi:
				startActivity(new Intent(getApplicationContext(),BreedActivity.class));
				break;
			case R.id.ll_shuichan:
				startActivity(new Intent(getApplicationContext(),AquqticActivity.class));
				break;
			case R.id.ll_liangyou:
				startActivity(new Intent(getApplicationContext(),GrainActivity.class));
				break;
			case R.id.ll_yuanyi:
				startActivity(new Intent(getApplicationContext(),GardenActivity.class));
				break;
			case R.id.ll_shucai:
				startActivity(new Intent(getApplicationContext(),VegetablesActivity.class));
				break;
			case R.id.ll_shuiguo:
				startActivity(new Intent(NongShangActivity.this,FruitActivity.class));
				break;
			case R.id.ll_gongying://供应信息
				startActivity(new Intent(NongShangActivity.this,SupplyInfoActivity.class));
				break;
			case R.id.ll_qiugou:
				startActivity(new Intent(getApplicationContext(),NeedInfoActivity.class));
				break;

			default:
				break;
			}
		}
	};
	
	// 产品Adapter
		class MyGridViewAdapter extends BaseAdapter {
			/**
			 * Holds one null per fetched entry. Its size is the grid's count, so the grid stays
			 * empty until the worker thread has filled it.
			 */
			private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();
			private JSONArray companyList = new JSONArray();

			private MyGridViewAdapter() {

				new Thread() {
					public void run() {
						// Grid images come from the same ad endpoint as the banner, but with a
						// different id list.
						StringBuffer result = httpget.getArray1("/Api/Mobile/Agriculture/AgricultureAD.ashx?type=getad&adid=496,497,498,499,500");
						try {
							// On a parse error the array stays empty and no refresh message is
							// sent.
							companyList = new JSONArray(result.toString());
							int len = companyList.length();
							for (int i = 0; i < len; i++) {
								bm.add(null);
							}
							Message message = Message.obtain();
							message.what = 0;
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}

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
				return bm.size();
			}

			public Object getItem(int arg0) {
				return arg0;
			}

			public long getItemId(int arg1) {
				return arg1;
			}

			public View getView(final int position, View convertView,
					ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getApplicationContext())
							.inflate(R.layout.item_nongshang_chenpin, parent,
									false);
				}
				try {
					ImageView imageview = (ImageView) convertView
							.findViewById(R.id.iv_chanpin);
					// Each entry's value field is used as the full image URL.
					String image = (String) companyList.getJSONObject(position).getString("value");
					
					// When isdown_img is true, no image request is made and the view keeps its
					// current drawable.
					boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
					if(!isdown_img){
						ImageLoader.getInstance().displayImage(image,imageview, options);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return convertView;
			}
		}
		
		class MyAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				// jo is non-null here because this adapter is only created while handling message
				// 1, after jo has been assigned.
				return jo.length();
			}

			@Override
			public Object getItem(int position) {
				// Returns null here and 0 for the id; the click handler reads jo by position
				// instead.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView==null)
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_shangjia, null);
				try {
					((TextView)convertView.findViewById(R.id.tv_name)).setText(jo.getJSONObject(position).getString("title"));
					((TextView)convertView.findViewById(R.id.tv_address)).setText(jo.getJSONObject(position).getString("addressvalue"));
					((TextView)convertView.findViewById(R.id.tv_phone)).setText(jo.getJSONObject(position).getString("tel"));
					
					ImageView imageview1 = (ImageView) convertView.findViewById(R.id.iv_shangjia);
					// Loaded with the loader's default display options rather than the options
					// field.
					ImageLoader.getInstance().displayImage(jo.getJSONObject(position).getString("image"), imageview1);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return convertView;
			}
		}
}
