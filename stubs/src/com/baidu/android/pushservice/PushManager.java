package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for Baidu Cloud Push's PushManager (the SDK is not served by any registry).
 * Only the members the app calls; it records the request and makes no network connection.
 */
public class PushManager {
	public static String apiKey;
	public static boolean started, lbsEnabled;

	public static void startWork(Context context, int loginType, String key) {
		apiKey = key;
		started = true;
	}

	public static void enableLbs(Context context) {
		lbsEnabled = true;
	}
}
