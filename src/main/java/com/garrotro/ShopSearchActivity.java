/*
 * Search box for products within one shop. Pressing the search area, the keyboard's search action
 * or Enter trims the text and calls search(). Subclasses change the target by overriding hint()
 * and search().
 */
package com.garrotro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 店内搜索：shopid 是现成的查询片段（"&shopid=…"），结果交给商品搜索结果
 */
public class ShopSearchActivity extends Activity {
	protected EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_search);
		input = (EditText) findViewById(R.id.input);
		// Read from the overridable hint(), so subclasses get their own placeholder.
		input.setHint(hint());
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.ll_search).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				search(input.getText().toString().trim());
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard search action may arrive with a null event, so the Enter-key check
				// runs only when an event exists.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					search(input.getText().toString().trim());
					// Returning true consumes the action, so the keyboard does not handle it as
					// well.
					return true;
				}
				return false;
			}
		});
	}

	protected String hint() {
		return "搜索店内商品";
	}

	protected void search(String text) {
		Intent intent = new Intent(getApplicationContext(), SearchResult.class);
		intent.putExtra("type", "search");
		// Passes the caller's "&shopid=…" fragment through unchanged; SearchResult treats a
		// missing one as a site-wide search.
		intent.putExtra("shopid", getIntent().getStringExtra("shopid"));
		intent.putExtra("searchstr", text);
		intent.putExtra("mess", "shop");
		startActivity(intent);
	}
}
