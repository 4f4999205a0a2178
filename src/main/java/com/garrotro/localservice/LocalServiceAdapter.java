/*
 * An adapter for local service listings that are filtered by industry code and area code and
 * fetched 9 per page. getConn shows a progress dialog and fetches on a worker thread into
 * jsonArray. A Handler then copies each item's guid, image, title, address and telephone into
 * mListItems. When type is 1 it uses a grid layout and every load replaces the rows. When type is
 * -1 the context must be LocalServiceListActivity, whose empty-state views and pageIndex it
 * updates. Tapping a row opens LocalServiceDetail with that row's guid.
 */
package com.garrotro.localservice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.R;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class LocalServiceAdapter extends BaseAdapter {

	private HttpConn httpget = new HttpConn();

	private Context context;
	private Dialog pBar;
	public LinkedList<HashMap<String, String>> mListItems = new LinkedList<HashMap<String, String>>();
	/**
	 * This holds only the most recently fetched page, and each getConn replaces it.
	 */
	private JSONArray jsonArray = new JSONArray();
	/**
	 * This records the page of the latest request, and the Handler uses it to choose between
	 * clearing the rows and appending to them.
	 */
	private int pageIndex;
	String category_code;
	String area_code;
	/**
	 * The code checks for 1 (grid, replace on every load) and -1 (list screen bound to
	 * LocalServiceListActivity); any other value appends rows and leaves the activity alone.
	 */
	int type;

	public LocalServiceAdapter(Context context, String category_code, int type,
			String area_code) {
		this.context = context;
		this.category_code = category_code;
		this.type = type;
		this.area_code = area_code;
		// Construction at once requests page 1 with the given filters.
		getConn(category_code, area_code, 1);
	}

	/**
	 * The position indexes the latest page only, not mListItems. After page 2 loads, position 0 is
	 * the first item of page 2. An out-of-range position returns null.
	 */
	public JSONObject getInfo(int position) {
		JSONObject result = null;
		try {
			result = jsonArray.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The parameters are final so the thread can capture them. The parameter pageIndex shadows the
	 * field, so the field is assigned explicitly below for the Handler.
	 */
	public void getConn(final String category_code, final String area_code,
			final int pageIndex) {
		pBar = new Dialog(context, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		this.pageIndex = pageIndex;
		new Thread() {
			public void run() {
				Message message = Message.obtain();
				try {
					// The page size is 9 and IsRecommend is fixed at -1, and both filter codes are
					// put into the URL as given.
					StringBuffer result = httpget
							.getArray1("/Api/Mobile/GetServiceLife.ashx?IndustryCode="
									+ category_code
									+ "&PageIndex="
									+ pageIndex
									+ "&PageSize=9&IsRecommend=-1&AreaCode="
									+ area_code
									+ "&type=GetServiceLifeList");

					jsonArray = new JSONObject(result.toString())
							.getJSONArray("GetServiceLifeList");
					// If parsing throws, what stays 0 and the handler closes the progress dialog and,
					// on the list screen, steps a later page back so the next pull asks for it again.
					message.what = 1;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				handler.sendMessage(message);
			};
		}.start();
	}

	/**
	 * The Handler is bound to the creating thread, which lets it update views and the activity's
	 * fields.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			pBar.dismiss();
			switch (msg.what) {

			case 1:

				if (jsonArray != null) {

					if (jsonArray.length() > 0) {
						// Grid mode clears on every load, while list mode clears only on page 1
						// and appends later pages, so pages 1 and 2 give 18 rows.
						if (pageIndex == 1 || type == 1) {
							mListItems.clear();
						}
						// The null checks let this run even when the activity's views are not yet
						// assigned.
						if (type == -1 && pageIndex == 1) {
							LocalServiceListActivity parentnews = ((LocalServiceListActivity) context);
							if (parentnews.nocontent != null)
								parentnews.nocontent.setVisibility(View.GONE);
							if (parentnews.listview != null)
								parentnews.listview.setVisibility(View.VISIBLE);
						}

						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							try {
								JSONObject obj = jsonArray.getJSONObject(i);
								map.put("guid", obj.getString("guid"));
								map.put("imageurl", obj.getString("imageurl"));
								map.put("title", obj.getString("title"));
								map.put("address", obj.getString("address"));
								map.put("telephone", obj.getString("telephone"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// A row that failed to parse is still added, with only the keys that
							// were read, so rows stay aligned with server order.
							mListItems.add(map);

						}

						notifyDataSetChanged();
					} else {
						if (type == -1 && pageIndex == 1) {
							LocalServiceListActivity parentnews = ((LocalServiceListActivity) context);
							if (parentnews.nocontent != null)
								parentnews.nocontent.setVisibility(View.VISIBLE);
							if (parentnews.listview != null)
								parentnews.listview.setVisibility(View.GONE);
						}
					}
				} else {
					if (type == -1 && pageIndex == 1) {
						LocalServiceListActivity parentnews = ((LocalServiceListActivity) context);
						if (parentnews.nocontent != null)
							parentnews.nocontent.setVisibility(View.VISIBLE);
						if (parentnews.listview != null)
							parentnews.listview.setVisibility(View.GONE);

					}
				}
				break;

			default:
				// In list mode a failure steps back the activity's own pageIndex, not this
				// adapter's field.
				if (type == -1 && pageIndex > 1)
					((LocalServiceListActivity) context).pageIndex--;
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int arg0) {

		// This returns the position itself, not the row's map.
		return arg0;
	}

	@Override
	public long getItemId(int arg1) {
		return arg1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			if (type == 1)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.local_service_grid_item, null);
			else
				convertView = LayoutInflater.from(context).inflate(
						R.layout.local_service_list_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.mobile = (TextView) convertView.findViewById(R.id.mobile);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(mListItems.get(position).get("title"));
		holder.address.setText(mListItems.get(position).get("address"));
		holder.mobile.setText(mListItems.get(position).get("telephone"));
		// When the isdown_img preference is true, images are not loaded; it defaults to false, so
		// images load unless that preference is set.
		boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean("isdown_img", false);
		if (!isdown_img) {
			String imgUrl = mListItems.get(position).get("imageurl");
			// A relative image path gets the site host put in front of it, while a null URL is
			// passed on unchanged.
			if (imgUrl != null && !imgUrl.startsWith("http"))

				imgUrl = "http://www.shop.example" + imgUrl;
			ImageLoader
					.getInstance()
					.displayImage(imgUrl, holder.img, Global.getOptions());
		}
		// The listener is set again on every bind, so a recycled view opens the guid of its
		// current position.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, LocalServiceDetail.class);
				intent.putExtra("guid", mListItems.get(position).get("guid"));
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	private class ViewHolder {
		TextView title, mobile, address;
		ImageView img;

	}
}
