/*
 * Activity that registers an account under a mobile number. The send button asks the server for a
 * code on a worker thread and starts a 60-second countdown through sendtime; handler case 3 puts
 * the returned value into tv_yanzheng. Submit validates the fields locally, then exists() asks the
 * server whether the name is taken; handler case 1 calls register() when it is not. register
 * compares the tv_yanzheng text with the entered code and the name with phone, then posts the
 * registration. Handler case 2 stores the login state in preferences on "202" and opens
 * UserInfoCenter.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;
import com.garrotro.util.PwdUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册
 */
public class UserRegister extends Activity {

	private HttpConn httpget = new HttpConn();
	/**
	 * Starts true, so the agreement box begins checked; submit is refused while it is false.
	 */
	boolean is_agree = true;
	ImageView agree_icon;
	private Dialog dialog;
	/**
	 * Captured on submit and read later by register() and the handler, after the server round
	 * trips.
	 */
	private String name, pwd, rpwd;

	private Dialog pBar;
	/**
	 * Holds the latest countdown Timer so onDestroy can stop it from updating views after the
	 * activity ends.
	 */
	private Timer countTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
		initLayout();
		getNetwork();
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		if (countTimer != null) {
			countTimer.cancel();
		}
		super.onDestroy();
	}

	public void initLayout() {
		tv_yanzheng = (TextView) findViewById(R.id.tv_yanzheng);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});
		// The login link just finishes this activity, returning to whichever screen started it.
		findViewById(R.id.login).setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});

		agree_icon = (ImageView) findViewById(R.id.agree_icon);
		if (is_agree) {
			agree_icon.setBackgroundResource(R.drawable.agree_on);
		} else {
			agree_icon.setBackgroundResource(R.drawable.agree_om);
		}
		findViewById(R.id.agree_icon).setOnClickListener(
				new OnClickListener() {
					
					public void onClick(View arg0) {
						if (is_agree) {
							agree_icon.setBackgroundResource(R.drawable.agree_om);
							is_agree = false;
						} else {
							agree_icon.setBackgroundResource(R.drawable.agree_on);
							is_agree = true;
						}
					}
				});
		findViewById(R.id.agreement).setOnClickListener(
				new OnClickListener() {
					public void onClick(View arg0) {
						startActivity(new Intent(getApplicationContext(),UserAgree.class));
					}
				});

		
		final EditText name_edit = (EditText) findViewById(R.id.name);
		final EditText pwd_edit = (EditText) findViewById(R.id.pwd);
		final EditText rpwd_edit = (EditText) findViewById(R.id.rpwd);
		check_edit = (EditText) findViewById(R.id.check);

		// Checks run in order and the first failure shows its toast and stops. For example,
		// "12345678901" with "abc123" typed twice, the agreement on and a non-empty code reaches
		// exists().
		findViewById(R.id.sub).setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				name = name_edit.getText().toString();
				pwd = pwd_edit.getText().toString();
				rpwd = rpwd_edit.getText().toString();
				
				if(name.equals("")){
					Toast.makeText(getApplicationContext(), "请填写手机号", Toast.LENGTH_SHORT).show();
				}else if(!isMobileNO(name)){
					Toast.makeText(getApplicationContext(), "手机号不合法", Toast.LENGTH_SHORT).show();
				}else if(pwd.equals("")){
					Toast.makeText(getApplicationContext(), "请填写密码", Toast.LENGTH_SHORT).show();
				}else if(!pwd.matches("^[A-Za-z0-9]{6,15}$")){
					Toast.makeText(getApplicationContext(), "密码必须为6到15位的字母或者数字", Toast.LENGTH_SHORT).show();
				}else if(!pwd.equals(rpwd)){
					Toast.makeText(getApplicationContext(), "两次输入的密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
				}else if(!is_agree){
					Toast.makeText(getApplicationContext(), "请阅读用户注册协议", Toast.LENGTH_SHORT).show();
				}else if("".equals(check_edit.getText().toString())){
					Toast.makeText(getApplicationContext(), "请输入验证码",Toast.LENGTH_SHORT).show();
				}else{
					exists();
				}

			}
		});
		
		send = (TextView) findViewById(R.id.send);
		send.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				// The number is read from the name field at send time; register() later requires
				// name to still equal phone, so the code belongs to the number being registered.
				phone = ((EditText)UserRegister.this.findViewById(R.id.name)).getText().toString();
				if(phone_exists){
					Toast.makeText(UserRegister.this, "该手机号已绑定", Toast.LENGTH_SHORT).show();
				}else{
					
					if(!isMobileNO(phone)){
						Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
						// An invalid number re-arms sendMessage, so the next tap can try again.
						sendMessage = true;
					}else if (sendMessage) {
						sendtime();
						sendMessage = false;
						new Thread(){
							public void run() {
								try {
									// The server's "returnstate" string goes to handler as what 3;
									// if the JSON fails, nothing is posted and the countdown keeps
									// running.
									StringBuffer result = httpget.getArray1("/api/CheckMemberLoginNew.ashx?type=getcode&Mobile="+ phone +"&RandomNumber=159");
									Message msg = Message.obtain();
									msg.obj = new JSONObject(result.toString()).getString("returnstate");
									msg.what = 3;
								    handler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							};
						}.start();
					}
				}
				
			}
		});
		
	}

	private TextView getCode;
	private TextView send;
	/**
	 * Seconds left in the resend countdown; reset to 60 when it reaches zero.
	 */
	private int recLen = 60;
	/**
	 * Case 1 in handler acts on the "return" value: "true" shows a toast, "false" calls
	 * register(), and any other value does nothing.
	 */
	public void exists(){
		new Thread(){
			public void run() {
				StringBuffer result = httpget.getArray("/api/account/userexist/" + name);
				try {
					Message msg = Message.obtain();
					msg.obj = new JSONObject(result.toString()).getString("return");
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * The progress dialog is shown before the code check, which runs synchronously on the main
	 * thread.
	 */
	public void register(){
		pBar = new Dialog(UserRegister.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		String expectedCode = tv_yanzheng.getText().toString();
		String enteredCode = check_edit.getText().toString().trim();
		// Rejected when no code has been received yet (tv_yanzheng empty), when the trimmed input
		// differs, or when the name was changed after the code was sent.
		if ("".equals(expectedCode) || !expectedCode.equals(enteredCode) || !name.equals(phone)) {
			pBar.dismiss();
			Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
		} else {
			new Thread() {
				public void run() {
					StringBuffer result = httpget.postArray("/api/account/Regist",
							"MemLoginID=" + name + "&Pwd=" + pwd + "&mobile="+ phone);
					try {
						Message msg = Message.obtain();
						LogUtils.log("result.toString(): " + result.toString());
						msg.obj = new JSONObject(result.toString()).getString("return");
						msg.what = 2;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						// A JSON failure still posts what 2 with an empty string, which handler
						// reports as a failed registration.
						handler.obtainMessage(2, "").sendToTarget();
					}
				};
			}.start();
		}
	}
	
	
	protected void send() {
		
	}
	/**
	 * The first tick fires after 1 s, then once per second, each one hopping to the UI thread.
	 * Sixty ticks count recLen from 60 to 0; the 61st restores the label, cancels the timer,
	 * resets recLen and re-arms sendMessage.
	 */
	private void sendtime() {
		if(recLen>0){
			 final Timer timer = new Timer();
			 countTimer = timer;
			 TimerTask task = new TimerTask() {			
				
				
				@Override
				public void run() {
					getCode = (TextView) findViewById(R.id.send);
					getCode.setClickable(false);
					runOnUiThread(new Runnable() {
						
						
						@Override
						public void run() {
							if (recLen <1) {
								getCode.setText("再次获取 ");
								timer.cancel();
								recLen = 60;
								getCode.setClickable(true);
								sendMessage = true;
							} else {
								recLen--;
								getCode.setText(recLen+"秒后可再次获取");
							}
						}
					});
				}
			};
			timer.schedule(task, 1000, 1000);
		}
	}
	
	private EditText check_edit ;
	private JSONObject js;
	private TextView tv_yanzheng;
	private String phone;

	/**
	 * 检测手机号是否正确
	 * 
	 * @param mobiles
	 * @return
	 */
	public static boolean isMobileNO(String mobiles) {
		// Exactly 11 digits starting with 1; matches() requires the whole string, so "1234567890"
		// (10 digits) fails.
		Pattern p = Pattern.compile("[1]\\d{10}");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
	/**
	 * 检测邮箱是否正确
	 * @param email
	 * @return
	 */
	public boolean isEmail(String email) {
		// Accepts a local part of letters, digits, '_', '-' and '.', then either a bracketed
		// numeric prefix or dotted labels, ending in 2 to 4 letters or 1 to 3 digits, with an
		// optional ']'.
		String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(str);
		Matcher m = p.matcher(email);
		return m.matches();
	}
	/**
	 * Every message first dismisses pBar if it exists, so the dialog closes whatever the outcome.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if(pBar != null)pBar.dismiss();
			switch (msg.what) {
			case 1:
				if(msg.obj.equals("true")){
					Toast.makeText(UserRegister.this, "用户已存在", Toast.LENGTH_SHORT).show();
				}else if(msg.obj.equals("false")){
					register();
				}
				break;

			case 2:
				// Only the string "202" counts as success; login state is saved the same way as in
				// UserLogin, with the password stored as a PwdUtils hash.
				if(msg.obj.equals("202")){
					Toast.makeText(UserRegister.this, "注册成功", Toast.LENGTH_SHORT).show();
					
					HttpConn.userName=name;
					
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editor.putString("name",name);
					editor.putString("username", name);
					editor.putString("pwd", PwdUtils.hash(name, pwd));
					editor.putBoolean("islogin", true);
					editor.commit();
					
					startActivity(new Intent(getApplicationContext(),UserInfoCenter.class));
					finish();
				}else{
					Toast.makeText(UserRegister.this, "注册失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				// "0" shows a toast and re-arms sending; any other value becomes the tv_yanzheng
				// text that register() compares with the typed code.
				if (msg.obj.equals("0")) {
					phone_exists = false;
					Toast.makeText(UserRegister.this,"该手机号已被绑定", Toast.LENGTH_SHORT).show();
					sendMessage = true;
				}else{
					phone_exists = false;
					tv_yanzheng.setText(msg.obj.toString());
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * True when the send button may request a code; cleared while a countdown is running.
	 */
	private boolean sendMessage = true;
	private Boolean phone_exists = false;

	/**
	 * Same connectivity check as the login screen, except retry calls getNetwork itself instead of
	 * onResume.
	 */
	private void getNetwork() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			if (!mNetworkInfo.isConnected()) {
				Toast.makeText(getApplicationContext(), "网络不通",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(R.layout.dialog_internet);
			dialog.getWindow().setGravity(Gravity.CENTER);
			((Button) dialog.findViewById(R.id.ok))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							dialog.dismiss();
							getNetwork();
						}
					});
			((Button) dialog.findViewById(R.id.no))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							dialog.dismiss();
							Intent intent = new Intent(
									android.provider.Settings.ACTION_SETTINGS);
							startActivity(intent);
						}
					});
			dialog.show();
		}
	}
}
