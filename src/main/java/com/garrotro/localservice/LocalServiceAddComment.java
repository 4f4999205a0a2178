/*
 * Lets the user post a comment on one life-service entry, identified by the "guid" intent extra.
 * The comment is sent with the user name saved in default preferences. initLayout reads the extra
 * and the saved name and disables the input when the extra is missing or empty. Pressing ok runs
 * addComment, which shows a progress dialog and sends the request on a background thread. The
 * result goes through handler back to the main thread, which dismisses the dialog, reports the
 * outcome and closes the screen on success.
 */
package com.garrotro.localservice;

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

import com.garrotro.R;
import com.garrotro.util.HttpConn;

/**
 * <p>
 * 该Activity实现了生活服务的评论。
 * 
 */
public class LocalServiceAddComment extends Activity{
	EditText comment_et;
	private HttpConn httpget = new HttpConn();
	private Dialog pBar;
	/**
	 * All three are filled before the request is built: guid and username in initLayout, and
	 * commentStr in addComment just before the worker thread reads it.
	 */
	String guid,username,commentStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_service_add_comment);
		
		initLayout();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a progress dialog that may still be showing, so it does not outlive the
		// activity's window if the request has not returned yet.
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	void initLayout(){
		findViewById(R.id.back).setOnClickListener(mListener);
		findViewById(R.id.ok).setOnClickListener(mListener);
		comment_et = (EditText)findViewById(R.id.comment_et);//评论
		
		
		//获取guid
		guid = getIntent().getStringExtra("guid");
		// Either null or empty blocks commenting: the input cannot be typed into, and the ok
		// button repeats this toast instead of sending.
		if(guid==null||"".equals(guid)){
			Toast.makeText(getApplicationContext(), "获取不到guid,该本地服务无法评论", Toast.LENGTH_SHORT).show();
			comment_et.setEnabled(false);
			comment_et.setFocusable(false);
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no saved "name" the comment is sent with an empty CreateMerber value.
        username = sp.getString("name", "");
	}
	
    View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back:
					// 返回到主界面
					finish();
					break;
				case R.id.ok:
					if(guid==null||"".equals(guid)){
						Toast.makeText(getApplicationContext(), "获取不到guid,该本地服务无法评论", Toast.LENGTH_SHORT).show();
					}else{
						addComment();
					}
					
					break;
				case R.id.comment_et:
					if(comment_et.getText()!=null&&comment_et.getText().length()>0){
						comment_et.setText("");
					}
					break;
				default:
					break;
			}
		}
	};
	
	void addComment(){
		if(guid!=null){
			commentStr = comment_et.getText().toString();
			// toString on the editor text never returns null, so in practice only a zero-length
			// comment is rejected; a comment of spaces alone still passes.
			if(commentStr==null||"".equals(commentStr)){
				Toast.makeText(getApplicationContext(), "评论不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// Created fresh on every send and shown before the thread starts; handler is the only
			// place that dismisses it after the reply.
			pBar = new Dialog(this, R.style.dialog);
			pBar.setContentView(R.layout.progress);
			pBar.show();
			new Thread() {
				public void run() {// 提交评论，结果交给handler处理
					Message message = Message.obtain();
					// Each value is passed through Uri.encode so characters such as '&', spaces or
					// Chinese text in the name or comment cannot split or corrupt the query
					// string.
					StringBuffer result1 = httpget.getArray1("/Api/Mobile/AddServiceLifeComment.ashx?CreateMerber="+Uri.encode(username)+"&ServiceLifeGuid="+Uri.encode(guid)+"&Content="+Uri.encode(commentStr)+"&type=addservicelifecomment");
					
					message.what = 1;
					message.obj = result1.toString();
					handler.sendMessage(message);
				}
			}.start();
		}
	}
	/**
	 * Built on the main thread when the activity is constructed, so handleMessage runs there and
	 * may touch views and toasts the worker thread cannot.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			pBar.dismiss();
			
			switch (msg.what) {
				case 1:
					String resultStr = (String) msg.obj;
					// Only an exact body of "1" counts as success and closes the screen; any other
					// text, including surrounding whitespace, shows the failure toast and keeps
					// the typed comment.
					if("1".equals(resultStr)){
						Toast.makeText(getApplicationContext(), "评论成功!", Toast.LENGTH_SHORT).show();
						finish();
					}else{
						Toast.makeText(getApplicationContext(), "评论失败", Toast.LENGTH_SHORT).show();
					}
					break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

}
