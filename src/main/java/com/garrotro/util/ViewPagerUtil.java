/*
 * Drives an auto-scrolling banner. The constructor links page changes to the indicator dots and
 * calls init. init restarts a daemon timer that advances the pager every 4 seconds on the UI
 * thread. It also starts a background thread that fetches path through HttpConn, parses the image
 * URLs and posts fill to the UI thread. fill builds one page and one dot per URL, installs a new
 * adapter and only then replaces images, which the timer reads to decide whether and where to
 * page.
 */
package com.garrotro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrotro.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 广告轮播：取 path 返回的图片列表 [{"value":图片地址}]，填充 ViewPager 和圆点，定时翻页
 */
public class ViewPagerUtil {
	private Activity activity;
	private String path;
	private MyViewPager viewPager;
	private ViewGroup pointGroup;
	private Timer timer;
	private List<ImageView> images = new ArrayList<ImageView>();

	public ViewPagerUtil(Activity activity, String path, MyViewPager viewPager, ViewGroup pointGroup) {
		this.activity = activity;
		this.path = path;
		this.viewPager = viewPager;
		this.pointGroup = pointGroup;
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPoint(position);
			}
		});
		init();
	}

	public Timer getTimer() {
		return timer;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	/** 重新取图并开始定时翻页 */
	public void init() {
		// Cancelling the previous timer keeps repeated init calls from leaving two timers paging.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// With zero or one page nothing moves; otherwise it wraps, e.g. from the
						// last of three pages, 2, to (2+1)%3 = 0.
						if (images.size() > 1) {
							viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % images.size());
						}
					}
				});
			}
		}, 4000, 4000);
		new Thread() {
			public void run() {
				// A failed request gives empty text, which parse turns into an empty list, so fill
				// then clears the dots and installs an empty pager.
				final List<String> urls = parse(new HttpConn().getArray1(path).toString());
				activity.runOnUiThread(new Runnable() {
					public void run() {
						fill(urls);
					}
				});
			}
		}.start();
	}

	/** 解析 [{"value":图片地址}]，格式不对时返回空列表 */
	static List<String> parse(String json) {
		List<String> urls = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				// A missing value or a non-object element throws and ends the loop, but the URLs
				// read before it are still returned.
				urls.add(array.getJSONObject(i).getString("value"));
			}
		} catch (JSONException e) {
			LogUtils.log("ViewPagerUtil " + e);
		}
		return urls;
	}

	private void fill(List<String> urls) {
		final List<ImageView> pages = new ArrayList<ImageView>();
		pointGroup.removeAllViews();
		for (String url : urls) {
			ImageView image = new ImageView(activity);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			// pic1 shows until the image loader finishes the real image.
			image.setImageResource(R.drawable.pic1);
			ImageLoader.getInstance().displayImage(url, image, MyApplication.options);
			pages.add(image);
			ImageView point = new ImageView(activity);
			// Dot size and margins are raw pixels, not dp.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 20);
			lp.leftMargin = 5;
			lp.rightMargin = 5;
			pointGroup.addView(point, lp);
		}
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		images = pages;
		showPoint(0);
	}

	private void showPoint(int position) {
		for (int i = 0; i < pointGroup.getChildCount(); i++) {
			// Highlights the dot at position and resets the others; a position past the dot count
			// leaves none highlighted.
			pointGroup.getChildAt(i).setBackgroundResource(i == position ? R.drawable.point : R.drawable.point1);
		}
	}
}
