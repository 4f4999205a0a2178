/*
 * Shows two swipeable pages, a sale list and a buy list, under a two-tab header, and keeps the
 * header in step with the visible page. onCreate binds the views and fills the fragment list
 * before building the pager adapter from that list, so those calls must stay in that order. The
 * tab can change in two ways. A swipe is handled by the page-change listener. A tap on a header
 * sets the same colors and indicator itself and then moves the pager.
 */
package com.garrotro;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garrotro.fragment.BuyFragment;
import com.garrotro.fragment.SaleFragment;

import java.util.ArrayList;
import java.util.List;

public class MyPublishActivity extends FragmentActivity {

	public static final String Id_Flag = "id";

	private static final String TAG = "MyPublishActivity";

	private PullToRefreshListView mListView;
	/**
	 * Pages in pager order: index 0 is the sale fragment and index 1 the buy fragment. The header
	 * code relies on these two positions.
	 */
	private List<Fragment> list = new ArrayList<Fragment>();

	private ViewPager viewpager;
	private LinearLayout layout_sale, layout_buy;
	private TextView tv_sale, tv_buy;
	private ImageView img_sale, img_buy;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.mypublish);
		initView();
		getFragment();
		// Built after getFragment so that the list it receives already holds both pages.
		FruitActivity.FragmentAdpater adpater = new FruitActivity.FragmentAdpater(getSupportFragmentManager(), list);
		viewpager.setAdapter(adpater);
		viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The selected tab gets the highlight color #52b488 and the other gets #7e7e7e.
				// For example, position 1 turns the buy text highlighted and the sale text gray,
				// and shows only the buy indicator image.
				tv_sale.setTextColor(Color.parseColor(position == 0 ? "#52b488" : "#7e7e7e"));
				tv_buy.setTextColor(Color.parseColor(position == 1 ? "#52b488" : "#7e7e7e"));
				img_sale.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
				img_buy.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
			}
		});
		viewpager.setCurrentItem(0);

	}

	public void getFragment() {
		// Both fragments receive the application context, not the activity.
		Fragment fragment1 = new SaleFragment(context);
		list.add(fragment1);
		Fragment fragment2 = new BuyFragment(context);
		list.add(fragment2);
	}

	// 初始化页面
	private void initView() {

		tv_sale = (TextView) findViewById(R.id.id_tv_sale);
		tv_buy = (TextView) findViewById(R.id.id_tv_buy);
		img_sale = (ImageView) findViewById(R.id.id_img_sale);
		img_buy = (ImageView) findViewById(R.id.id_img_buy);
		layout_sale = (LinearLayout) findViewById(R.id.id_layout_sale);
		layout_buy = (LinearLayout) findViewById(R.id.id_layout_buy);
		viewpager = (ViewPager) findViewById(R.id.content_viewpager);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A header tap applies the listener's styling directly and then moves the pager, so the
		// listener may set the same values again when the page changes.
		layout_sale.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tv_sale.setTextColor(Color.parseColor("#52b488"));
				tv_buy.setTextColor(Color.parseColor("#7e7e7e"));

				img_buy.setVisibility(View.INVISIBLE);
				img_sale.setVisibility(View.VISIBLE);
				viewpager.setCurrentItem(0);
			}
		});

		layout_buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tv_buy.setTextColor(Color.parseColor("#52b488"));
				tv_sale.setTextColor(Color.parseColor("#7e7e7e"));

				img_sale.setVisibility(View.INVISIBLE);
				img_buy.setVisibility(View.VISIBLE);
				viewpager.setCurrentItem(1);
			}
		});


	}
}
