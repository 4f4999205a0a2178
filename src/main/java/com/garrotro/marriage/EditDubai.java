/*
 * A screen for editing the member's free-text memo. It prefills the text from the "text" intent
 * extra and shows a live character count. Save sends the text Uri-encoded as Memo with type
 * updatedubai on a worker thread, and the handler closes the screen when the reply is "ok".
 */
package com.garrotro.marriage;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.R;
import com.garrotro.util.HttpConn;

public class EditDubai extends Activity {

	private HttpConn http = new HttpConn();
	private EditText text;
	private String name, mess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_editmessage);
		name = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");
		// The memo passed by the opening screen; an empty value leaves the field as the layout
		// defines it.
		mess = getIntent().getStringExtra("text");
		initLayout();
	}

	/**
	 * Created on the main thread, so toasts and finish run there. Only the exact reply "ok" counts
	 * as success.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if ("ok".equals(msg.obj)) {
				Toast.makeText(getApplicationContext(), "修改成功",
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "修改失败",
						Toast.LENGTH_SHORT).show();
			}
		};
	};

	private void initLayout() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		text = (EditText) findViewById(R.id.text);
		if(!"".equals(mess)){
			text.setText(mess);
		}
		// Registered after the prefill, so the count label changes only on later edits.
		text.addTextChangedListener(mTextWatcher);
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(){
					public void run() {
						Message msg=Message.obtain();
						// The memo is Uri-encoded so spaces or '&' in it cannot break the query.
						// The other fields are sent empty, which the type updatedubai selects.
						StringBuffer result=http.getArray1(
								"/Api/Mobile/UpdateMenberInfo.ashx?photo=&name=&MonthlyIncome=&Address=&WorkingStatus=&Maritalstatus=&heigth=&Birthday=&MemLoginID="+name+"&PartnerAge=&PartnerHeight=&PartnerCity=&PartnerEducationalBackground=&PartnerMaritalstatus=&PartnerMonthlyIncome=&Memo="+Uri.encode(text.getText().toString())+"&type=updatedubai");
						msg.obj=result.toString();
						msg.what=1;
						handler.sendMessage(msg);
					};
				}.start();
			}
		});
	}

	// 内容监听
	TextWatcher mTextWatcher = new TextWatcher() {
		// Holds the latest text from onTextChanged, which the framework calls before
		// afterTextChanged, so it is set by the time the length is read.
		private CharSequence temp;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Shows the length of the whole text, for example "12" after typing twelve characters.
		public void afterTextChanged(Editable s) {
			((TextView) findViewById(R.id.length)).setText(temp.length() + "");
		}
	};
}
