/*
 * Lists the member's messages from page one of the message API through the shared JSON list
 * screen, adding a read or unread label to each row.
 */
package com.garrotro;

import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的消息
 */
public class MyMessage extends JsonListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initList(R.layout.my_msg, R.id.listView, R.layout.mymsg_item, new String[] { "Title", "Content", "SendTime",
				"state" }, new int[] { R.id.Title, R.id.Content, R.id.SendTime, R.id.is_read });
		getData("/api/membermessage/list/1/" + name, "Data");
	}

	@Override
	protected void row(JSONObject o, HashMap<String, String> map) throws JSONException {
		// An IsRead of 1 shows read; any other value shows unread.
		map.put("state", o.getInt("IsRead") == 1 ? "已读" : "未读");
	}
}
