/*
 * At process start, copies the screen width, height and density into Global and configures the
 * image loader once, with three lower-priority threads and the shared display options.
 */
package com.garrotro.util;

import android.app.Application;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：记录屏幕尺寸，初始化图片加载器
 */
public class MyApplication extends Application {
	/**
	 * Both fields refer to the one options object that Global.getOptions builds when the class
	 * loads.
	 */
	public static DisplayImageOptions options = Global.getOptions();
	public static DisplayImageOptions defaultOptions = options;

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Global.SCREEN_WIDTH = dm.widthPixels;
		Global.SCREEN_HEIGHT = dm.heightPixels;
		Global.DENSITY = dm.density;
		// The isInited check keeps a second init from being attempted if the loader is already set
		// up.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
					.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.defaultDisplayImageOptions(options).build());
		}
	}
}
