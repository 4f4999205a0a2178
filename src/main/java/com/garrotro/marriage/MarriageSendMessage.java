/*
 * Lets the logged-in user write a private message to another member and post it to the server. The
 * recipient id comes from the "memloginid" intent extra, and the sender name comes from default
 * shared preferences. A live character count updates as the user types. Sending runs the HTTP call
 * on a background thread and passes the raw reply to the main-thread handler, which closes the
 * screen only when the reply is exactly "ok".
 */
package com.garrotro.marriage;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.R;
import com.garrotro.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MarriageSendMessage extends Activity {
	private HttpConn http = new HttpConn();
	/**
	 * Holds the latest text from onTextChanged; afterTextChanged reads its length, since
	 * onTextChanged fires first for the same edit.
	 */
	private CharSequence temp;
	private String name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_sendmessage);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		name = preferences.getString("name", "");
		initLayout();
	}
	private void initLayout() {
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("memloginid"));
		// Declared final so the anonymous listeners below can read the field's current text.
		final EditText message = (EditText) findViewById(R.id.text);
		message.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				((TextView) findViewById(R.id.length)).setText("" + temp.length());
			}
		});
		findViewById(R.id.send).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a completely empty field is refused; text made only of spaces is still
				// sent.
				if(!"".equals(message.getText().toString())){
					new Thread(){
						public void run() {
							Message msg = Message.obtain();
							// Every query value goes through encodeParam, so a sender "a b"
							// becomes "a+b". The title is built from the sender name before it is
							// encoded.
							StringBuffer res = http.getArray1("/Api/Mobile/MarrigeSendMsg.ashx?MemLoginID="+encodeParam(name)+"&GetMsgUser="+ encodeParam(getIntent().getStringExtra("memloginid")) + "&tltle=" + encodeParam("来自" + name + "的私信") + "&msg=" + encodeParam(message.getText().toString()) + "&type=marrigesendmsg");
							msg.obj = res.toString();
							handler.sendMessage(msg);
						};
					}.start();
				}else{
					Toast.makeText(getApplicationContext(), "发送消息不能为空！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * String.valueOf turns null into the text "null" before encoding. UTF-8 is always available on
	 * Java, so the catch is not expected to run.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and can
	 * show toasts and call finish.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Compares the whole reply text exactly; any other body, including an empty one, is
			// reported as a failure and the screen stays open.
			if("ok".equals(msg.obj)){
				Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
			}
			
		}
	};
}
