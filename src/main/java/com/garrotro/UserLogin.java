/*
 * Activity that logs a user in: onCreate fills in the last saved name, and each onResume rebuilds
 * the listeners through initLayout and checks connectivity. The login button posts the encoded
 * name and password to the login endpoint on a worker thread. On a "200" return, the worker saves
 * the name, a PwdUtils hash of name and password, and the login flags in default shared
 * preferences, then opens the screen picked by the launching intent's extra and finishes. Other
 * return codes go through handler, which shows a toast and dismisses the progress dialog. The
 * password-visibility and auto-login toggles are persisted under "iseye" and "autologin".
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.findjob.JobMain;
import com.garrotro.findjob.JobWode;
import com.garrotro.marriage.MarriageMainActivity;
import com.garrotro.util.HttpConn;
import com.garrotro.util.LogUtils;
import com.garrotro.util.PwdUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录页面
 */
public class UserLogin extends Activity {

	EditText name_edit, pwd_edit;
	private HttpConn httpget = new HttpConn();
	private TextView tv_forget;
	TextView quickLogin;

	ImageView eye;
	/**
	 * When true, the password field shows plain text; initLayout reloads it from preferences on
	 * each resume.
	 */
	boolean iseye = false;

	/**
	 * The default true is replaced in initLayout by the stored value (default false) before any
	 * click can read it; a successful login saves it back.
	 */
	boolean autologin = true;
	/**
	 * Progress dialog, created fresh for each login attempt that has both fields filled; the
	 * success path and handler dismiss it.
	 */
	private Dialog pBar;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlogin);
		tv_forget = (TextView) findViewById(R.id.tv_forget);
		name_edit = (EditText) findViewById(R.id.name);
		pwd_edit = (EditText) findViewById(R.id.pwd);
		String name=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name","");
		name_edit.setText(name);
	}

	@Override
	protected void onDestroy() {
		// pBar is null until a login attempt has passed the empty-field check.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		// Calling initLayout on every resume reloads both toggle states from preferences and
		// replaces the click listeners.
		initLayout();
		getNetwork();
		super.onResume();
	}

	/**
	 * No active network shows a dialog offering retry or system settings; an active but
	 * unconnected network only shows a toast.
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
							// Retry calls onResume directly, which reruns initLayout and
							// getNetwork, so a new dialog appears if the device is still offline.
							onResume();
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

	/**
	 * Runs on the main thread: what 1, 2 and 3 correspond to return codes "406", "405" and any
	 * other code. Every message, including the what 0 sent on a JSON error, dismisses pBar.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(), "账号未激活",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), "账号被禁用",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(UserLogin.this, "用户名或密码错误",
						Toast.LENGTH_SHORT).show();
				break;
			}
			pBar.dismiss();
			super.handleMessage(msg);
		}
	};

	public void initLayout() {
		final Editor editor = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).edit();

		iseye = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("iseye", false);

		eye = (ImageView) findViewById(R.id.eye);

		// The stored visibility is applied first so the field and icon match before the toggle is
		// wired.
		if (iseye) {
			eye.setBackgroundResource(R.drawable.pwd_on);
			pwd_edit.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		} else {
			eye.setBackgroundResource(R.drawable.pwd_om);
			pwd_edit.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
		// Each click flips iseye, commits it at once, and swaps both the icon and the
		// transformation method.
		eye.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (iseye) {
					eye.setBackgroundResource(R.drawable.pwd_om);
					editor.putBoolean("iseye", false);
					editor.commit();
					iseye = false;
					pwd_edit
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				} else {
					eye.setBackgroundResource(R.drawable.pwd_on);
					editor.putBoolean("iseye", true);
					editor.commit();
					iseye = true;
					pwd_edit
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				}
			}
		});

		quickLogin = (TextView) findViewById(R.id.quickLogin);
		autologin = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("autologin", false);
		if (autologin) {
			quickLogin.setTextColor(getResources().getColor(R.color.darkred));
		} else {
			quickLogin.setTextColor(getResources().getColor(
					R.color.color_text_mid));
		}
		// Same toggle pattern for autologin: committed on every click, and written again on a
		// successful login.
		quickLogin.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				if (autologin) {
					quickLogin.setTextColor(getResources().getColor(
							R.color.color_text_mid));
					editor.putBoolean("autologin", false);
					editor.commit();
					autologin = false;
				} else {
					quickLogin.setTextColor(getResources().getColor(
							R.color.darkred));
					editor.putBoolean("autologin", true);
					editor.commit();
					autologin = true;
				}
			}
		});

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		findViewById(R.id.register).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				startActivity(new Intent(UserLogin.this, UserRegister.class));
			}
		});
		findViewById(R.id.login).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				final String name = name_edit.getText().toString();
				final String pwd = pwd_edit.getText().toString();

				// A request is sent only when both fields are non-empty; otherwise only a toast is
				// shown.
				if (!(name.equals("") || pwd.equals(""))) {
					pBar = new Dialog(UserLogin.this, R.style.dialog);
					pBar.setContentView(R.layout.progress);
					pBar.show();

					new Thread() {
						public void run() {
							try {
								LogUtils.log("name: " + name);
								// Uri.encode keeps an '&' or '=' in the name or password from
								// splitting the form fields; RememberMe is sent as true on every
								// request.
								StringBuffer result = httpget.postArray(
										"/api/account/login", "MemLoginID="
												+ Uri.encode(name) + "&Pwd=" + Uri.encode(pwd)
												+ "&RememberMe=true");
								Message message = Message.obtain();
								// The "return" field is compared as a string; for example,
								// {"return":"406"} leads to what 1.
								if (new JSONObject(result.toString())
										.getString("return").equals("200")) {
									pBar.dismiss();
									HttpConn.userName = name;
									Editor editor = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.edit();
									editor.putString("username", name);
									editor.putString("name", name);
									// Only the PwdUtils hash of name and password is stored.
									// "name" is the key onCreate uses to fill in the field next
									// time.
									editor.putString("pwd", PwdUtils.hash(name, pwd));
									editor.putBoolean("islogin", true);
									editor.putBoolean("autologin", autologin);
									editor.commit();

									// The destination is the first extra present, in the order
									// cart, mall, job, jobwode, marriage; with none of them the
									// activity just finishes.
									if (getIntent().getStringExtra("cart") != null) {
										startActivity(new Intent(
												getApplicationContext(),
												CartActivity2.class));
									}else if (getIntent().getStringExtra(
											"mall") != null){
										startActivity(new Intent(
												getApplicationContext(),
												UserInfoCenter.class));
									}else if(getIntent().getStringExtra("job") != null){
										startActivity(new Intent(getApplicationContext(),JobMain.class));
									}else if(getIntent().getStringExtra("jobwode") != null){
										startActivity(new Intent(getApplicationContext(),JobWode.class));
									}else if(getIntent().getStringExtra("marriage") != null){
										startActivity(new Intent(getApplicationContext(),MarriageMainActivity.class));
									}
									finish();

								} else if (new JSONObject(result.toString())
										.getString("return").equals("406")) {
									message.what = 1;
									handler.sendMessage(message);
								} else if (new JSONObject(result.toString())
										.getString("return").equals("405")) {
									message.what = 2;
									handler.sendMessage(message);
								} else {
									message.what = 3;
									handler.sendMessage(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(0);
							}

						};
					}.start();
				} else {
					Toast.makeText(getApplicationContext(), "请输入用户名和密码",
							Toast.LENGTH_SHORT).show();
				}

			}

			
		});
		tv_forget.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserLogin.this, ForgetPassword.class));
			}
		});
	}
}
