/*
 * Builds a share page from the intent's url, imgurl, title and flag; the picture is fetched only
 * when imgurl is non-empty. send() makes one POST, either to the QQ blog endpoint or to the Weibo
 * status endpoint, with form fields chosen by isQq. The callback judges success by the shape of
 * the answer. isSending stops a second post while one is in flight and is cleared in the callback,
 * whatever the outcome.
 */
package cn.obrovel.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.utils.QqUtil;

import com.weibo.sdk.android.util.AccessTokenKeeper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 分享: the text of a share, editable, sent with its link to Weibo, or to QQ when the flag is
 * "qq". The Weibo token comes with the intent, or else is the one kept after SSO.
 */
public class Share extends BaseActivity {

	private EditText titleEdit;
	private String url;
	private String imgurl;
	private boolean isQq;
	/**
	 * Set just before the POST and cleared in its callback; while it is true, taps on the done
	 * button do nothing.
	 */
	private boolean isSending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		url = getIntent().getStringExtra("url");
		imgurl = getIntent().getStringExtra("imgurl");
		isQq = "qq".equals(getIntent().getStringExtra("flag"));

		titleEdit = (EditText) findViewById(R.id.share_title);
		titleEdit.setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.share_url)).setText(url);
		final ImageView image = (ImageView) findViewById(R.id.share_img);
		if (imgurl != null && !"".equals(imgurl)) {
			ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
				@Override
				public void imageAsyncTaskFinish(String key, Bitmap result) {
					// The image view is made visible only for a non-null bitmap, so a failed load
					// leaves it as the layout set it.
					if (result != null) {
						image.setImageBitmap(result);
						image.setVisibility(View.VISIBLE);
					}
				}
			}, imgurl, UUID.randomUUID().toString());
		}

		findViewById(R.id.cha_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.wancheng_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		if (isSending) {
			return;
		}
		String text = titleEdit.getText().toString().trim();
		// Empty text returns before isSending is set, so the user can edit and try again.
		if ("".equals(text)) {
			Toast.makeText(this, "写点什么吧~", Toast.LENGTH_SHORT).show();
			return;
		}
		isSending = true;
		Map<String, String> params = new HashMap<String, String>();
		String sendUrl;
		if (isQq) {
			sendUrl = "https://graph.qq.com/blog/add_one_blog";
			params.put("access_token", getIntent().getStringExtra("QQ_ACCESS_TOKEN"));
			params.put("oauth_consumer_key", QqUtil.QQ_APP_KEY);
			params.put("openid", getIntent().getStringExtra("QQ_OPEN_ID"));
			params.put("title", text);
			// The QQ content joins text, link and picture url with spaces: "hi", "u" and "p" give
			// "hi u p". A null imgurl is left off entirely, but an empty one still adds a trailing
			// space.
			params.put("content", text + " " + url + (imgurl == null ? "" : " " + imgurl));
		} else {
			sendUrl = "https://api.weibo.com/2/statuses/update.json";
			String token = getIntent().getStringExtra("accessToken");
			// A token passed in the intent takes priority; the token kept after SSO is read only
			// when that extra is absent.
			params.put("access_token", token != null ? token : AccessTokenKeeper.readAccessToken(this).getToken());
			params.put("status", text + " " + url);
		}
		JsonDataAsyncTask.getInstance().post(new JsonDataAsyncTaskCallback() {
			@Override
			public void jsonDataAsyncTaskFinish(String content, String key) {
				isSending = false;
				boolean sent = false;
				try {
					JSONObject json = new JSONObject(content);
					// For QQ, success means "ret" equals 0; a missing ret reads as -1. For Weibo,
					// success means the answer has an "id". If parsing fails, sent stays false.
					sent = isQq ? json.optInt("ret", -1) == 0 : json.has("id");
				} catch (Exception e) {
				}
				Toast.makeText(Share.this, sent ? "分享成功" : "分享失败", Toast.LENGTH_SHORT).show();
				// Only a successful share closes the screen. After a failure the text stays for
				// another try, because isSending is already cleared.
				if (sent) {
					finish();
				}
			}
		}, sendUrl, params, UUID.randomUUID().toString());
	}
}
