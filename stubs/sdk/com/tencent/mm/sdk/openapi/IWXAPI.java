package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat open SDK's API handle: only the members the app calls.
 */
public interface IWXAPI {

	boolean registerApp(String appId);

	/** Hands the request to the WeChat client; true when the client took it. */
	boolean sendReq(SendMessageToWX.Req req);
}
