/*
 * Group-buy variant of the flash-sale detail screen: it looks up its row in the showtype 5 list,
 * prefers that row's groupprice over the product's ShopPrice, and fills the sold count and
 * activity name from intent extras after the parent has drawn the shared fields.
 */
package com.garrotro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import org.json.JSONException;

/**
 * 团购商品详情：团购价、已购人数、活动名；本单详情（ProductInfo2）；购买同抢购
 */
public class GroupProductDetails extends PanicProductDetails {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title)).setText("团购详情");
		findViewById(R.id.desc).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ProductInfo2.class);
				intent.putExtra("Introduce", getIntent().getStringExtra("Introduce"));
				startActivity(intent);
			}
		});
	}

	@Override
	protected String showtype() {
		return "5";
	}

	@Override
	protected String price() throws JSONException {
		// optString falls back to ShopPrice when the row has no groupprice, including when no row
		// matched and item is still empty.
		return item.optString("groupprice", product.getString("ShopPrice"));
	}

	@Override
	protected void show() throws JSONException {
		// The parent fills the shared fields first, and the lines below then overwrite the price
		// and textView3 with group-buy text.
		super.show();
		((TextView) findViewById(R.id.price)).setText("团购价：￥" + price());
		((TextView) findViewById(R.id.textView3)).setText(getIntent().getStringExtra("issell") + "人已购买");
		((TextView) findViewById(R.id.textView4)).setText(getIntent().getStringExtra("Aname"));
	}
}
