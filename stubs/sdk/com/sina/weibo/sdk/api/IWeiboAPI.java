package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo share SDK's API handle: only the members the app calls.
 */
public interface IWeiboAPI {

	void registerWeiboDownloadListener(IWeiboDownloadListener listener);

	boolean registerApp();

	/** Whether a Weibo client that can authorize the app (SSO) is installed. */
	boolean isWeiboAppSupportAPI();
}
