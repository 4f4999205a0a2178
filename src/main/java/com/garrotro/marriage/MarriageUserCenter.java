/*
 * Shows the logged-in member's own profile: personal details, a photo wall and a grid of up to
 * four recommended members. Each onResume shows a progress dialog and starts three background
 * requests for profile details, photos and the interest list, all keyed by the name in default
 * shared preferences. Each thread stores its parsed JSON in a field and posts a message to the
 * main-thread handler. The handler dismisses the dialog and then either fills the text views or
 * rebuilds both grids. A menu dialog opens the edit screens, passing them values from the loaded
 * profile.
 */
package com.garrotro.marriage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.R;
import com.garrotro.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressLint("InflateParams")
public class MarriageUserCenter extends Activity {
	/**
	 * First record of the profile reply; it stays null until a details request succeeds, which the
	 * menu actions check before use.
	 */
	private JSONObject jsonObject;
	private TextView text;
	private ImageView userhead;
	private String name;
	private GridView imggridView;
	/**
	 * Rows of the interest reply, shown in the recommended-members grid.
	 */
	private JSONArray xingquList;
	private MyAdapter mAdapter1,mAdapter2;
	private GridView xqgridView;
	private Dialog pBar;
	/**
	 * Rows of the photo reply, shown in the photo wall.
	 */
	private JSONArray imageList;
	
