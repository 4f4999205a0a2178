/*
 * Collects marriage-partner search filters and opens MarriageSearchResult with them. onCreate
 * clears the shared Global filter ids, builds the fixed option lists, starts a background fetch of
 * the salary and education lists, and wires up the clicks. Each list-based filter opens a MyDialog
 * over its option list and the label it fills. Age and height use a two-wheel picker dialog that
 * writes a "min至max" range into a label. On search, sex, the chosen address code and the age and
 * height labels go into intent extras, while the list filters reach the result screen through
 * Global fields that it reads directly.
 */
package com.garrotro.marriage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.garrotro.DeliveryProvince;
import com.garrotro.R;
import com.garrotro.findjob.MyDialog;
import com.garrotro.util.Global;
import com.garrotro.util.HttpConn;
import com.garrotro.util.PickerView;
import com.garrotro.util.PickerView.onSelectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarriageSearch extends Activity implements OnClickListener {
	/**
	 * Option label arrays in which index 0 of each, 不限, means no restriction; setData turns them
	 * into id/name maps for the dialogs.
	 */
	public static String[] buyCar = { "不限", "未购车", "已购车" };
	public static String[] xingzuo = { "不限", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座",
			"处女座", "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座" };
	public static String[] hunshi = { "不限", "未婚", "已婚", "丧偶", "离异" };
	public static String[] shengyu = { "不限", "有子女", "没有子女" };
	public static String[] gongzuo = { "不限", "离职", "在职" };

	private PickerView min_pv, max_pv;
	/**
	 * Option lists handed to MyDialog, one per filter, where each entry maps "id" and "name"; the
	 * _yx and _xl lists are built only by the handler after the network fetch, and the rest are
	 * built by setData.
	 */
	LinkedList<HashMap<String, String>> mapList_xz;
	LinkedList<HashMap<String, String>> mapList_gc;
	LinkedList<HashMap<String, String>> mapList_hs;
	LinkedList<HashMap<String, String>> mapList_yx;
	LinkedList<HashMap<String, String>> mapList_xl;
	LinkedList<HashMap<String, String>> mapList_sy;
	/**
	 * Shared 不限 entry with id -1, placed first in both fetched lists; the same map instance sits
	 * in each list.
	 */
	private HashMap<String, String> map1 = new HashMap<String, String>();
	private JSONObject jsonObject;
	private JSONArray yuexin, xueli;
	private HttpConn http = new HttpConn();
	/**
	 * Last values picked in the range pickers; they persist between dialog openings and reach the
	 * age and height labels only when the sure button is pressed.
	 */
	private String min_age = "18";
	private String max_age = "29";
	private String min_hight = "150";
	private String max_hight = "179";
	/**
	 * 1 for the boy button and 0 for girl; it stays 0 if the group never changes.
	 */
	private int sex = 0;
	/**
	 * Holds 不限 until DeliveryProvince returns an address; search strips 不限, so making no choice
	 * sends an empty address code.
	 */
	private String addressCode = "不限";

	/**
	 * Created as a field on the main thread, so handleMessage runs on the UI thread after
	 * findShuXing's worker posts. A what of 1 means jsonObject has been parsed, and a what of 0
	 * changes nothing. A JSONException keeps whichever lists were built before it.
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
					for (int i = 0; i < yuexin.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", yuexin.getJSONObject(i).getString("id"));
						map.put("name", yuexin.getJSONObject(i).getString(
								"name"));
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
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marriage_search);
		// Clears the filter ids left in Global by an earlier search, so the result screen sees
		// only ids chosen on this visit.
		Global.xz_id = Global.gc_id = Global.xl_id = Global.hs_id = Global.sy_id = Global.st_id = null;
		// setData must run before any dialog opens; findShuXing returns at once and fills the
		// salary and education lists later.
		setData();
		findShuXing();
		initLayout();
	}

	private void setData() {
		mapList_xz = new LinkedList<HashMap<String, String>>();
		// The map built for i == -1 is never added; the first entry has no id
		for (int i = -1; i < xingzuo.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (i != 0)
				map.put("id", i + "");
			if (i > -1) {
				map.put("name", xingzuo[i]);
				mapList_xz.add(map);
			}
		}
		mapList_gc = new LinkedList<HashMap<String, String>>();
		// Ids start at -1 while names are read at i + 1, so 不限 gets id -1, 未购车 gets 0 and 已购车 gets
		// 1; the marital and children lists below use the same shift.
		for (int i = -1; i < buyCar.length - 1; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", i + "");
			map.put("name", buyCar[i + 1]);
			mapList_gc.add(map);
		}
		mapList_hs = new LinkedList<HashMap<String, String>>();
		for (int i = -1; i < hunshi.length - 1; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", i + "");
			map.put("name", hunshi[i + 1]);
			mapList_hs.add(map);
		}
		mapList_sy = new LinkedList<HashMap<String, String>>();
		for (int i = -1; i < shengyu.length - 1; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", i + "");
			map.put("name", shengyu[i + 1]);
			mapList_sy.add(map);
		}
	}

	private void initLayout() {
		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int id = group.getCheckedRadioButtonId();
				if (R.id.boy == id) {
					sex = 1;
				}
				if (R.id.girl == id) {
					sex = 0;
				}
			}
		});
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.choose_addres).setOnClickListener(this);
		findViewById(R.id.choose_age).setOnClickListener(this);
		findViewById(R.id.choose_height).setOnClickListener(this);
		findViewById(R.id.choose_xueli).setOnClickListener(this);
		findViewById(R.id.choose_yuexin).setOnClickListener(this);
		findViewById(R.id.choose_xingzuo).setOnClickListener(this);
		findViewById(R.id.is_buyCar).setOnClickListener(this);
		findViewById(R.id.is_marriage).setOnClickListener(this);
		findViewById(R.id.is_shengyu).setOnClickListener(this);
		findViewById(R.id.search).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Age and height come from the label text, not from the picker fields. A label such as
		// 20至25 splits on 至 into 20 and 25, and an untouched 不限 label sends empty bounds.
		case R.id.search:
			Intent it = new Intent(getApplicationContext(),
					MarriageSearchResult.class);
			it.putExtra("sex", sex + "");
			it.putExtra("addres", addressCode.replace("不限", ""));
			if ("不限".equals(((TextView) findViewById(R.id.age)).getText()
					.toString())) {
				it.putExtra("min_age", "");
				it.putExtra("max_age", "");
			} else {
				it.putExtra("min_age", ((TextView) findViewById(R.id.age))
						.getText().toString().split("至")[0]);
				it.putExtra("max_age", ((TextView) findViewById(R.id.age))
						.getText().toString().split("至")[1]);
			}
			if ("不限".equals(((TextView) findViewById(R.id.height)).getText()
					.toString())) {
				it.putExtra("min_hight", "");
				it.putExtra("max_hight", "");
			} else {
				it.putExtra("min_hight", ((TextView) findViewById(R.id.height))
						.getText().toString().split("至")[0]);
				it.putExtra("max_hight", ((TextView) findViewById(R.id.height))
						.getText().toString().split("至")[1]);
			}
			startActivity(it);
			break;
		case R.id.choose_age:
			show("age");
			break;
		case R.id.choose_height:
			show("height");
			break;
		// Each MyDialog gets the option list, the label it fills and a key string equal to the
		// Global field name that MarriageSearchResult reads for that filter; yuexin uses xz_id and
		// xingzuo uses st_id.
		case R.id.choose_xueli:
			MyDialog pd_xl = new MyDialog(MarriageSearch.this, R.style.dialog,
					mapList_xl, (TextView) findViewById(R.id.xueli), "xl_id");
			pd_xl.show();
			break;
		case R.id.choose_yuexin:
			MyDialog pd_yx = new MyDialog(MarriageSearch.this, R.style.dialog,
					mapList_yx, (TextView) findViewById(R.id.yuexin), "xz_id");
			pd_yx.show();
			break;
		case R.id.choose_addres:
			// Uses request code 0; onActivityResult reacts only to result code 1.
			Intent intent = new Intent(getApplicationContext(), DeliveryProvince.class);
            startActivityForResult(intent, 0);
			break;
		case R.id.is_marriage:
			MyDialog pd_hs = new MyDialog(MarriageSearch.this, R.style.dialog,
					mapList_hs, (TextView) findViewById(R.id.marriage), "hs_id");
			pd_hs.show();
			break;
		case R.id.choose_xingzuo:
			MyDialog pd_xz = new MyDialog(MarriageSearch.this, R.style.dialog,
					mapList_xz, (TextView) findViewById(R.id.xingzuo), "st_id");
			pd_xz.show();
			break;
		case R.id.is_buyCar:
			MyDialog pd_gc = new MyDialog(MarriageSearch.this, R.style.dialog,
					mapList_gc, (TextView) findViewById(R.id.buyCar), "gc_id");
			pd_gc.show();
			break;
		case R.id.is_shengyu:
			MyDialog pd_sy = new MyDialog(MarriageSearch.this, R.style.dialog,
					mapList_sy, (TextView) findViewById(R.id.shengyu), "sy_id");
			pd_sy.show();
			break;
		}
	}

	@SuppressLint("InflateParams")
	private void show(final String kind) {
		final Dialog dialog = new Dialog(MarriageSearch.this, R.style.dialog);
		View view = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.pickerview, null);
		min_pv = (PickerView) view.findViewById(R.id.minute_pv);
		max_pv = (PickerView) view.findViewById(R.id.second_pv);
		List<String> data = new ArrayList<String>();
		List<String> seconds = new ArrayList<String>();
		if ("age".equals(kind)) {
			((TextView) view.findViewById(R.id.title)).setText("年龄");
			for (int i = 18; i < 23; i++) {
				data.add(i + "");
			}
			for (int i = 23; i < 30; i++) {
				seconds.add(i < 10 ? "0" + i : i + "");
			}
			min_pv.setData(data);
			// Each selection overwrites the field at once, so cancel closes the dialog but keeps
			// the picked value for the next opening.
			min_pv.setOnSelectListener(new onSelectListener() {
				@Override
				public void onSelect(String text) {
					min_age = text;
				}
			});
			max_pv.setData(seconds);
			max_pv.setOnSelectListener(new onSelectListener() {
				@Override
				public void onSelect(String text) {
					max_age = text;
				}
			});
			dialog.setContentView(view);
			dialog.show();
			view.findViewById(R.id.sure).setOnClickListener(
					new OnClickListener() {
						// Writes the range in the 至 format that the search click splits.
						@Override
						public void onClick(View v) {
							((TextView) findViewById(R.id.age)).setText(min_age
									+ "至" + max_age);
							dialog.dismiss();
						}
					});
			view.findViewById(R.id.cancle).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			return;
		}
		((TextView) view.findViewById(R.id.title)).setText("身高");
		for (int i = 150; i < 160; i++) {
			data.add(i + "");
		}
		for (int i = 160; i < 180; i++) {
			seconds.add(i < 10 ? "0" + i : i + "");
		}
		min_pv.setData(data);
		min_pv.setOnSelectListener(new onSelectListener() {
			@Override
			public void onSelect(String text) {
				min_hight = text;
			}
		});
		max_pv.setData(seconds);
		max_pv.setOnSelectListener(new onSelectListener() {
			@Override
			public void onSelect(String text) {
				max_hight = text;
			}
		});
		dialog.setContentView(view);
		dialog.show();
		view.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.height)).setText(min_hight + "至"
						+ max_hight);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void findShuXing() {
		// Runs the request off the main thread and hands the outcome to handler; jsonObject is
		// assigned before sendMessage, so the handler sees it when what is 1.
		new Thread() {
			public void run() {
				Message message = Message.obtain();
				try {
					StringBuffer sb = http
							.getArray1("/api/mobile/job/jobCategory.ashx?showtype=0");
					// An empty JSON object in the response yields what 0, which the handler
					// ignores.
					if ("{}".equals(sb.toString()) || sb.toString() == null) {
						message.what = 0;
					} else {
						jsonObject = new JSONObject(sb.toString());
						message.what = 1;
					}
				} catch (JSONException e) {
					message.what = 0;
					e.printStackTrace();
				}
				handler.sendMessage(message);
			};
		}.start();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 carries the name shown in the label and the code kept for the search;
		// any other result, including a back press, leaves the previous address in place.
		switch (resultCode) {
		case 1:
			String address = data.getStringExtra("name");
			addressCode = data.getStringExtra("addressCode");
			((TextView) findViewById(R.id.addres)).setText(address);
			break;
		}
	}
}
