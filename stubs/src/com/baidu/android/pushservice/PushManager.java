package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for Baidu Cloud Push's PushManager (the SDK is not served by any registry).
 * Only the members the app calls; there is no push service here, so they connect nowhere.
 */
public class PushManager {
	public static void startWork(Context context, int loginType, String key) {
	}

	public static void enableLbs(Context context) {
	}
}
