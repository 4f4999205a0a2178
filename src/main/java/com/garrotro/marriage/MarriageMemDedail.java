/*
 * Shows one member's profile, picked by the "memloginid" intent extra. onCreate sets up the shared
 * image loader and starts three background fetches: the profile, the member's photos and the
 * "xingqu" list. Each fetch posts a Message to handler, which runs on the UI thread and branches
 * on what. A what of 1 fills the text fields, 2 rebuilds both grids, and 3 or 4 reports the result
 * of a greeting or follow request sent from the button listeners. A progress dialog opened by
 * getUserInfo stays up until the profile fetch succeeds or fails.
 */
package com.garrotro.marriage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.ImagePagerActivity;
import com.garrotro.R;
import com.garrotro.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarriageMemDedail extends Activity {
	/**
	 * First element of the profile array; a worker thread writes it and setUserInfo reads it only
	 * after message 1 arrives.
	 */
	private JSONObject jsonObject;
	/**
	 * Both stay null until their fetch succeeds; MyAdapter treats a null array as empty.
	 */
	private JSONArray imageList, xingquList;
	private DisplayImageOptions options;
	private HttpConn http = new HttpConn();
	private Dialog pBar;
	private GridView imggridView, xqgridView;
	private MyAdapter mAdapter1, mAdapter2;
	ImageView img;
	/**
	 * Guards the greeting button: it turns false before the first request, and the shown code
	 * never sets it back to true, even if the greeting fails.
	 */
	private Boolean is_send = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_memdedail);
		
		// The global ImageLoader is set up with three loader threads at below-normal priority, and
		// this runs on every onCreate of this activity.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.build();
		ImageLoader.getInstance().init(config);

		// These options are shared by the header image and both grids; pic1 shows while loading,
		// for an empty URI and on failure.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.pic1)// 设置图片加载/解码过程中错误时候显示的图片
				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();// 设置图片以如何的编码方式显示

		// getUserInfo opens the dialog before its thread starts; the other two fetches run in
		// parallel, and initLayout binds listeners at once without waiting for data.
		getUserInfo();
		// 轮播照片的集合
		getPhoto();
		// 感兴趣的集合
		getxingqu();
		initLayout();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a dialog that is still showing from outliving the activity when it
		// closes mid-load.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	// 获得感兴趣的人
	private void getxingqu() {
		// Fetches the list without any member id; success posts what 2, and a JSON failure posts
		// what 0 with arg1 0, which the handler ignores.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					StringBuffer result = http
							.getArray1("/Api/Mobile/GetMenberInfoDetailed.ashx?type=xingqu");
					JSONObject json = new JSONObject(result.toString());
					xingquList = json.getJSONArray("GetMenberInfoXingQu");
					msg.what = 2;
				} catch (JSONException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			};
		}.start();
	}

	private void initLayout() {
		// ================头部================
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MarriageMemDedail.this.finish();
			}
		});

		// =============发站内信================
		findViewById(R.id.linearLayout1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// An empty stored name never equals a non-null extra, so a user with no
						// saved name can always open the message screen.
						String lognameid = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getString(
										"name", "");
						String meministerid = getIntent().getStringExtra(
								"memloginid");
						if (!lognameid.equals(meministerid)) {
							Intent it = new Intent(getApplicationContext(),
									MarriageSendMessage.class);
							it.putExtra("memloginid", getIntent()
									.getStringExtra("memloginid"));
							startActivity(it);
						} else {
							Toast.makeText(getApplicationContext(),
									"请不要自己给自己发消息！", Toast.LENGTH_SHORT).show();
						}
					}
				});
		// ========打招呼======
		findViewById(R.id.linearLayout2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						String lognameid = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getString(
										"name", "");
						String meministerid = getIntent().getStringExtra(
								"memloginid");
						if (!lognameid.equals(meministerid)) {
							// The flag flips before the thread starts, so quick repeated taps send
							// only one greeting.
							if (is_send) {
								is_send = false;
								// 打招呼
								new Thread() {
									public void run() {
										Message msg = Message.obtain();
										// The ids are concatenated into the query string without
										// URL encoding, and the raw response travels as msg.obj
										// for case 3.
										StringBuffer result = http
												.getArray1("/Api/Mobile/SendGreetings.ashx?SendLoginID="
														+ PreferenceManager
																.getDefaultSharedPreferences(
																		getApplicationContext())
																.getString(
																		"name",
																		"")
														+ "&ReLoginID="
														+ getIntent()
																.getStringExtra(
																		"memloginid"));
										msg.obj = result.toString();
										msg.what = 3;
										handler.sendMessage(msg);
									};
								}.start();
							} else {
								Toast.makeText(getApplicationContext(),
										"已经打过招呼了哦！", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请不要自己给自己打招呼！",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		/**
		 * 关注
		 */
		findViewById(R.id.linearLayout3).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 网络
						new Thread() {
							public void run() {
								Message msg = Message.obtain();
								// Unlike the greeting, there is no repeat guard here, so each tap
								// sends a new request.
								StringBuffer result = http
										.getArray1("/Api/Mobile/AddAttent.ashx?MemLoginID="
												+ PreferenceManager
														.getDefaultSharedPreferences(
																getApplicationContext())
														.getString("name", "")
												+ "&ReLoginID="
												+ getIntent()
														.getStringExtra(
																"memloginid"));
								msg.obj = result.toString();
								msg.what = 4;
								handler.sendMessage(msg);
							};
						}.start();
					}
				});
	}

	// 轮播照片的集合网络
	private void getPhoto() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Same endpoint as the profile, but with type=photo and this member's id.
					StringBuffer result = http
							.getArray1("/Api/Mobile/GetMenberInfoDetailed.ashx?type=photo&MemLoginID="
									+ getIntent().getStringExtra("memloginid"));
					JSONObject json = new JSONObject(result.toString());
					imageList = json.getJSONArray("GetMenberInfoPhoto");
					msg.what = 2;
				} catch (JSONException e) {
					msg.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			};
		}.start();
	}

	private void getUserInfo() {
		// The dialog is dismissed only by the handler, on what 1 or arg1 1, so both outcomes of
		// this fetch close it.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					StringBuffer result = http
							.getArray1("/Api/Mobile/GetMenberInfoDetailed.ashx?type=getmenberInfodetailed&MemLoginID="
									+ getIntent().getStringExtra("memloginid"));
					JSONObject json = new JSONObject(result.toString());
					JSONArray info = json.getJSONArray("GetMenberInfoDetailed");
					// Only the first element is used, and an empty array throws JSONException,
					// which is handled as a failure.
					jsonObject = info.getJSONObject(0);
					msg.what = 1;
				} catch (JSONException e) {
					msg.what = 0;
					// arg1 1 marks the failure as this fetch's own, so the handler closes the
					// dialog; failures of the other fetches leave arg1 at 0.
					msg.arg1 = 1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			};
		}.start();
	}

	// 设置用户信息
	protected void setUserInfo() {
		try {
			// Each getString throws on a missing key, which skips every field after it, so the
			// fields set before the missing key keep their values.
			String addressvalue = jsonObject.getString("addressvalue");
			
			((TextView) findViewById(R.id.name)).setText(jsonObject
					.getString("name"));
			((TextView) findViewById(R.id.age)).setText(jsonObject
					.getString("age") + "岁");
			((TextView) findViewById(R.id.height)).setText(jsonObject
					.getString("height") + "cm");
			((TextView) findViewById(R.id.mess)).setText(jsonObject
					.getString("memo"));
			((TextView) findViewById(R.id.nicheng)).setText(jsonObject
					.getString("name"));
			((TextView) findViewById(R.id.xueli)).setText(jsonObject
					.getString("educationalbackground"));
			((TextView) findViewById(R.id.height1)).setText(jsonObject
					.getString("height") + "cm");
			((TextView) findViewById(R.id.xingzuo)).setText(jsonObject
					.getString("star"));
			((TextView) findViewById(R.id.yuexin)).setText(jsonObject
					.getString("monthlyincome"));

			// Only the first two comma parts are joined: "Guangdong,Shenzhen,Nanshan" shows
			// "GuangdongShenzhen", and "Beijing," shows "Beijing" because the -1 limit keeps the
			// empty trailing part.
			if(addressvalue.contains(",")){
				((TextView) findViewById(R.id.addres1)).setText(addressvalue
						.split(",", -1)[0]
								+ addressvalue.split(",", -1)[1]);
			}else{
				((TextView)findViewById(R.id.addres1)).setText(addressvalue);
			}
			((TextView) findViewById(R.id.job)).setText(jsonObject
					.getString("workingstatus"));
			((TextView) findViewById(R.id.marriage)).setText(jsonObject
					.getString("maritalstatus"));
			ImageView userhead = (ImageView) findViewById(R.id.userhead);
			// The server sends a relative path, so it is appended to the fixed host.
			String url = "http://www.app-host.example" + jsonObject.getString("imagephoto");
			ImageLoader.getInstance().displayImage(url, userhead, options);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The handler is created while the activity is being built on the main thread, so
	 * handleMessage runs there and can touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Success and failure of the profile fetch both reach this dismiss; other failures
			// arrive with what 0 and arg1 0 and do nothing.
			if (msg.what == 1 || msg.arg1 == 1) {
				pBar.dismiss();
			}
			switch (msg.what) {
			case 1:
				// 设置信息
				setUserInfo();
				break;
			case 2:
				// 设置gridview
				addGridView();
				break;
			case 3:
				// 打招呼
				if (!msg.obj.toString().endsWith("error")) {
					Toast.makeText(getApplicationContext(), "恭喜，打招呼成功！", Toast.LENGTH_SHORT)
							.show();

				} else {
					Toast.makeText(getApplicationContext(), "打招呼失败！", Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:
				// Only an exact "ok" counts as success; every other response is shown as already
				// followed.
				if ("ok".equals(msg.obj)) {
					Toast.makeText(getApplicationContext(), "关注成功！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "已经关注过了哦！", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

	// 设置gridview
	protected void addGridView() {
		// This runs on each what 2, so usually twice, once per list, and it rebuilds both adapters
		// each time; a list that has not arrived yet shows as an empty grid.
		imggridView = (GridView) findViewById(R.id.img);
		mAdapter1 = new MyAdapter(imageList, 0);
		imggridView.setAdapter(mAdapter1);
		mAdapter1.notifyDataSetChanged();

		// 推荐
		xqgridView = (GridView) findViewById(R.id.gridview);
		mAdapter2 = new MyAdapter(xingquList, 1);
		xqgridView.setAdapter(mAdapter2);
		mAdapter2.notifyDataSetChanged();

		xqgridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// For the type-1 adapter getItem returns the member's memloginid, which opens a
				// new instance of this same activity for that member.
				String memloginid = mAdapter2.getItem(arg2).toString();
				Intent it = new Intent(getApplicationContext(),
						MarriageMemDedail.class);
				it.putExtra("memloginid", memloginid);
				startActivity(it);
			}
		});
	}

	/**
	 * Type 0 shows the photo grid, which opens a pager on tap; any other type shows
	 * name-and-avatar cells for the xingqu list.
	 */
	class MyAdapter extends BaseAdapter {
		private JSONArray arry = new JSONArray();
		private int type;

		public MyAdapter(JSONArray arry, int type) {
			this.arry = arry;
			this.type = type;
		}

		public int getCount() {
			return (arry != null) ? arry.length() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			// Type 0 returns the position boxed as an Integer; type 1 returns the memloginid
			// string, or null if the JSON read fails.
			Object object = arg0;
			if (type == 1) {
				object = null;
				try {
					object = arry.getJSONObject(arg0).getString("memloginid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int index, View arg1, ViewGroup arg2) {
			try {
				// A fresh view is inflated on every call, and the passed-in view is never reused.
				if (type == 0) {
					arg1 = LayoutInflater.from(getApplicationContext())
							.inflate(R.layout.photo_item, null);
					// The type-0 branch writes the activity-wide img field that the click listener
					// below uses; the type-1 branch declares its own local img.
					img = new ImageView(getApplicationContext());
					img = (ImageView) arg1.findViewById(R.id.img);

					String url = "http://www.app-host.example"
							+ arry.getJSONObject(index).getString("imagepath");

					ImageLoader.getInstance()
							.displayImage(url, img, options);
				} else {
					arg1 = LayoutInflater.from(getApplicationContext())
							.inflate(R.layout.tuijian_item, null);
					TextView name = (TextView) arg1
							.findViewById(R.id.username);
					ImageView img = (ImageView) arg1
							.findViewById(R.id.userhead);

					name.setText(arry.getJSONObject(index).getString("name"));

					String url = "http://www.app-host.example"
							+ arry.getJSONObject(index).getString("imagephoto");
					ImageLoader.getInstance().displayImage(url,
							img, options);
				}
				// Only photo cells go on to get a click listener.
				if (type != 0) {
					return arg1;
				}
				// Rebuilt on each getView call, this array holds every photo's relative path;
				// tapping cell 2 of 5 sends position 2 and all 5 paths to ImagePagerActivity.
				final String[] result_photo = new String[arry.length()];
				for (int i = 0; i < arry.length(); i++) {
					result_photo[i] = arry.getJSONObject(i).getString(
							"imagepath");
				}
				img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								ImagePagerActivity.class);
						intent.putExtra("position", index);
						intent.putExtra("urls", result_photo);
						intent.putExtra("imageview", "friend");
						startActivity(intent);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return arg1;
		}
	}
}
