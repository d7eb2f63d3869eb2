/*
 * Builds the settings screen: login and logout, cache clearing, setting a password, Weibo account
 * binding, the app version, feedback, update checking and a press-back-twice exit. Every handler
 * reads login state from the static Login.user. onCreate sets up the views from it, and
 * onActivityResult and onResume bring them back in line after Login, ChangeAccountActivity or
 * ThirdBrowser return. Weibo binding uses an SsoHandler made on the first bind click. Its
 * authorization result reaches it only because onActivityResult passes the result on.
 */
package cn.obrovel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.callback.CdzWeiBoUtilCallback;
import cn.obrovel.android.constant.callback.CheckVersionFinishCallback;
import cn.obrovel.android.constant.utils.BitmapUtil;
import cn.obrovel.android.constant.utils.CheckVersion;
import cn.obrovel.android.constant.utils.HersAgent;
import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.util.CdzWeiBoUtil;
import cn.obrovel.android.util.Constant;
import cn.obrovel.android.util.SharePreferenceUtil;

import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends BaseActivity {
	/**
	 * Created lazily on the first bind click and reused after that; onActivityResult forwards
	 * results to it only once it exists.
	 */
	private SsoHandler mSsoHandler;
	/**
	 * Shared between the cache-clearing task's steps: onPreExecute creates and shows it, and
	 * onPostExecute dismisses it.
	 */
	private ProgressDialog dialog;
	private ImageView login,passwordButton,setting_weibo_click,setting_weibo_relieve;
	private TextView userName,weibo_name;
	private LinearLayout setting_weibo_layout,setting_password_layout;
	public static String isWifiDownloadShopping = "true";
	public static String isWifiDownloadIdea = "true";
	public static String isWifiDownloadAdvice = "true";
	private TextView setting_password_textview;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		login = (ImageView) findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("unused")
			@Override
			public void onClick(View v) {
				// A logged-in user is logged out here; with no user the click opens Login instead.
				if (Login.user != null) {
					// //////////////////////umeng///////////////////////
					MobclickAgent.onEvent(Setting.this, "loginout_count");
					HersAgent.onEvent(Setting.this, "3", "loginout_count");

					try {
						// The user is cleared first, then the cached login record is overwritten
						// with empty credentials and a "loginout" flag, and the Weibo and password
						// rows are reset to their logged-out look.
						Login.user = null;
						login.setImageResource(R.drawable.login);
						// 保存登录状态
						JSONObject cachjsonObject = new JSONObject();
						cachjsonObject.put("username", "");
						cachjsonObject.put("password", "");
						cachjsonObject.put("flag", "loginout");
						CacheNew.cacheLogin(cachjsonObject.toString());
						setting_weibo_relieve.setVisibility(View.GONE);
						setting_weibo_click.setVisibility(View.GONE);
						weibo_name.setText("");
						userName.setText("");
						setting_password_textview.setText("修改密码");
						passwordButton.setVisibility(View.GONE);
						Toast.makeText(Setting.this, "注销登录成功...",
								Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// The result comes back through onActivityResult, which refreshes the
					// username, password and Weibo rows.
					Intent intentLogin = new Intent(Setting.this, Login.class);
					startActivityForResult(intentLogin, Constant.LOGIN_ACTIVITY);
				}
			}
		});

		// 获取本地缓存文件的总大小，即本地缓存路径下所有文件的大小之和
		long cacheSize = BitmapUtil.cacheSize() + CacheNew.cacheSize();
		// 将字节转换为以M为单位
		double mFileSizeInM = (double) cacheSize / 1024 / 1024;
		// The megabyte value is cut, not rounded, to two decimals; for example 3.14159 becomes
		// "3.14".
		String fileSizeString = mFileSizeInM + "";
		// 截取到小数点后两位
		if (fileSizeString.indexOf(".") > -1) {
			// The cut happens only when two digits follow the point; 2.0 gives "2.0", and dot
			// index 1 plus 3 is 4, which is past length 3, so it stays as it is.
			if ((fileSizeString.indexOf(".") + 3) <= fileSizeString.length()) {
				fileSizeString = fileSizeString.substring(0,
						(fileSizeString.indexOf(".") + 3));
			}
		}
		
		// 清理缓存
		LinearLayout cleanCache = (LinearLayout) findViewById(R.id.setting_clean_cache);
		cleanCache.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//////////////////////umeng///////////////////////
				MobclickAgent.onEvent(Setting.this, "article_cache_clean_count");
				HersAgent.onEvent(Setting.this, "3", "article_cache_clean_count");
				
				// Cleaning runs off the UI thread. onPreExecute shows the progress dialog before
				// that work starts, and onPostExecute dismisses it and shows a toast. Caching is
				// stopped before the files are deleted.
				new AsyncTask<Void, Void, Drawable>() {
					@Override
					protected Drawable doInBackground(Void... params) {
						CacheNew.stopCache();
						// 清除缓存文件
						CacheNew.cleanCache();
						return null;
					}

					@Override
					protected void onPostExecute(Drawable result) {
						super.onPostExecute(result);
						dialog.dismiss();
						Toast.makeText(Setting.this, "清理完成", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						dialog = new ProgressDialog(Setting.this); // 加载提示进度条
						dialog.setTitle("请稍等");
						dialog.setMessage("正在清理中...");
						dialog.show();
					}
				}.execute();
			}
		});

		userName = (TextView) findViewById(R.id.setting_username);
		passwordButton = (ImageView) findViewById(R.id.setting_password_button);
		setting_password_layout = (LinearLayout) findViewById(R.id.setting_password_layout);
		setting_password_textview= (TextView) findViewById(R.id.setting_password_textview);
		// The password button shows only for a user with a non-empty username. The label depends
		// on whether shared preferences hold a value keyed by that username: a missing or empty
		// value gives "set password", otherwise "change password".
		if (Login.user != null
				&& Login.user.getUsername()!=null&&!"".equals(Login.user.getUsername())) {
			userName.setText(Login.user.getUsername());
			passwordButton.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(SharePreferenceUtil.getPrefString(
					getApplicationContext(), Login.user.getUsername(), null))){
				setting_password_textview.setText("设置密码");
			}else{
				setting_password_textview.setText("修改密码");
			}
		} else{
			passwordButton.setVisibility(View.GONE);
		}
		
		setting_password_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while logged out; the result returns through
				// onActivityResult.
				if (Login.user != null) {
					Intent intent = new Intent(Setting.this,ChangeAccountActivity.class);
					startActivityForResult(intent,Constant.CHANGE_ACCOUNT);
				}
			}
		});
		setting_weibo_click = (ImageView)findViewById(R.id.setting_weibo_next);
		setting_weibo_layout = (LinearLayout)findViewById(R.id.weibo_layout);
		setting_weibo_relieve = (ImageView)findViewById(R.id.setting_weibo_relieve);
		weibo_name = (TextView)findViewById(R.id.weibo_name);
		 // The bind arrow shows only for a logged-in user with no Weibo name; the unbind button
		 // always starts hidden.
		 if(Login.user != null) {
			 if(!TextUtils.isEmpty(Login.user.getWeiBoName())){
				 weibo_name.setText(Login.user.getWeiBoName());
				setting_weibo_click.setVisibility(View.GONE);
			 } else{
				 setting_weibo_click.setVisibility(View.VISIBLE);
			 }
		 }else{
			 setting_weibo_click.setVisibility(View.GONE);
		 }
		 setting_weibo_relieve.setVisibility(View.GONE);
		setting_weibo_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only for a logged-in user who is not yet bound.
				if(Login.user != null && TextUtils.isEmpty(Login.user.getWeiBoName())) {
					// When the installed Weibo app supports the SDK, SSO binding is used.
					// Otherwise a toast is shown and ThirdBrowser is opened with loginFlag set to
					// binding before it starts.
					if(CdzWeiBoUtil.getWeiBoAPI(Setting.this).isWeiboAppSupportAPI()) {
						if (mSsoHandler == null) {
							mSsoHandler = new SsoHandler(Setting.this,
									CdzWeiBoUtil.mWeibo);
						}

						CdzWeiBoUtil.bindWeiBo(mSsoHandler,currentActivity,new CdzWeiBoUtilCallback() {
							@Override
							public void weiBoLoginFinish(String result) {
							}

							@Override
							public void bindWeiboFinish(String result) {
								Log.e("Setting_261", "content=="+result);
								// A null result is ignored. A status of "0" counts as success, any
								// other status shows the failure toast, and a JSON parse error is
								// only printed.
								if(result != null) {
									try {
										if("0".equals(new JSONObject(result).optString("status"))) {
											// The rows are refreshed from the Weibo name already
											// on Login.user. Setting block to "0" is what the
											// unbind handler checks later.
											setWeiBoInfo(Login.user.getWeiBoName());
											Login.user.setBlock("0");
											Toast.makeText(currentActivity, "绑定成功",Toast.LENGTH_SHORT).show();
										} else{
											Toast.makeText(currentActivity, "绑定失败",Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							
							@Override
							public void unBindWeiboFinish(String result) {
								
							}
						});
					} else{
						Toast.makeText(Setting.this, "此版本不支持SDK!!", Toast.LENGTH_LONG).show();
						ThirdBrowser.loginFlag = ThirdBrowser.WEIBO_BINDING;
						Intent intentWeiBo = new Intent(Setting.this,ThirdBrowser.class);
						startActivityForResult(intentWeiBo, Login.THIRD_REQUEST_CODE);
					}
				}
			}
		});
		setting_weibo_relieve.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Unbinding needs block "0". It clears the Weibo name, token and sid on
				// Login.user, sets binded to "0", and then resets the Weibo row.
				if("0".equals(Login.user.getBlock())) {
					Toast.makeText(Setting.this, "解绑成功", Toast.LENGTH_SHORT).show();
					Login.user.setBinded("0");
					Login.user.setWeiBoName(null);
					Login.user.setToken(null);
					Login.user.setSid(null);
					setWeiBoInfo(null);
				} else{
					Toast.makeText(Setting.this, "您还没有完账户信息，请完善后再解除绑定", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 当前版本
		TextView version = (TextView) findViewById(R.id.setting_version);
		// The version name is shown with a "V" prefix; if the package lookup fails, the view keeps
		// its layout text.
		try {
			PackageManager packManager = getPackageManager();
			PackageInfo packInfo = packManager.getPackageInfo(getPackageName(),
					0);
			version.setText("V" + packInfo.versionName);
		} catch (NameNotFoundException e) {
		}

		// 意见反馈
		LinearLayout fankui = (LinearLayout) findViewById(R.id.setting_fankui);
		fankui.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				//////////////////////umeng///////////////////////
				MobclickAgent.onEvent(Setting.this, "feed_back_count");
				HersAgent.onEvent(Setting.this, "3", "feed_back_count");
				
				Intent intent = new Intent(Setting.this, FanKui.class);
				startActivity(intent);
			}
		});

		// 检查更新
		LinearLayout checkUpdate = (LinearLayout) findViewById(R.id.setting_check_update);
		checkUpdate.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				//////////////////////umeng///////////////////////
				MobclickAgent.onEvent(Setting.this, "check_version_count");
				HersAgent.onEvent(Setting.this, "3", "check_version_count");
				
				// Checks the version for this package against the remote version endpoint;
				// notUpdate reports that this build is already the latest.
				CheckVersion.checkLoad(Setting.this, "cn.obrovel.android",
						"http://www.app-portal.example/app/android_version.php",
						new CheckVersionFinishCallback() {
							@Override
							public void notUpdate() {
								new AlertDialog.Builder(Setting.this)
										.setTitle("穿搭志")
										.setMessage("当前已是最新版本！")
										.setNegativeButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).show();
							}
							@Override
							public void finish() {
							}
						});
			}
		});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Login.user != null) {
			userName.setText(Login.user.getUsername());
			passwordButton.setVisibility(View.VISIBLE);
			
			String weiboName = Login.user.getWeiBoName();
			setWeiBoInfo(weiboName);
			if (TextUtils.isEmpty(SharePreferenceUtil.getPrefString(
					getApplicationContext(), Login.user.getUsername(), null))){
				setting_password_textview.setText("设置密码");
			}else{
				setting_password_textview.setText("修改密码");
			}
		} else {
			passwordButton.setVisibility(View.GONE);
			setting_password_textview.setText("设置密码");
		}

		// 新浪微博使用
		try {
			// Weibo SSO needs this forwarding to finish authorization; any exception is logged
			// rather than allowed to end the activity.
			if (mSsoHandler != null) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			Log.e("Exception", e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * True only during the two-second window after a first back press.
	 */
	private boolean isExit = false;
	// 延时消息到达后重置退出标记
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit=false;
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back key-down enters the exit logic; other keys go to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if(isExit){
				/**退出程序*/
				Map<String, Activity> activityMap = getActivityMap();
				// Finishes every tracked activity, resets the map, and unregisters MainActivity's
				// receiver once before clearing it, then finishes this screen.
				for(String key : activityMap.keySet()) {
					activityMap.get(key).finish();
				}
				initMap();
				System.gc();
				if(MainActivity.mBroadReceiver != null) {
					MainActivity.activity.unregisterReceiver(MainActivity.mBroadReceiver);
					MainActivity.mBroadReceiver = null;
				}
				finish();
			}else{
				isExit = true;
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				// The delayed message clears isExit after 2000 ms, so a second press after that
				// starts the prompt again.
				mHandler.sendEmptyMessageDelayed(0, 2000);
			}
		}else{
			Log.e("MainActivity", "onKeyDown");
			return super.onKeyDown(keyCode, event);
		}
		// Back presses are consumed and never reach the default handling.
		return false;
	}
	
	/**
	 * Which branch runs depends on the Weibo name stored on Login.user, not on the argument, which
	 * only supplies the displayed text. Login.user must be non-null.
	 */
	private void setWeiBoInfo(String weiBoName){
		Log.e("=====", Login.user.getWeiBoName()+"===="+weiBoName);
		if(!TextUtils.isEmpty(Login.user.getWeiBoName())) {
			weibo_name.setText(weiBoName);
			userName.setText(Login.user.getUsername());
			setting_weibo_click.setVisibility(View.GONE);
			setting_weibo_relieve.setVisibility(View.GONE);			
		}else{
			weibo_name.setText("");
			setting_weibo_click.setVisibility(View.VISIBLE);
			setting_weibo_relieve.setVisibility(View.GONE);			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after every return to the screen, so the login icon always matches the current
		// login state.
		ImageView login = (ImageView) findViewById(R.id.login);
		if (Login.user != null) {
			login.setImageResource(R.drawable.login_out);
		} else {
			login.setImageResource(R.drawable.login);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
