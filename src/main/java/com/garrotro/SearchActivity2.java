/*
 * Reuses the in-shop search screen to search for shops instead: it changes the hint, sends the
 * query to the shop result list, and shows a button that switches to the product search screen.
 */
package com.garrotro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * 搜索店铺（商品搜索页的“店铺”按钮）：结果是店铺街 SearchResult2；“商品”按钮回到商品搜索
 */
public class SearchActivity2 extends ShopSearchActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base layout hides this button; only shop search shows it.
		findViewById(R.id.searchmain).setVisibility(View.VISIBLE);
		findViewById(R.id.searchmain).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SearchActivity.class));
				finish();
			}
		});
	}

	@Override
	protected String hint() {
		return "搜索店铺";
	}

	/**
	 * Replaces the parent's product search, so no shopid fragment is sent.
	 */
	@Override
	protected void search(String text) {
		Intent intent = new Intent(getApplicationContext(), SearchResult2.class);
		intent.putExtra("searchstr", text);
		startActivity(intent);
	}
}
