/*
 * Writes debug messages to logcat under the tag "mall".
 */
package com.garrotro.util;

import android.util.Log;

/**
 * 调试日志
 */
public class LogUtils {
	public static void log(String msg) {
		Log.d("mall", msg);
	}
}
