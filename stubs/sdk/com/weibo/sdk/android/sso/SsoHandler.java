package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Stand-in for the old Weibo SDK's single sign-on, that is for the Weibo client on the phone.
 * The setting weibo.account (a system property, "login:password") names the account signed in
 * to that client; set but empty, the client is installed with nobody signed in, and unset, no
 * client is installed. authorize asks Weibo's sign-in service (api.weibo.com, answered here by
 * the stand-in in stubs/server) for a token of that account, as the client would, and answers
 * the listener on the main thread: onComplete with access_token, expires_in, uid and userName,
 * or onCancel when nobody is signed in.
 */
public class SsoHandler {

	private final Weibo weibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.weibo = weibo;
	}

	/** The account signed in to the Weibo client, "" for none, or null when no client is installed. */
	public static String account() {
		return System.getProperty("weibo.account");
	}

	/**
	 * With no Weibo client installed, the SDK's SsoHandler falls back to Weibo's web sign-in
	 * dialog. This stub calls onCancel instead, and it never opens the client either.
	 */
	public void authorize(final WeiboAuthListener listener, String packageName) {
		final Handler main = new Handler(Looper.getMainLooper());
		final String account = account();
		if (account == null || account.indexOf(':') < 0) {
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onCancel();
				}
			});
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					String login = account.substring(0, account.indexOf(':'));
					String password = account.substring(account.indexOf(':') + 1);
					JSONObject token = new JSONObject(read("https://api.weibo.com/oauth2/access_token?grant_type=password&client_id="
							+ encode(weibo.appKey) + "&username=" + encode(login) + "&password=" + encode(password), "POST"));
					JSONObject user = new JSONObject(read("https://api.weibo.com/2/users/show.json?uid="
							+ token.getString("uid") + "&access_token=" + encode(token.getString("access_token")), "GET"));
					final Bundle values = new Bundle();
					values.putString("access_token", token.getString("access_token"));
					values.putString("expires_in", token.optString("expires_in"));
					values.putString("uid", token.getString("uid"));
					values.putString("userName", user.getString("screen_name"));
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(values);
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onWeiboException(new WeiboException(e.toString()));
						}
					});
				}
			}
		}.start();
	}

	/**
	 * authorize answers its listener directly, without starting the client's activity, so no
	 * activity result ever comes back for this handler.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String read(String url, String method) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		InputStream is = con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		is.close();
		return out.toString("UTF-8");
	}
}
