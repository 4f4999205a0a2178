/*
 * Adds no behaviour to ViewPager; it only gives the banner a distinct type for ViewPagerUtil to
 * take.
 */
package com.garrotro.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 首页广告轮播用的 ViewPager，由 ViewPagerUtil 填充
 */
public class MyViewPager extends ViewPager {
	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
