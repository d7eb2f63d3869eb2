/*
 * Signs a user in, either with a username and password sent to the portal's login endpoint or
 * through a third party: Weibo SSO when the Weibo app supports it, otherwise a ThirdBrowser screen
 * for Weibo or QQ. A successful password login stores the parsed User in the static user field,
 * caches a login marker, starts RoundNotice and calls the static onLoginCompleteListener. It then
 * closes the screen once the Weibo info request reports it is finished. The static isLogin flag
 * keeps a second request from starting while one is pending. onActivityResult closes the screen on
 * a successful browser login and passes every other result to the SSO handler.
 */
package cn.obrovel.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.callback.CdzWeiBoUtilCallback;
import cn.obrovel.android.callback.GetWeiBoInfoCallback;
import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.utils.HersAgent;
import cn.obrovel.android.entity.User;
import cn.obrovel.android.listener.OnLoginCompleteListener;
import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.util.CdzWeiBoUtil;
import cn.obrovel.android.util.RoundNotice;
import cn.obrovel.android.util.SharePreferenceUtil;

import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Login extends BaseActivity {

	/**
	 * Created on the first Weibo click and reused afterwards; onActivityResult passes non-browser
	 * results to it only when it exists.
	 */
	private SsoHandler mSsoHandler;
	/**
	 * Static, so it is shared by every Login instance; true from the moment a request starts until
	 * its callback finishes.
	 */
	public static boolean isLogin = false;
	
	/**
	 * Request code for ThirdBrowser. Of the two result codes, only THIRD_RESULT_CODE_SUCCESS is
	 * treated as a completed sign-in in onActivityResult.
	 */
	public static final int THIRD_REQUEST_CODE = 1;
	public static final int THIRD_RESULT_CODE_SUCCESS = 1;
	public static final int THIRD_RESULT_CODE_FAIL = 2;
	/**
	 * Static hook that is called after a successful password login and after a successful browser
	 * login.
	 */
	public static OnLoginCompleteListener onLoginCompleteListener;
	private EditText editUserName = null;
	private EditText editPassWord = null;
	/**
	 * Overwritten from the input fields on every call to login(). The response callback reads them
	 * to set the user's password and the cache username.
	 */
	private String uName = "";
	private String uPass = "";
	/**
	 * Static holder for the signed-in user. Main checks it for null to decide whether to start
	 * RoundNotice.
	 */
	public static User user;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// A single dialog is shown when a request starts and dismissed at the end of its callback.
		dialog = new ProgressDialog(this);
		dialog.setTitle("");
		dialog.setMessage("登录中...");

		LinearLayout weibo = (LinearLayout) findViewById(R.id.login_weibo);
		weibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 新浪Click
				MobclickAgent.onEvent(Login.this, "sina_login_count");
				HersAgent.onEvent(Login.this, "3", "sina_login_count");
				// Weibo app present and API supported: SSO through the SDK. Otherwise a toast is
				// shown and the browser flow is opened with the Weibo flag.
				if (CdzWeiBoUtil.getWeiBoAPI(Login.this).isWeiboAppSupportAPI()) {
					if (mSsoHandler == null) {
						mSsoHandler = new SsoHandler(Login.this, CdzWeiBoUtil.mWeibo);
					}
					// All three callback methods are empty, so this screen is neither notified nor
					// closed from them.
					CdzWeiBoUtil.WeiBoLogin(mSsoHandler, Login.this,
							new CdzWeiBoUtilCallback() {
								@Override
								public void weiBoLoginFinish(String tips) {
								}
								@Override
								public void unBindWeiboFinish(String tips) {
								}
								@Override
								public void bindWeiboFinish(String tips) {
								}
							});
				} else {
					Toast.makeText(Login.this, "此版本不支持SDK!!",
							Toast.LENGTH_LONG).show();
					// Static flag set before the activity starts, so ThirdBrowser can tell which
					// provider to open.
					ThirdBrowser.loginFlag = ThirdBrowser.WEIBO_LOGIN;
					Intent intent = new Intent(Login.this, ThirdBrowser.class);
					startActivityForResult(intent, THIRD_REQUEST_CODE);
				}
			}
		});

		LinearLayout login_qq = (LinearLayout) findViewById(R.id.login_qq);
		login_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ThirdBrowser.loginFlag = ThirdBrowser.QQ_LOGIN;
				Intent intent = new Intent(Login.this, ThirdBrowser.class);
				startActivityForResult(intent, THIRD_REQUEST_CODE);
			}
		});

		findViewById(R.id.login_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Login.this.finish();
					}
				});
		editUserName = (EditText) findViewById(R.id.login_username);
		editPassWord = (EditText) findViewById(R.id.login_password);
		/**键盘回车键也触发登录*/
		editPassWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action on the password field submits. Returning false leaves the
				// default handling of the action in place.
				login();
				return false;
			}
		});
		Button sub = (Button) findViewById(R.id.login_submit);
		sub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The analytics events are recorded only for the button, not for submitting from
				// the keyboard.
				MobclickAgent.onEvent(Login.this, "aiwu_login_count");
				HersAgent.onEvent(Login.this, "3", "aiwu_login_count");
				login();
			}
		});
	}

	/**
	 * 登录
	 */
	private void login() {
		String un = editUserName.getText().toString();
		String ps = editPassWord.getText().toString();
		uName = un;
		uPass = ps;
		// Validation checks an empty username first and then an empty password, each with its own
		// toast.
		if (!(un == null || un.equals(""))) {
			if (!(ps == null || ps.equals(""))) {
				// Drops the call while an earlier request is still pending, so repeated taps send
				// only one request.
				if (!isLogin) {
					dialog.show();
					isLogin = true;
					Map<String, String> params = new HashMap<String, String>();
					// The server receives an empty type plus the raw credentials.
					params.put("type", "");
					params.put("username", un);
					params.put("password", ps);
					// Arguments are the callback, the URL, the parameters, and a fresh random UUID
					// as the request key.
					JsonDataAsyncTask.getInstance().get(
							new JsonDataAsyncTaskCallback() {
								@Override
								public void jsonDataAsyncTaskFinish(String result,
										String key) {
									try {
										JSONObject jsonObject = new JSONObject(result);
										Log.e("------login_user", result);
										// A status of "0" means success. Any other status,
										// including a missing one, takes the error branch.
										if ("0".equals(jsonObject.optString("status"))) {
											user = new User(jsonObject);
											Toast.makeText(Login.this, "登录成功",
													Toast.LENGTH_SHORT).show();
											user.setPassword(uPass);
											JSONObject cachjsonObject = new JSONObject();
											cachjsonObject.put("username", uName);
											cachjsonObject.put("flag", "islogin");
											// The cached JSON holds the username and an "islogin"
											// flag, not the full user.
											CacheNew.cacheLogin(cachjsonObject.toString());
											// Only that the user has a password is kept, not the password.
											SharePreferenceUtil.setPrefString(Login.this
													.getApplicationContext(), uName, "1");
											RoundNotice.start(Login.this);
											if (onLoginCompleteListener != null) {
												onLoginCompleteListener.onComplete();
											}
											// The screen finishes only when getWeiBoInfoFinish
											// fires. The value callback is ignored.
											CdzWeiBoUtil.getWeiBoInfo(
													user.getUid(),
													new GetWeiBoInfoCallback() {

														@Override
														public void getWeiBoValue(Bundle value) {
															
														}

														@Override
														public void getWeiBoInfoFinish(
																String tips) {
															finish();
														}
													});
										} else {
											String message = jsonObject.optString("message");
											// A blank server message is replaced with a generic
											// connection error.
											if (message==null||"".equals(message)) {
												 message = "连接错误";
											}
											Toast.makeText(Login.this, message, Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										// Any exception, such as an unparseable response, shows
										// the same generic error.
										Toast.makeText(Login.this, "连接错误", Toast.LENGTH_SHORT).show();
									}
									// Runs after every outcome of the try block, so the dialog is
									// hidden and isLogin is reset whether the login succeeded or
									// failed.
									dialog.dismiss();
									isLogin = false;
								}
							},
							"https://www.app-portal.example/mobile/login.php", params,
							UUID.randomUUID().toString());
				}
			} else {
				Toast t = Toast.makeText(this, "密码不能为空...",
						Toast.LENGTH_SHORT);
				t.show();
			}
		} else {
			Toast t = Toast.makeText(this, "用户名不能为空...", Toast.LENGTH_SHORT);
			t.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a ThirdBrowser result with the success code counts as a completed login.
		if (requestCode == THIRD_REQUEST_CODE
				&& resultCode == THIRD_RESULT_CODE_SUCCESS) {
			if (onLoginCompleteListener != null) {
				onLoginCompleteListener.onComplete();
			}
			finish();

		} else {
			// Other results may come from Weibo SSO. Exceptions from the handler are logged so
			// that returning to this screen does not crash.
			try {
				if (mSsoHandler != null) {
					mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
			} catch (Exception e) {
				Log.e("==Login_Exception==ActivityResult", e.toString());
				e.printStackTrace();
			}
		}
	}
}
