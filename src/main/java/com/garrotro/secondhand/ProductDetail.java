/*
 * Shows one second-hand listing: its name, date, description, price, contact and phone, plus a
 * swipeable image gallery with dot indicators. On creation a progress dialog opens and a
 * background thread fetches the listing by the "guid" extra into jsonArray. The handler then runs
 * setView on the UI thread. setView builds MyAdapter, whose own thread fetches the image list with
 * the listing's guid and reports back with message 3. That message redraws the texts, refreshes
 * the gallery and builds one indicator dot per image. Only the first element of each response
 * array is read for the listing fields.
 */
package com.garrotro.secondhand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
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

public class ProductDetail extends Activity {

	private Gallery gallery;
	/**
	 * Holds the detail response; every field shown is read from element 0, so an empty array makes
	 * those reads throw JSONException, which is caught and printed.
	 */
	private JSONArray jsonArray = new JSONArray();
	private Dialog pBar;
	private MyAdapter adapter;
	private HttpConn httpget = new HttpConn();
	private ImageView[] tips;
	private Bitmap bitmap;
	private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();
	private DisplayImageOptions options;
	/**
	 * Bitmap cache: getBitmap looks up the "picimage" table by image path before downloading and
	 * stores scaled downloads there.
	 */
	private ImplementDao database = new ImplementDao(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productdetail);
		initLayout();
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * The request runs off the main thread and reports through the handler, so views are touched
	 * only on the UI thread. A parse failure sends 4, which closes the dialog.
	 */
	private void getData() {
		new Thread() {
			public void run() {
				try {
					StringBuffer result = httpget
							.getArray1("/api/mobile/secondstore/seconddetail.ashx?showtype=0&guid="
									+ getIntent().getStringExtra("guid"));
					jsonArray = new JSONArray(result.toString());
					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {

					e.printStackTrace();
					handler.sendEmptyMessage(4);
				}
			}
		}.start();

	}

	/**
	 * Message codes: 1 means the listing has loaded, 3 means the image list has loaded, 4 means
	 * parsing failed, and 2 comes from getBitmap; it is created on the UI thread, so all of these
	 * run there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Case 1 has no break, so it falls through into case 2, which just breaks.
			case 1:
				pBar.dismiss();
				setView();
			case 2:
				break;
			// Runs setView a second time with the texts and the existing adapter, then shows the
			// new image list and builds one indicator dot per image.
			case 3:
				setView();
				adapter.notifyDataSetChanged();
				initGroup();
				break;
			case 4:
				pBar.dismiss();
				break;
			}
		}
	};

	private void initLayout() {
		// Stays on screen until message 1 or 4 dismisses it; onDestroy also dismisses it if the
		// activity closes first.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		((TextView) findViewById(R.id.title)).setText(getIntent()
				.getStringExtra("title"));
		// 配置图片加载
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3).threadPriority(3)
				.denyCacheImageMultipleSizesInMemory().build();
		// Sets up the shared ImageLoader instance, which MyAdapter.getView uses through the
		// display options built below.
		ImageLoader.getInstance().init(config);

		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				// 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.pic1)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.pic1)// 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.build();// 构建完成
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setFocusable(true);
		gallery.setFocusableInTouchMode(true);
		gallery.requestFocus();
		gallery.requestFocusFromTouch();
		// Returns at once; jsonArray is only filled later on the worker thread, before message 1
		// is sent.
		getData();
		try {
			getBitmap(jsonArray.getJSONObject(0).getString("img"));
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Loads one image on a worker thread, from the database cache if present, else over HTTP with
	 * a scale to screen width. The result is appended to bm, and message 2 is sent either way.
	 */
	public void getBitmap(final String str) {
		new Thread() {
			public void run() {

				// Removes every backslash and then drops the first and last character, so
				// "\"a\/b.jpg\"" becomes "a/b.jpg"; the string needs at least two characters.
				String str1 = str.replace("\\", "");
				String str2 = str1.substring(1, str1.length() - 1);
				Bitmap bmap = database.imgQuery("picimage", str2);
				if (bmap != null) {
					bm.add(bmap);
					bm.remove(bitmap);
				} else {
					Bitmap temp = httpget.getImage(str2);
					if (temp != null) {
						float width = (float) temp.getWidth();
						float height = (float) temp.getHeight();

						Matrix matrix = new Matrix();

						// One factor for both axes keeps the aspect ratio: a 360-pixel-wide image
						// on a 1080-pixel screen gets factor 3, so 240 pixels of height become
						// 720.
						float scaleWidth = (float) getWindowManager()
								.getDefaultDisplay().getWidth()
								/ (float) temp.getWidth();

						matrix.postScale(scaleWidth, scaleWidth);
						Bitmap photo = Bitmap.createBitmap(temp, 0, 0,
								(int) width, (int) height, matrix, true);
						bm.add(photo);
						bm.remove(bitmap);
						// Stores the scaled copy, so the next call with the same path takes the
						// cache branch.
						database.imgInsert("picimage", str2, photo);
						// The unscaled download is recycled only after the scaled copy has been
						// created from it.
						if (!temp.isRecycled()) {
							temp.recycle();
							System.gc();
						}
					}
				}

				Message msg = Message.obtain();
				msg.what = 2;
				handler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * Rebuilds the indicator row from scratch, one 20×20 dot per image, with the first dot
	 * highlighted. It must run after the adapter's array is set, because it reads its length.
	 */
	public void initGroup() {
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		group.removeAllViews();

		tips = new ImageView[adapter.getArray().length()];

		for (int j = 0; j < tips.length; j++) {

			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			tips[j] = imageView;
			if (j == 0) {
				tips[j].setBackgroundResource(R.drawable.point);
			} else {
				tips[j].setBackgroundResource(R.drawable.point1);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			lp.leftMargin = 5;
			lp.rightMargin = 5;
			group.addView(imageView, lp);
		}

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				for (int i = 0; i < tips.length; i++) {
					// The modulo maps the position onto a dot: with 3 images, position 4 lights
					// dot 1. With no images the loop never runs, so the modulo by zero is never
					// reached.
					if (i == (position % adapter.getArray().length())) {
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

	/**
	 * Fills every text view from element 0 and attaches the dial button; it runs for both message
	 * 1 and message 3.
	 */
	protected void setView() {
		try {
			// Creating the adapter starts the image-list request, so this check lets the second
			// call reuse it instead of fetching again.
			if (adapter == null) {
				adapter = new MyAdapter();
			}
			gallery.setAdapter(adapter);
			((TextView) findViewById(R.id.name)).setText(jsonArray
					.getJSONObject(0).getString("goodsname"));
			((TextView) findViewById(R.id.time)).setText(getTime(jsonArray
					.getJSONObject(0).getString("createtime")));
			String str = jsonArray.getJSONObject(0).getString("describe");
			// Decoded twice because the text arrives HTML-escaped. For example,
			// "&lt;b&gt;x&lt;/b&gt;" becomes "<b>x</b>" and then "x". The final character (the
			// trailing line break) is then dropped; an empty text stays empty.
			String str1 = Html.fromHtml(Html.fromHtml(str).toString())
					.toString();
			((TextView) findViewById(R.id.detail)).setText(str1.subSequence(0,
					Math.max(0, str1.length() - 1)));
			((TextView) findViewById(R.id.phone)).setText(jsonArray
					.getJSONObject(0).getString("telephone"));
			((TextView) findViewById(R.id.user)).setText(jsonArray
					.getJSONObject(0).getString("contact"));
			((TextView) findViewById(R.id.address)).setText(jsonArray
					.getJSONObject(0).getString("address"));
			((TextView) findViewById(R.id.price))
					.setText("¥ "
							+ jsonArray.getJSONObject(0).getString("goodsprice"));
			((TextView) findViewById(R.id.phone_number)).setText(jsonArray
					.getJSONObject(0).getString("telephone"));
			((TextView) findViewById(R.id.user_name)).setText(jsonArray
					.getJSONObject(0).getString("contact"));
		} catch (JSONException e) {

			e.printStackTrace();
		}
		// ACTION_DIAL opens the dialer with the number filled in; the number is read from
		// jsonArray again on each click.
		findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:"
									+ jsonArray.getJSONObject(0).getString(
											"telephone")));
					startActivity(intent);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	public String getTime(String user_time) {
		String re_StrTime = null;
		Date d = new Date(user_time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		re_StrTime = sdf.format(d);
		return re_StrTime;
	}

	/**
	 * Gallery adapter over the image list; array stays null until the constructor's request
	 * returns.
	 */
	class MyAdapter extends BaseAdapter {
		private JSONArray array;

		public JSONArray getArray() {
			return array;
		}

		public void setArray(JSONArray array) {
			this.array = array;
		}

		/**
		 * Reads the guid from the outer jsonArray, so it may only be built after the detail
		 * response has been parsed. Success sends 3; a parse failure sends 0, which the handler
		 * has no case for.
		 */
		public MyAdapter() {
			new Thread() {
				public void run() {
					Message msg = Message.obtain();
					try {

						StringBuffer result = httpget
								.getArray1("/api/mobile/secondstore/seconddetail.ashx?showtype=4&guid="
										+ jsonArray.getJSONObject(0).getString(
												"guid"));
						array = new JSONArray(result.toString());
						msg.what = 3;
					} catch (JSONException e) {
						msg.what = 0;
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				};
			}.start();
		}

		@Override
		public int getCount() {
			// Counts zero while the request is pending, so the gallery is empty until message 3
			// arrives.
			return array != null ? array.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (convertView == null)
				convertView = LayoutInflater
						.from(getApplicationContext()).inflate(
								R.layout.img_zoom, parent, false);
			// When the "isdown_img" preference is true, no image is loaded into the row.
			boolean isdown_img = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean("isdown_img", false);
			if (!isdown_img) {

				ImageView imageview = (ImageView) convertView
						.findViewById(R.id.img);
				try {
					String url = array.getJSONObject(position).getString(
							"imagepath");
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
