package com.weibo.sdk.android;

/**
 * Stand-in for the old Weibo SDK's error of a Weibo call.
 */
public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
