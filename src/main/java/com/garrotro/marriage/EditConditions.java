/*
 * An activity form for the partner conditions of the logged-in member: an age range, a height
 * range, a city and three list choices (the two server-supplied lists and the local marital-status
 * list). On creation it builds the marital-status list locally and starts a background request;
 * the handler turns the JSON reply into the two server lists. Taps open number pickers, MyDialog
 * lists (each given the target TextView and an id key name), or a city activity. Saving sends the
 * visible texts and the Global ids in one query on a worker thread, and the same handler reports
 * the reply, closing the screen on "ok".
 */
package com.garrotro.marriage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.DeliveryProvince;
import com.garrotro.R;
import com.garrotro.findjob.MyDialog;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;
import com.garrotro.util.PickerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditConditions extends Activity implements View.OnClickListener {

	/**
	 * Written by the request thread and read by the handler only after a what-1 message, so the
	 * handler never sees it unset.
	 */
	private JSONObject jsonObject;
	private JSONArray yuexin, xueli;
	/**
	 * One shared "-1" entry that becomes the first item of both server lists.
	 */
	private HashMap<String, String> map1 = new HashMap<String, String>();
	private HttpConn http = new HttpConn();
	private String name;
	private PickerView min_pv, max_pv;
	/**
	 * Shown when "sure" is tapped before any pick. "18" and "150" are the first values of the min
	 * pickers, and "29" and "179" are the last values of the max pickers.
	 */
	private String min_age = "18", max_age = "29", min_hight = "150",
			max_hight = "179";
	/**
	 * The index becomes the id, so the third entry gets id "2".
	 */
	private String[] hunshi = { "未婚", "已婚", "离异", "丧偶" };
	/**
	 * The xl and yx lists stay null until the category reply has been parsed in the handler.
	 */
	LinkedList<HashMap<String, String>> mapList_xl, mapList_yx, mapList_hs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_conditions);
		Global.xl_id = Global.xz_id = "-1"; // the 不限 the form shows
		// "0" is the id of the first marital-status entry built by setData.
		Global.hs_id = "0";
		name = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");
		// The local list is ready at once; findShuXing only starts the request, and its lists
		// arrive later through the handler.
		setData();
		findShuXing();
		initLayout();
	}

	private void setData() {
		mapList_hs = new LinkedList<HashMap<String, String>>();
		for (int i = 0; i < hunshi.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", i + "");
			map.put("name", hunshi[i]);
			mapList_hs.add(map);
		}
	}

	/**
	 * Runs the request off the main thread and posts what 1 once the reply has parsed into
	 * jsonObject. It posts what 0 for a "{}" reply or a parse error, and the handler has no case
	 * for 0.
	 */
	private void findShuXing() {
		new Thread() {
			public void run() {
				Message message = Message.obtain();
				try {
					StringBuffer result = http
							.getArray1("/api/mobile/job/jobCategory.ashx?showtype=0");
					if (!"{}".equals(result.toString())
							&& result.toString() != null) {
						jsonObject = new JSONObject(result.toString());
						message.what = 1;
					} else {
						message.what = 0;
					}
				} catch (JSONException e) {
					message.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Created as a field on the main thread, so both cases update views there: case 1 builds the
	 * option lists and case 2 reports the save.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					yuexin = jsonObject.getJSONArray("job_xz");
					xueli = jsonObject.getJSONArray("job_xl");
					map1.put("id", "-1");
					map1.put("name", "不限");
					mapList_yx = new LinkedList<HashMap<String, String>>();
					mapList_yx.add(map1);
					// Each entry copies only id and name. A missing key throws and stops the rest
					// of the parse, so a failure in this loop also leaves the xueli list unbuilt.
					for (int i = 0; i < yuexin.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", yuexin.getJSONObject(i).getString("id"));
						map.put("name", yuexin.getJSONObject(i)
								.getString("name"));
						mapList_yx.add(map);
					}

					mapList_xl = new LinkedList<HashMap<String, String>>();
					mapList_xl.add(map1);
					for (int i = 0; i < xueli.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", xueli.getJSONObject(i).getString("id"));
						map.put("name", xueli.getJSONObject(i).getString("name"));
						mapList_xl.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				if ("ok".equals(msg.obj)) {
					Toast.makeText(getApplicationContext(), "保存成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "保存失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

	private void initLayout() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.choose_city).setOnClickListener(this);
		findViewById(R.id.choose_age).setOnClickListener(this);
		findViewById(R.id.choose_height).setOnClickListener(this);
		findViewById(R.id.choose_xueli).setOnClickListener(this);
		findViewById(R.id.choose_yuexin).setOnClickListener(this);
		findViewById(R.id.choose_marriage).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			commit();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.choose_age:
			show("age");
			break;
		case R.id.choose_height:
			show("height");
			break;
		case R.id.choose_xueli:
			// The key names "xl_id", "xz_id" and "hs_id" match the Global fields that commit
			// sends.
			MyDialog pd_xl = new MyDialog(this, R.style.dialog, mapList_xl,
					(TextView) findViewById(R.id.xueli), "xl_id");
			pd_xl.show();
			break;
		case R.id.choose_yuexin:
			MyDialog pd_yx = new MyDialog(this, R.style.dialog, mapList_yx,
					(TextView) findViewById(R.id.yuexin), "xz_id");
			pd_yx.show();
			break;
		case R.id.choose_city:
			Intent intent = new Intent(getApplicationContext(),
					DeliveryProvince.class);
			// The reply is matched in onActivityResult by result code, not by this request code 0.
			startActivityForResult(intent, 0);
			break;
		case R.id.choose_marriage:
			MyDialog pd_hs = new MyDialog(this, R.style.dialog, mapList_hs,
					(TextView) findViewById(R.id.marriage), "hs_id");
			pd_hs.show();
			break;
		}
	}

	/**
	 * Age and height are sent as the "min至max" text the pickers wrote, city as the displayed name,
	 * and the three list choices as ids. These texts are appended without encoding.
	 */
	private void commit() {
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				StringBuffer result = http
						.getArray1("/Api/Mobile/UpdateMenberInfo.ashx?photo=&name=&MonthlyIncome=&Address=&WorkingStatus=&Maritalstatus=&heigth=&EducationalBackground=&Birthday=&MemLoginID="
								+ name
								+ "&PartnerAge="
								+ ((TextView) findViewById(R.id.age))
										.getText().toString()
								+ "&PartnerHeight="
								+ ((TextView) findViewById(R.id.height))
										.getText().toString()
								+ "&PartnerCity="
								+ ((TextView) findViewById(R.id.city))
										.getText().toString()
								+ "&PartnerEducationalBackground="
								+ Global.xl_id
								+ "&PartnerMaritalstatus="
								+ Global.hs_id
								+ "&PartnerMonthlyIncome="
								+ Global.xz_id
								+ "&Memo=&type=updatezheou");
				// Case 2 in the handler treats only the exact reply "ok" as success.
				msg.obj = result.toString();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}.start();
	}

	@SuppressLint("InflateParams")
	private void show(String type) {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View view = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.pickerview, null);
		min_pv = (PickerView) view.findViewById(R.id.minute_pv);
		max_pv = (PickerView) view.findViewById(R.id.second_pv);
		List<String> data = new ArrayList<String>();
		List<String> seconds = new ArrayList<String>();
		if ("age".equals(type)) {
			((TextView) view.findViewById(R.id.title)).setText("年龄");
			for (int i = 18; i < 23; i++) {
				data.add(i + "");
			}
			for (int i = 23; i < 30; i++) {
				seconds.add(i < 10 ? "0" + i : i + "");
			}
			min_pv.setData(data);
			// Picks go into fields, so a later opening with no new pick reuses the previous
			// values.
			min_pv.setOnSelectListener(new PickerView.onSelectListener() {

				public void onSelect(String text) {
					min_age = text;
				}
			});
			max_pv.setData(seconds);
			max_pv.setOnSelectListener(new PickerView.onSelectListener() {

				public void onSelect(String text) {
					max_age = text;
				}
			});
			dialog.setContentView(view);
			dialog.show();
			view.findViewById(R.id.sure).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							((TextView) findViewById(R.id.age)).setText(min_age
									+ "至" + max_age);
							// Only "sure" writes the label, for example "20至25"; "cancle" leaves
							// it unchanged but keeps any picks already stored.
							dialog.dismiss();
						}
					});
			view.findViewById(R.id.cancle).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		} else {
			((TextView) view.findViewById(R.id.title)).setText("身高");
			for (int i = 150; i < 160; i++) {
				data.add(i + "");
			}
			for (int i = 160; i < 180; i++) {
				seconds.add(i < 10 ? "0" + i : i + "");
			}
			min_pv.setData(data);
			min_pv.setOnSelectListener(new PickerView.onSelectListener() {

				public void onSelect(String text) {
					min_hight = text;
				}
			});
			max_pv.setData(seconds);
			max_pv.setOnSelectListener(new PickerView.onSelectListener() {

				public void onSelect(String text) {
					max_hight = text;
				}
			});
			dialog.setContentView(view);
			dialog.show();
			view.findViewById(R.id.sure).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							((TextView) findViewById(R.id.height))
									.setText(min_hight + "至" + max_hight);
							dialog.dismiss();
						}
					});
			view.findViewById(R.id.cancle).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}

	}

	/**
	 * Handles only result code 1, which carries the chosen place under "name" for the city label.
	 * Any other result leaves the label unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 1:
			String address = data.getStringExtra("name");
			String code = data.getStringExtra("addressCode");
			((TextView) findViewById(R.id.city)).setText(address);
			break;
		}
	}
}
