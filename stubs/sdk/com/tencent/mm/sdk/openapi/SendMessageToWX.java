package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat open SDK's message request: the message and where it goes, a chat
 * (WXSceneSession) or Moments (WXSceneTimeline).
 */
public class SendMessageToWX {

	public static class Req {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
