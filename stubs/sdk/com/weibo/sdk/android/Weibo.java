package com.weibo.sdk.android;

/**
 * Stand-in for the old Weibo SDK's app registration: the app key, redirect url and scope it
 * authorizes with.
 */
public class Weibo {

	private static Weibo instance;

	public final String appKey;
	public final String redirectUrl;
	public final String scope;

	private Weibo(String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl, String scope) {
		if (instance == null) {
			instance = new Weibo(appKey, redirectUrl, scope);
		}
		return instance;
	}
}
