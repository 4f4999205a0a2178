/*
 * Two-level region picker sharing one list: FatherID 0 loads provinces, and a tapped province's id
 * loads its cities. provinceId holds the selection, with null meaning the province list is shown.
 * Each load shows a progress dialog and fetches on a thread into jsonArray, and the handler
 * rebuilds mapList and the adapter from it; tapping a city returns result 1 with the joined name
 * and the city id.
 */
package com.garrotro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotro.util.HttpConn;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择地区：先选省，再选市；返回 resultCode 1，附 name（省 市）和 addressCode（地区编号）
 */
public class DeliveryProvince extends Activity {
	private HttpConn httpget = new HttpConn();
	private Dialog pBar;
	private JSONArray jsonArray;
	private ListView listview;
	private TextView title;
	private ArrayList<HashMap<String, String>> mapList = new ArrayList<HashMap<String, String>>();
	// 已选的省，为空时显示省列表
	private String provinceName, provinceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
		title = (TextView) findViewById(R.id.city);
		listview = (ListView) findViewById(R.id.region_list);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> map = mapList.get(position);
				// The first tap stores the province and loads its children; the second tap
				// finishes with the city.
				if (provinceId == null) {
					provinceId = map.get("id");
					provinceName = map.get("name");
					getArea(provinceId);
				} else {
					// The launching intent is reused as the result, e.g. province A and city B
					// give the name "A B".
					getIntent().putExtra("name", provinceName + " " + map.get("name"));
					getIntent().putExtra("addressCode", map.get("id"));
					setResult(1, getIntent());
					finish();
				}
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 在市列表时回到省列表
				if (provinceId != null) {
					// Clearing provinceId before reloading makes the handler title the list as
					// provinces again.
					provinceId = null;
					getArea("0");
				} else {
					finish();
				}
			}
		});
		getArea("0");
	}

	@Override
	protected void onDestroy() {
		if (pBar != null) {
			pBar.dismiss();
		}
		super.onDestroy();
	}

	private void getArea(final String fatherId) {
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				StringBuffer result = httpget.getArray1("/Api/Mobile/GetArea.ashx?FatherID=" + fatherId
						+ "&PageIndex=1&PageSize=100&type=getarealist");
				try {
					// jsonArray is written on the worker thread and read only after the message
					// reaches the handler.
					jsonArray = new JSONObject(result.toString()).getJSONArray("GetAreaList");
					msg.what = 1;
				} catch (JSONException e) {
					msg.what = 0;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			pBar.dismiss();
			if (msg.what == 0) {
				// On a failed load the selection is reset and the no-content view is shown, while
				// the previous rows stay in the list.
				provinceId = null;
				findViewById(R.id.nocontent).setVisibility(View.VISIBLE);
				return;
			}
			mapList.clear();
			ArrayList<String> names = new ArrayList<String>();
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", jsonArray.getJSONObject(i).getString("id"));
					map.put("name", jsonArray.getJSONObject(i).getString("name"));
					mapList.add(map);
					names.add(map.get("name"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// If parsing stops partway, the rows read before the error are still shown.
			findViewById(R.id.nocontent).setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
			title.setText(provinceId == null ? "选择省份" : provinceName);
			listview.setAdapter(new ArrayAdapter<String>(DeliveryProvince.this, R.layout.city_item, names));
		}
	};
}
