/*
 * Shows a deal's introduction as plain text from the "Introduce" intent extra, under a fixed
 * title, with a back button and a "more" popup menu. onCreate sets the layout and calls
 * initLayout, which wires both buttons and then shows either the text or a no-content label. Each
 * popup item starts another activity, dismisses the popup and finishes this one.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ProductInfo2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_info);
		initLayout();
	}
	public void initLayout(){
		((TextView)findViewById(R.id.title)).setText("本单详细");
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((LinearLayout)findViewById(R.id.more)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater
						.from(getApplicationContext());
				// The popup is inflated anew on every tap, so its row listeners are re-attached
				// each time.
				final View popupWindow_view = inflater.inflate(
						R.layout.window_short, null);
				PopupWindow popupWindow = new PopupWindow(popupWindow_view,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// A non-null background plus focusability lets an outside tap or the back key
				// dismiss the popup.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				float density = getResources().getDisplayMetrics().density;
				// 状态栏和标题栏的高度
				int top = (int) (50 * density - 5);
				// bottom holds the display width; with the menu's measured width it centres the
				// popup, e.g. (1080 - 300) / 2 = 390.
				int bottom = getWindowManager().getDefaultDisplay().getWidth();
				// A zero-size unspecified spec puts no limit on the menu, so it measures to its
				// natural size; this has to happen before getMeasuredWidth is read, since the
				// popup is not yet laid out.
				popupWindow_view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int above = ((LinearLayout) popupWindow_view.findViewById(R.id.linearLayout)).getMeasuredWidth();
				popupWindow.showAtLocation((View) findViewById(R.id.product_info), Gravity.TOP, (bottom - above)
						/ 2, frame.top + top);
				((LinearLayout) popupWindow_view.findViewById(R.id.menu1))
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {

								// Each menu item starts its target, dismisses the popup and
								// finishes this activity.
								startActivity(new Intent(
										getApplicationContext(),
										MainActivity.class));

								popupWindow.dismiss();
								ProductInfo2.this.finish();
							}
						});
				((LinearLayout) popupWindow_view.findViewById(R.id.menu2))
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {

								// Reads the "islogin" flag from default shared preferences, false
								// when absent; logged-in users see UserInfoCenter, others
								// UserLogin with an empty "mall" extra.
								boolean flag = PreferenceManager
										.getDefaultSharedPreferences(
												getApplicationContext())
										.getBoolean("islogin", false);
								if (flag) {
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

								popupWindow.dismiss();
								ProductInfo2.this.finish();
							}
						});
				((LinearLayout) popupWindow_view.findViewById(R.id.menu3))
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
									// Same check for the cart: CartActivity2 when logged in,
									// otherwise UserLogin with an empty "cart" extra.
									boolean flag = PreferenceManager
									.getDefaultSharedPreferences(
											getApplicationContext())
									.getBoolean("islogin", false);
									if (flag) {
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

								popupWindow.dismiss();
								ProductInfo2.this.finish();
							}
						});
				((LinearLayout) popupWindow_view.findViewById(R.id.menu4))
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {

								// Opens FenLeiActivity with no login check.
								startActivity(new Intent(
										getApplicationContext(),
										FenLeiActivity.class));

								popupWindow.dismiss();
								ProductInfo2.this.finish();
							}
						});
				
			}
		});
		// A non-empty extra is made visible in the desc view; an empty string shows the no-content
		// label instead.
		if(!getIntent().getStringExtra("Introduce").equals("")){
			((TextView)findViewById(R.id.desc)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.desc)).setText(getIntent().getStringExtra("Introduce"));
		}else{
			((TextView)findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
		}
	}
	
}
