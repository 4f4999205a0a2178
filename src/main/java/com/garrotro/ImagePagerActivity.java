/*
 * Full-screen image viewer: each ViewPager page inflates an ImageView for one entry of the urls
 * extra and loads it with Universal Image Loader. Tapping an image closes the screen, and a text
 * indicator tracks the current page as n/total, starting from the position extra.
 */
package com.garrotro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 大图浏览：urls 为图片的相对路径（imageview 为 friend 时是交友照片），从 position 开始，一页一张，点击图片关闭
 */
public class ImagePagerActivity extends Activity {
	private String[] urls;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		urls = getIntent().getStringArrayExtra("urls");
		// The shared loader is initialised here with a pool of three threads before the first page
		// asks for an image.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).threadPoolSize(3).build());
		// Loading, empty URI and failure all show the same placeholder, and images are cached in
		// memory and decoded as RGB_565.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1).showImageOnFail(R.drawable.pic1)
				.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		final TextView indicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return urls.length;
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				ImageView img = (ImageView) LayoutInflater.from(ImagePagerActivity.this).inflate(
						R.layout.image_detail_fragment, container, false);
				// Absolute URLs are used unchanged and relative paths get the fixed host prefix.
				String url = urls[position];
				// 交友照片与资料页用同一个图片服务器
				ImageLoader.getInstance().displayImage(url.startsWith("http") ? url : "http://www.app-host.example" + url, img, options);
				img.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				// The page view must be added to the container and returned, so isViewFromObject
				// can match it by identity.
				container.addView(img);
				return img;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the page view lets the pager drop pages it no longer keeps.
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				indicator.setText((position + 1) + "/" + urls.length);
			}
		});
		// The indicator is written here for the opening page too; e.g. position 2 with five urls
		// shows 3/5.
		int position = getIntent().getIntExtra("position", 0);
		pager.setCurrentItem(position);
		indicator.setText((position + 1) + "/" + urls.length);
	}
}
