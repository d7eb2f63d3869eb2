package cn.obrovel.android;

import android.os.Bundle;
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
 * 提问: an ask of this phone to the editors, sent to releaseask.php with the phone's key. Once it
 * is sent, ac holds its text and the screen closes; ac stays empty when the screen last opened
 * sent none.
 */
public class ReleaseAsk extends BaseActivity {

	private static final String RELEASE_URL = "http://www.app-portal.example/mobile/releaseask.php";

	/** The text of the ask the screen sent. */
	static String ac = "";

	private EditText editText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_ask);
		// Reset on each opening, so text from an earlier send is not read as this screen's.
		ac = "";
		editText = (EditText) findViewById(R.id.ask_edit);
		findViewById(R.id.ask_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.ask_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				release();
			}
		});
	}

	private void release() {
		// final because the callback stores it in ac.
		final String content = editText.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, "先写下你的问题吧~", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("device", Main.phoneKey);
		params.put("content", content);
		JsonDataAsyncTask.getInstance().post(new JsonDataAsyncTaskCallback() {
			@Override
			public void jsonDataAsyncTaskFinish(String data, String key) {
				try {
					if ("0".equals(new JSONObject(data).optString("status"))) {
						// Set before finishing, so the opener can read it when the result arrives.
						ac = content;
						setResult(RESULT_OK);
						finish();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on any status but "0" and on an unreadable answer.
				Toast.makeText(ReleaseAsk.this, "提问失败了，稍后再试吧~", Toast.LENGTH_SHORT).show();
			}
		}, RELEASE_URL, params, UUID.randomUUID().toString());
	}
}
