package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * Stand-in for the WeChat open SDK, and for the WeChat client it talks to: the handle it gives
 * accepts the app's registration, and the client takes every message sent to a chat or to
 * Moments. What the client took is kept in sent, in order, where a run can read it.
 */
public class WXAPIFactory {

	public static final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				synchronized (sent) {
					sent.add(req);
				}
				return true;
			}
		};
	}
}
