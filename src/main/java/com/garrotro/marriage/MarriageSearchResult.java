/*
 * Runs one member search and lists the hits, letting the user open a member's detail page or send
 * a greeting. The adapter's constructor fetches up to 100 results on a worker thread. When the
 * type extra is main, it uses only the sex extra; otherwise it uses the extras from MarriageSearch
 * plus the Global filter ids. Its handler runs on the main thread, where it replaces the JSON
 * array, resets the per-row sent flags, refreshes the list and reports greeting replies. The
 * progress dialog shown before the fetch is dismissed by the first message the handler gets.
 */
package com.garrotro.marriage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.R;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class MarriageSearchResult extends Activity {
	private ListView listView;
	private MyAdapter myAdapter;
	private HttpConn http = new HttpConn();
	private Dialog pBar;
	// Shared by every row's image load: pic1 is shown while loading, for an empty path and on
	// failure, images are cached in memory and on disc, and RGB_565 uses half the bitmap memory of
	// ARGB_8888.
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_searchresult);
		initLayout();
	}

	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog if the activity closes before the search returns, so its
		// window isn't left attached.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	private void initLayout() {
		pBar = new Dialog(MarriageSearchResult.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
				MarriageSearchResult.this).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().build();
		// Sets up three loader threads at lowered priority; the singleton must be initialised
		// before getView calls displayImage.
		ImageLoader.getInstance().init(configuration);
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.shaixuan).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a fresh filter screen on top of this one rather than finishing it.
				startActivity(new Intent(getApplicationContext(),
						MarriageSearch.class));
			}
		});
		listView = (ListView) findViewById(R.id.listView);
		myAdapter = new MyAdapter();
		listView.setAdapter(myAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The clicked position indexes straight into the adapter's array, and that
					// entry's memloginid becomes the detail screen's extra.
					Intent it = new Intent(getApplicationContext(), MarriageMemDedail.class);
					it.putExtra("memloginid", myAdapter.arry.getJSONObject(position).getString("memloginid"));
					startActivity(it);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	class MyAdapter extends BaseAdapter {
		/**
		 * Starts empty, so getCount is 0 until the fetch arrives; it is replaced as a whole, never
		 * appended to.
		 */
		private JSONArray arry = new JSONArray();

		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Runs for every message, including greeting replies, so the progress dialog
				// closes after the fetch even when parsing failed and msg.what stayed 0.
				pBar.dismiss();
				switch (msg.what) {
				case 1:
					arry = (JSONArray) msg.obj;
					// Creates one flag per row, all false, so every fresh result set starts with
					// no greetings marked.
					is_send = new Boolean[arry.length()];
					for (int i = 0; i < is_send.length; i++) {
						is_send[i] = false;
					}
					notifyDataSetChanged();
					break;
				case 2:
					// The reply text counts as a failure only when it ends with error; any other
					// text is taken as success.
					if (!msg.obj.toString().endsWith("error")) {
						Toast.makeText(getApplicationContext(), "恭喜，打招呼成功！",
								Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(getApplicationContext(), "打招呼失败！",
								Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			};
		};

		public MyAdapter() {
			new Thread() {
				public void run() {
					Message msg = Message.obtain();
					try {
						StringBuffer sb;
						// The main type searches by sex alone and leaves every other parameter
						// empty; otherwise each value comes from the intent extras or the Global
						// ids set on the filter screen.
						if ("main".equals(getIntent().getStringExtra("type"))) {
							sb = http
									.getArray1("/Api/Mobile/GetMenberInfoSearch.ashx?type=soushou"
											+ "&sex="
											+ getIntent().getStringExtra("sex")
											+ "&PageIndex=1&PageSize=100&minage="
											+ "&maxage="
											+ "&addresscode="
											+ "&name="
											+ "&minheight="
											+ "&maxheight="
											+ "&yuexing="
											+ "&bugcar="
											+ "&xueli="
											+ "&hunsi="
											+ "&shengyu=" + "&star=");
						} else {
							sb = http
									.getArray1("/Api/Mobile/GetMenberInfoSearch.ashx?type=soushou"
											+ "&sex="
											+ getIntent().getStringExtra("sex")
											+ "&PageIndex=1"
											+ "&PageSize=100"
											+ "&minage="
											+ getIntent().getStringExtra(
													"min_age")
											+ "&maxage="
											+ getIntent().getStringExtra(
													"max_age")
											+ "&addresscode="
											+ getIntent().getStringExtra(
													"addres")
											+ "&name="
											+ "&minheight="
											+ getIntent().getStringExtra(
													"min_hight")
											+ "&maxheight="
											+ getIntent().getStringExtra(
													"max_hight")
											+ "&yuexing=" + Global.xz_id
											+ "&bugcar=" + Global.gc_id
											+ "&xueli=" + Global.xl_id
											+ "&hunsi=" + Global.hs_id
											+ "&shengyu=" + Global.sy_id
											+ "&star=" + Global.st_id);
						}
						// The results sit under GetList; on a parse error msg.what stays 0, and
						// the handler then only closes the progress dialog.
						msg.obj = new JSONObject(sb.toString())
								.getJSONArray("GetList");
						msg.what = 1;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				};
			}.start();
		}

		@Override
		public int getCount() {
			return arry.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows read arry directly, so the item is just its position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.search_item1, null);
			}
			try {
				((TextView) convertView.findViewById(R.id.name)).setText(arry
						.getJSONObject(index).getString("name"));
				((TextView) convertView.findViewById(R.id.age)).setText(arry
						.getJSONObject(index).getString("age")
						+ "岁");
				((TextView) convertView.findViewById(R.id.height)).setText(arry
						.getJSONObject(index).getString("height")
						+ "cm");
				((TextView) convertView.findViewById(R.id.addres)).setText(arry
						.getJSONObject(index).getString("area"));
				ImageView img = (ImageView) convertView
						.findViewById(R.id.userhead);
				ImageLoader.getInstance().displayImage(
						"http://www.marriage-app.example"
								+ arry.getJSONObject(index).getString(
										"imagephoto"), img, options);

				final String memloginid = arry.getJSONObject(index).getString(
						"memloginid");
				final TextView textView = (TextView) convertView
						.findViewById(R.id.sendMess);
				// The first bind stores the view's own background in its tag, so a recycled row
				// with no greeting gets that background back instead of keeping btn02 from another
				// row.
				if (textView.getTag() == null)
					textView.setTag(textView.getBackground());
				if (is_send[index])
					textView.setBackgroundResource(R.drawable.btn02);
				else
					textView.setBackgroundDrawable((Drawable) textView.getTag());
				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Compares the stored login name with the row's memloginid to block
						// greeting oneself; an empty stored name never matches a non-empty id.
						if (!PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext()).getString(
										"name", "").equals(memloginid)) {
							if (!is_send[index]) {
								// The flag is set before the request starts, so a second tap while
								// the request is pending is refused; the flag is not cleared when
								// the reply reports failure.
								is_send[index] = true;
								textView.setBackgroundResource(R.drawable.btn02);
								new Thread() {
									public void run() {
										Message msg = Message.obtain();
										StringBuffer sb = http
												.getArray1("/Api/Mobile/SendGreetings.ashx?SendLoginID="
														+ PreferenceManager
																.getDefaultSharedPreferences(
																		getApplicationContext())
																.getString(
																		"name",
																		"")
														+ "&ReLoginID="
														+ memloginid);
										msg.obj = sb.toString();
										msg.what = 2;
										handler.sendMessage(msg);
									};
								}.start();
							} else {
								Toast.makeText(getApplicationContext(),
										"已经打过招呼了哦！", Toast.LENGTH_SHORT).show();
							}
						} else
							Toast.makeText(getApplicationContext(),
									"请不要自己给自己打招呼！", Toast.LENGTH_SHORT).show();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Indexed by row position alongside arry. It is created in the handler, so it is null
		 * until the first successful fetch; until then getCount is 0 and getView isn't called.
		 */
		private Boolean[] is_send;
	}
}