	private HttpConn http = new HttpConn();
	/**
	 * Toggle state of the "all" button: when true, the next press expands the memo text; it starts
	 * false, so the first press collapses it to one line.
	 */
	private Boolean isShow = false;
	private DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_usercenter);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        name = preferences.getString("name", "");
		// Uses three loader threads at lowered priority; denyCacheImageMultipleSizesInMemory keeps
		// only one decoded size of each image in the memory cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
        .threadPoolSize(3)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .build();
     ImageLoader.getInstance().init(config);
     // Each image is scaled exactly to its view and decoded as RGB_565, two bytes per pixel. The
     // pic1 drawable is shown while loading, for an empty URL and on failure, and results are
     // cached in memory and on disk.
     options = new DisplayImageOptions.Builder()
	     .imageScaleType(ImageScaleType.EXACTLY)
	     .showImageOnLoading(R.drawable.pic1)
	     .showImageForEmptyUri(R.drawable.pic1)
	     .showImageOnFail(R.drawable.pic1)
	     .cacheInMemory(true)
	     .cacheOnDisc(true)
	     .bitmapConfig(Bitmap.Config.RGB_565)
	     .build();
	}

	@Override
	protected void onDestroy() {
		// pBar is created only in getUserInfo, so it can still be null if the activity is
		// destroyed before its first resume.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * Runs on the main thread and dismisses pBar for every reply. A failed request (what 0)
	 * matches no case, so it only closes the dialog and leaves the views unchanged.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			pBar.dismiss();
			switch (msg.what) {
			case 1:
				setUserInfo();
				break;
			case 2:
				addGridView();
				break;
			}
		};
	};
	/**
	 * Requests the interest list; unlike the other two requests, this one sends no member id.
	 */
	private void getxingqu(){//选项卡信息
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					StringBuffer res = http.getArray1("/Api/Mobile/GetMenberInfoDetailed.ashx?type=xingqu");
					JSONObject jsonObject1 = new JSONObject(res.toString());
					// Written on the worker thread and read later on the main thread, after the
					// handler receives the message.
					xingquList = jsonObject1.getJSONArray("GetMenberInfoXingQu");
					// what 2 triggers addGridView, which rebuilds both grids from whatever
					// imageList and xingquList hold at that moment. It therefore runs once for
					// each of the two list replies.
					msg.what = 2;
				} catch (JSONException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
	/**
	 * Loading in onResume refreshes the page after returning from an edit screen. getUserInfo must
	 * come first because it creates pBar, which the handler dismisses without a null check.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getUserInfo();
		getPhoto();
		getxingqu();//选项卡信息
		initLayout();
	}
	private void getPhoto() {
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					// The member name is URL-encoded, so spaces or non-ASCII characters stay
					// inside the MemLoginID value.
					StringBuffer res = http.getArray1("/Api/Mobile/GetMenberInfoDetailed.ashx?type=photo" + "&MemLoginID=" + encodeParam(name));
					JSONObject jsonObject2 = new JSONObject(res.toString());
					imageList = jsonObject2.getJSONArray("GetMenberInfoPhoto");
					msg.what = 2;
				} catch (JSONException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
	/**
	 * String.valueOf maps a null name to the text "null" before encoding; UTF-8 is always
	 * supported, so the catch is not expected to run.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	private void getUserInfo() {
		
		// A new progress dialog is created on each resume; the previous one is dismissed first
		// and then replaced.
		if (pBar != null) {
			// Dismisses any dialog left from an earlier resume before replacing the reference, so
			// the old one does not stay on screen.
			pBar.dismiss();
		}
		pBar = new Dialog(this, R.style.dialog);
        pBar.setContentView(R.layout.progress);
        pBar.show();
		//提交请求
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					StringBuffer res = http.getArray1("/Api/Mobile/GetMenberInfoDetailed.ashx?type=getmenberInfodetailed" + "&MemLoginID=" + encodeParam(name));
					JSONObject jsonObject = new JSONObject(res.toString());
					JSONArray jsonObject2 = jsonObject.getJSONArray("GetMenberInfoDetailed");
					// Only the first record is used. An empty array sends what 0 and leaves
					// jsonObject holding its earlier value.
					if(jsonObject2!=null &&jsonObject2.length()>0){
						MarriageUserCenter.this.jsonObject = jsonObject2.getJSONObject(0);
						msg.what = 1;
					}else{
						msg.what = 0;
					}
				} catch (JSONException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * getString throws when a key is missing. The catch then skips every remaining line, so views
	 * after the missing field keep their old text. Address, name, height and star are each written
	 * to two views.
	 */
	protected void setUserInfo() {
		try {
			String address = jsonObject.getString("address");
			((TextView) findViewById(R.id.name)).setText(jsonObject.getString("name"));
			((TextView) findViewById(R.id.age)).setText(jsonObject.getString("age") + "岁");
			((TextView) findViewById(R.id.height)).setText(jsonObject.getString("height") + "cm");
			((TextView) findViewById(R.id.addres)).setText(address);
			((TextView) findViewById(R.id.addres1)).setText(address);
			((TextView) findViewById(R.id.mess)).setText(jsonObject.getString("star"));
			((TextView) findViewById(R.id.text)).setText(jsonObject.getString("memo"));
			((TextView) findViewById(R.id.nicheng)).setText(jsonObject.getString("name"));
			((TextView) findViewById(R.id.xueli)).setText(jsonObject.getString("educationalbackground"));
			((TextView) findViewById(R.id.height1)).setText(jsonObject.getString("height") + "cm");
			((TextView) findViewById(R.id.xingzuo)).setText(jsonObject.getString("star"));
			((TextView) findViewById(R.id.yuexin)).setText(jsonObject.getString("monthlyincome"));
			((TextView) findViewById(R.id.job)).setText(jsonObject.getString("workingstatus"));
			((TextView) findViewById(R.id.marriage)).setText(jsonObject.getString("maritalstatus"));
			userhead = (ImageView) findViewById(R.id.userhead);
			//头像
			String url = "http://www.appserver.example" + jsonObject.getString("imagephoto");
			ImageLoader.getInstance().displayImage(url, userhead,options);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * A null list gives an empty grid, because getCount returns 0 when its array is null.
	 */
	protected void addGridView() {//写照片墙
		imggridView = (GridView) findViewById(R.id.img);//生命相册布局
		mAdapter1 = new MyAdapter(imageList,0);/////////生命相册适配器
		imggridView.setAdapter(mAdapter1);
        mAdapter1.notifyDataSetChanged();
        
        
        
        
		xqgridView = (GridView) findViewById(R.id.gridview);//生命选项卡布局
		mAdapter2 = new MyAdapter(xingquList,1);//生命适配器
		xqgridView.setAdapter(mAdapter2);
		mAdapter2.notifyDataSetChanged();
		xqgridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For the type-1 adapter, getItem returns the member's memloginid string, which is
				// passed to the detail screen.
				String memloginid = mAdapter2.getItem(position).toString();
				Intent it = new Intent(getApplicationContext(), MarriageMemDedail.class);
				it.putExtra("memloginid", memloginid);
				startActivity(it);
			}
		});
	}


	private void initLayout() {
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.linearLayout).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				choose();//详情页面维护
				}

		});

		findViewById(R.id.message).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getApplicationContext(), MarriageMessage.class);
				// Always passes the fixed value "hehe" as the "guid" extra.
				it.putExtra("guid", "hehe");
				startActivity(it);
			}
		});

		text = (TextView) findViewById(R.id.text);
		//"展开"按钮
		findViewById(R.id.all).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isShow){
					text.setSingleLine(false);
					text.setMaxEms(1500);
					text.setEllipsize(null);
					((TextView)findViewById(R.id.all)).setText("收起");
					isShow = false;
				}else {
					text.setSingleLine(true);
					text.setEllipsize(TruncateAt.END);
					((TextView)findViewById(R.id.all)).setText("查看全部");
					isShow = true;
				}
				
			}
		});		
	}
	// 添加弹出框
	@SuppressLint("ShowToast")
	protected void choose() {
		// Each menu row opens its edit screen only when the profile has loaded; otherwise it
		// closes the dialog and shows a toast.
		final Dialog dialog = new Dialog(this,R.style.MyDialog);
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View layout = inflater.inflate(R.layout.list_menu1,null);
		dialog.setContentView(layout);
		dialog.show();
		View takePhoto = layout.findViewById(R.id.cancle);
		
		takePhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		layout.findViewById(R.id.relativeLayout1).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// If a key is missing, getString throws before dismiss, so the dialog
							// stays open and no screen starts.
							if(jsonObject!=null){
								Intent it = new Intent(getApplicationContext(), EditUserInfo.class);
								it.putExtra("memloginid", jsonObject.getString("memloginid"));//编辑个人资料
								it.putExtra("userhead", jsonObject.getString("imagephoto"));
								it.putExtra("name", jsonObject.getString("name"));
								it.putExtra("height", jsonObject.getString("height"));
								startActivity(it);
								dialog.dismiss();
							}else{
								dialog.dismiss();
								Toast.makeText(MarriageUserCenter.this, "暂无该用户资料", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					};
				});
		layout.findViewById(R.id.relativeLayout2).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if(jsonObject!=null){
								Intent it = new Intent(getApplicationContext(), EditConditions.class);//维护交友条件
								it.putExtra("memloginid", jsonObject.getString("memloginid"));
								startActivity(it);
								dialog.dismiss();
							}else{
								dialog.dismiss();
								Toast.makeText(MarriageUserCenter.this, "暂无该用户资料", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};
				});
		layout.findViewById(R.id.relativeLayout3).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if(jsonObject!=null){
								Intent it = new Intent(getApplicationContext(), EditDubai.class);//编辑个人独白
								it.putExtra("text", jsonObject.getString("memo"));
								startActivity(it);
								dialog.dismiss();
							}else{
								dialog.dismiss();
								Toast.makeText(MarriageUserCenter.this, "暂无该用户资料", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};
				});
		layout.findViewById(R.id.relativeLayout4).setOnClickListener(
				
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if(jsonObject!=null){
								Intent it = new Intent(getApplicationContext(), MarriageBangding.class);
								// The binding screen receives the profile's mobile and email
								// values.
								it.putExtra("phone", jsonObject.getString("mobile"));
								it.putExtra("email", jsonObject.getString("email"));
								startActivity(it);
								dialog.dismiss();
							}else{
								dialog.dismiss();
								Toast.makeText(MarriageUserCenter.this, "暂无该用户资料", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};
				});
		
	}
	
	/**
	 * Serves both grids: type 0 shows every photo record, and type 1 shows at most four member
	 * cards with name and avatar.
	 */
	class MyAdapter extends BaseAdapter{

		/**
		 * This initial empty array is always replaced by the constructor argument, which may be
		 * null.
		 */
		private JSONArray arry = new JSONArray();;
		private int type;
		public MyAdapter(JSONArray arry,int type) {
			this.arry = arry;
			this.type = type;
		}
		@Override
		public int getCount() {
			int length = 0;
			if(arry!=null){
				if(type ==1){
					// at most 4 recommended users
					length = Math.min(4, arry.length());
				}else{
					length = arry.length();
				}
			}
			return length;
		}

		@Override
		public Object getItem(int position) {
			// A type-0 item is just its position as an Integer. A type-1 item is the row's
			// memloginid, or null if that lookup throws.
			Object obj = position;
			if(type == 1){
				obj = null;
				try {
					obj =  arry.getJSONObject(position).getString("memloginid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Both branches inflate a new row each time, so convertView is never reused.
			View view = convertView;
			try {
				if(type ==0){
					view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.photo_item, null);
					ImageView imageView = new ImageView(getApplicationContext());
					imageView = (ImageView) view.findViewById(R.id.img);
					// imagepath is a server-relative path appended to the fixed host, in the same
					// way as the avatar URL.
					String url = "http://www.appserver.example" + arry.getJSONObject(position).getString("imagepath");
					ImageLoader.getInstance().displayImage(url, imageView,options);
				}else{
					view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tuijian_item, null);
					TextView txt = (TextView) view.findViewById(R.id.username);
					ImageView image = (ImageView) view.findViewById(R.id.userhead);
					txt.setText(arry.getJSONObject(position).getString("name"));
					String url = arry.getJSONObject(position).getString("imagephoto");
					ImageLoader.getInstance().displayImage("http://www.appserver.example"+url, image,options);
				}
				return view;
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return view;
		}
		
	}
	

}
