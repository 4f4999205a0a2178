/*
 * The inherited message list with isRead set to 1, whose toggle leads back to MarriageMessage.
 */
package com.garrotro.marriage;

import android.os.Bundle;
import android.widget.TextView;

import com.garrotro.R;

/**
 * 已读消息：未读消息的同一列表，IsRead=1；顶部按钮回到未读消息
 */
public class MarriageReaderMessage extends MarriageMessage {
	{
		// An instance initializer runs during construction, so these values are set before the
		// inherited onCreate runs.
		isRead = 1;
		other = MarriageMessage.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title)).setText("已读消息");
		((TextView) findViewById(R.id.is_read)).setText("未读消息");
	}
}
