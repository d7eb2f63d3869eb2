/*
 * Lets the logged-in user either choose a user name or set or change an account password. onCreate
 * picks the mode from Login.user and from a preference stored under the user name. When islocal is
 * "no", the screen asks for a user name (changeType 7), and only change_name_button submits it,
 * through changeUserName. Otherwise it asks for a password (changeType 8), adds an old-password
 * field only when that preference is non-empty, and sureButton submits through changePassword.
 * Both send a signed GET URL via JsonDataAsyncTask and handle the JSON reply in a callback that
 * updates Login.user and CacheNew before finishing. A successful name change sets islocal to
 * "yes", so the next opening shows password mode.
 */
package cn.obrovel.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.utils.EncryptUtil;
import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.util.SharePreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置用户名 / 设置或修改账户密码
 */
public class ChangeAccountActivity extends Activity {
	private ImageButton backButton;
	private ImageButton sureButton;
	InputMethodManager inputMethodManager;
	private TextView title;
	private TextView label;
	private TextView password01TextView;
	/**
	 * In user-name mode this holds the new name; in change-password mode it holds the old
	 * password.
	 */
	private EditText editText;
	private EditText password01;
	private EditText password02;
	private LinearLayout name_layout;
	private LinearLayout password01_layout;
	private LinearLayout password02_layout;
	private LinearLayout changename_button_layout;
	private LinearLayout reminderLayout;
	private ImageView change_name_button;
	// 7：设置用户名；8：设置或修改密码
	private int changeType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_account);
		// Taken from the application context and used only here in onCreate to raise the keyboard
		// for editText.
		inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		title = (TextView) this.findViewById(R.id.title_textview);
		label = (TextView) this.findViewById(R.id.textview1);
		editText = (EditText) this.findViewById(R.id.edittext1);
		password01TextView = (TextView) this.findViewById(R.id.password01_textview);
		password01 = (EditText) this.findViewById(R.id.edittext2);
		password02 = (EditText) this.findViewById(R.id.edittext3);
		name_layout=(LinearLayout)findViewById(R.id.name_layout);
		password01_layout=(LinearLayout)findViewById(R.id.password01_layout);
		password02_layout=(LinearLayout)findViewById(R.id.password02_layout);
		changename_button_layout = (LinearLayout)findViewById(R.id.changename_button_layout);
		reminderLayout = (LinearLayout)findViewById(R.id.reminder_layout);
		backButton = (ImageButton) this.findViewById(R.id.change_account_back_button);
		sureButton = (ImageButton) this.findViewById(R.id.change_account_sure_button);
		change_name_button=(ImageView)findViewById(R.id.change_name_button);
		/**
		 * 初始化editText的获取焦点
		 */
		editText.requestFocus();
		/**
		 * 打开键盘
		 */
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		
		// Any islocal value other than "no", null included, selects password mode; only the exact
		// string "no" selects user-name mode.
		if(!"no".equals(Login.user.getIslocal())){
			
			// changePassword writes "1" under this user-name key on success, so a non-empty value
			// means a password already exists and the old one must be entered, masked like the new
			// ones.
			if(!TextUtils.isEmpty(SharePreferenceUtil.getPrefString(getApplicationContext(),Login.user.getUsername(),null))){
				title.setText("修改账户密码");
				label.setText("旧密码：");
				password01TextView.setText("新密码：");
				name_layout.setVisibility(View.VISIBLE);
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}else{
				title.setText("设置账户密码");
				password01TextView.setText("密码：");
				name_layout.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
				sureButton.setVisibility(View.VISIBLE);
			}

			password01_layout.setVisibility(View.VISIBLE);
			password02_layout.setVisibility(View.VISIBLE);
			reminderLayout.setVisibility(View.GONE);
			changename_button_layout.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			sureButton.setVisibility(View.VISIBLE);
			changeType = 8;
		}else{
			// With both top buttons hidden, change_name_button is the only way to submit, and
			// onKeyDown refuses the back key while changeType is 7.
			changeType = 7;
			title.setText("设置用户名");
			label.setText("用户名：");
			// The field is prefilled from getWeiBoName() so the user can accept or edit it.
			editText.setText(Login.user.getWeiBoName());
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			password01_layout.setVisibility(View.GONE);
			password02_layout.setVisibility(View.GONE);
			reminderLayout.setVisibility(View.VISIBLE);
			changename_button_layout.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.INVISIBLE);
			sureButton.setVisibility(View.INVISIBLE);
			name_layout.setVisibility(View.VISIBLE);
		}
		
		// 返回按键监听
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 确定按键监听
		sureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In password mode name_layout is visible only when a password already exists, so
				// its visibility decides whether the old password in editText must be checked.
				if(name_layout.getVisibility()==View.VISIBLE){

					if (TextUtils.isEmpty(editText.getText().toString()) || TextUtils.isEmpty(password01.getText().toString()) || TextUtils.isEmpty(password02.getText().toString())) {
						Toast.makeText(ChangeAccountActivity.this, "请填写完整", Toast.LENGTH_SHORT).show();
					} else if (!password01.getText().toString().equals(password02.getText().toString())) {
						Toast.makeText(ChangeAccountActivity.this,"两次密码输入不一致", Toast.LENGTH_SHORT).show();
						// Both new-password fields are cleared together on a mismatch so they are
						// typed again as a pair.
						password01.setText("");
						password02.setText("");
					}else {
						// An empty stored password in Login.user skips the comparison, so any
						// non-empty old-password text is accepted in that case.
						if(TextUtils.isEmpty(Login.user.getPassword()) || editText.getText().toString().equals(Login.user.getPassword())){
							changePassword();
						}else{
							Toast.makeText(ChangeAccountActivity.this,"旧密码输入不正确，请重新输入", Toast.LENGTH_SHORT).show();
							editText.setText("");
						}
					}
					
				}else{
					// Setting a first password has no old password to check; only the two new
					// fields must be filled and equal.
					if (TextUtils.isEmpty(password01.getText().toString()) || TextUtils.isEmpty(password02.getText().toString())) {
						Toast.makeText(ChangeAccountActivity.this, "请填写完整", Toast.LENGTH_SHORT).show();
						} else if (!password01.getText().toString().equals(password02.getText().toString())) {
							Toast.makeText(ChangeAccountActivity.this,"两次密码输入不一致", Toast.LENGTH_SHORT).show();
							password01.setText("");
							password02.setText("");
						}else {
							changePassword();
						}
					
				}
			
			}
		});
		change_name_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an empty field is rejected here; trimming happens later in changeUserName.
				if(!TextUtils.isEmpty(editText.getText().toString())){
					Log.e("--ChangeAccountAc_163-----------","");
										changeUserName();
				}else{
					Toast.makeText(ChangeAccountActivity.this,"请填用户名",Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * 设置昵称
	 */
	private void changeUserName(){
		// Final so that the callback can store the same trimmed name into Login.user after the
		// server accepts it.
		final String username = editText.getText().toString().trim();
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "changeusername");
		params.put("mod", "testlogging");
		params.put("username", username);
		params.put("uid", Login.user.getUid());
		// EncryptUtil signs action, mod, username and uid, while the URL itself carries uid, the
		// URL-encoded username and the resulting sign.
		String sign = EncryptUtil.getSign(params, "YOUR_SIGN_KEY");
		params.put("sign", sign);
		String url = null;
				try {
					url = "http://www.app-portal.example/mobile/login2.php?type=changeusername" + "&uid="
							+ Login.user.getUid() + "&username="+URLEncoder.encode(username,"UTF-8") + "&sign=" + sign;
				} catch (UnsupportedEncodingException e1) {
					// If UTF-8 encoding fails no request is sent and the screen stays open without
					// any message.
					e1.printStackTrace();
					return;
				}
		// Each request passes a new random UUID string as its key argument.
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {

			@Override
			public void jsonDataAsyncTaskFinish(String result, String key) {
				Log.e("-----username-----", result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// optString yields an empty string when status is absent, so a reply without
					// it falls into the failure branch.
					if ("1".equals(jsonObject.optString("status"))) {
						Login.user.setUsername(username);
						// Marking the user as local makes the next opening of this screen show
						// password mode, and the login cache is reset to an empty string.
						Login.user.setIslocal("yes");
						CacheNew.cacheLogin("");
						ChangeAccountActivity.this.finish();
						Toast.makeText(ChangeAccountActivity.this, "用户名设置成功", Toast.LENGTH_SHORT).show();
						
					}else{
						String message=jsonObject.optString("message");
						// Known server messages map to local toasts and clear the name field, and
						// any other message is shown as received.
						if("invalid sign".equals(message)){
							Toast.makeText(ChangeAccountActivity.this, "不能含有特殊符号~", Toast.LENGTH_SHORT).show();
							editText.setText("");
						}else if("duplicate username".equals(message)){
							Toast.makeText(ChangeAccountActivity.this, "该用户名已经被使用~", Toast.LENGTH_SHORT).show();
							editText.setText("");
						}else{
							Toast.makeText(ChangeAccountActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					// A reply that is not valid JSON is only logged; the screen stays open and the
					// user sees nothing.
					e.printStackTrace();
				}

			}
		}, url, null, UUID.randomUUID().toString());
	}
	
	/**
	 * 设置密码
	 */
	private void changePassword() {
		// 组装签名参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "changepw");
		params.put("mod", "testlogging");
		// The new password is trimmed and used both in the signed map and in the URL; the callback
		// reads the same field again on success.
		params.put("pwd", password01.getText().toString().trim());
		params.put("uid", Login.user.getUid());
		String sign = EncryptUtil.getSign(params, "YOUR_SIGN_KEY");
		String url = "http://www.app-portal.example/mobile/login2.php?type=changepw" + "&uid=" + Login.user.getUid()+ "&pwd="
				+ password01.getText().toString().trim()+ "&sign=" + sign;
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {

			@Override
			public void jsonDataAsyncTaskFinish(String result, String key) {
				Log.e("------password------", result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					if ("1".equals(jsonObject.optString("status"))) {
						// The same name_layout visibility test as in sureButton picks "changed" or
						// "set" wording for the toast.
						if(name_layout.getVisibility()==View.VISIBLE){
							Toast.makeText(ChangeAccountActivity.this, "修改密码成功！", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(ChangeAccountActivity.this, "设置密码成功！", Toast.LENGTH_SHORT).show();
						}
						JSONObject cachjsonObject = new JSONObject();
						// Storing the new password in Login.user makes later old-password checks
						// in sureButton compare against it.
						Login.user.setPassword(password01.getText().toString().trim());
						cachjsonObject.put("username", Login.user.getUsername());
						// Only that the user has a password is kept, not the password.
						SharePreferenceUtil.setPrefString(getApplicationContext(),Login.user.getUsername(),"1");
						cachjsonObject.put("flag", "islogin");
						// After this the login cache holds a JSON object with the user name and
						// flag "islogin".
						CacheNew.cacheLogin(cachjsonObject.toString());
						ChangeAccountActivity.this.finish();
					} else {
						// A too-short password keeps the typed fields, while "invalid sign" is
						// shown as a special-character warning and clears both new-password
						// fields.
						if("password too short".equals(jsonObject.optString("message"))){
							Toast.makeText(ChangeAccountActivity.this, "密码不能少于6位奥，亲~", Toast.LENGTH_SHORT).show();
						}else if("invalid sign".equals(jsonObject.optString("message"))){
							Toast.makeText(ChangeAccountActivity.this, "密码中不能含有“&,^,-”等特殊字符奥，亲~", Toast.LENGTH_SHORT).show();
							password01.setText("");
							password02.setText("");
						}else{
							Toast.makeText(ChangeAccountActivity.this,jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, url, null, UUID.randomUUID().toString());
	}

	/**
	 * 返回键事件处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back get default handling; back is always consumed by returning true,
		// whether or not the screen closes.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// 设置用户名时不允许直接返回
		if (changeType == 7) {
			Toast.makeText(ChangeAccountActivity.this, "请您完成您用户名设置！", Toast.LENGTH_SHORT).show();
		}else {
			this.finish();
		}
		return true;
	};
}
