/*
 * Flash-sale variant of the product detail screen: besides the product record it loads the
 * showtype list, keeps the row whose guid matches, and uses that row for the price and end time.
 * Subclasses change the list through showtype() and the price through price().
 */
package com.garrotro;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抢购商品详情：名称、价格、剩余件数、倒计时；立即抢购同商品详情（先加入购物车，再确认订单）
 */
public class PanicProductDetails extends ProductDetails {
	/** 抢购/团购列表中的这一行 */
	protected JSONObject item = new JSONObject();

	@Override
	protected void setContent() {
		setContentView(R.layout.grouproduct_details);
		((TextView) findViewById(R.id.title)).setText("抢购详情");
	}

	/** 列表种类：4 抢购 */
	protected String showtype() {
		return "4";
	}

	@Override
	protected void fetchMore() throws JSONException {
		JSONArray list = new JSONArray(httpget.getArray1("/api/mobile/showproduct.ashx?showtype=" + showtype()
				+ "&showcount=500").toString());
		for (int i = 0; i < list.length(); i++) {
			// If no row matches, item stays an empty object; if several match, the last one is
			// kept.
			if (guid.equals(list.getJSONObject(i).optString("guid"))) {
				item = list.getJSONObject(i);
			}
		}
	}

	@Override
	protected void show() throws JSONException {
		((TextView) findViewById(R.id.name)).setText(product.getString("Name"));
		((TextView) findViewById(R.id.price)).setText("抢购价：￥" + price());
		((TextView) findViewById(R.id.textView3)).setText("剩余" + getIntent().getStringExtra("num") + "件");
		CustomDigitalClock clock = (CustomDigitalClock) findViewById(R.id.qianggou_time);
		// When getTime returns null the clock is hidden; otherwise its value is multiplied by 1000
		// before it is given to the clock.
		String end = GridViewAdapter.getTime(item.optString("endtime"));
		if (end != null) {
			clock.setEndTime(Long.parseLong(end) * 1000);
		} else {
			clock.setVisibility(View.GONE);
		}
	}
}
