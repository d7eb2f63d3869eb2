package cn.obrovel.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import cn.obrovel.android.Share;
import cn.obrovel.android.ShoppingArticlActivity;
import cn.obrovel.android.ThirdBrowser;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.AccessTokenKeeper;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The share panels' four targets. Weibo and QQ go through Share with a token: the one cached by
 * an earlier authorisation while it is valid, or else a new one from Weibo's client (SSO) or the
 * sign-in page in ThirdBrowser, which opens Share itself. WeChat and Moments get the link as a
 * web page message. The text shared is the title followed by the summary.
 */
public class ShareUtil {

	/** The SSO of the last Weibo share; the sharing screen hands its activity result on to it. */
	public static SsoHandler mSsoHandler;

	public static void shareOnQQ(Context context, Bitmap bitmap, String url, String imageUrl, String title,
			String summary) {
		// Null when nothing is cached, the cache does not parse or the token has expired; the
		// sign-in page then takes over.
		JSONObject qq = validToken(CacheNew.getQQ());
		if (qq == null) {
			// Set before ThirdBrowser starts, so it knows which sign-in and share to run.
			ThirdBrowser.loginFlag = ThirdBrowser.QQ_SHARE;
			// Title and summary are joined with no separator.
			context.startActivity(new Intent(context, ThirdBrowser.class).putExtra("title", title + summary)
					.putExtra("url", url).putExtra("imgurl", imageUrl));
			return;
		}
		context.startActivity(new Intent(context, Share.class).putExtra("flag", "qq").putExtra("title", title + summary)
				.putExtra("url", url).putExtra("imgurl", imageUrl)
				.putExtra("QQ_ACCESS_TOKEN", qq.optString("access_token"))
				.putExtra("QQ_OPEN_ID", qq.optString("qq_openid")));
	}

	public static void shareOnWeiBo2(final Context context, final String url, Bitmap bitmap, final String title,
			final String text) {
		JSONObject weibo = validToken(CacheNew.getWeibo());
		if (weibo != null) {
			// The token goes to Share as accessToken; title and text are joined with no separator.
			openWeiboShare(context, title + text, url, weibo.optString("access_token"));
		} else if (CdzWeiBoUtil.getWeiBoAPI(context).isWeiboAppSupportAPI()) {
			// context must be an Activity here, or the cast throws.
			mSsoHandler = new SsoHandler((Activity) context, CdzWeiBoUtil.mWeibo);
			// A shopping article answers the sign-on with its own listener, which opens Share alike.
			mSsoHandler.authorize(context instanceof ShoppingArticlActivity
					? ((ShoppingArticlActivity) context).new AuthDialogListener() : new WeiboAuthListener() {
				@Override
				public void onComplete(Bundle values) {
					String token = values.getString("access_token");
					String expiresIn = values.getString("expires_in");
					try {
						// share_time is now in seconds, to which validToken adds expires_in on the
						// next share.
						CacheNew.cacheWeibo(new JSONObject().put("screen_name", values.getString("userName"))
								.put("expires_in", expiresIn).put("access_token", token)
								.put("share_time", String.valueOf(System.currentTimeMillis() / 1000)).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The token is also kept by the Weibo SDK's own keeper.
					AccessTokenKeeper.keepAccessToken(context, new Oauth2AccessToken(token, expiresIn));
					openWeiboShare(context, title + text, url, token);
				}

				@Override
				public void onError(WeiboDialogError e) {
					Toast.makeText(context, "授权失败...", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onCancel() {
					Toast.makeText(context, "取消授权", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onWeiboException(WeiboException e) {
					Toast.makeText(context, "授权失败...", Toast.LENGTH_SHORT).show();
				}
			}, context.getPackageName());
		} else {
			ThirdBrowser.loginFlag = ThirdBrowser.WEIBO_SHARE;
			context.startActivity(new Intent(context, ThirdBrowser.class).putExtra("title", title + text)
					.putExtra("url", url));
		}
	}

	public static void shareOnWeiXin(Context context, String url, Bitmap bitmap, String title, String description) {
		sendToWeiXin(context, url, bitmap, title, description, SendMessageToWX.Req.WXSceneSession);
	}

	public static void shareOnWeiXinQuan(Context context, String url, Bitmap bitmap, String title, String description) {
		sendToWeiXin(context, url, bitmap, title, description, SendMessageToWX.Req.WXSceneTimeline);
	}

	private static void openWeiboShare(Context context, String text, String url, String accessToken) {
		context.startActivity(new Intent(context, Share.class).putExtra("title", text).putExtra("url", url)
				.putExtra("accessToken", accessToken));
	}

	private static void sendToWeiXin(Context context, String url, Bitmap bitmap, String title, String description,
			int scene) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, Constant.WEIXIN_APP_ID);
		// The app is registered with WeChat before any request is sent.
		api.registerApp(Constant.WEIXIN_APP_ID);
		WXWebpageObject page = new WXWebpageObject();
		page.webpageUrl = url;
		WXMediaMessage message = new WXMediaMessage(page);
		message.title = title;
		message.description = description;
		if (bitmap != null) {
			// WeChat takes a small thumbnail only.
			ByteArrayOutputStream thumb = new ByteArrayOutputStream();
			// Scaling to 100 by 100 ignores the picture's aspect ratio; the thumbnail is a quality
			// 85 JPEG.
			Bitmap.createScaledBitmap(bitmap, 100, 100, true).compress(Bitmap.CompressFormat.JPEG, 85, thumb);
			message.thumbData = thumb.toByteArray();
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The time in milliseconds tells one request from another.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = message;
		req.scene = scene;
		// false means the request did not reach WeChat; true does not mean the user shared.
		if (!api.sendReq(req)) {
			Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The cached authorisation (CacheNew.getWeibo or getQQ) while its token is valid: the time it
	 * was got (share_time or binging_time, in seconds) plus expires_in is still to come. Else null.
	 */
	private static JSONObject validToken(String cached) {
		try {
			JSONObject json = new JSONObject(cached);
			// share_time, written by a Weibo share, wins over binging_time when both are present.
			long since = Long.parseLong(json.optString("share_time", json.optString("binging_time")));
			// share_time 1000 with expires_in 3600 stays valid until second 4600. A missing or
			// non-numeric field ends in the catch and gives null.
			if (since + Long.parseLong(json.optString("expires_in")) > System.currentTimeMillis() / 1000) {
				return json;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
