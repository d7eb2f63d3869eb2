package com.weibo.sdk.android;

/**
 * Stand-in for the old Weibo SDK's error of its authorization dialog.
 */
public class WeiboDialogError extends Throwable {

	public WeiboDialogError(String message) {
		super(message);
	}
}
