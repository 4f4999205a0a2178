/*
 * Lists products of one type, taken from the launching intent, in a grid, and opens a product's
 * detail page on tap. addGrid shows a progress dialog and creates the adapter, whose constructor
 * starts a background thread that fetches and parses the product JSON. That thread posts a message
 * to the handler, which dismisses the dialog and refreshes the grid on the main thread. addLayout
 * sets the title from the intent and wires the back button and a popup menu whose entries start
 * other screens and close this one. The adapter's JSON array is written by the worker thread and
 * read by the grid and the click code.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.util.HttpConn;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewGoodsActivity extends Activity {

	private HttpConn httpget = new HttpConn();
	/**
	 * Shown in addGrid and dismissed by the handler when data arrives or by onDestroy. On a JSON
	 * error no message is sent, so only onDestroy closes it.
	 */
	private Dialog pBar;
	private Adapter1 adapter1;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.newgoods_main);
		addGrid();
		// While loading, for an empty URI and on failure, images fall back to pic1. Loaded images
		// are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).showStubImage(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1).bitmapConfig(Bitmap.Config.ARGB_8888).showImageOnFail(R.drawable.pic1)
				.cacheInMemory().cacheOnDisc().build();
		addLayout();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from staying attached to a window that is being
		// destroyed.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	private void addLayout() {
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((LinearLayout) findViewById(R.id.more)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short, null);
				final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				window.setBackgroundDrawable(new BitmapDrawable());
				window.setFocusable(true);

				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// Vertical offset in pixels: 50 density-independent units minus 6 pixels, so
				// density 2.0 gives 94. It is added to the top of the visible frame to place the
				// popup that far down.
				int statusBarHeight = (int) (50 * getResources().getDisplayMetrics().density - 6);
				int windowsWidth = getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.linearLayout);
				// measure first so the popup width is known before centering it
				ll_popup.measure(0, 0);
				int ll_measureWidth = ll_popup.getMeasuredWidth();
				// Left offset that centers the popup. A 1080-pixel display with a 400-pixel popup
				// gives (1080 - 400) / 2 = 340.
				int offsetPropertyPopupWindow = (windowsWidth - ll_measureWidth) / 2;
				window.showAtLocation((View) findViewById(R.id.grid), Gravity.TOP, offsetPropertyPopupWindow, frame.top + statusBarHeight);

				((LinearLayout) view.findViewById(R.id.menu1)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						window.dismiss();
						finish();
					}
				});
				((LinearLayout) view.findViewById(R.id.menu2)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Entries that need a user read the islogin preference, which defaults to
						// false, and send a logged-out user to UserLogin instead.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.getBoolean("islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(), UserInfoCenter.class));
						}
						else {
							startActivity(new Intent(getApplicationContext(), UserLogin.class));
						}
						window.dismiss();
						finish();
					}
				});
				((LinearLayout) view.findViewById(R.id.menu3)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.getBoolean("islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						}
						else {
							startActivity(new Intent(getApplicationContext(), UserLogin.class));
						}
						window.dismiss();
						finish();
					}
				});
				((LinearLayout) view.findViewById(R.id.menu4)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), FenLeiActivity.class));
						window.dismiss();
						finish();
					}
				});
			}
		});
	}
	
	public void addGrid() {
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();

		GridView gridview1 = (GridView) findViewById(R.id.gridview1);
		// A transparent selector, so a tapped cell shows no highlight.
		gridview1.setSelector(new ColorDrawable(0));
		adapter1 = new Adapter1(getApplicationContext());
		gridview1.setAdapter(adapter1);
		gridview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent(getApplicationContext(), ProductDetails.class);
					// The product's Guid from the adapter's JSON identifies the product to
					// ProductDetails.
					intent.putExtra("guid", adapter1.getInfo(position).getString("Guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Created on the main thread while the activity is constructed. Messages posted from the
	 * adapter's worker thread are therefore handled on the main thread, where views may be
	 * touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pBar.dismiss();
				adapter1.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	class Adapter1 extends BaseAdapter {
		/**
		 * Holds one null per product. Only its size is used, as the grid count, so the grid shows
		 * nothing until the worker thread fills it.
		 */
		private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();
		private JSONArray companyList = new JSONArray();

		public Adapter1(Context mContext) {
			Thread thread = new Thread() {
				public void run() {
					// Requests page 1 with up to 600 items of the intent's type, sorted by
					// ModifyTime ascending. The call blocks, which is why it runs on this thread.
					StringBuffer result = httpget.getArray("/api/product2/type/?type="+getIntent().getStringExtra("type")+"&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=600");
					try {
						JSONObject info = new JSONObject(result.toString());
						// Replaces the empty starting array with the response's Data array. For
						// example, three products give three nulls in bm and a count of 3.
						companyList = info.getJSONArray("Data");
						int len = companyList.length();
						for (int i = 0; i < len; i++) {
							bm.add(null);
						}
						Message message = Message.obtain();
						message.what = 1;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}

		/**
		 * Returns null when position has no JSON object; the error is only printed.
		 */
		public JSONObject getInfo(int position) {
			JSONObject info = null;
			try {
				info = companyList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return info;
		}

		@Override
		public int getCount() {
			return bm.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup mViewGroup) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_item2, mViewGroup, false);
			}
			TextView text2 = (TextView) convertView.findViewById(R.id.text2);
			TextView text3 = (TextView) convertView.findViewById(R.id.text3);
			final ImageView imageview = (ImageView) convertView.findViewById(R.id.img);

			try {
				text2.setText(companyList.getJSONObject(position).getString("Name"));
				// The price is shown with exactly two decimals after ￥, so 12.5 becomes ￥12.50.
				text3.setText("￥" + new DecimalFormat("0.00").format(companyList.getJSONObject(position).getDouble("ShopPrice")));
				// When isdown_img is true no image is requested, and the cell keeps whatever image
				// its layout or a reused view already holds.
				boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img",
						false);
				if (!isdown_img) {
					ImageLoader.getInstance().displayImage(companyList.getJSONObject(position).getString("OriginalImage"),
							imageview, options);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}
}
