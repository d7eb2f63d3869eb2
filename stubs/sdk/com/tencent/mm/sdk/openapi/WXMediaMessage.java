package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat open SDK's message: a web page with its title, description and
 * thumbnail (JPEG bytes).
 */
public class WXMediaMessage {

	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
