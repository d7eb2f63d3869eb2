package cn.obrovel.android.constant.utils;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * QQ's OAuth 2 calls: a code for a token, the token's openid, and a user's profile. Each runs in
 * the background; the callback hears previous() before and finish(content) after, on the UI
 * thread, with the answer as QQ sends it ("" when the call failed).
 */
public class QqUtil {

	/**
	 * Sent both as client_id and as oauth_consumer_key.
	 */
	public static final String QQ_APP_KEY = "YOUR_QQ_APP_ID";
	private static final String QQ_APP_SECRET = "YOUR_QQ_APP_KEY";
	/** Where QQ's sign-in page sends the user back; ThirdBrowser watches for it. */
	public static final String CALLBACK_URL = "http://bbs.forum.example/api/callback.php";

	/** The answer is access_token=...&expires_in=...&refresh_token=... */
	public static void getAccessToken(String code, QqCallback qqCallback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("grant_type", "authorization_code");
		params.put("client_id", QQ_APP_KEY);
		params.put("client_secret", QQ_APP_SECRET);
		params.put("code", code);
		// Must match the redirect_uri of the sign-in request that produced code.
		params.put("redirect_uri", CALLBACK_URL);
		call("https://graph.qq.com/oauth2.0/token", params, qqCallback);
	}

	/** The answer is callback( {"client_id":...,"openid":...} ); */
	public static void getOpenId(String accessToken, QqCallback qqCallback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", accessToken);
		call("https://graph.qq.com/oauth2.0/me", params, qqCallback);
	}

	/** The answer holds ret ("0" when it worked) and the user's nickname; format "" asks for json. */
	public static void showUserById(String openid, String format, String accessToken, QqCallback qqCallback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", accessToken);
		params.put("oauth_consumer_key", QQ_APP_KEY);
		params.put("openid", openid);
		params.put("format", "".equals(format) ? "json" : format);
		call("https://graph.qq.com/user/get_user_info", params, qqCallback);
	}

	/**
	 * Must be started on the UI thread, as AsyncTask requires. The answer travels in content,
	 * written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards; the
	 * Drawable result is always null.
	 */
	private static void call(final String url, final Map<String, String> params, final QqCallback qqCallback) {
		new AsyncTask<Void, Void, Drawable>() {
			private String content;

			@Override
			protected void onPreExecute() {
				qqCallback.previous();
			}

			@Override
			protected Drawable doInBackground(Void... arg0) {
				content = HttpUtil.get(url, params, null);
				return null;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				qqCallback.finish(content);
			}
		}.execute();
	}
}
