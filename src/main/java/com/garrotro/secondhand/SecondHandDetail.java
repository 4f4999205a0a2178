/*
 * Shows one listing in detail: a loading dialog, an image gallery with dot indicators, and text
 * fields whose JSON keys depend on the "type" extra (汽车, 二手房 or 租房). onCreate reads the title and
 * guid, calls initLayout (which shows the dialog, sets up the image loader and calls getData),
 * then calls getData itself as well. Each detail thread fills the shared json field and posts
 * message 1, or 2 on a parse failure; message 1 closes the dialog and runs setView. setView
 * creates the gallery adapter once; its thread fetches the image list using the guid from json's
 * first object and posts message 3, which redraws the fields and gallery and rebuilds the dots.
 */
package com.garrotro.secondhand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.R;
import com.garrotro.util.HttpConn;
import com.garrotro.util.ImplementDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("InflateParams")
public class SecondHandDetail extends Activity {

	/**
	 * Shared by the detail and image download threads.
	 */
	private HttpConn http = new HttpConn();
	/**
	 * Written by background threads and read on the UI thread through getJSONObject(0); while
	 * empty, that call throws JSONException.
	 */
	private JSONArray json = new JSONArray();
	/**
	 * Created and shown in initLayout, closed by handler codes 1 and 2 and in onDestroy.
	 */
	private Dialog pBar;// 加载框
	private String guid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productdetail1);
		((TextView) findViewById(R.id.title)).setText(getIntent()
				.getStringExtra("title"));
		// The guid is appended to the query string as is.
		guid = getIntent().getStringExtra("guid");
		initLayout();
		// initLayout has already called getData, so this starts a second detail download.
		getData();
	}

	@Override
	protected void onDestroy() {
		// Closing the dialog here keeps it from outliving the activity's window.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	private void getData() {
		new Thread() {
			@Override
			public void run() {
				StringBuffer result = null;
				// Maps 汽车 to showtype 3, 二手房 to 2 and 租房 to 1; any other type leaves result null.
				switch (getIntent().getStringExtra("type")) {
				case "汽车":
					result = http
							.getArray1("/api/mobile/secondstore/seconddetail.ashx?showtype=3&guid="
									+ guid);
					break;
				case "二手房":
					result = http
							.getArray1("/api/mobile/secondstore/seconddetail.ashx?showtype=2&guid="
									+ guid);
					break;
				case "租房":
					result = http
							.getArray1("/api/mobile/secondstore/seconddetail.ashx?showtype=1&guid="
									+ guid);
					break;
				}
				try {
					// On a parse failure message 2 is sent, so the loading dialog is closed.
					json = new JSONArray(result.toString());
					Message msg = Message.obtain();
					// Code 1 tells the handler to close the dialog and fill the views.
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	/**
	 * Created during construction on the UI thread, so it handles messages there. Codes: 1 details
	 * loaded, 2 details failed, 3 images loaded; 0, sent when the image list fails, falls to
	 * default and is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pBar.dismiss();
				setView();
				break;
			case 2:
				pBar.dismiss();
				break;
			case 3:
				// setView runs again, but the adapter already exists, so no new image thread
				// starts; the dots are then rebuilt for the new image count.
				setView();
				adapter.notifyDataSetChanged();
				initGroup();
				break;
			default:
				break;
			}
		};
	};

	private DisplayImageOptions options;
	private Gallery gallery;
	private MyAdapter adapter;
	private ImplementDao database = new ImplementDao(this);

	private void initLayout() {
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		// The dialog is created before getData starts, so codes 1 and 2 always find it.
		pBar.show();
		// Configures the shared ImageLoader with three worker threads and one cached size per
		// image.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				SecondHandDetail.this).threadPoolSize(3).threadPriority(3)
				.denyCacheImageMultipleSizesInMemory().build();
		ImageLoader.getInstance().init(config);
		// Loading, empty and failed images all show pic1; RGB_565 uses two bytes per pixel instead
		// of four.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Focus is requested so the gallery takes key and touch navigation at once.
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setFocusable(true);
		gallery.setFocusableInTouchMode(true);
		gallery.requestFocus();
		gallery.requestFocusFromTouch();
		getData();
	}

	private ImageView[] tips;

	/**
	 * Call only after the adapter holds its image array, as handler code 3 does; with a null array
	 * getArray().length() throws.
	 */
	public void initGroup() {
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		group.removeAllViews();
		tips = new ImageView[adapter.getArray().length()];
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(this);
			// addView's params replace these, so each dot wraps its drawable with 5 px side
			// margins.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			tips[i] = imageView;
			// The first dot starts highlighted to match the gallery's first item.
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.point);

			} else {
				tips[i].setBackgroundResource(R.drawable.point1);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			group.addView(imageView, layoutParams);

		}
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				for (int i = 0; i < tips.length; i++) {
					// Maps the gallery position to a dot; with 5 images, position 7 highlights dot
					// 2.
					if (i == position % adapter.getArray().length()) {
						tips[i].setBackgroundResource(R.drawable.point);
					} else {
						tips[i].setBackgroundResource(R.drawable.point1);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
	}

	private Bitmap bitmap;
	private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();

	protected void setView() {
		try {
			// 相册部分
			if (adapter == null) {
				adapter = new MyAdapter();
			}
			gallery.setAdapter(adapter);
			((TextView) findViewById(R.id.name)).setText(json.getJSONObject(0)
					.getString("title"));
			((TextView) findViewById(R.id.time)).setText(getTime(json
					.getJSONObject(0).getString("createtime")));
			((TextView) findViewById(R.id.phone)).setText(json.getJSONObject(0)
					.getString("telephone"));
			((TextView) findViewById(R.id.user)).setText(json.getJSONObject(0)
					.getString("contact"));
			((TextView) findViewById(R.id.phone_number)).setText(json
					.getJSONObject(0).getString("telephone"));
			((TextView) findViewById(R.id.user_name)).setText(json
					.getJSONObject(0).getString("contact"));
			// The type extra decides which JSON keys fill the shared fields.
			Intent it = getIntent();
			if ("二手房".equals(it.getStringExtra("type"))
					|| "租房".equals(it.getStringExtra("type"))) {
				((TextView) findViewById(R.id.address)).setText(json
						.getJSONObject(0).getString("address"));
				// Rentals show "paymoney" under the rent label; houses for sale show "totalprice"
				// with a 万 suffix.
				if ("租房".equals(it.getStringExtra("type"))) {
					((TextView) findViewById(R.id.text1)).setText("租     金");
					((TextView) findViewById(R.id.detail)).setText(json
							.getJSONObject(0).getString(
									"detailedintroduction"));
					((TextView) findViewById(R.id.price)).setText("¥ "
							+ json.getJSONObject(0).getString("paymoney"));
				} else {
					((TextView) findViewById(R.id.text1)).setText("价     格");
					((TextView) findViewById(R.id.detail)).setText(json
							.getJSONObject(0).getString("advertisingwords"));
					((TextView) findViewById(R.id.price)).setText("¥ "
							+ json.getJSONObject(0).getString("totalprice")
							+ "万");
				}
			} else {
				((TextView) findViewById(R.id.text1)).setText("价     格");
				((TextView) findViewById(R.id.address)).setText(json
						.getJSONObject(0).getString("location"));
				((TextView) findViewById(R.id.price)).setText("¥ "
						+ json.getJSONObject(0).getString("transferprice")
						+ "万");
				((TextView) findViewById(R.id.detail)).setText(json
						.getJSONObject(0).getString("explain"));
				// The car-only rows are hidden by default and shown just for 汽车.
				if ("汽车".equals(it.getStringExtra("type"))) {
					findViewById(R.id.licensingyearll).setVisibility(
							View.VISIBLE);
					findViewById(R.id.caragell).setVisibility(View.VISIBLE);
					findViewById(R.id.cartypenamell).setVisibility(
							View.VISIBLE);
					findViewById(R.id.carcolorll).setVisibility(View.VISIBLE);
					findViewById(R.id.inspectionexpiresll).setVisibility(
							View.VISIBLE);
					findViewById(R.id.crossstronginsurancell).setVisibility(
							View.VISIBLE);
					((TextView) findViewById(R.id.licensingyear)).setText(json
							.getJSONObject(0).getString("licensingyear"));
					((TextView) findViewById(R.id.carage))
							.setText(json.getJSONObject(0).getString("carage")
									+ "万公里");
					((TextView) findViewById(R.id.cartypename)).setText(json
							.getJSONObject(0).getString("cartypename"));
					((TextView) findViewById(R.id.carcolor)).setText(json
							.getJSONObject(0).getString("carcolor"));
					((TextView) findViewById(R.id.inspectionexpires))
							.setText(json.getJSONObject(0).getString(
									"inspectionexpires"));
					((TextView) findViewById(R.id.crossstronginsurance))
							.setText(json.getJSONObject(0).getString(
									"crossstronginsurance"));
				}
			}
		} catch (JSONException e) {
			// A missing key stops filling at that field; fields set before it keep their values.
			e.printStackTrace();
		}
		// The number is read when tapped; ACTION_DIAL opens the dialer with it filled in and does
		// not place the call.
		findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				try {
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
							+ json.getJSONObject(0).getString("telephone")));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	public String getTime(String user_time) {
		Date d;
		// Date(String) parses with Date.parse and throws IllegalArgumentException on text it
		// cannot read; the result is formatted in the default time zone.
		d = new Date(user_time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(d);

	}

	// 相册图片适配器
	class MyAdapter extends BaseAdapter {
		// 存放图片的数据集合
		private JSONArray array;

		/**
		 * Reads the guid from json's first object, so it must be built after the details have
		 * loaded, as setView does.
		 */
		public MyAdapter() {
			new Thread() {

				public void run() {
					Message msg = Message.obtain();
					try {
						StringBuffer result = http
								.getArray1("/api/mobile/secondstore/seconddetail.ashx?showtype=4&guid="
										+ json.getJSONObject(0).getString(
												"guid"));
						// Assigned on the background thread and read on the UI thread only after
						// code 3 arrives.
						array = new JSONArray(result.toString());
						msg.what = 3;
					} catch (JSONException e) {
						// Code 0 is ignored by the handler, so the gallery stays empty and no dots
						// are drawn.
						msg.what = 0;
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				};
			}.start();
		}

		@Override
		public int getCount() {
			// Zero until the image list has loaded.
			return array != null ? array.length() : 0;
		}

		public JSONArray getArray() {
			return array;
		}

		public void setArray(JSONArray array) {
			this.array = array;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; callers use getArray for the data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled view is reused, so only the image is reset below.
			if (convertView == null) {
				convertView = LayoutInflater
						.from(getApplicationContext()).inflate(R.layout.img_zoom, parent, false);
			}
			// When isdown_img is true no image is requested for this cell.
			boolean isdown_img = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("isdown_img", false);
			if (!isdown_img) {
				ImageView imageview = (ImageView) convertView
						.findViewById(R.id.img);
				try {
					String url = array.getJSONObject(position).getString(
							"imagepath");
					// Loads asynchronously, showing the placeholder from options until the
					// download finishes.
					ImageLoader.getInstance().displayImage(url, imageview,
							options);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
	}
}
