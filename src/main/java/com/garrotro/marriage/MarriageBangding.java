/*
 * Binds a phone number or email address to the member through a verification code, choosing the
 * mode from the "email" intent extra. In phone mode, send first checks that the number is free,
 * then requests a code and starts a 60-second countdown on the button; in email mode send requests
 * the code directly. Either success sets is_send, which the confirm button needs before it submits
 * the entered code. Requests run on worker threads and report to the handler by message code.
 */
package com.garrotro.marriage;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.R;
import com.garrotro.util.HttpConn;

import java.util.Timer;
import java.util.TimerTask;

public class MarriageBangding extends Activity {
	private HttpConn http = new HttpConn();
	private String name;
	private TextView getCode;
	/**
	 * Seconds left on the resend countdown; reset to 60 once the countdown has run out.
	 */
	private int recLen = 60;
	private Timer countTimer;
	
	/**
	 * Set only when the server confirms a code was sent, and required before the confirm button
	 * submits.
	 */
	private Boolean is_send = false;
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A "0" from the bound-number check means the number is taken; any other reply
				// goes on to request a code.
				if(msg.obj.equals("0")){
					Toast.makeText(MarriageBangding.this, "该手机号已被绑定", Toast.LENGTH_SHORT).show();
				}else{
					send();
				}
				break;
			case 2:
				// What 2 is shared by the phone and email code requests; "1" means the code was
				// sent.
				if(msg.obj.equals("1")){
					is_send = true;
				}else{
					Toast.makeText(MarriageBangding.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				if(msg.obj.equals("1")){
					Toast.makeText(MarriageBangding.this, "手机绑定成功", Toast.LENGTH_SHORT).show();
					finish();
				}else{
					Toast.makeText(MarriageBangding.this, "输入的验证码有误，手机绑定失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:
				if(msg.obj.equals("1")){
					Toast.makeText(MarriageBangding.this, "邮箱绑定成功", Toast.LENGTH_SHORT).show();
					finish();
				}else{
					Toast.makeText(MarriageBangding.this, "输入的验证码有误，邮箱绑定失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_bangding1);
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		
		initLayout();
		
	}
	
	private void initLayout(){
		//返回
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// A missing extra, or the literal text "null", selects phone mode; otherwise the email
		// shown is the one being bound.
		if(getIntent().getStringExtra("email") == null||"null".equals(getIntent().getStringExtra("email"))){
			((TextView) findViewById(R.id.title)).setText("手机绑定");
			((TextView) findViewById(R.id.phone)).setText(getIntent().getStringExtra("phone"));
			((TextView) findViewById(R.id.text1)).setText("绑定手机号码");
			//发送验证码
			
			findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//检查手机号是否已被绑定
					new Thread(){
						public void run() {
							// Type 1 checks whether the phone number is already bound; its reply
							// is handled as what 1.
							StringBuffer result = http.getArray1("/Api/CheckInfo.ashx?type=1&mobile="+
									getIntent().getStringExtra("phone")+"&memloginid="+name);
							
							Message msg = Message.obtain();
							msg.obj = result.toString();
							msg.what = 1;
							handler.sendMessage(msg);
						};
					}.start();
				}
			});
		}else{
			((TextView) findViewById(R.id.title)).setText("邮箱绑定");
			((TextView) findViewById(R.id.phone)).setText(getIntent().getStringExtra("email"));
			((TextView) findViewById(R.id.text1)).setText("绑定邮箱地址");
			findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//验证邮件
					new Thread(){
						public void run() {
							// The email flow skips the bound check and asks for a code directly,
							// answering as what 2.
							StringBuffer result = http.getArray1("/Api/CheckInfo.ashx?type=15&email="+
									Uri.encode(getIntent().getStringExtra("email"))+"&mid="+name);
							
							Message msg = Message.obtain();
							msg.obj = result.toString();
							msg.what = 2;
							handler.sendMessage(msg);
						};
					}.start();
				}
			});
		}
		
		findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(is_send){
					final EditText key = (EditText)findViewById(R.id.key);
					// The mode is read back from the title text set in initLayout, so that text
					// and this comparison must stay the same.
					if(((TextView) findViewById(R.id.title)).getText().toString().equals("手机绑定")){
						new Thread(){
							public void run() {
								StringBuffer result = http.getArray1("/Api/CheckInfo.ashx?type=3&key="+Uri.encode(key.getText().toString())+"&mobile="+
										((TextView) findViewById(R.id.phone)).getText().toString()+"&mid="+name);
								
								Message msg = Message.obtain();
								msg.obj = result.toString();
								msg.what = 3;
								handler.sendMessage(msg);
							};
						}.start();
					}else{
						new Thread(){
							public void run() {
								StringBuffer result = http.getArray1("/Api/CheckInfo.ashx?type=5&key="+Uri.encode(key.getText().toString())+"&email="+
										Uri.encode(getIntent().getStringExtra("email"))+"&mid="+name);
								
								Message msg = Message.obtain();
								msg.obj = result.toString();
								msg.what = 4;
								handler.sendMessage(msg);
							};
						}.start();
					}
				}else{
					Toast.makeText(MarriageBangding.this, "请发送验证码", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Requests the phone code and starts the countdown on this worker thread before posting the
	 * reply as what 2.
	 */
	protected void send() {
		new Thread(){
			public void run() {
				StringBuffer result = http.getArray1("/Api/CheckInfo.ashx?type=2&mobile="+
						getIntent().getStringExtra("phone")); 
				
				sendtime();
				
				Message msg = Message.obtain();
				msg.obj = result.toString();
				msg.what = 2;
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	
	@Override
	protected void onDestroy() {
		// Stops the latest countdown timer so no tick touches the views after the activity is
		// destroyed.
		if (countTimer != null) {
			countTimer.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Disables the send button and starts a timer whose ticks update the button on the UI thread.
	 */
	private void sendtime() {
		if (recLen > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					getCode = ((TextView) findViewById(R.id.send));
					getCode.setClickable(false);
				}
			});
			Timer timer = new Timer();
			countTimer = timer;
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							// Starting from 60, ticks show 59 down to 0 once a second; the tick
							// after 0 cancels the timer, restores 60 and re-enables the button.
							if (recLen < 1) {
								getCode.setText("再次获取 ");
								timer.cancel();
								recLen = 60;
								getCode.setClickable(true);
							} else {
								recLen--;
								getCode.setText(recLen+ "秒后可再次获取");
							}
						}
					});
				}
			};
			// The first tick comes one second after scheduling, then every second.
			timer.schedule(task, 1000, 1000);
		}
	}
}
