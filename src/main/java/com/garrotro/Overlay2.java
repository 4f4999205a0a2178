/*
 * Shows a company's location on a Baidu map along with its name, address and mobile number, read
 * from Intent extras and logged. A non-empty mobile turns the phone row into a dial shortcut. The
 * map is centred at zoom 12 on the given coordinates, or on fixed fallback coordinates with a
 * toast when either is missing or empty, and initOverlay adds a marker there. The "more" button
 * opens a popup for home, user center, cart and category, each of which finishes this screen.
 * MapView lifecycle calls are forwarded from the activity.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.garrotro.util.LogUtils;

public class Overlay2 extends Activity {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private String Longitude;
	private String Latitude;
	/**
	 * Extras are cached in fields so the dial listener can read mobile later without going back to
	 * the Intent.
	 */
	private String mobile;
	private String company;
	private String address;
	private double longitudeValue;//经度
	private double latitudeValue;//纬度
	BitmapDescriptor bdA = BitmapDescriptorFactory
			.fromResource(R.drawable.mapdingwei);
	private Marker mMarkerA;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overlay2);
		
		mobile = getIntent().getStringExtra("mobile");
		company = getIntent().getStringExtra("company");
		address = getIntent().getStringExtra("address");
		Longitude = getIntent().getStringExtra("Longitude");
		Latitude = getIntent().getStringExtra("Latitude");
		
		// Each extra is logged as read, so a null appears as the text "null".
		LogUtils.log("mobile: "+mobile);
		LogUtils.log("company: "+company);
		LogUtils.log("address: "+address);
		LogUtils.log("Longitude: "+Longitude);
		LogUtils.log("Latitude: "+Latitude);
		
		// Both null and empty mobiles show the placeholder, and then no dial listener is attached.
		if(mobile == null || "".equals(mobile)){
			((TextView) findViewById(R.id.text_phone)).setText("暂无联系电话");
		} else {
			((TextView) findViewById(R.id.text_phone)).setText(mobile);
			((ImageView) findViewById(R.id.text_dial)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.linear_dail))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// ACTION_DIAL only fills in the dialer with the cached mobile; the
							// user still has to place the call.
							startActivity(new Intent(Intent.ACTION_DIAL, Uri
									.parse("tel:"
											+ mobile)));
						}
					});
		}
		
		// A null company or address leaves the layout's own text in place instead of setting null.
		if(company != null)((TextView) findViewById(R.id.text_name)).setText(company);
		
		if(address != null)((TextView) findViewById(R.id.text_adress)).setText(address);
		
		// Any missing or empty coordinate sends both values to the fallback point, which then gets
		// the marker.
		if(Longitude == null || "".equals(Longitude) || Latitude == null || "".equals(Latitude)){
	        	longitudeValue = 116.307854;
		        latitudeValue = 40.055878;
		        Toast.makeText(getApplicationContext(), "暂无该店铺地图信息", Toast.LENGTH_SHORT).show();
		}else{
				// Non-numeric text makes Double.valueOf throw NumberFormatException during
				// onCreate.
				longitudeValue = Double.valueOf(Longitude);//经度
		        latitudeValue = Double.valueOf(Latitude);//纬度
		}
        
		// 地图初始化
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		// LatLng takes latitude first, the reverse of the order of the extras.
		LatLng cenpt = new LatLng(latitudeValue, longitudeValue);
		// 定义地图状态
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(12)
				.build();
		// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		// 改变地图状态
		mBaiduMap.setMapStatus(msu);

		// Depends on mBaiduMap and both coordinate values being set above.
		initOverlay();

		// 返回
		((LinearLayout) findViewById(R.id.back))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Overlay2.this.finish();
					}
				});

		// 下拉列表
		((LinearLayout) findViewById(R.id.more))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						LayoutInflater Inflater = LayoutInflater.from(Overlay2.this
								.getApplicationContext());
						final View moreWindowView = Inflater.inflate(
								R.layout.window_short, null);
						final PopupWindow morePopWindow = new PopupWindow(
								moreWindowView, LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);

						// With a background drawable and focus set, a touch outside dismisses the
						// popup.
						morePopWindow.setBackgroundDrawable(new BitmapDrawable());
						morePopWindow.setFocusable(true);// 点击屏幕其他区域，popwindow自动消失

						// 获得矩形，背景距离手机状态栏的距离
						Rect frame = new Rect();
						Overlay2.this.getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(frame);

						// 弹窗相对于可见区域顶部的纵向偏移
						int xLocation = (int) (50 * getResources()
								.getDisplayMetrics().density - 5);
						int screenWidth = getWindowManager().getDefaultDisplay()
								.getWidth();

						// makeMeasureSpec(0, UNSPECIFIED) is 0, so the popup measures at its
						// natural size and can be centred before it is shown.
						moreWindowView.measure(
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						int windowLenth = ((LinearLayout) moreWindowView
								.findViewById(R.id.linearLayout))
								.getMeasuredWidth();

						// Example: a 720 px screen and a 300 px menu give x = (720 - 300) / 2 =
						// 210, and y is the frame top plus the offset.
						morePopWindow.showAtLocation(
								(View) findViewById(R.id.mapview),
								Gravity.TOP,
								(screenWidth - windowLenth) / 2, frame.top
										+ xLocation);

						// 首页
						((LinearLayout) moreWindowView.findViewById(R.id.menu1))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Each menu entry opens its target, dismisses the popup
										// and finishes this map screen.
										startActivity(new Intent(getApplicationContext(),MainActivity.class));
										morePopWindow.dismiss();
										finish();
									}
								});

						// 个人中心
						((LinearLayout) moreWindowView.findViewById(R.id.menu2))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// The islogin preference decides between UserInfoCenter
										// and UserLogin, defaulting to the login screen with a
										// "mall" extra.
										boolean islogin = PreferenceManager.getDefaultSharedPreferences(
												getApplicationContext()).getBoolean("islogin",
												false);
										if (islogin) {
											startActivity(new Intent(
													getApplicationContext(),
													UserInfoCenter.class));
										} else {
											Intent i = new Intent(
													getApplicationContext(),
													UserLogin.class);
											i.putExtra("mall", "");
											startActivity(i);
										}
										morePopWindow.dismiss();
										finish();
									}
								});

						// 购物车
						((LinearLayout) moreWindowView.findViewById(R.id.menu3))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Same login gate as the user center entry; a user who is
										// not logged in reaches UserLogin with a "cart" extra.
										boolean islogin = PreferenceManager.getDefaultSharedPreferences(
												getApplicationContext()).getBoolean("islogin",
												false);
										if (islogin) {
											startActivity(new Intent(
													getApplicationContext(),
													CartActivity2.class));
										} else {
											Intent i = new Intent(
													getApplicationContext(),
													UserLogin.class);
											i.putExtra("cart", "");
											startActivity(i);
										}
										morePopWindow.dismiss();
										finish();
									}
								});

						// 分类
						((LinearLayout) moreWindowView.findViewById(R.id.menu4))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										startActivity(new Intent(getApplicationContext(), FenLeiActivity.class));
										morePopWindow.dismiss();
										finish();
									}
								});
					}

				});

	}

	// 添加要显示的地图标记
	public void initOverlay() {
		// The marker is placed at the same point used to centre the map, with zIndex 9.
		LatLng llA = new LatLng(latitudeValue, longitudeValue);

		OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdA)
				.zIndex(9);
		mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));

	}

	// 清除覆盖物
	public void clearOverlay(View view) {
		// Removes every overlay on the map, the marker included; the view argument is unused.
		mBaiduMap.clear();
	}

	// 重新添加覆盖物
	public void resetOverlay(View view) {
		// Passing null works because clearOverlay ignores its parameter, and the marker is then
		// rebuilt from the stored coordinates.
		clearOverlay(null);
		initOverlay();
	}

	@Override
	protected void onPause() {
		// MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// MapView的生命周期与Activity同步，当activity销毁时需调用MapView.onDestroy()
		mMapView.onDestroy();
		// The shared icon is recycled only after the map view is destroyed, so no marker on a live
		// map is left drawing it.
		super.onDestroy();
		// 回收 bitmap 资源
		bdA.recycle();
	}

}
