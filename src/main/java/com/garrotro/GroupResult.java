/*
 * Shows a list of group-buy products fetched from a server, with three sort headers, a category
 * picker and a pop-up navigation menu. Each ImageAdapter or ListAdapter constructor starts a
 * worker thread that downloads JSON through httpget and posts a Message to handler. On the main
 * thread, handler stores the array in companyList or company and notifies the adapter. The message
 * codes are 1 for products found, 2 for products empty or unparseable, 3 for categories loaded and
 * 4 for no categories. onResume calls addList, which builds a fresh ImageAdapter from the current
 * sorts and isASC; the sort headers change those fields and call addList again.
 */
package com.garrotro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.garrotro.util.HttpConn;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class GroupResult extends Activity {
	private String searchstr;
	/**
	 * Intent extra read in onCreate; ListAdapter's constructor compares it with "1" to decide
	 * whether categories are fetched.
	 */
	private String type;
	/**
	 * Shared by every worker thread in this screen; its StringBuffer results are parsed directly
	 * as JSON.
	 */
	private HttpConn httpget = new HttpConn();
	/**
	 * This screen's adapters, replaced on every addList or addList1 call, so the handler always
	 * refreshes whichever adapter was assigned last.
	 */
	private ImageAdapter adapter;
	private ListAdapter adapterlist;
	/**
	 * Sort field placed in ImageAdapter's request URL; the three header clicks set it to
	 * salenumber, GroupPrice or CreateTime.
	 */
	private String sorts = "salenumber";
	/**
	 * Sort direction appended to the URL as true or false. The flag is shared by all three
	 * headers, so each header click flips it, whichever header was used before.
	 */
	private Boolean isASC = true;
	/**
	 * company feeds ListAdapter and companyList feeds ImageAdapter. Both are parsed on worker
	 * threads and assigned by the handler on the main thread.
	 */
	private JSONArray company = new JSONArray();
	private JSONArray companyList = new JSONArray();
	/**
	 * Progress dialog for the current load; it is closed by the first getView of either adapter,
	 * by handler codes 2 and 4, by a new addList call, and in onDestroy.
	 */
	private Dialog pBar;
	/**
	 * No-network dialog, built only when getNetwork finds no active network.
	 */
	private Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_list);
		searchstr = getIntent().getStringExtra("searchstr");
		type = getIntent().getStringExtra("type");
		
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Returns result code 1 with the launching intent, the same as onBackPressed.
				setResult(1, getIntent());
				finish();
			}
		});
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LayoutInflater mLayoutInflater = LayoutInflater
						.from(getApplicationContext());
				final View view = mLayoutInflater.inflate(
						R.layout.window_short, null);
				final PopupWindow popupWindow = new PopupWindow(view,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Setting a background drawable together with setFocusable lets the popup take
				// focus and close on a touch outside it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// Vertical offset of 50dp minus 5 pixels; at density 2.0 this is (int)(100 - 5.0)
				// = 95, added to frame.top so the popup sits below the top of the visible frame.
				int xPos = (int) (50 * getResources().getDisplayMetrics().density - 5.0f);
				int width = getWindowManager().getDefaultDisplay().getWidth();
				// Measuring first fills getMeasuredWidth so the popup can be centred; on a
				// 1080-pixel screen with a 400-pixel menu, x is (1080 - 400) / 2 = 340.
				view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int return_width = ((LinearLayout) view
						.findViewById(R.id.linearLayout)).getMeasuredWidth();
				popupWindow.showAtLocation((View) findViewById(R.id.search_result),
						Gravity.TOP, (width - return_width) / 2, frame.top
								+ xPos);
				LinearLayout menu1 = (LinearLayout) view
						.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					// Each menu item starts its screen, dismisses the popup and finishes this
					// activity.
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),MainActivity.class);
						startActivity(intent);
						popupWindow.dismiss();
						finish();
					}
				});
				LinearLayout menu2 = (LinearLayout) view
						.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Login state is read from the default shared preferences key islogin,
						// which is false when absent; logged-out users go to UserLogin with an
						// empty extra named mall.
						SharedPreferences prefManager = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						final boolean islogin = prefManager.getBoolean("islogin",
								false);
						if (islogin) {
							Intent intent = new Intent(
									getApplicationContext(),
									UserInfoCenter.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(getApplicationContext(),UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						popupWindow.dismiss();
						finish();
					}
				});
				LinearLayout menu3 = (LinearLayout) view
						.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SharedPreferences prefManager = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						final boolean islogin = prefManager.getBoolean("islogin",
								false);
						// Same login check as menu2; logged-out users get an empty extra named
						// cart instead.
						if (islogin) {
							Intent intent = new Intent(
									getApplicationContext(), CartActivity2.class);
							startActivity(intent);	
						}else{
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						popupWindow.dismiss();
						finish();
					}
				});
				LinearLayout menu4 = (LinearLayout) view
						.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), FenLeiActivity.class);
						startActivity(intent);		
						popupWindow.dismiss();
						finish();
					}
				});
			}

		});


		// Configures the image loader singleton with three loader threads; ImageAdapter.getView
		// relies on it having been initialised here.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3).threadPriority(3)
				.denyCacheImageMultipleSizesInMemory().build();
		ImageLoader.getInstance().init(config);

		// Thumbnail options: pic1 is shown while loading, for an empty URI and on failure; images
		// are cached in memory and on disc and decoded as RGB_565, which uses two bytes per pixel
		// instead of four.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// The fourth header hides all sort markers, shows the category panel lily and loads
		// categories through addList1.
		LinearLayout linearLayout4 = (LinearLayout) findViewById(R.id.linearLayout4);
		linearLayout4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((ImageView) findViewById(R.id.img1)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.arrow1)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.img2)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.arrow2)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.img3)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.arrow3)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.img4)).setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.lily)).setVisibility(View.VISIBLE);
				addList1();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the progress dialog's window from outliving the activity.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * Runs after addList has already started its request. A network that exists but is not
	 * connected only gets a toast, while no active network at all gets the dialog_internet dialog.
	 */
	private void getNetwork() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			if (!mNetworkInfo.isConnected()) {
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT)
				.show();
			}
		} else {
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(R.layout.dialog_internet);
			dialog.getWindow().setGravity(Gravity.CENTER);
			Button ok = (Button) dialog.findViewById(R.id.ok);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// Re-running onResume restarts the product load and repeats this check.
					onResume();
				}
			});
			Button no = (Button) dialog.findViewById(R.id.no);
			no.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Closes both dialogs and opens the system settings screen.
					pBar.dismiss();
					dialog.dismiss();
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
				}
			});

			dialog.show();
		}
	}
	@Override
	protected void onResume() {
		// addList runs before getNetwork, so every resume, including a return from a product
		// detail screen, starts a new request and shows the progress dialog.
		addList();
		getNetwork();
		super.onResume();
	}
	public void addList() {
		// Closing the old dialog before pBar is replaced keeps repeated sort clicks from stacking
		// progress dialogs.
		if (pBar != null) {
			pBar.dismiss();
		}
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		ListView listview = (ListView) findViewById(R.id.listview);
		// Constructing the adapter starts the download; the list stays empty until handler assigns
		// companyList and notifies.
		adapter = new ImageAdapter(this);
		listview.setAdapter(adapter);
		// A tap passes the row's guid, groupstock, introduce, aname and aid to
		// GroupProductDetails; if any key is missing, JSONException is logged and nothing starts.
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				try {
					Intent intent = new Intent(getApplicationContext(),
							GroupProductDetails.class);
					intent.putExtra("guid", adapter.getInfo(position)
							.getString("guid"));
					intent.putExtra("issell", adapter.getInfo(position)
							.getString("groupstock"));
					intent.putExtra("Introduce", adapter.getInfo(position)
							.getString("introduce"));
					intent.putExtra("Aname", adapter.getInfo(position)
							.getString("aname"));
					intent.putExtra("aid", adapter.getInfo(position).getString("aid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// The sort headers are re-bound on every addList call. Each header shows only its own
		// marker and arrow, hides the category panel, sets sorts, flips isASC and reloads.
		LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		linearLayout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((ImageView) findViewById(R.id.img1)).setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.arrow1)).setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.img2)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.arrow2)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.img3)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.arrow3)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.img4)).setVisibility(View.INVISIBLE);
				((RelativeLayout) findViewById(R.id.lily)).setVisibility(View.GONE);
				((ListView) findViewById(R.id.listview)).setVisibility(View.VISIBLE);
				sorts = "salenumber";
				// For example, isASC starts true, so the first click here sends isASC=false with
				// the down arrow, and the next click sends true with the up arrow.
				if (isASC) {
					isASC = false;
					((ImageView) findViewById(R.id.arrow1))
							.setBackgroundResource(R.drawable.down2);
				} else {
					isASC = true;
					((ImageView) findViewById(R.id.arrow1))
							.setBackgroundResource(R.drawable.up2);
				}
				addList();
			}
		});
		LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
		linearLayout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((ImageView) findViewById(R.id.img1)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.arrow1)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.img2)).setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.arrow2)).setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.img3)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.arrow3)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.img4)).setVisibility(View.INVISIBLE);
				((RelativeLayout) findViewById(R.id.lily)).setVisibility(View.GONE);
				((ListView) findViewById(R.id.listview)).setVisibility(View.VISIBLE);
				sorts = "GroupPrice";
				if (isASC) {
					isASC = false;
					((ImageView) findViewById(R.id.arrow2))
							.setBackgroundResource(R.drawable.down2);
				} else {
					isASC = true;
					((ImageView) findViewById(R.id.arrow2))
							.setBackgroundResource(R.drawable.up2);
				}
				addList();

			}
		});
		LinearLayout linearLayout3 = (LinearLayout) findViewById(R.id.linearLayout3);
		linearLayout3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((ImageView) findViewById(R.id.img1)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.arrow1)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.img2)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.arrow2)).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.img3)).setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.arrow3)).setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.img4)).setVisibility(View.INVISIBLE);
				((RelativeLayout) findViewById(R.id.lily)).setVisibility(View.GONE);
				((ListView) findViewById(R.id.listview)).setVisibility(View.VISIBLE);
				sorts = "CreateTime";
				if (isASC) {
					isASC = false;
					((ImageView) findViewById(R.id.arrow3))
							.setBackgroundResource(R.drawable.down2);
				} else {
					isASC = true;
					((ImageView) findViewById(R.id.arrow3))
							.setBackgroundResource(R.drawable.up2);
				}
				addList();
			}
		});
	}
	/**
	 * Shows progress, shakes the category list and installs a ListAdapter, whose constructor
	 * fetches the categories.
	 */
	private void addList1() {
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.shake_x);
		// setFillAfter keeps the list at the animation's final transform after the animation ends.
		anim.setFillAfter(true);
		((ListView) findViewById(R.id.listviewselect)).startAnimation(anim);
		ListView listviewselect = (ListView) findViewById(R.id.listviewselect);
		adapterlist = new ListAdapter(this);
		listviewselect.setAdapter(adapterlist);
		listviewselect.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				((RelativeLayout)findViewById(R.id.lily)).setVisibility(View.GONE);
				// Picking a category hides the panel and fetches that category's products. The
				// result uses the same codes 1 and 2 as ImageAdapter, so it replaces companyList
				// in whichever ImageAdapter is current.
				new Thread() {
					public void run() {
						Message message = Message.obtain();
						try {
							// Up to 500 group-buy rows of the chosen category, a bare array as in ImageAdapter.
							StringBuffer result = httpget.getArray1("/api/mobile/showproduct.ashx?showtype=5&shoptype=2&showcount=500&category="
									+ adapterlist.getInfo(position).optString("Code"));
							JSONArray rows = new JSONArray(result.toString());
							message.obj = rows;
							// An empty array still travels in obj, so code 2 clears the product
							// list before nocontent is shown.
							if (rows.length() == 0) {
								message.what = 2;
							}else{
								message.what = 1;
							}
						} catch (JSONException e) {
							// A parse failure sends code 2 with obj null, so handler keeps the old
							// companyList and only switches to the nocontent view.
							message.what = 2;
							e.printStackTrace();
						}
						handler.sendMessage(message);
					}
				}.start();
			}
		});

	}
	/**
	 * Created on the main thread without a Looper argument, so handleMessage runs on the UI
	 * thread; this is the only place companyList and company are reassigned.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Leaves pBar open; the adapter's first getView closes it once a row is drawn.
				companyList = (JSONArray) msg.obj;
				((ListView) findViewById(R.id.listview)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.nocontent)).setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				if (msg.obj != null) {
					companyList = (JSONArray) msg.obj;
					adapter.notifyDataSetChanged();
				}
				pBar.dismiss();
				((ListView) findViewById(R.id.listview)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
				break;
			case 3:
				// Notifying adapterlist leads to getView, which closes pBar.
				company = (JSONArray) msg.obj;
				adapterlist.notifyDataSetChanged();
				break;
			case 4:
				pBar.dismiss();
				((ListView) findViewById(R.id.listview)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Category adapter over company; a row's Code feeds the product query in addList1 and its Name
	 * is displayed.
	 */
	public class ListAdapter extends BaseAdapter {
		public JSONObject getInfo(int position) {
			JSONObject jsonObject = null;
			try {
				// For an out-of-range position the exception is logged and null is returned.
				jsonObject = company.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public int getCount() {
			return company.length();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself; row data is read through getInfo.
			return arg0;
		}

		@Override
		public long getItemId(int arg1) {
			return arg1;
		}

		public ListAdapter(Context c) {
			new Thread() {
				public void run() {
					try {
						// Only type "1" fetches. Any other type leaves company empty and sends
						// message 4.
						if (type.equals("1")) {
							// The response is an object whose productcatagory array holds the
							// categories.
							StringBuffer result = httpget.getArray("/api/productcatagory/0");
							JSONObject jsonObject = new JSONObject(result.toString());
							JSONArray rows = jsonObject.getJSONArray("productcatagory"); 
							// No return follows, so code 3 is still sent after code 4 and the
							// empty array is installed into company.
							if (rows.length() == 0) {
								Message message = Message.obtain();
								message.what = 4;
								handler.sendMessage(message);
							}
							Message message = Message.obtain();
							message.what = 3;
							message.obj = rows;
							handler.sendMessage(message);
						} else {
							Message message = Message.obtain();
							message.what = 4;
							handler.sendMessage(message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The first row drawn closes the progress dialog, so it stays up until data has
			// arrived and been laid out.
			if(pBar.isShowing()){
				pBar.dismiss();
			}
			ViewHolder holder;
			// New rows store their holder in the tag; recycled rows read it back instead of
			// repeating findViewById.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getApplicationContext());
				convertView = inflater
						.inflate(R.layout.selectitem, parent, false);
				convertView.setBackgroundResource(R.drawable.listbackg2);
				holder = new ViewHolder();
				holder.textview = (TextView) convertView
						.findViewById(R.id.textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				holder.textview.setText(company.getJSONObject(position).getString("Name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Shared by both adapters: ListAdapter fills only textview, and ImageAdapter fills imageview
	 * and the text fields.
	 */
	static class ViewHolder {
		ImageView imageview;
		TextView textview;
		TextView text1, text2, text22, text3;
	}


	@Override
	public void onBackPressed() {
		// Sets result code 1 before finishing, matching the title-bar back button.
		setResult(1, getIntent());
		finish();
		super.onBackPressed();
	}

	/**
	 * Built in onCreate and read by ImageAdapter.getView for every thumbnail.
	 */
	private DisplayImageOptions options;

	/**
	 * Product adapter over companyList; its constructor requests data with the sorts and isASC
	 * values current at construction time.
	 */
	public class ImageAdapter extends BaseAdapter {
		public JSONObject getInfo(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = companyList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		public ImageAdapter(Context c) {
			new Thread() {
				public void run() {
					Message message = Message.obtain();
					try {
						// The request fetches at most 5 rows, and isASC is concatenated as text,
						// for example showcount=5&sorts=GroupPrice&isASC=false.
						StringBuffer result = httpget.getArray1("/api/mobile/showproduct.ashx?showtype=5&shoptype=2&showcount=5&sorts="
								+ sorts + "&isASC=" + isASC);
						JSONArray rows = new JSONArray(result.toString());
						message.obj = rows;
						if (rows.length() == 0) {
							message.what = 2;
						}else{
							message.what = 1;
						}
					} catch (JSONException e) {
						// Parse failures send code 2 with obj unset, so handler keeps the previous
						// companyList.
						message.what = 2;
						e.printStackTrace();
					}
					handler.sendMessage(message);
				}
			}.start();
		}

		@Override
		public int getCount() {
			return companyList.length();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg1) {
			return arg1;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The first row drawn closes the progress dialog, the same as in ListAdapter.
			if(pBar.isShowing()){
				pBar.dismiss();
			}
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getApplicationContext());
				convertView = inflater.inflate(R.layout.groupresult_item,
						parent, false);
				convertView.setBackgroundResource(R.drawable.listbg);
				holder = new ViewHolder();
				holder.text1 = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.text2 = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.text22 = (TextView) convertView
						.findViewById(R.id.textView22);
				holder.text3 = (TextView) convertView
						.findViewById(R.id.textView3);
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				holder.text1.setText(companyList.getJSONObject(position).getString("name"));
				// groupstock is shown followed by a fixed suffix.
				holder.text3.setText(companyList.getJSONObject(position).getString("groupstock") + "人已购买");
				// Prices are shown with two decimals after a currency sign: 12.5 becomes 12.50 and
				// 3 becomes 3.00.
				DecimalFormat df = new DecimalFormat("0.00");
				holder.text2.setText("￥"+df.format(companyList.getJSONObject(position).getDouble("groupprice")));
				SharedPreferences prefManager = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				final boolean isImg = prefManager.getBoolean("isdown_img",
						false);
				// images are only loaded when the "isdown_img" setting is off
				if (!isImg) {
					// groupimg is appended to a fixed host to form the URL; if the key is missing,
					// the exception leaves the image unchanged while the texts already set remain.
					ImageLoader.getInstance()
							.displayImage("http://www.shop.example"
									+ companyList.getJSONObject(position).getString("groupimg"),
									holder.imageview, options);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}
}
