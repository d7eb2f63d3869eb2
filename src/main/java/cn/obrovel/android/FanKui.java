/*
 * Collects a feedback text and a phone number and posts them, with the device ID and an MD5
 * signature, to a feedback endpoint. onCreate stores the device ID in the static uid before any
 * submit can run. SubmitClick checks the two fields, then swaps the submit button's listener for
 * one that only shows a toast while the request is pending. The async callback either finishes the
 * activity when the status is "0" or puts a new SubmitClick back so the user can try again.
 */
package cn.obrovel.android;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.utils.EncryptUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FanKui extends BaseActivity {

	public static String TAG = "FanKui";
	/**
	 * Static and reassigned on every getUid call, so all instances share the last manager fetched.
	 */
	private static TelephonyManager tm = null;
	private ImageView submit;

	/**
	 * Returns the device ID from the telephony service, or an empty string when the service is
	 * unavailable or the device has no ID; the result is logged either way.
	 */
	public static String getUid(Context context) {
		String uid = "";
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getDeviceId() != null) {
			uid = tm.getDeviceId();
		}
		Log.e(TAG + "--imei", uid);
		return uid;
	}
	/**
	 * Filled in onCreate and read by SubmitClick; being static, a later instance's onCreate
	 * overwrites it for all.
	 */
	public static String uid;

	/**
	 * Appended to uid before hashing, so the md5 field depends only on the device ID.
	 */
	public static final String HersAgent_CODE = "record_app_hers";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fankui);
		// Must run before any click; if no ID is found, the empty uid is still sent and hashed.
		uid = getUid(this);

		ImageView back = (ImageView) findViewById(R.id.back);
		submit = (ImageView) findViewById(R.id.fankui_submit);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The first SubmitClick; later ones are created again after each failed submit.
		submit.setOnClickListener(new SubmitClick());

		EditText editText = (EditText) findViewById(R.id.ask_content);
		editText.requestFocus();
	}

	private class SubmitClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			EditText editText = (EditText) findViewById(R.id.ask_content);
			String ask_content = editText.getText().toString();
			String ask_number = ((EditText) findViewById(R.id.ask_number)).getText().toString();

			// A blank or whitespace-only field blocks sending, and each blank field gets its own
			// toast, so both blank gives two toasts.
			if (ask_content == null || "".equals(ask_content.trim()) || ask_number == null || "".equals(ask_number.trim())) {
				if (ask_content == null || "".equals(ask_content.trim())) {
					Toast.makeText(FanKui.this, "请填写反馈内容", Toast.LENGTH_SHORT).show();
				}
				if (ask_number == null || "".equals(ask_number.trim())) {
					Toast.makeText(FanKui.this, "请填写手机号", Toast.LENGTH_SHORT).show();
				}
			} else {

				Map<String, String> valueMap = new HashMap<String, String>();
				valueMap.put("uid", uid);
				valueMap.put("app", "android");
				valueMap.put("content", ask_content);
				valueMap.put("type", "3");
				valueMap.put("phone", ask_number);
				// Hash of uid followed by HersAgent_CODE, sent as the "md5" field next to the
				// plain uid.
				String md5 = EncryptUtil.md5(uid + HersAgent_CODE);
				valueMap.put("md5", md5);

				// 提交过程中屏蔽重复提交
				submit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(FanKui.this, "正在提交", Toast.LENGTH_SHORT).show();
					}
				});
				
				JsonDataAsyncTask.getInstance().post(new JsonDataAsyncTaskCallback() {
					@Override
					public void jsonDataAsyncTaskFinish(String result, String key) {
						String toast = "提交失败";
						Log.e("--FanKui----result--", result + "--");
						try {
							JSONObject jobect = new JSONObject(result);
							// Only status "0" counts as success; any other value, or a missing
							// status (optString returns ""), keeps the failure toast and
							// re-enables submit.
							if ("0".equals(jobect.optString("status"))) {
								toast = "提交成功";
								finish();
							} else {
								// Restores a working submit listener in place of the "submitting"
								// one.
								submit.setOnClickListener(new SubmitClick());
							}
							Toast.makeText(FanKui.this, toast, Toast.LENGTH_SHORT).show();
						} catch (Exception ex) {
							// A response that is not a JSON object also restores submit and
							// reports failure.
							submit.setOnClickListener(new SubmitClick());
							Toast.makeText(FanKui.this, "提交失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, "http://push.app.example/record/advice", valueMap, UUID.randomUUID().toString());
			}
		}
	}
}
