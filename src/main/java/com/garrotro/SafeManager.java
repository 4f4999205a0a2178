/*
 * Shows the account security menu, where rows open screens for binding a phone, binding an email,
 * setting a password and changing the login password, and Back closes this screen. The more button
 * shows the four-item popup menu under the top bar. Each popup item starts its target and then
 * finishes this screen, while the rows leave it open underneath.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class SafeManager extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mall_safe);

		LinearLayout back=(LinearLayout)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        
        // Each row starts its screen from the application context without finishing this one, so
        // returning from it lands back here.
        RelativeLayout phone=(RelativeLayout)this.findViewById(R.id.phone);
        phone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(SafeManager.this.getApplicationContext(),BindingPhone.class);
				startActivity(intent);
			}
		});
        
        RelativeLayout email=(RelativeLayout)this.findViewById(R.id.email);
        email.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(SafeManager.this.getApplicationContext(),BindingEmail.class);
				startActivity(intent);
			}
		});

        RelativeLayout setpw=(RelativeLayout)this.findViewById(R.id.set_pw);
        setpw.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(SafeManager.this.getApplicationContext(),SetPwActivity.class);
				startActivity(intent);
			}
		});

        RelativeLayout editpw=(RelativeLayout)this.findViewById(R.id.edit_pw);
        editpw.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(SafeManager.this.getApplicationContext(),EditLoginPwActivity.class);
				startActivity(intent);
			}
		});

		LinearLayout more=(LinearLayout)findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				View view = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.window_short, null);
				// 实例化一个PopuoWindow对象
				PopupWindow window = new PopupWindow(view,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);// 创建 一个PopuoWindow对象
				// Giving the popup a background and focus lets an outside touch or Back dismiss
				// it.
				window.setBackgroundDrawable(new BitmapDrawable());
				window.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(frame);
				DisplayMetrics dm = getResources().getDisplayMetrics();
				// The vertical offset is 50dp less 5 pixels, so density 3.0 gives 145 pixels below
				// the visible frame's top.
				int yshort=(int)((dm.density)*50 - 5);
				WindowManager manager = getWindowManager();
				Display display = manager.getDefaultDisplay();
				int x = display.getWidth();
				LinearLayout linearlayout = (LinearLayout) view
						.findViewById(R.id.linearLayout);
				// Measuring with unspecified specs gives the menu its natural width before it is
				// shown, which the centring below needs.
				view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int width = linearlayout.getMeasuredWidth();
				// (x - width) / 2 centres the menu horizontally, so a 400-pixel menu on a
				// 1080-pixel screen starts at 340.
				window.showAtLocation((View) findViewById(R.id.mall_setting),
						Gravity.TOP, (x - width) / 2, frame.top
								+ yshort);

				// 设置菜单各个按钮的点击响应
				LinearLayout menu1 = (LinearLayout) view
						.findViewById(R.id.menu1);
				// Home item: opens MainActivity, dismisses the popup and closes this screen.
				menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								SafeManager.this,
								MainActivity.class);
						startActivity(intent);
						window.dismiss();
						finish();
					}
				});
				LinearLayout menu2 = (LinearLayout) view
						.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Login state is read from default preferences at click time. Logged-in
						// users get UserInfoCenter, and others get UserLogin with an empty "mall"
						// extra.
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext())
								.getBoolean("islogin", false);
						if (islogin) {
							Intent intent = new Intent(
									SafeManager.this,
									UserInfoCenter.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									SafeManager.this,
									UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						window.dismiss();
						finish();
					}
				});

				LinearLayout menu3 = (LinearLayout) view
						.findViewById(R.id.menu3);
				// Cart item: the same login check, opening CartActivity2 or UserLogin with an
				// empty "cart" extra.
				menu3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager
								.getDefaultSharedPreferences(
										getApplicationContext())
								.getBoolean("islogin", false);
						if (islogin) {
							Intent intent = new Intent(
									SafeManager.this,
									CartActivity2.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									SafeManager.this,
									UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						window.dismiss();
						finish();
					}
				});
				LinearLayout menu4 = (LinearLayout) view
						.findViewById(R.id.menu4);
				// Category item: opens FenLeiActivity unconditionally, then dismisses the popup
				// and finishes.
				menu4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								SafeManager.this,
								FenLeiActivity.class);
						startActivity(intent);
						window.dismiss();
						finish();
					}
				});
			}
		});

    }
}
