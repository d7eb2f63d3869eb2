package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng analytics (an outside ad and statistics service that can't be had here):
 * only the members the app calls. Events and error reports are accepted and dropped.
 */
public class MobclickAgent {

	public static void onEvent(Context context, String eventId) {
	}

	public static void onError(Context context) {
	}
}
