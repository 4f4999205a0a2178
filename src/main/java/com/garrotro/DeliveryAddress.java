package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.util.HttpConn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址：列表（默认地址在前）、新增；下单页面 forResult 打开时点一行即选中它（结果 1），返回则结果 2（重新读默认地址）
 */
public class DeliveryAddress extends Activity {
	private HttpConn httpget = new HttpConn();
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private ListView listView;
	private EditText ename, emobile, eaddress;
	private TextView ecode;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_address);
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		ename = (EditText) findViewById(R.id.ename);
		emobile = (EditText) findViewById(R.id.emobile);
		ecode = (TextView) findViewById(R.id.ecode);
		eaddress = (EditText) findViewById(R.id.eaddress);
		listView = (ListView) findViewById(R.id.id_address_listview);
		listView.setAdapter(new SimpleAdapter(this, list, R.layout.delivery_item, new String[] { "NAME", "Mobile",
				"Address", "moren" }, new int[] { R.id.address_mem, R.id.address_mobile, R.id.address_address, R.id.moren }));
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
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
				if (ename.getText().toString().trim().equals("") || emobile.getText().toString().equals("")
						|| eaddress.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "请填写完整信息", Toast.LENGTH_SHORT).show();
				} else if (!UserRegister.isMobileNO(emobile.getText().toString())) {
					Toast.makeText(getApplicationContext(), "手机号码格式错误", Toast.LENGTH_SHORT).show();
				} else {
					new Thread() {
						public void run() {
							StringBuffer result = httpget.postArray("/api/address/", "MemLoginID=" + name + "&NAME="
									+ ename.getText().toString().trim() + "&Mobile=" + emobile.getText().toString()
									+ "&Address=" + area + eaddress.getText().toString().trim() + "&AddressCode="
									+ ecode.getText().toString().trim());
							Message msg = Message.obtain();
							msg.what = 2;
							try {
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
		getData();
	}

	@Override
	public void onBackPressed() {
		setResult(2);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			((TextView) findViewById(R.id.ecity)).setText(data.getStringExtra("name"));
			ecode.setText(data.getStringExtra("addressCode"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void getData() {
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/address/" + name);
				List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				try {
					JSONArray data = new JSONObject(result.toString()).getJSONArray("AddressList");
					for (int i = 0; i < data.length(); i++) {
						JSONObject o = data.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("NAME", o.getString("NAME"));
						map.put("Mobile", o.getString("Mobile"));
						map.put("Address", o.getString("Address"));
						map.put("AddressCode", o.getString("AddressCode"));
						map.put("moren", o.optInt("IsDefault") == 1 ? "默认" : "");
						rows.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = rows;
				handler.sendMessage(msg);
			}
		}.start();
	}

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				list.clear();
				list.addAll((List<HashMap<String, String>>) msg.obj);
				((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
				findViewById(R.id.nocontent).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
			} else if ("200".equals(msg.obj)) {
				Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
				findViewById(R.id.delivery_add).setVisibility(View.GONE);
				getData();
			} else {
				Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
