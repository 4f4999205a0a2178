/*
 * Shows the member's delivery addresses through the shared JSON list screen and offers an add form
 * that posts a new address. The result defaults to 2 and is replaced by 1 plus the chosen address
 * only when the screen was opened for a result and a row is tapped. The region text and code come
 * back from DeliveryProvince through onActivityResult, and a successful save hides the form and
 * reloads the list.
 */
package com.garrotro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址：列表（默认地址在前）、新增；下单页面 forResult 打开时点一行即选中它（结果 1），否则结果 2（重新读默认地址）
 */
public class DeliveryAddress extends JsonListActivity {
	private EditText ename, emobile, eaddress;
	private TextView ecode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initList(R.layout.delivery_address, R.id.id_address_listview, R.layout.delivery_item, new String[] { "NAME",
				"Mobile", "Address", "moren" }, new int[] { R.id.address_mem, R.id.address_mobile, R.id.address_address,
				R.id.moren });
		// Set before any tap so that backing out still reports 2 to the caller.
		setResult(2);
		ename = (EditText) findViewById(R.id.ename);
		emobile = (EditText) findViewById(R.id.emobile);
		ecode = (TextView) findViewById(R.id.ecode);
		eaddress = (EditText) findViewById(R.id.eaddress);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getCallingActivity is non-null only when this screen was started with
				// startActivityForResult, so taps do nothing otherwise.
				if (getCallingActivity() != null) {
					HashMap<String, String> map = list.get(position);
					Intent data = new Intent();
					data.putExtra("name", map.get("NAME"));
					data.putExtra("mobile", map.get("Mobile"));
					data.putExtra("address", map.get("Address"));
					data.putExtra("addresscode", map.get("AddressCode"));
					setResult(1, data);
					finish();
				}
			}
		});
		findViewById(R.id.add).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.delivery_add).setVisibility(View.VISIBLE);
			}
		});
		// 省市区：DeliveryProvince 返回 name、addressCode
		findViewById(R.id.ecity).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), DeliveryProvince.class), 0);
			}
		});
		findViewById(R.id.save).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final String area = ((TextView) findViewById(R.id.ecity)).getText().toString();
				// Name and address must be non-blank after trimming and the mobile non-empty
				// before its format is checked with UserRegister.isMobileNO.
				if (ename.getText().toString().trim().equals("") || emobile.getText().toString().equals("")
						|| eaddress.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "请填写完整信息", Toast.LENGTH_SHORT).show();
				} else if (!UserRegister.isMobileNO(emobile.getText().toString())) {
					Toast.makeText(getApplicationContext(), "手机号码格式错误", Toast.LENGTH_SHORT).show();
				} else {
					new Thread() {
						public void run() {
							// The chosen region text is put in front of the street address, and
							// every value is URL-encoded before posting; what 2 sends the reply
							// through the base handler to reply() rather than the list refresh.
							StringBuffer result = httpget.postArray("/api/address/", "MemLoginID=" + Uri.encode(name) + "&NAME="
									+ Uri.encode(ename.getText().toString().trim()) + "&Mobile=" + Uri.encode(emobile.getText().toString())
									+ "&Address=" + Uri.encode(area + eaddress.getText().toString().trim()) + "&AddressCode="
									+ Uri.encode(ecode.getText().toString().trim()));
							Message msg = Message.obtain();
							msg.what = 2;
							try {
								// A reply that is not JSON or lacks "return" becomes an empty
								// string, which reply() reports as a failure.
								msg.obj = new JSONObject(result.toString()).getString("return");
							} catch (JSONException e) {
								msg.obj = "";
							}
							handler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
		getData("/api/address/" + name, "AddressList");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 1 from DeliveryProvince carries the name and addressCode extras.
		if (resultCode == 1) {
			((TextView) findViewById(R.id.ecity)).setText(data.getStringExtra("name"));
			ecode.setText(data.getStringExtra("addressCode"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void row(JSONObject o, HashMap<String, String> map) {
		// IsDefault of 1 shows the default label; a missing field reads as 0 through optInt and
		// leaves the label blank.
		map.put("moren", o.optInt("IsDefault") == 1 ? "默认" : "");
	}

	@Override
	protected void reply(Message msg) {
		// Only the string "200" counts as success.
		if ("200".equals(msg.obj)) {
			Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
			findViewById(R.id.delivery_add).setVisibility(View.GONE);
			getData("/api/address/" + name, "AddressList");
		} else {
			Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT).show();
		}
	}
}
