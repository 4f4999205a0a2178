/*
 * Shows the details of one life-service entry, identified by the "guid" intent extra. The details
 * are fetched again each time the activity becomes visible. getData sends the request on a worker
 * thread and stores the parsed array in jsonArray; handler then, on the main thread, shows either
 * the content or the empty view and calls initLayout. initLayout fills the views from the first
 * array element and keeps the address, phone, name and coordinates in fields. It also pulls image
 * URLs out of the escaped HTML introduction into getdate, which ImageAdapter displays. The click
 * listener uses those fields to open the map, the dialer, the comment list or the add-comment
 * screen, each with this entry's guid.
 */
package com.garrotro.localservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrotro.Overlay;
import com.garrotro.R;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;
import com.garrotro.util.NoScrollListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 该Activity实现了生活服务详情功能。
 * 
 */
public class LocalServiceDetail extends Activity{
	Intent intent;
	private JSONArray jsonArray;
	private HttpConn httpget = new HttpConn();
	private Dialog pBar;
	TextView title,name,browsenumber,recommendedindex,industrycode,characteristic,address,mobile,pinjia;
	ImageView img;
	ImageAdapter adapter;
	/**
	 * guid is read from the intent once and kept; the other strings are set by initLayout for
	 * later use by the click handler.
	 */
	String guid,addressStr,mobileStr,nameStr,longitude,latitude;
	/**
	 * Image URLs extracted from the introduction, in order; cleared on every load so repeated
	 * loads do not duplicate them.
	 */
	ArrayList<String> getdate = new ArrayList<String>();
	NoScrollListView listview;
	private DisplayImageOptions options;//显示图片的参数

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_service_detail);
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		getData();

	}

	void getData(){
		// 返回到主界面
		findViewById(R.id.back).setOnClickListener(mListener);
		// Only the first call reads the intent extra; later calls reuse the cached value.
		if(guid==null){
			guid = getIntent().getStringExtra("guid");
		}
		if(guid!=null){
			pBar = new Dialog(this, R.style.dialog);
			pBar.setContentView(R.layout.progress);
			pBar.show();
			new Thread() {
				public void run() {// 请求服务详情，结果交给handler处理
					Message message = Message.obtain();
					StringBuffer result;
					try {
						result = httpget.getArray1("/Api/Mobile/GetServiceLifeDetailed.ashx?Guid="+guid+"&type=getservicelifedetailed");
						jsonArray = new JSONObject(result.toString())
								.getJSONArray("GetServiceLifeDetailed");
						System.out.println("解析后的值"+String.valueOf(jsonArray));
						message.what = 1;
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure is also reported as 1, so handler decides only by
						// whether jsonArray holds any element.
						message.what = 1;
					}
					handler.sendMessage(message);
				}
			}.start();
		}else{
			findViewById(R.id.scrollView).setVisibility(View.GONE);
			findViewById(R.id.reply_rl).setVisibility(View.GONE);
			findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			pBar.dismiss();
			
			switch (msg.what) {
				case 1:
					if (jsonArray != null && jsonArray.length() > 0) {
						findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
						findViewById(R.id.reply_rl).setVisibility(View.VISIBLE);
						findViewById(R.id.nocontent).setVisibility(View.GONE);
						System.out.println("我在传递Handler消息");
						initLayout();
					} else {
						findViewById(R.id.scrollView).setVisibility(View.GONE);
						findViewById(R.id.reply_rl).setVisibility(View.GONE);
						findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Reads only element 0 of the array. Any missing key throws a JSONException that skips the
	 * remaining fields, the image list and the adapter, though the click listeners below are still
	 * attached.
	 */
	void initLayout(){
		img = (ImageView)findViewById(R.id.img);//图片
		title = (TextView)findViewById(R.id.title);//标题
		name = (TextView)findViewById(R.id.name);//生活服务名字
		browsenumber = (TextView)findViewById(R.id.browsenumber);//浏览人数
		recommendedindex = (TextView)findViewById(R.id.recommendedindex);//推荐率
		industrycode = (TextView)findViewById(R.id.industrycode);//所属行业
		characteristic = (TextView)findViewById(R.id.characteristic);//商家特色
		address = (TextView)findViewById(R.id.address);//商家地址
		mobile = (TextView)findViewById(R.id.mobile);//商家电话
		pinjia = (TextView)findViewById(R.id.pinjia);//商家评论
		listview = (NoScrollListView)findViewById(R.id.listview);
		System.out.println("控件绑定完毕");
		try {
			String imgUrl = jsonArray.getJSONObject(0).getString("imageurl");
			System.out.println("刚开始拿的url"+imgUrl);
			if(imgUrl!=null){
				// Relative paths get the fixed site prefix. For example "~/Upload/a.jpg" loses its
				// tilde (every tilde in the string is removed) and becomes the prefix plus
				// "/Upload/a.jpg"; values already starting with "http" are used unchanged.
				if(imgUrl.startsWith("~")){
					imgUrl = imgUrl.replace("~", "");
					imgUrl = "http://www.shop.example" + imgUrl;
				}else if(!imgUrl.startsWith("http")){
					imgUrl = "http://www.shop.example" + imgUrl;
				}
				LogUtils.log("imgUrl: "+imgUrl);
				System.out.println("图片地址"+imgUrl);
				ImageLoader.getInstance().displayImage(imgUrl, img,Global.getOptions());
			}
			// Kept in fields because the click listener needs them after this method returns.
			addressStr = jsonArray.getJSONObject(0).getString("address");
			System.out.println("地址测试"+addressStr);
			mobileStr = jsonArray.getJSONObject(0).getString("telephone");
			System.out.println("电话测试"+mobileStr);
			nameStr = jsonArray.getJSONObject(0).getString("title");
			longitude = jsonArray.getJSONObject(0).getString("longitude");
			latitude = jsonArray.getJSONObject(0).getString("latitude");
			
			title.setText(jsonArray.getJSONObject(0).getString("title"));
			name.setText(nameStr);
			browsenumber.setText("浏览人数："+jsonArray.getJSONObject(0).getString("browsenumber"));//浏览人数
			// The server value is shown with a percent sign added, so "85" displays as "85%".
			recommendedindex.setText(jsonArray.getJSONObject(0).getString("recommendedindex")+"%");//推荐率
			industrycode.setText("所属行业："+jsonArray.getJSONObject(0).getString("industrycode"));//所属行业
			characteristic.setText("商家特色："+jsonArray.getJSONObject(0).getString("characteristic"));//商家特色
			address.setText(addressStr);//商家地址
			mobile.setText(mobileStr);//商家电话
			pinjia.setText("网友点评("+jsonArray.getJSONObject(0).getString("pinjia")+")");//商家评论
			String introductionStr = jsonArray.getJSONObject(0).getString("introduction");
			// The introduction holds HTML-escaped img tags. This is checked before the tags are
			// rewritten, since the markers it looks for are removed just below.
			boolean hasImg = introductionStr.contains("&lt;img");
			// For an escaped tag whose src is /ImgUpload/a.jpg, removing the tag opening and
			// src=&quot; leaves " /ImgUpload/a.jpg&quot; alt=&quot;&quot; /&gt;". The next steps
			// add the site prefix, turn the tag ending into a comma and drop all spaces, leaving
			// the full URL followed by ",".
			introductionStr = introductionStr.replace("&lt;img", "").replace("src=&quot;", "");
			introductionStr = introductionStr.replaceAll("/ImgUpload", "http://www.shop.example/ImgUpload");//在/ImgUpload左添加
			introductionStr = introductionStr.replace("&quot; alt=&quot;&quot; /&gt;", ",").replace(" ", "");
			getdate.clear();
			if(hasImg && introductionStr.length()>0){
		    // Drops the last character, the comma after the final URL, then splits on the rest.
		    // Two tags give two URLs; any other text left in the introduction ends up inside the
		    // pieces.
		    String[] result=introductionStr.substring(0,introductionStr.length()-1).split(",");
		    for (int i = 0; i < result.length; i++) {
		    	String imgStr = result[i];
		    	getdate.add(imgStr);
			}
			}
			// A new adapter is set on each load, so the list shows the refilled getdate.
			adapter = new ImageAdapter();
			listview.setAdapter(adapter);
 		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// These listeners are attached only after data arrives, so the reply, map, phone and
		// comment controls do nothing before the first successful response.
		findViewById(R.id.reply).setOnClickListener(mListener);//回复
		findViewById(R.id.addressImg).setOnClickListener(mListener);//地图显示
		findViewById(R.id.mobileImg).setOnClickListener(mListener);//电话
		findViewById(R.id.pinjia_rl).setOnClickListener(mListener);//评论列表
		
		
		
	}
    View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back:
					// 返回到主界面
					finish();
					break;
				case R.id.addressImg:
					// Both the Phone and Tel extras carry the same number, and the coordinates are
					// passed as the strings received from the server.
					intent = new Intent(LocalServiceDetail.this,Overlay.class);
					intent.putExtra("Address", addressStr);
					intent.putExtra("Phone", mobileStr);
					intent.putExtra("Tel", mobileStr);
					intent.putExtra("ShopName", nameStr);
					intent.putExtra("Longitude", longitude);
					intent.putExtra("Latitude", latitude);
					startActivity(intent);
					break;
				case R.id.mobileImg:
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobileStr)));
					break;
				case R.id.pinjia_rl:
					intent = new Intent(LocalServiceDetail.this,LocalServiceCommentList.class);
					intent.putExtra("guid", guid);//评论列表guid
					startActivity(intent);
					break;
				case R.id.reply:
					intent = new Intent(LocalServiceDetail.this,LocalServiceAddComment.class);
					intent.putExtra("guid", guid);//评论列表guid
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	};
	


	
	/**
	 * Each row is one image URL from getdate, displayed through the shared ImageLoader.
	 */
	class ImageAdapter extends BaseAdapter {

		public int getCount() {
			return getdate.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View inflater = convertView;
			LayoutInflater inflater2 = LayoutInflater.from(getApplicationContext());
			// Reuses a recycled row when there is one and inflates the layout only for new rows.
			if (inflater == null) {
				inflater = inflater2.inflate(R.layout.details, null);
			}
			ImageView image = (ImageView) inflater.findViewById(R.id.imageview);
			//把URL装载位图，并作为Item的图标，然后返回view
			ImageLoader.getInstance().displayImage(getdate.get(position), image,options);
			return inflater;
		}
	}
}
