/*
 * First step of password recovery: it checks the phone number, asks the server for a code on a
 * worker thread, and passes the returned returnstate to the handler. The handler treats a missing
 * value as failure and "0" as an unregistered number. Any other value is taken as the code and
 * forwarded with the phone to RetrievePassword before this screen closes.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码第一步：输入注册手机号，获取验证码后进入 RetrievePassword
 */
public class ForgetPassword extends Activity {
	private HttpConn http = new HttpConn();
	private EditText et_phone;
	/**
	 * Set on the main thread before the request starts and read again by the handler when building
	 * the next screen.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		et_phone = (EditText) findViewById(R.id.et_phone);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.getcode).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				phone = et_phone.getText().toString().trim();
				if (phone.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
				} else if (!UserRegister.isMobileNO(phone)) {
					Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				} else {
					new Thread() {
						public void run() {
							StringBuffer result = http.getArray1("/api/CheckMemberLoginNew.ashx?type=getcodenew&Mobile="
									+ phone + "&RandomNumber=520");
							Message msg = Message.obtain();
							try {
								// If the reply is not JSON or has no returnstate, obj stays null
								// and the handler shows the failure Toast.
								msg.obj = new JSONObject(result.toString()).getString("returnstate");
							} catch (JSONException e) {
								e.printStackTrace();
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
			if (msg.obj == null) {
				Toast.makeText(getApplicationContext(), "获取验证码失败", Toast.LENGTH_SHORT).show();
			} else if ("0".equals(msg.obj)) {
				Toast.makeText(getApplicationContext(), "该手机号未注册", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(getApplicationContext(), RetrievePassword.class);
				intent.putExtra("Phone", phone);
				// The returned value goes forward as the expected verification code.
				intent.putExtra("Verification", msg.obj.toString());
				startActivity(intent);
				finish();
			}
		}
	};
}
