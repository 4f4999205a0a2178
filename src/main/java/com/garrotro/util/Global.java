/*
 * Static values shared across screens: screen size and density, the option ids chosen in pickers,
 * text checks and one lazily built set of image display options.
 */
package com.garrotro.util;

import android.graphics.Bitmap;

import com.garrotro.R;
import com.garrotro.UserRegister;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 全局数据：屏幕尺寸（MyApplication 启动时填写）、各选择框选中的编号
 */
public class Global {
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static float DENSITY;
	/** 学历、工作年限、薪资、职位类别、婚姻状况、星座、职业、购车、生育、发布时间 */
	public static String xl_id, jy_id, xz_id, zy_id, hs_id, st_id, gz_id, gc_id, sy_id, time_id;
	private static DisplayImageOptions options;

	/** 只含中文、英文字母和数字 */
	public static boolean isChEnNum(String str) {
		// At least one character is required, so empty and null give false; "张三abc1" passes, while
		// "a b" fails on the space.
		return str != null && str.matches("^[\\u4e00-\\u9fa5A-Za-z0-9]+$");
	}

	public static boolean isMobileNO(String mobiles) {
		return UserRegister.isMobileNO(mobiles);
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance, which is then reused;
	 * images are scaled exactly, cached in memory and on disk, and decoded as RGB_565.
	 */
	public static synchronized DisplayImageOptions getOptions() {
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnLoading(R.drawable.pic1)
					.showImageForEmptyUri(R.drawable.pic1)
					.showImageOnFail(R.drawable.pic1).cacheInMemory(true)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return options;
	}
}
