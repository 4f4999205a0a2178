/*
 * Second step of binding a phone number: it shows the number passed in by the previous screen,
 * lets the user ask for the code to be sent again, and submits the entered code together with that
 * number and the stored member name. Each request runs on its own thread and posts its reply as a
 * string to the handler, with what 1 for a resend and 2 for a confirm, so every Toast and screen
 * change happens on the main thread.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

/**
 * 绑定手机第二步：输入短信验证码（BindingEmail2 的手机版）
 */
public class BindingPhone2 extends Activity {
	private HttpConn httpget = new HttpConn();
	private EditText ed_phone;
	private String name, phonenum, getnum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_phone2);
		ed_phone = (EditText) findViewById(R.id.ed_phone);
		// The phonenum and getnum extras come from the launching screen, and getnum is the value a
		// successful resend reply must equal.
		phonenum = getIntent().getStringExtra("phonenum");
		getnum = getIntent().getStringExtra("getnum");
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		((TextView) findViewById(R.id.text)).setText(phonenum);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 重新获取验证码
		findViewById(R.id.getPW).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new Thread() {
					public void run() {
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = httpget.getArray1("/Api/CheckInfo.ashx?type=16&mobile=" + phonenum + "&mid=" + name)
								.toString();
						handler.sendMessage(msg);
					}
				}.start();
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty code is rejected here, before any request is made.
				if (ed_phone.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
					return;
				}
				new Thread() {
					public void run() {
						Message msg = Message.obtain();
						msg.what = 2;
						msg.obj = httpget.getArray1("/Api/CheckInfo.ashx?type=3&key=" + Uri.encode(ed_phone.getText().toString())
								+ "&mobile=" + phonenum + "&mid=" + name).toString();
						handler.sendMessage(msg);
					}
				}.start();
			}
		});
	}

	/**
	 * A resend counts as sent only when the reply text equals getnum; for any other what, only a
	 * reply of exactly "1" binds the phone and moves on to SafeManager, and every other reply is
	 * reported as a wrong code.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(getApplicationContext(), getnum.equals(msg.obj) ? "验证码已发送" : "获取验证码失败",
						Toast.LENGTH_SHORT).show();
			} else if (msg.obj.equals("1")) {
				Toast.makeText(BindingPhone2.this, "手机绑定成功", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(getApplicationContext(), SafeManager.class));
				finish();
			} else {
				Toast.makeText(BindingPhone2.this, "输入的验证码有误，手机绑定失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
