/*
 * Fills a grid with product cells whose data is fetched once, by a background thread that the
 * constructor starts, from an endpoint chosen by the type code. The thread posts the parsed JSON
 * array as a what-0 message to the handler, which swaps it into companyList and calls
 * notifyDataSetChanged. Until that happens getCount is zero, and it stays zero if the fetch fails
 * to parse. getView picks a countdown layout or a plain layout by type, fills in the name and
 * price, makes the image square and loads it unless the isdown_img preference is set.
 */
package com.garrotro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class GridViewAdapter extends BaseAdapter {
	JSONArray zuixinhuodongArray;
	private HttpConn httpget = new HttpConn();
	private JSONArray companyList = new JSONArray();
	private Context context;
	int type;
	ImageView huodongImg1;
	ImageView huodongImg2;
	ImageView huodongImg3;
	/**
	 * These are reassigned on every getView call to the current cell's views, so they carry
	 * nothing from one call to the next.
	 */
	private TextView text2;
	private TextView text3;
	private DisplayImageOptions options;
	/**
	 * Built with no Looper argument, so it runs on the thread that constructs the adapter. That
	 * thread must have a Looper, such as the main thread, and companyList is only replaced there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				companyList = (JSONArray) msg.obj;
				notifyDataSetChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The listed type codes map to fixed showproduct queries. Any other code falls to the paged
	 * product2 query, which filters by that type and asks for page 1 with six rows.
	 */
	public GridViewAdapter(Context context, int type) {
		this.context = context;
		this.type = type;
		new Thread() {
			@Override
			public void run() {
				Message message = Message.obtain();
				try {
					StringBuffer result;
					switch (type) {
					case 1:
						result = httpget
								.getArray1("/api/mobile/showproduct.ashx?showtype=4&shoptype=1&showcount=3");
						break;

					case 2:
						result = httpget
								.getArray1("/api/mobile/showproduct.ashx?showtype=2&shoptype=1&showcount=4");
						break;
					case 3:
						result = httpget
								.getArray1("/api/mobile/showproduct.ashx?showtype=6&shoptype=1&showcount=5");
						break;

					case 5:
						result = httpget
								.getArray1("/api/mobile/showproduct.ashx?showtype=4&shoptype=3&showcount=3");
						break;

					case 6:
						result = httpget
								.getArray1("/api/mobile/showproduct.ashx?showtype=2&shoptype=3&showcount=4");
						break;

					case 8:
						result = httpget
								.getArray1("/api/mobile/showproduct.ashx?showtype=4&shoptype=4&showcount=3");
						break;

					case 9:
						result = httpget
								.getArray1("/api/mobile/showproduct.ashx?showtype=2&shoptype=4&showcount=4");
						break;
					case 10:
						result = httpget
								.getArray1("/api/mobile/showproduct.ashx?showtype=5&shoptype=2&showcount=5");
						break;
					case 11:
						result = httpget
								.getArray1("/api/mobile/showproduct.ashx?showtype=4&shoptype=2&showcount=3");
						break;
					case 12:
						result = httpget
								.getArray1("/api/mobile/showproduct.ashx?showtype=2&shoptype=2&showcount=4");
						break;

					default:
						 result = httpget
						.getArray1("/api/product2/type/?type="
								+ type+"&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=6");
						 break;
					}
					// Codes 1 to 12 read the response as a bare JSON array. Other codes read it as
					// an object whose Data field holds the array.
					if(type>0&&type<13)
					{
						message.obj = new JSONArray(result.toString());
					}
					else
					{
						message.obj = new JSONObject(result.toString())
						.getJSONArray("Data");
					}
					message.what = 0;
					// Reached only when parsing succeeded. On a JSONException nothing is sent and
					// there is no retry, so the grid stays empty.
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Returns the row's JSON object, or null when position is outside the list, because the
	 * JSONException is caught.
	 */
	public JSONObject getInfo(int position) {
		JSONObject result = null;
		try {
			result = companyList.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public int getCount() {
		return companyList.length();
	}

	/**
	 * Returns the position itself rather than the row, so callers needing the data use getInfo.
	 */
	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// These types use the countdown layout; a recycled cell gets this row's end time and texts.
		if (type == 1 || type == 5 || type == 8||type==11|| type == 10) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(
						R.layout.qianggou_item, parent, false);
				}
				CustomDigitalClock time_text = (CustomDigitalClock) convertView
						.findViewById(R.id.qianggou_time);
				time_text.setBackgroundColor(0xCC4972C1);
				try {
					// getTime yields epoch seconds, and multiplying by 1000 gives milliseconds cut
					// to the whole second. For example, a parse giving 1700000000123 ms becomes
					// "1700000000" and then 1700000000000.
					if(!companyList.getJSONObject(position).getString("endtime").equals(""))
					{
						time_text.setEndTime(Long
							.parseLong(getTime(companyList.getJSONObject(
									position).getString("endtime")))
							* 1000);
					}
				
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Both callbacks are empty, so reaching the end time or the five-minute mark
				// triggers nothing here.
				time_text.setClockListener(new CustomDigitalClock.ClockListener() {

					@Override
					public void timeEnd() {
					}

					@Override
					public void remainFiveMinutes() {
					}
				});
				text2 = (TextView) convertView.findViewById(R.id.goodsname);
				text3 = (TextView) convertView.findViewById(R.id.goodsprice);
		} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(
						R.layout.main_item3, parent, false);
				}
				text2 = (TextView) convertView.findViewById(R.id.text2);
				text3 = (TextView) convertView.findViewById(R.id.text3);
		}
		try {
			// Type 10 rows carry groupprice and groupimg in place of shopprice and originalimage.
			if(type==10)
			{
				text2.setText(companyList.getJSONObject(position)
						.getString("name"));
				text3.setText("￥"+companyList.getJSONObject(position)
						.getString("groupprice"));
				
			}
			else
			{
				text2.setText(companyList.getJSONObject(position)
						.getString("name"));
				text3.setText("￥"+companyList.getJSONObject(position)
						.getString("shopprice"));
			}
			 
			ImageView imageview = (ImageView) convertView
					.findViewById(R.id.img);
			ViewGroup.LayoutParams para;
			para = imageview.getLayoutParams();
			// This is a square cell, half the screen width less a 5-density gap, so 1080 px at
			// density 3.0 gives (1080 - 15) / 2 = 532, and density 1.5 gives (1080 - 7) / 2 = 536.
			para.width = (Global.SCREEN_WIDTH - (int) (Global.DENSITY * 5)) / 2;
			para.height = para.width;
			imageview.setLayoutParams(para);
			// Defaults to false, so images load unless the preference has been set to true, in
			// which case no image request is made.
			boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(
					context).getBoolean("isdown_img", false);
			if (!isdown_img) {
				String imgUrl;
				// Rows outside 1 to 12 use the "originalImage" key, which is capitalised
				// differently.
				if (type < 1 || type > 12) {
					imgUrl = companyList.getJSONObject(position).getString("originalImage");
					ImageLoader.getInstance().displayImage(imgUrl,
							imageview,options);
				} else {
					if(type==10)
					{
						imgUrl=companyList.getJSONObject(position).getString("groupimg");
						// Relative paths get the shop host prefixed, while values that already
						// start with http are used as given.
						if (!imgUrl.startsWith("http")) {
							imgUrl="http://www.shop.example"+imgUrl;
						}
					
						ImageLoader.getInstance().displayImage(imgUrl,
								imageview,options);
					}
					else
					{
						imgUrl=companyList.getJSONObject(position).getString("originalimage");
						if (!imgUrl.startsWith("http")) {
							imgUrl="http://www.shop.example"+imgUrl;
						}
					
						ImageLoader.getInstance().displayImage(imgUrl,
								imageview,options);
					}
				}
				imageview.setAdjustViewBounds(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Parses user_time in yyyy/MM/dd HH:mm:ss form in the default time zone and returns the first
	 * ten digits of its epoch milliseconds, or null when parsing fails.
	 */
	public static String getTime(String user_time) {
		String re_time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date d;
		try {
			d = sdf.parse(user_time);
			long l = d.getTime();
			String str = String.valueOf(l);
			// Taking the first ten characters equals dividing by 1000 only while the millisecond
			// value has 13 digits; a shorter value would throw StringIndexOutOfBoundsException,
			// which is not caught.
			re_time = str.substring(0, 10);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return re_time;
	}
}
