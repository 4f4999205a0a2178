/*
 * Resets an account password for the phone number from the launching Intent, checking a
 * text-message code against Verification. A resend countdown starts on entry, and tapping
 * tv_Obtain fetches a fresh code on a worker thread. Confirm validates the form, then chains two
 * background requests, a member lookup by phone and then a password update, each posting one
 * parsed JSON field to handler as what 2 or 3, while the code fetch posts what 1. The handler
 * applies each outcome on the main thread, including the progress dialog and the confirm button
 * state.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePassword extends Activity {
	private TextView tv_phone, tv_Obtain, tv_confirm;
	private EditText et_proving, et_password, et_again_password;
	/**
	 * Verification starts from the Intent extra and is replaced by each successful fetch in
	 * handler case 1.
	 */
	private String Verification, Phone;
	private int recLen = 60;
	/**
	 * Only the latest countdown timer is kept here, and onDestroy cancels that one.
	 */
	private Timer timer;
	private Dialog pBar;
	private HttpConn http = new HttpConn();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retrieve_password);
		initView();
		initLayout();
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void initView() {
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_Obtain = (TextView) findViewById(R.id.tv_Obtain);
		tv_confirm = (TextView) findViewById(R.id.tv_confirm);
		et_proving = (EditText) findViewById(R.id.et_proving);
		et_password = (EditText) findViewById(R.id.et_password);
		et_again_password = (EditText) findViewById(R.id.et_again_password);
	}

	private void initLayout() {
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		Phone = getIntent().getStringExtra("Phone");
		Verification = getIntent().getStringExtra("Verification");
		// Masks four middle characters, so 12345678901 shows as 123****8901; Phone must have at
		// least 7 characters or substring throws.
		tv_phone.setText(Phone.substring(0, 3) + "****"
				+ Phone.substring(7, Phone.length()));
		sendtime();
		tv_Obtain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
				StringBuffer codeResult = http
						.getArray1("/api/CheckMemberLoginNew.ashx?type=getcodenew&Mobile="+Phone+"&RandomNumber=520");
				Message msg = new Message();
				try {
					// A parse failure leaves msg.obj null, which handler case 1 reports as a
					// failed fetch.
					msg.obj = new JSONObject(codeResult.toString())
							.getString("returnstate");
				} catch (JSONException e) {
					msg.obj = null;
					e.printStackTrace();
				}
				msg.what = 1;
				handler.sendMessage(msg);
					}
				}.start();
			}
		});
		tv_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String prove = et_proving.getText().toString();
				String password = et_password.getText().toString();
				String again_password = et_again_password.getText().toString();
				// Checks stop at the first failure: empty code, an empty password field,
				// mismatched passwords, then a code differing from Verification.
				if (prove.equals("")) {
					Toast.makeText(getApplicationContext(), "验证码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (password.equals("") || again_password.equals("")) {
					Toast.makeText(getApplicationContext(), "密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (!password.equals(again_password)) {
					Toast.makeText(getApplicationContext(), "两次输入密码不一致",
							Toast.LENGTH_SHORT).show();
				} else if (!Verification.equals(prove)) {
					Toast.makeText(getApplicationContext(), "验证码错误",
							Toast.LENGTH_SHORT).show();
				} else {
					pBar.show();
					// Confirm stays disabled until a failure in case 2 or 3 re-enables it, which
					// blocks duplicate submissions.
					tv_confirm.setEnabled(false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							StringBuffer existResult = http
									.getArray("/api/account/MobileExist2/"
											+ Phone);
							Message msg = new Message();
							try {
								msg.obj = new JSONObject(existResult.toString())
										.getString("return");
							} catch (JSONException e) {
								msg.obj = null;
								e.printStackTrace();
							}
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * Ticks every second after a one-second delay, decrementing recLen on the UI thread: from 60
	 * the label reads 59 down to 0, and the next tick restores the resend text, cancels the timer,
	 * resets recLen to 60 and makes tv_Obtain clickable again.
	 */
	private void sendtime() {
		if (recLen > 0) {
			// The final local copy lets the task cancel its own timer even after this.timer is
			// replaced by a later call.
			final Timer timer = new Timer();
			this.timer = timer;
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					tv_Obtain.setClickable(false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (recLen < 1) {
								tv_Obtain.setText("再次获取 ");
								timer.cancel();
								recLen = 60;
								tv_Obtain.setClickable(true);
							} else {
								recLen--;
								tv_Obtain.setText(recLen + "秒后可再次获取");
							}
						}
					});
				}
			};
			timer.schedule(task, 1000, 1000);
		}
	}

	/**
	 * Dispatches on what: 1 for the code fetch, 2 for the member lookup, 3 for the password
	 * update.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					Verification = msg.obj.toString();
					Toast.makeText(getApplicationContext(), "获取验证码成功",
							Toast.LENGTH_SHORT).show();
					sendtime();
				} else {
					Toast.makeText(getApplicationContext(), "获取验证码失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				// String.valueOf turns a null obj into the text "null", so that string is rejected
				// along with the empty string.
				final String MemLoginID = String.valueOf(msg.obj);
				if (!"".equals(MemLoginID) && !"null".equals(MemLoginID)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The new password is read again from the field at send time and
							// encoded with Uri.encode.
							StringBuffer updateResult = http
									.getArray("/api/updateloginpwd2?MemLoginID="
											+ MemLoginID
											+ "&newPwd="
											+ Uri.encode(et_again_password.getText()
													.toString()));
							Message msg = new Message();
							try {
								msg.obj = new JSONObject(updateResult.toString())
										.getString("return");
							} catch (JSONException e) {
								msg.obj = null;
								e.printStackTrace();
							}
							msg.what = 3;
							handler.sendMessage(msg);
						}
					}).start();
				} else {
					pBar.dismiss();
					tv_confirm.setEnabled(true);
					Toast.makeText(getApplicationContext(), "网络异常",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				// Only a return of "200" succeeds; null or any other value re-enables confirm.
				if (msg.obj == null) {
					tv_confirm.setEnabled(true);
					Toast.makeText(getApplicationContext(), "修改失败",
							Toast.LENGTH_SHORT).show();
				} else if ("200".equals(msg.obj.toString())) {
					Toast.makeText(getApplicationContext(), "修改成功",
							Toast.LENGTH_SHORT).show();
					finish();
					setResult(0);
				} else {
					tv_confirm.setEnabled(true);
					Toast.makeText(getApplicationContext(), "修改失败",
							Toast.LENGTH_SHORT).show();
				}
				pBar.dismiss();
				break;
			default:
				break;
			}
		}
	};
}
