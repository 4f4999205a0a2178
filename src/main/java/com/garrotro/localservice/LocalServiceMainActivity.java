/*
 * Shows the local-service home screen: four category sections (food "002", travel "001",
 * housekeeping "003", wedding "004"), each with a grid fed by its own LocalServiceAdapter, and
 * links into the list screen. onCreate sets up views and listeners, then getInfo builds the four
 * adapters. Pull-to-refresh calls getInfo again, which then asks each existing adapter for a page
 * through getConn. Tapping a section or its "more" row calls jump, which starts
 * LocalServiceListActivity with that section's code, the only extra that screen reads.
 */
package com.garrotro.localservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrotro.R;
import com.garrotro.util.NoScrollGridView;
import com.garrotro.util.PullToRefreshView;

@SuppressLint("NewApi")
public class LocalServiceMainActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	LinearLayout back;
	LinearLayout food;
	LinearLayout travel;
	LinearLayout housekeeping;
	LinearLayout wedding;
	RelativeLayout foodmore;
	RelativeLayout travelmore;
	RelativeLayout housekeepingmore;
	RelativeLayout weddingmore;
	NoScrollGridView foodGridView;
	NoScrollGridView travelGridView;
	NoScrollGridView housekeepingGridView;
	NoScrollGridView weddingGridView;
	private PullToRefreshView mPullToRefreshView;
	LocalServiceAdapter foodAdapter;
	LocalServiceAdapter travelAdapter;
	LocalServiceAdapter housekeepingAdapter;
	LocalServiceAdapter weddingAdapter;
	LinearLayout ll;
	/**
	 * One page counter is shared by all four grids, so a footer pull advances every section
	 * together.
	 */
	int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_main);
		initLaylout();
		getInfo(pageIndex);
	}

	void initLaylout() {
		// The outer container takes focus first, so the screen opens with focus on it rather than
		// on a grid inside it.
		ll = (LinearLayout) findViewById(R.id.ll);
		ll.setFocusable(true);
		ll.setFocusableInTouchMode(true);
		ll.requestFocus();
		ll.requestFocusFromTouch();
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		back = (LinearLayout) findViewById(R.id.back);
		food = (LinearLayout) findViewById(R.id.food);
		travel = (LinearLayout) findViewById(R.id.travel);
		housekeeping = (LinearLayout) findViewById(R.id.housekeeping);
		wedding = (LinearLayout) findViewById(R.id.wedding);
		foodmore = (RelativeLayout) findViewById(R.id.foodmore);
		travelmore = (RelativeLayout) findViewById(R.id.travelmore);
		housekeepingmore = (RelativeLayout) findViewById(R.id.housekeepingmore);
		weddingmore = (RelativeLayout) findViewById(R.id.weddingmore);
		back.setOnClickListener(mListener);
		food.setOnClickListener(mListener);
		travel.setOnClickListener(mListener);
		housekeeping.setOnClickListener(mListener);
		wedding.setOnClickListener(mListener);
		foodmore.setOnClickListener(mListener);
		travelmore.setOnClickListener(mListener);
		housekeepingmore.setOnClickListener(mListener);
		weddingmore.setOnClickListener(mListener);
		foodGridView = (NoScrollGridView) findViewById(R.id.foodGridView);
		travelGridView = (NoScrollGridView) findViewById(R.id.travelGridView);
		housekeepingGridView = (NoScrollGridView) findViewById(R.id.housekeepingGridView);
		weddingGridView = (NoScrollGridView) findViewById(R.id.weddingGridView);
		
		// Transparent selectors remove the grids' pressed and focus highlight.
		foodGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		travelGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		housekeepingGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		weddingGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		
	}

	/**
	 * On the first call this creates each adapter with its category code, 1 and an empty area
	 * code, without pageIndex, and binds it to its grid. Later calls fetch the given page for all
	 * four categories through getConn.
	 */
	void getInfo(int pageIndex) {
		if (foodAdapter == null) {
			foodAdapter = new LocalServiceAdapter(LocalServiceMainActivity.this,
					"002", 1, "");
			foodGridView.setAdapter(foodAdapter);
		} else {
			foodAdapter.getConn("002", "", pageIndex);
		}
		    
		if (travelAdapter == null) {
			travelAdapter = new LocalServiceAdapter(
					LocalServiceMainActivity.this, "001", 1, "");
			travelGridView.setAdapter(travelAdapter);
		} else {
			travelAdapter.getConn("001", "", pageIndex);
		}

		if (housekeepingAdapter == null) {
			housekeepingAdapter = new LocalServiceAdapter(
					LocalServiceMainActivity.this, "003", 1, "");
			housekeepingGridView.setAdapter(housekeepingAdapter);
		} else {
			housekeepingAdapter.getConn("003", "", pageIndex);
		}

		if (weddingAdapter == null) {
			weddingAdapter = new LocalServiceAdapter(
					LocalServiceMainActivity.this, "004", 1, "");
			weddingGridView.setAdapter(weddingAdapter);
		} else {
			weddingAdapter.getConn("004", "", pageIndex);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// A footer pull moves every section to the next page; for example, it goes from 1 to 2,
		// and each getConn then asks for page 2.
		pageIndex++;
		getInfo(pageIndex);
		// The loading footer closes after a fixed 1000 ms, whenever the adapters finish.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A header pull resets all four sections to page 1.
		pageIndex = 1;
		getInfo(pageIndex);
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
			switch (arg0.getId()) {
			case R.id.back:
				LocalServiceMainActivity.this.finish();
				break;
			// A section header and its "more" row lead to the same code; food and foodmore both
			// send "002".
			case R.id.food:
				jump("002");
				break;
			case R.id.travel:
				jump("001");
				break;
			case R.id.housekeeping:
				jump("003");
				break;
			case R.id.wedding:
				jump("004");
				break;
			case R.id.foodmore:
				jump("002");
				break;
			case R.id.travelmore:
				jump("001");
				break;
			case R.id.housekeepingmore:
				jump("003");
				break;
			case R.id.weddingmore:
				jump("004");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Starts the list screen with the code as its "category_code" extra. LocalServiceListActivity
	 * uses it for the title and the first load, and shows its empty state when the extra is
	 * absent.
	 */
	void jump(String category_code) {
		Intent i = new Intent(LocalServiceMainActivity.this,
				LocalServiceListActivity.class);
		i.putExtra("category_code", category_code);
		startActivity(i);
	}
}
