package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboDownloadListener;
import com.weibo.sdk.android.sso.SsoHandler;

/**
 * Stand-in for the Weibo share SDK. The Weibo client counts as installed when the setting
 * weibo.account is given (see SsoHandler).
 */
public class WeiboSDK {

	public static IWeiboAPI createWeiboAPI(Context context, final String appKey) {
		return new IWeiboAPI() {
			@Override
			public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
			}

			@Override
			public boolean registerApp() {
				return isWeiboAppSupportAPI();
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return SsoHandler.account() != null;
			}
		};
	}
}
