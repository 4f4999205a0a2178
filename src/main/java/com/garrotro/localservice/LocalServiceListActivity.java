/*
 * Lists one service category, picked by the "category_code" intent extra, with two tabs (category
 * and area) whose popups narrow the search, plus pull-to-refresh paging. onCreate builds the views
 * through initLayout, which also starts the first load. The refresh callbacks load later pages
 * through getInfo. The first getInfo call creates the adapter and attaches it to the list, and
 * each later call reuses that adapter and asks it for another page. The tab click handler records
 * the selected tab in flag, slides the red underline between the two screen halves, and creates
 * each popup only once.
 */
package com.garrotro.localservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotro.R;
import com.garrotro.util.Global;
import com.garrotro.util.NoScrollListView;
import com.garrotro.util.PullToRefreshView;

@SuppressLint("NewApi")
public class LocalServiceListActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	LinearLayout back;
	TextView title;
	LinearLayout category_ll;
	LinearLayout area_ll;
	TextView category_tv;
	TextView area_tv;
	ImageView category_trigon;
	ImageView area_trigon;
	ImageView red_line;
	/**
	 * Each popup is built on the first tap of its tab and then reused; the category popup is built
	 * with "1" and the area popup with "2".
	 */
	LocalPopupWindow category_lw;
	LocalPopupWindow area_lw;
	// 1 = category tab selected, 2 = area tab selected
	int flag = 1;
	NoScrollListView listview;
	LocalServiceAdapter mAdapter;
	TextView nocontent;
	private PullToRefreshView mPullToRefreshView;
	String category_code = "";
	String area_code = "";
	String category_child_code = "";
	String area_child_code = "";
	/**
	 * Page to request next; a footer pull increments it and a header pull resets it to 1.
	 */
	int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_service_list);
		initLayout();
	}

	void initLayout() {
		back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(mListener);
		nocontent = (TextView) findViewById(R.id.nocontent);

		category_ll = (LinearLayout) findViewById(R.id.category_ll);
		category_ll.setOnClickListener(mListener);
		area_ll = (LinearLayout) findViewById(R.id.area_ll);
		area_ll.setOnClickListener(mListener);

		category_tv = (TextView) findViewById(R.id.category_tv);
		category_tv.setTextColor(getResources().getColor(R.color.lightred2));
		area_tv = (TextView) findViewById(R.id.area_tv);

		category_trigon = (ImageView) findViewById(R.id.category_trigon);
		category_trigon.setBackgroundResource(R.drawable.qh_trigon_on);
		area_trigon = (ImageView) findViewById(R.id.area_trigon);

		red_line = (ImageView) findViewById(R.id.red_line);
		ViewGroup.LayoutParams params = red_line.getLayoutParams();
		// The underline spans half the screen so it covers exactly one of the two tabs; with
		// SCREEN_WIDTH 1080 it is 540 px wide.
		params.width = (int) (Global.SCREEN_WIDTH * 0.5);
		red_line.setLayoutParams(params);

		category_code = getIntent().getStringExtra("category_code");
		// The popups narrow these child codes; lists and refreshes always use them.
		category_child_code = category_code;

		// With no code extra, the empty-state text shows and the refresh view is hidden, and
		// listview and mPullToRefreshView stay unassigned, so getInfo and the refresh callbacks
		// must not run in that state.
		if (category_code != null) {
			nocontent.setVisibility(View.GONE);
			title = (TextView) findViewById(R.id.title);
			// Codes other than "001" to "004" leave the title and tab text as the layout defines
			// them, but the list still loads for that code.
			switch (category_code) {
			case "001":
				title.setText("旅游酒店");
				category_tv.setText("旅游酒店");
				break;
			case "002":
				title.setText("餐饮美食");
				category_tv.setText("餐饮美食");
				break;
			case "003":
				title.setText("家政服务");
				category_tv.setText("家政服务");
				break;
			case "004":
				title.setText("婚庆服务");
				category_tv.setText("婚庆服务");
				break;
			default:
				break;
			}
			mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
			mPullToRefreshView.setOnHeaderRefreshListener(this);
			mPullToRefreshView.setOnFooterRefreshListener(this);
			listview = (NoScrollListView) findViewById(R.id.listview);

			// The first load uses area_code as initialised, the empty string.
			getInfo(category_code, area_code, pageIndex);
		} else {
			nocontent.setVisibility(View.VISIBLE);
			findViewById(R.id.main_pull_refresh_view)
					.setVisibility(View.GONE);
		}

	}

	/**
	 * On the first call this builds the adapter with the codes and -1, without pageIndex, and
	 * binds it to listview. Each later call keeps the same adapter and has getConn fetch the given
	 * page for the given codes.
	 */
	void getInfo(String category_code, String area_code, int pageIndex) {
		if (mAdapter == null) {
			mAdapter = new LocalServiceAdapter(LocalServiceListActivity.this,
					category_code, -1, area_code);
			listview.setAdapter(mAdapter);
		} else {
			mAdapter.getConn(category_code, area_code, pageIndex);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pageIndex++;
		getInfo(category_child_code, area_child_code, pageIndex);
		// The spinner closes on a fixed 1000 ms timer rather than on a signal from the adapter.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A header pull restarts at page 1 with the current child codes.
		pageIndex = 1;
		getInfo(category_child_code, area_child_code, pageIndex);
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			TranslateAnimation animation;
			switch (arg0.getId()) {
			case R.id.back:
				LocalServiceListActivity.this.finish();
				break;
			case R.id.category_ll:
				// The flag check stops a repeat tap on the already selected tab from replaying the
				// slide, but the popup still opens.
				if (flag == 2) {
					category_tv.setTextColor(getResources().getColor(
							R.color.lightred2));
					area_tv.setTextColor(getResources().getColor(
							R.color.color_text_mid));
					// Slides the underline from x = 0.5 × SCREEN_WIDTH back to 0 over 400 ms.
					// setFillAfter keeps the end position, because a TranslateAnimation moves only
					// the drawing, not the layout.
					animation = new TranslateAnimation((int) (Global.SCREEN_WIDTH * 0.5), 0, 0, 0);
					animation.setInterpolator(new LinearInterpolator());
					animation.setDuration(400);
					animation.setFillAfter(true);
					red_line.startAnimation(animation);
					category_trigon
							.setBackgroundResource(R.drawable.qh_trigon_on);
					area_trigon
							.setBackgroundResource(R.drawable.qh_trigon_om);
					flag = 1;
				}
				if (category_lw == null) {
					category_lw = new LocalPopupWindow(
							LocalServiceListActivity.this, red_line, "1");
				}
				category_lw.show();
				break;
			case R.id.area_ll:
				if (flag == 1) {
					area_tv.setTextColor(getResources().getColor(
							R.color.lightred2));
					category_tv.setTextColor(getResources().getColor(
							R.color.color_text_mid));
					// Mirrors the category slide, moving from 0 to half the screen width so the
					// underline rests under the area tab.
					animation = new TranslateAnimation(0, (int) (Global.SCREEN_WIDTH * 0.5), 0, 0);
					animation.setInterpolator(new LinearInterpolator());
					animation.setDuration(400);
					animation.setFillAfter(true);
					red_line.startAnimation(animation);
					area_trigon
							.setBackgroundResource(R.drawable.qh_trigon_on);
					category_trigon
							.setBackgroundResource(R.drawable.qh_trigon_om);
					flag = 2;
				}
				// Created once; later taps call show() on the same window.
				if (area_lw == null) {
					area_lw = new LocalPopupWindow(
							LocalServiceListActivity.this, red_line, "2");
				}
				area_lw.show();
				break;
			default:
				break;
			}
		}
	};
}
