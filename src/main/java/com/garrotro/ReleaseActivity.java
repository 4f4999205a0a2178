/*
 * Form for publishing a farm market listing, either a sale offer or a buy request. Category and
 * validity come from a child screen and a date dialog, and each stores a value in a field that
 * release() later checks. release() checks the required fields in order and then posts the form on
 * a worker thread. The reply's state goes to the handler, which closes the form on success.
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotro.fragment.StartDatePickFragment;
import com.garrotro.util.HttpConn;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publish form of the farm market: sale offer or buy request, category (ReleaseCategoryActivity),
 * title, price, phone, address, validity (StartDatePickFragment) and description. The listing then
 * shows in My publications.
 */
public class ReleaseActivity extends Activity implements View.OnClickListener,
		StartDatePickFragment.StartDateSelectListener {

	/**
	 * Request code used to match the category screen's result in onActivityResult.
	 */
	private static final int CATEGORY_REQUEST = 1;
	private HttpConn conn = new HttpConn();
	private TextView tv_category, tv_validtime;
	private EditText et_title, et_price, et_tel, et_address, et_content;
	/**
	 * An empty string means not chosen yet, and release() refuses to send in that case.
	 */
	private String categoryCode = "", validTime = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_information);
		tv_category = (TextView) findViewById(R.id.id_tv_category);
		tv_validtime = (TextView) findViewById(R.id.id_tv_validtime);
		et_title = (EditText) findViewById(R.id.id_et_title);
		et_price = (EditText) findViewById(R.id.id_et_price);
		et_tel = (EditText) findViewById(R.id.id_et_tel);
		et_address = (EditText) findViewById(R.id.id_et_address);
		et_content = (EditText) findViewById(R.id.id_et_content);
		findViewById(R.id.back).setOnClickListener(this);
		tv_category.setOnClickListener(this);
		tv_validtime.setOnClickListener(this);
		findViewById(R.id.id_btn_release).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.id_tv_category:
			// The chosen category comes back through onActivityResult.
			startActivityForResult(new Intent(this, ReleaseCategoryActivity.class), CATEGORY_REQUEST);
			break;
		case R.id.id_tv_validtime:
			// The dialog reports back through StartDateSelectComplete, which this activity
			// implements.
			new StartDatePickFragment().show(getFragmentManager(), "validtime");
			break;
		case R.id.id_btn_release:
			release();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 100 with this request code carries a category; any other result leaves
		// the previous choice in place.
		if (requestCode == CATEGORY_REQUEST && resultCode == 100) {
			categoryCode = data.getStringExtra(ReleaseCategoryActivity.CATEGORY_CODE);
			tv_category.setText(data.getStringExtra(ReleaseCategoryActivity.CATEGORY_NAME));
		}
	}

	@Override
	public void StartDateSelectComplete(String year, String month) {
		// Stored as the first day of the chosen month in year/month/1 form, while the label shows
		// year年month月.
		validTime = year + "/" + month + "/1";
		tv_validtime.setText(year + "年" + month + "月");
	}

	/**
	 * Checks category, title, phone and validity in that order and shows a toast only for the
	 * first one missing; price, address and content may be left empty.
	 */
	private void release() {
		final String title = et_title.getText().toString().trim();
		final String tel = et_tel.getText().toString().trim();
		if (TextUtils.isEmpty(categoryCode)) {
			Toast.makeText(this, "请选择分类", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(title)) {
			Toast.makeText(this, "请输入标题", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(tel)) {
			Toast.makeText(this, "请输入联系电话", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(validTime)) {
			Toast.makeText(this, "请选择有效时间", Toast.LENGTH_SHORT).show();
		} else {
			// TradeType is 1 when the buy radio button is checked and 0 otherwise; every value
			// goes through enc so that characters such as & or Chinese text keep the form intact.
			final String body = "type=add&MemberID=" + enc(PreferenceManager.getDefaultSharedPreferences(this).getString("name", ""))
					+ "&TradeType=" + (((RadioButton) findViewById(R.id.rb_buy)).isChecked() ? 1 : 0)
					+ "&CategoryCode=" + enc(categoryCode) + "&Title=" + enc(title)
					+ "&Price=" + enc(et_price.getText().toString().trim()) + "&Tel=" + enc(tel)
					+ "&Address=" + enc(et_address.getText().toString().trim()) + "&ValidTime=" + enc(validTime)
					+ "&Content=" + enc(et_content.getText().toString().trim());
			new Thread() {
				public void run() {
					StringBuffer result = conn.postArray1("/Api/Mobile/Agriculture/AddAgriculture.ashx", body);
					Message msg = Message.obtain();
					try {
						// If parsing fails, msg.obj stays null and the handler shows the failure
						// toast.
						msg.obj = new JSONObject(result.toString()).optString("state");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Falls back to the raw string if encoding throws.
	 */
	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Only the state "ok" counts as success and closes the form; any other value or null shows the
	 * failure toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if ("ok".equals(msg.obj)) {
				Toast.makeText(ReleaseActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(ReleaseActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
