/*
 * Lists the member's favourite products through the shared JSON list screen, fetching up to 100
 * entries of the first page, and opens ProductDetails with the row's ProductGuid when a row is
 * tapped.
 */
package com.garrotro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏（商品），点一行进入商品详情
 */
public class CollectProduct extends JsonListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initList(R.layout.collect_list, R.id.collect_list, R.layout.collect_item2, new String[] { "Name", "ShopPrice" },
				new int[] { R.id.name, R.id.price });
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), ProductDetails.class);
				// Each row map holds every JSON field, so ProductGuid is there even though it is
				// not a shown column.
				intent.putExtra("guid", list.get(position).get("ProductGuid"));
				startActivity(intent);
			}
		});
		getData("/api/CollectList?MemLoginID=" + name + "&pageIndex=1&pageCount=100", "Data");
	}

	@Override
	protected void row(JSONObject o, HashMap<String, String> map) throws JSONException {
		// Overwrites the raw ShopPrice with a currency-prefixed copy, e.g. 12.5 is shown as ￥12.5.
		map.put("ShopPrice", "￥" + o.getString("ShopPrice"));
	}
}
