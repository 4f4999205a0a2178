/*
 * Lets a logged-in user change their login password. onCreate caches the stored login name and
 * password hash from the default SharedPreferences. The edit button checks the typed old password
 * against that hash, validates the new one, and sends the change request on a worker thread. The
 * worker passes the server's "return" value to the handler on the main thread. The handler
 * dismisses the progress dialog and, on "200", saves the new hash and closes the screen.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garrotro.util.HttpConn;
import com.garrotro.util.PwdUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditLoginPwActivity extends Activity{
	private HttpConn httpget=new HttpConn();
	private Dialog pBar;
	private EditText ed_pw,ed_pwnew,ed_pwrepeat;
	/**
	 * Both are read once in onCreate; pwd holds the stored hash that PwdUtils.hash(name, typed old
	 * password) must equal.
	 */
	private String name,pwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editloginpw);
		ed_pw=(EditText) findViewById(R.id.pw);
		ed_pwnew=(EditText) findViewById(R.id.pwnew);
		ed_pwrepeat=(EditText) findViewById(R.id.pwnew_repeat);
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		pwd = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pwd", "");
         getData();
	}

	@Override
	protected void onDestroy() {
		// pBar is only created when a request starts, so it can still be null if the user never
		// submitted.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}
	private void getData() {
		findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The old password is checked locally by hashing the typed text with the login
				// name, so a wrong old password never reaches the server.
				if(PwdUtils.hash(name, ed_pw.getText().toString()).equals(pwd)){
					// Both new fields must be non-empty and identical, otherwise the mismatch
					// toast is shown.
					if(!ed_pwnew.getText().toString().equals("")&&!ed_pwrepeat.getText().toString().equals("")&&ed_pwnew.getText().toString().equals(ed_pwrepeat.getText().toString())){
						// Only 6 to 18 ASCII letters or digits pass: "abc123" is accepted, while
						// "abc12" (5 characters) and "abc-123" are rejected.
						if(!ed_pwnew.getText().toString().equals("")&&ed_pwnew.getText().toString().matches("^[A-Za-z0-9]{6,18}$")){
							 pBar = new Dialog(EditLoginPwActivity.this, R.style.dialog);
					         pBar.setContentView(R.layout.progress);
					         pBar.show();
							new Thread(){
							@Override
							public void run() {
								// Both passwords are URI-encoded before going into the query
								// string, while the login name is appended as stored.
								StringBuffer result=httpget.getArray("/api/updateloginpwd/?MemLoginID="+name+"&oldPwd="+Uri.encode(ed_pw.getText().toString())+"&newPwd="+Uri.encode(ed_pwnew.getText().toString()));					
								 try {
									JSONObject j=new JSONObject(result.toString());
									 Message msg = Message.obtain();
									 msg.obj=j.getString("return");
									 handler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
									Message msg = Message.obtain();
									msg.obj="";
									handler.sendMessage(msg);
								}
							}						
							}.start();
						}else{
							Toast.makeText(getApplicationContext(), "请填写6-18 位密码，由数字、字母组成", Toast.LENGTH_SHORT).show();
						}
						
					}else{
						Toast.makeText(getApplicationContext(), "两次输入的密码不一样", Toast.LENGTH_SHORT).show();
					}
					
				}else{
					Toast.makeText(getApplicationContext(), "旧密码输入有误", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			pBar.dismiss();
			// Only the exact string "200" counts as success.
			if(msg.obj.toString().equals("200")){
				SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();					
				// The new hash is stored under the same key onCreate reads, so the next visit
				// checks the old password against the new one.
				editor.putString("pwd", PwdUtils.hash(name, ed_pwnew.getText().toString()));
				editor.commit();
				Toast.makeText(getApplicationContext(), "修改登陆密码成功", Toast.LENGTH_SHORT).show();
			finish();
			}else{
				Toast.makeText(getApplicationContext(), "修改登陆密码失败", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
		
	};
}
