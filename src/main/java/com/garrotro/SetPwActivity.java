/*
 * Sets the payment password, using the login password to confirm the user. Input is checked on the
 * main thread, then a worker thread sends the request and passes the reply's return code to the
 * handler, which reports the result and closes on success.
 */
package com.garrotro;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置交易密码（支付时 /api/checkequalpaypwd/ 校验的密码），以登录密码确认身份
 */
public class SetPwActivity extends Activity {
	private HttpConn httpget = new HttpConn();
	private EditText ed_pw, ed_paypw, ed_repeat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_pw);
		ed_pw = (EditText) findViewById(R.id.pwold);
		ed_paypw = (EditText) findViewById(R.id.paypw);
		ed_repeat = (EditText) findViewById(R.id.repeatpaypw);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final String pw = ed_pw.getText().toString();
				final String paypw = ed_paypw.getText().toString();
				// Checks run in order, and only the first failing one shows a toast: empty fields,
				// mismatch with the repeat field, then format.
				if (pw.equals("") || paypw.equals("")) {
					Toast.makeText(getApplicationContext(), "请填写完整信息", Toast.LENGTH_SHORT).show();
				} else if (!paypw.equals(ed_repeat.getText().toString())) {
					Toast.makeText(getApplicationContext(), "两次输入的密码不一样", Toast.LENGTH_SHORT).show();
				} else if (!paypw.matches("^[A-Za-z0-9]{6,18}$")) {
					Toast.makeText(getApplicationContext(), "请填写6-18 位密码，由数字、字母组成", Toast.LENGTH_SHORT).show();
				} else {
					final String name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
							.getString("name", "");
					new Thread() {
						public void run() {
							// The login password is URI-encoded; the payment password is sent as
							// is, and the regex limits it to letters and digits.
							StringBuffer result = httpget.getArray("/api/setpaypwd/?MemLoginID=" + name + "&Pwd=" + Uri.encode(pw)
									+ "&PayPwd=" + paypw);
							Message msg = Message.obtain();
							try {
								msg.obj = new JSONObject(result.toString()).getString("return");
							} catch (JSONException e) {
								msg.obj = "";
							}
							handler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Any result other than "200", including the empty string set on a parse failure, is
			// reported as a wrong login password.
			if ("200".equals(msg.obj)) {
				Toast.makeText(getApplicationContext(), "设置交易密码成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "登录密码错误，设置交易密码失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
