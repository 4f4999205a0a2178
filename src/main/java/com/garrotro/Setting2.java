/*
 * Settings screen whose switches are stored in the default shared preferences. It toggles the
 * no-image flag, opens account security, and logs out by clearing the login flag and returning to
 * the main screen.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

/**
 * 设置：无图模式、账户安全、退出登录
 */
public class Setting2 extends Activity {
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_setting);
		// The same default preferences hold isdown_img and islogin, which other screens read.
		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showWutu();
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 无图模式：开启后各页面不加载图片
		findViewById(R.id.wutu_rl).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Flips the stored flag, which starts out false, and then redraws the switch from
				// the saved value.
				sp.edit().putBoolean("isdown_img", !sp.getBoolean("isdown_img", false)).commit();
				showWutu();
			}
		});
		findViewById(R.id.pwd_rl).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SafeManager.class));
			}
		});
		findViewById(R.id.quit).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Other screens, such as the cart check on the product page, read islogin and send
				// the user to log in.
				sp.edit().putBoolean("islogin", false).commit();
				Toast.makeText(getApplicationContext(), "已退出登录", Toast.LENGTH_SHORT).show();
				// CLEAR_TOP closes every activity above MainActivity if it is already in the task,
				// so back does not return to logged-in pages.
				startActivity(new Intent(getApplicationContext(), MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
				finish();
			}
		});
	}

	/**
	 * Shows agree_on when no-image mode is on and agree_om otherwise.
	 */
	private void showWutu() {
		findViewById(R.id.wutu).setBackgroundResource(
				sp.getBoolean("isdown_img", false) ? R.drawable.agree_on : R.drawable.agree_om);
	}
}
