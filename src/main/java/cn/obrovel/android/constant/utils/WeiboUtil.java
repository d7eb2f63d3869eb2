package cn.obrovel.android.constant.utils;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Weibo's OAuth 2 calls: a code for a token, and a user's profile. Each runs in the background;
 * the callback hears previous() before and finish(content) after, on the UI thread, with the
 * answer's JSON text ("" when the call failed).
 */
public class WeiboUtil {

	public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	public static final String WEIBO_SECRET_KEY = "YOUR_WEIBO_APP_SECRET";
	/** Where Weibo's sign-in page sends the user back; ThirdBrowser watches for it. */
	public static final String CALLBACK_URL = "http://bbs.forum.example/xwb.php";
	public static String OAUTH_TOKEN;

	/** The answer holds access_token, expires_in and uid. */
	public static void getAccessToken(String code, WeiboCallback weiboCallback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", WEIBO_APP_KEY);
		params.put("client_secret", WEIBO_SECRET_KEY);
		params.put("grant_type", "authorization_code");
		params.put("code", code);
		// Must match the redirect_uri of the sign-in request that produced code.
		params.put("redirect_uri", CALLBACK_URL);
		// The token request is a POST; the profile request below is a GET.
		call("https://api.weibo.com/oauth2/access_token", params, true, weiboCallback);
	}

	/** The answer holds the user's screen_name. */
	public static void showUserById(String uid, String accessToken, WeiboCallback weiboCallback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("access_token", accessToken);
		call("https://api.weibo.com/2/users/show.json", params, false, weiboCallback);
	}

	/**
	 * Must be started on the UI thread. content is written in doInBackground and read in
	 * onPostExecute, which AsyncTask runs afterwards; the Drawable result is always null.
	 */
	private static void call(final String url, final Map<String, String> params, final boolean post,
			final WeiboCallback weiboCallback) {
		new AsyncTask<Void, Void, Drawable>() {
			private String content;

			@Override
			protected void onPreExecute() {
				weiboCallback.previous();
			}

			@Override
			protected Drawable doInBackground(Void... arg0) {
				content = post ? HttpUtil.post(url, params, null) : HttpUtil.get(url, params, null);
				return null;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				weiboCallback.finish(content);
			}
		}.execute();
	}
}
