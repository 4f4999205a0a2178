/*
 * Lists the products of one category and opens a product's details on tap. initView builds image
 * options, sets the title and back button, and derives code from the "code" extra using the same
 * "#…_" rule as the category screens. getData then shows a waiting dialog and starts a worker
 * thread. That thread requests pageIndex 1 with pageCount 60, sorted by SaleNumber with
 * isASC=true, stores the "Data" array in jo and sends message 1. The handler dismisses the dialog,
 * binds MyAdapter and passes the tapped product's "Guid" to ProductDetails. jo is written by the
 * worker thread and only read after message 1 arrives.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenLeiList extends Activity {
	private HttpConn httpget = new HttpConn();
	private JSONArray jo;
	private String code;
	private DisplayImageOptions options;// DisplayImageOptions是用于设置图片显示的类

	/**
	 * Only what == 1 is acted on; any other message falls through to the default case and is
	 * ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:

				pBar.dismiss();
				ListView lv = (ListView) findViewById(R.id.feilei_list);
				MyAdapter ma = new MyAdapter();
				lv.setAdapter(ma);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						try {
							Intent intent = new Intent(
									getApplicationContext(),
									ProductDetails.class);
							// arg2 is both the row position and the index into jo, since MyAdapter
							// maps row i to element i.
							intent.putExtra("guid", jo.getJSONObject(arg2)
									.getString("Guid"));
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
				break;

			default:
				break;
			}
		};
	};
	private Dialog pBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fenlei_list);
		initView();
		getData();
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	private void initView() {
		options = new DisplayImageOptions.Builder()

		.imageScaleType(ImageScaleType.EXACTLY)
				.showStubImage(R.drawable.pic1).showImageForEmptyUri(R.drawable.pic1)// 设置图片Uri为空或是错误的时候显示的图片
				.bitmapConfig(Bitmap.Config.ARGB_8888)// 设置最常见的Bitmap配置
				.showImageOnFail(R.drawable.pic1)
				.cacheInMemory()// 设置下载的图片是否缓存在内存中
				.cacheOnDisc()// 设置下载的图片是否缓存在SD卡中
				.build();
		((TextView) findViewById(R.id.title)).setText(getIntent()
				.getStringExtra("name"));
		((LinearLayout) findViewById(R.id.back))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						FenLeiList.this.finish();
					}
				});

		String sta = getIntent().getStringExtra("code");
		if (sta.startsWith("#")) {
			// For "#c_7" the part after the first underscore, "7", becomes the code; other codes
			// are used unchanged.
			code = sta.split("_")[1];
		} else {
			code = sta;
		}
	}

	private void getData() {
		// 创建等待框
		pBar = new Dialog(FenLeiList.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			public void run() {
				StringBuffer result;
				try {
					// getData runs after initView, so code is already set when the URL is built.
					result = httpget
							.getArray("/api/product/list/"
									+ code
									+ "?sorts=SaleNumber&isASC=true&pageIndex=1&pageCount=60");
					JSONObject js = new JSONObject(result.toString());
					jo = js.getJSONArray("Data");
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					// 解析失败时关闭等待框（dismiss 可在任意线程调用）
					pBar.dismiss();
				}
			};
		}.start();
	}

	/**
	 * getCount returns jo's length. getItem and getItemId return placeholders, and the click
	 * listener reads jo directly.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return jo.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.search_itemgoods, null);
			try {
				((TextView) convertView.findViewById(R.id.textView1))
						.setText(jo.getJSONObject(position).getString("Name"));
				((TextView) convertView.findViewById(R.id.textView2))
						.setText(jo.getJSONObject(position).getString(
								"ShopPrice"));
				ImageView imageview1 = (ImageView) convertView
						.findViewById(R.id.imageView1);
				// "OriginalImage" is used as a full URL without a host prefix. No options are
				// passed here, so the loader's default display options apply rather than the
				// options field.
				ImageLoader.getInstance().displayImage(
						jo.getJSONObject(position).getString("OriginalImage"),
						imageview1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

}
