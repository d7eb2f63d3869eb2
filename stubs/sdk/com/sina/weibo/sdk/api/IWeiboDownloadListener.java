package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo share SDK's listener, called when the user declines to install Weibo.
 */
public interface IWeiboDownloadListener {

	void onCancel();
}
