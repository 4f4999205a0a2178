/*
 * Flash-sale list built on the brand list screen: the instance initializer swaps in its own
 * layouts before the parent's onCreate uses them, and path, bind and open replace the request, the
 * row rendering and the tap action.
 */
package com.garrotro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * 限时抢购列表：type 1 百货、2 家居、3 建材、4 电器（各分区首页传入），点一行进入抢购详情
 */
public class PanicResult extends PinPaiListActivity {
	{
		// The initializer runs after the parent's field defaults are assigned, so these values
		// replace them before onCreate.
		layout = R.layout.panic_list;
		item = R.layout.panicresult_item;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title)).setText("限时抢购");
	}

	/** 分区的 shoptype：百货 1、电器 2、家居 3、建材 4 */
	@Override
	protected String path() {
		// type is a 1-based index into "1342"; e.g. type "2" picks index 1, giving shoptype 3.
		return "/api/mobile/showproduct.ashx?showtype=4&shoptype="
				+ "1342".charAt(Integer.parseInt(getIntent().getStringExtra("type")) - 1) + "&showcount=50";
	}

	@Override
	protected void bind(View row, JSONObject o) {
		((TextView) row.findViewById(R.id.name)).setText(o.optString("name"));
		((TextView) row.findViewById(R.id.price)).setText("￥" + o.optString("shopprice"));
		((TextView) row.findViewById(R.id.textView3)).setText("剩余" + o.optString("repertorycount") + "件");
		String end = GridViewAdapter.getTime(o.optString("endtime"));
		// A recycled row's clock is reset to the new item's end time.
		if (end != null) {
			((CustomDigitalClock) row.findViewById(R.id.qianggou_time)).setEndTime(Long.parseLong(end) * 1000);
		}
		String img = o.optString("originalimage");
		ImageLoader.getInstance().displayImage(img.startsWith("http") ? img : "http://www.shop.example" + img,
				(ImageView) row.findViewById(R.id.img));
	}

	@Override
	protected void open(JSONObject o) {
		Intent it = new Intent(getApplicationContext(), PanicProductDetails.class);
		it.putExtra("guid", o.optString("guid"));
		it.putExtra("num", o.optString("repertorycount"));
		startActivity(it);
	}
}
