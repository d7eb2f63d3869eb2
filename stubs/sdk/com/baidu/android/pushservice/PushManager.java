package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for Baidu's push service (an outside server that sends to devices): startWork is
 * accepted and nothing is ever pushed.
 */
public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
