/*
 * Hosts two fragment pages in a ViewPager under a two-tab header and keeps the header and the page
 * in step. Both ways of changing the tab, a swipe through the page-change listener and a tap on a
 * header, go through setViewPager, which restyles the header and moves the pager. The fragments
 * are created after initView and before the adapter is built, so the adapter receives a filled
 * list.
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

import com.garrotro.fragment.KindDataFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-tab screen: page 0 is the area list, page 1 the kind list (both KindDataFragment), each built
 * with the trade type: 1 buy requests here, 0 supply offers in SupplyInfoActivity.
 */
public class NeedInfoActivity extends FragmentActivity {

	public static final String Id_Flag = "id";

	private List<Fragment> list = new ArrayList<Fragment>();

	private ViewPager viewpager;
	private LinearLayout layout_area, layout_kind;
	private TextView tv_area, tv_kind;
	private ImageView img_area, img_kind;
	private Context context;
	/**
	 * Read only when getFragment runs in onCreate. A subclass must therefore set it in its field
	 * initializer or constructor for the fragments to get the new value.
	 */
	protected int tradeType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.needinfo);
		initView();
		getFragment();
		FruitActivity.FragmentAdpater adpater = new FruitActivity.FragmentAdpater(getSupportFragmentManager(), list);
		viewpager.setAdapter(adpater);
		// Called before the listener is attached, so this call does not run setViewPager. The
		// first header styling is whatever the layout defines.
		viewpager.setCurrentItem(0);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				// Runs after a swipe. setViewPager then calls setCurrentItem for the page that is
				// already showing.
				setViewPager(position);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	public void getFragment() {
		Fragment fragment1 = new KindDataFragment(context, tradeType);
		list.add(fragment1);
		Fragment fragment2 = new KindDataFragment(context, tradeType);
		list.add(fragment2);
	}

	// 初始化页面
	private void initView() {

		tv_area = (TextView) findViewById(R.id.id_tv_area);
		tv_kind = (TextView) findViewById(R.id.id_tv_varieties);
		img_area = (ImageView) findViewById(R.id.id_img_area);
		img_kind = (ImageView) findViewById(R.id.id_img_kind);
		layout_area = (LinearLayout) findViewById(R.id.id_layout_area);
		layout_kind = (LinearLayout) findViewById(R.id.id_layout_varieties);
		viewpager = (ViewPager) findViewById(R.id.content_viewpager);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		layout_area.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setViewPager(0);
			}
		});

		layout_kind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setViewPager(1);
			}
		});

	}

	/**
	 * Any position other than 0 counts as the kind tab. For example, 1 or an out-of-range 5 both
	 * highlight kind and request page 1.
	 */
	private void setViewPager(int position) {
		if (position == 0) {
			tv_area.setTextColor(Color.parseColor("#52b488"));
			tv_kind.setTextColor(Color.parseColor("#7e7e7e"));

			img_kind.setVisibility(View.INVISIBLE);
			img_area.setVisibility(View.VISIBLE);
			viewpager.setCurrentItem(0);
		} else {
			tv_kind.setTextColor(Color.parseColor("#52b488"));
			tv_area.setTextColor(Color.parseColor("#7e7e7e"));

			img_area.setVisibility(View.INVISIBLE);
			img_kind.setVisibility(View.VISIBLE);
			viewpager.setCurrentItem(1);
		}
	}

}
