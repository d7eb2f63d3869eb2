/*
 * Sends the trimmed text of the edit box as the "content" form field and shows a progress dialog
 * while the POST runs. The callback closes the dialog, then reads status and error from the JSON
 * answer. Status "0" sets result 1 and finishes the screen. Error "nologin", or any other answer,
 * keeps the screen open and shows a toast.
 */
package cn.obrovel.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 问编辑: a question of the logged-in user to the editors. Once it is posted the screen closes
 * with result 1, and the question list reloads.
 */
public class QuestionActivity extends BaseActivity {

	private static final String ASK_URL = "http://www.app-portal.example/mobile/askadd.php";

	private EditText editText;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_activity);
		editText = (EditText) findViewById(R.id.question_et);
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在提交...");
		findViewById(R.id.question_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.question_sure_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ask();
			}
		});
	}

	private void ask() {
		String content = editText.getText().toString().trim();
		// Empty or whitespace-only text stops here, before the dialog appears or any request is
		// sent.
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "先写下你的问题吧~", Toast.LENGTH_SHORT).show();
			return;
		}
		dialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		JsonDataAsyncTask.getInstance().post(new JsonDataAsyncTaskCallback() {
			@Override
			public void jsonDataAsyncTaskFinish(String data, String key) {
				// The dialog is dismissed before parsing, so every outcome, including the catch,
				// leaves it closed.
				dialog.dismiss();
				try {
					JSONObject obj = new JSONObject(data);
					// The status is compared as a string; optString also turns a numeric 0 in the
					// JSON into "0".
					if ("0".equals(obj.optString("status"))) {
						Toast.makeText(QuestionActivity.this, "提问成功，等小编回复吧~", Toast.LENGTH_SHORT).show();
						setResult(1);
						finish();
					} else if ("nologin".equals(obj.optString("error"))) {
						Toast.makeText(QuestionActivity.this, "没登录吧亲，请登录后再提问~", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(QuestionActivity.this, "提问失败了，稍后再试吧~", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(QuestionActivity.this, "啊偶~网络出问题了~", Toast.LENGTH_SHORT).show();
				}
			}
		}, ASK_URL, params, UUID.randomUUID().toString());
	}
}
