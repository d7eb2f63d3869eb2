package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat open SDK's web page object: the link a message opens.
 */
public class WXWebpageObject {

	public String webpageUrl;
}
