/*
 * Connects a Weibo account to the app by single sign-on, either binding it to the signed-in user
 * or signing in with it, and fetches the server's stored Weibo details for a user. The SDK's Weibo
 * instance is built once when the class loads, and the IWeiboAPI is created lazily by the first of
 * getWeiBoAPI, bindWeiBo or WeiBoLogin. Both sign-on flows run SsoHandler.authorize, turn the
 * returned Bundle into an Oauth2AccessToken, store it with AccessTokenKeeper, then send a signed
 * request through JsonDataAsyncTask and update the shared Login.user from the JSON reply. All
 * state is static and shared across callers.
 */
package cn.obrovel.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.obrovel.android.ChangeAccountActivity;
import cn.obrovel.android.Login;
import cn.obrovel.android.callback.CdzWeiBoUtilCallback;
import cn.obrovel.android.callback.GetWeiBoInfoCallback;
import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.utils.EncryptUtil;
import cn.obrovel.android.constant.utils.WeiboUtil;
import cn.obrovel.android.entity.User;

import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboDownloadListener;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.AccessTokenKeeper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class CdzWeiBoUtil {
	/**
	 * Cached token, written by either sign-on flow or loaded from storage by the first
	 * getWeiBoToken call.
	 */
	public static Oauth2AccessToken accessToken;
	/**
	 * Comma-separated permission scope passed to Weibo.getInstance.
	 */
	public final static String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog";

	/**
	 * Stays null until initWeiboSDK runs; later calls reuse the same instance.
	 */
	public static IWeiboAPI weiboAPI;
	public static Weibo mWeibo = null;

	private CdzWeiBoUtil() {
	}

	static {
		// Runs once when the class loads, building the Weibo instance from the app key, callback
		// URL and SCOPE.
		if (mWeibo == null) {
			mWeibo = Weibo.getInstance(WeiboUtil.WEIBO_APP_KEY,
					WeiboUtil.CALLBACK_URL, SCOPE);
		}
	}

	public static String getWeiBoToken(Context context) {
		// Stored token is read only on the first call; after that the cached value is returned,
		// including one set by a later sign-on.
		if (accessToken == null) {
			accessToken = AccessTokenKeeper.readAccessToken(context);
		}
		return accessToken.getToken();
	}

	public static IWeiboAPI getWeiBoAPI(Context context) {
		if (weiboAPI == null) {
			initWeiboSDK(context);
		}
		return weiboAPI;
	}

	private static void initWeiboSDK(final Context context) {
		// Built on the application context rather than the given Activity; the cancel listener
		// captures the context only to show a short toast.
		weiboAPI = WeiboSDK.createWeiboAPI(context.getApplicationContext(),
				WeiboUtil.WEIBO_APP_KEY);
		weiboAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
			@Override
			public void onCancel() {
				Toast.makeText(context.getApplicationContext(), "取消下载",
						Toast.LENGTH_SHORT).show();
			}
		});
		// Registration follows the listener so the listener is in place before the app is
		// registered.
		weiboAPI.registerApp();
	}

	/**
	 * Written by each authorization result and read again inside the async reply callbacks, so a
	 * second sign-on before the reply arrives overwrites them.
	 */
	static String token;
	static String expires_in;
	static String sina_uid;

	/**
	 * Binds the authorized Weibo account to the current Login.user, which must already exist
	 * because its token is set and its uid read here.
	 */
	public static void bindWeiBo(SsoHandler mSsoHandler, final Activity activity,
			final CdzWeiBoUtilCallback cdzWeiBoUtilCallback) {
		if (weiboAPI == null) {
			initWeiboSDK(activity);
		}
		mSsoHandler.authorize(new WeiBoAuthDialogListener(
				new GetWeiBoInfoCallback() {

					@Override
					public void getWeiBoInfoFinish(String weiboInfo) {

					}

					@Override
					public void getWeiBoValue(final Bundle value) {
						if (value != null) {
							String code = value.getString("code");
							// A "code" entry only triggers a toast; the flow continues from
							// access_token whether or not it is present.
							if (code != null) {
								Toast.makeText(
										activity.getApplicationContext(),
										"认证code成功", Toast.LENGTH_SHORT).show();
							}
							token = value.getString("access_token");
							// Token goes onto the user before the session is checked, so it is set
							// even when the session then proves invalid.
							Login.user.setToken(token);
							expires_in = value.getString("expires_in");
							sina_uid = value.getString("uid");
							accessToken = new Oauth2AccessToken(token,
									expires_in);
							// An invalid session ends the bind with no request, no toast and no
							// callback.
							if (accessToken.isSessionValid()) {
								AccessTokenKeeper.keepAccessToken(activity,
										accessToken);

								// These values feed the signature; the URL below repeats them by
								// hand and adds the user's uid and the computed sign.
								Map<String, String> map = new HashMap<String, String>();
								map.put("action", "add");
								map.put("mod", "xwbbind");
								map.put("sina_uid", sina_uid);
								map.put("token", token);
								map.put("tsecret", WeiboUtil.WEIBO_SECRET_KEY);
								String sign = EncryptUtil.getSign(map,
										Constant.LOGIN_CODE);
								String url = "https://bbs.app-portal.example/mobile_member.php?mod=xwbbind&action=add"
										+ "&sina_uid=" + sina_uid + "&token="
										+ token + "&tsecret="
										+ WeiboUtil.WEIBO_SECRET_KEY + "&uid="
										+ Login.user.getUid() + "&sign=" + sign;
								// A GET with no parameter map; a random UUID tag keeps each
								// request distinct.
								JsonDataAsyncTask.getInstance().get(
										new JsonDataAsyncTaskCallback() {

											@Override
											public void jsonDataAsyncTaskFinish(
													String content, String tag) {
												Log.e("====BindWeiBo==",
														content);
												try {
													JSONObject json = new JSONObject(
															content);
													// Status "0" means bound: the user is marked bound
													// and takes the Weibo name and uid from the sign-on
													// bundle, not from the reply.
													if ("0".equals(json
															.optString("status"))) {
														Login.user
																.setBinded("1");
														Login.user
																.setWeiBoName(value
																		.getString("userName"));
														Login.user.setSid(value
																.getString("uid"));
														Login.user
																.setToken(token);
														Toast.makeText(
																activity,
																"绑定成功！",
																Toast.LENGTH_SHORT)
																.show();
													} else {
														// optString gives an empty string for a missing key,
														// so a reply without "error" falls back to the
														// generic failure message.
														if (TextUtils.isEmpty(json
																.optString("error"))) {
															Toast.makeText(
																	activity,
																	"绑定失败~,反馈给我们吧~",
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															Toast.makeText(
																	activity,
																	json.optString("error"),
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}
												} catch (JSONException e) {
													Toast.makeText(activity,
															"绑定失败~,反馈给我们吧~",
															Toast.LENGTH_SHORT)
															.show();
													e.printStackTrace();
												}
												// Reached after success, server failure or
												// unparseable JSON, always receiving the raw reply
												// text.
												if (cdzWeiBoUtilCallback != null) {
													cdzWeiBoUtilCallback
															.bindWeiboFinish(content);
												}

											}
										}, url, null, UUID.randomUUID()
												.toString());
							}
						} else {
							// A null bundle ends the flow here with a toast and no callback.
							Toast.makeText(activity, "value空", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}), null);
	}

	public static void unbindWeiBo() {
	}

	/**
	 * Signs in with Weibo: same authorization as bindWeiBo, but posts a signed login to LOGIN_URL
	 * and replaces Login.user with the user from the reply.
	 */
	public static void WeiBoLogin(SsoHandler mSsoHandler,
			final Activity activity,
			final CdzWeiBoUtilCallback cdzWeiBoUtilCallback) {
		if (weiboAPI == null) {
			initWeiboSDK(activity);
		}
		mSsoHandler.authorize(new WeiBoAuthDialogListener(
				new GetWeiBoInfoCallback() {

					@Override
					public void getWeiBoInfoFinish(String weiboInfo) {

					}

					@Override
					public void getWeiBoValue(final Bundle value) {
						// A null bundle is ignored silently here, with no toast and no callback.
						if (value != null) {
							String code = value.getString("code");
							if (code != null) {
								Toast.makeText(
										activity.getApplicationContext(),
										"认证code成功", Toast.LENGTH_SHORT).show();
							}
							token = value.getString("access_token");
							expires_in = value.getString("expires_in");
							sina_uid = value.getString("uid");
							accessToken = new Oauth2AccessToken(token,
									expires_in);
							if (accessToken.isSessionValid()) {
								AccessTokenKeeper.keepAccessToken(activity,
										accessToken);

								Map<String, String> map = new HashMap<String, String>();
								map.put("action", "login");
								map.put("auth", token);
								map.put("mod", "testlogging");
								map.put("secret", WeiboUtil.WEIBO_SECRET_KEY);
								map.put("type", "sina");
								map.put("sina_uid", value.getString("uid"));
								map.put("username", value.getString("userName"));
								String sign = EncryptUtil.getSign(map,
										Constant.LOGIN_CODE);
								// The sign is computed over the map before being added, so it
								// covers every other parameter and is sent alongside them.
								map.put("sign", sign);
								JsonDataAsyncTask.getInstance().get(
										new JsonDataAsyncTaskCallback() {

											@Override
											public void jsonDataAsyncTaskFinish(
													String content, String tag) {
												Log.e("---------CdzWeiBoUtil_217-------------",
														content);
												try {
													JSONObject json = new JSONObject(
															content);
													if ("0".equals(json
															.optString("status"))) {

														String islocal = json
																.optString("islocal");
														// The user is rebuilt from the reply, so the token
														// has to be attached again afterwards.
														Login.user = new User(
																json);
														Login.user.setToken(token);
														// "no" opens the account-change screen first; with
														// islocal absent optString yields an empty string
														// and only the finish below runs.
														if(islocal.equals("no")){
															Intent intent = new Intent(activity,ChangeAccountActivity.class);
															activity.startActivity(intent);
														}
														// Every successful login closes the calling
														// activity.
														activity.finish();

													} else {
														Toast.makeText(
																activity,
																"登录失败啦~",
																Toast.LENGTH_SHORT)
																.show();
													}

												} catch (JSONException e) {
													Toast.makeText(activity, "登录失败啦~",
															Toast.LENGTH_SHORT).show();
													e.printStackTrace();
												}
												if (cdzWeiBoUtilCallback != null) {
													cdzWeiBoUtilCallback
															.weiBoLoginFinish(content);
												}

											}
										}, Constant.LOGIN_URL, map,
										UUID.randomUUID().toString());
							} else {
								// An invalid session shows the failure toast but does not call the
								// callback.
								Toast.makeText(activity, "登录失败啦~",
										Toast.LENGTH_SHORT).show();
							}
						}

					}
				}), null);

	}

	/**
	 * Fetches Weibo details for uid, appended to WEIBOINFO_URL, and copies them into Login.user on
	 * status "0" before calling back; a non-zero status calls nothing, while a parse failure still
	 * passes the raw text on.
	 */
	public static void getWeiBoInfo(final String uid, final GetWeiBoInfoCallback getWeiBoInfoCallback) {
		String url = Constant.WEIBOINFO_URL + uid;
		JsonDataAsyncTask.getInstance().get(
				new JsonDataAsyncTaskCallback() {

					@Override
					public void jsonDataAsyncTaskFinish(
							String content, String tag) {
						try {
							JSONObject json = new JSONObject(
									content);
							if ("0".equals(json
									.optString("status"))) {

								Login.user.setBinded(json.optString("binded"));
								Login.user.setToken(json.optString("access_token"));
								Login.user.setWeiBoName(json.optString("name"));
								Login.user.setSid(json.optString("sid"));
								Login.user.setBlock(json.optString("block"));
								
								if (getWeiBoInfoCallback!=null) {
									getWeiBoInfoCallback.getWeiBoInfoFinish(content);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
							if (getWeiBoInfoCallback != null) {
								getWeiBoInfoCallback.getWeiBoInfoFinish(content);
							}
						}

					}
				}, url, null, UUID.randomUUID().toString());
	}
}
