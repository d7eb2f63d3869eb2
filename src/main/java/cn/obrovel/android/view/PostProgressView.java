/*
 * Uploads one share post in the background and keeps its row in step with the upload. The
 * constructor builds the row from the post_progress_view layout and starts upload() at once. The
 * retry button calls upload() again, and the delete button cancels the task under the current key
 * and removes the row from the activity. upload() sends the photo file and the post's fields to
 * POST_URL under a fresh key. Its callback goes to posted() on a JSON reply whose status is "0",
 * and otherwise shows the retry state.
 */
package cn.obrovel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.DressShareActivity;
import cn.obrovel.android.R;
import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.entity.UploadBean;
import cn.obrovel.android.entity.TodayDressPost;
import cn.obrovel.android.util.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The upload of one post, shown at the top of the share list while it runs: the photo's
 * thumbnail, its state, and buttons to send a failed upload again or to drop it. The post goes
 * up where the phone was located (DressShareActivity.postCity/postProvince); once it is up, the
 * view leaves the list, which reloads to show the post, and a post meant for WeChat Moments is
 * sent there.
 */
public class PostProgressView extends LinearLayout {

	private static final String POST_URL = "http://www.app-portal.example/mobile/shareadd.php";
	private static final String SHARE_URL = "http://www.dressapp-share.example";

	private DressShareActivity activity;
	private TodayDressPost post;
	private Bitmap bitmap;
	private View progressBar;
	private TextView statusText;
	private View refreshButton;
	/**
	 * Key of the latest upload task; each upload() call replaces it, so after a retry the delete
	 * button cancels the newest task.
	 */
	private String key;

	public PostProgressView(Context context, DressShareActivity activity, TodayDressPost post, Bitmap bitmap) {
		super(context);
		this.activity = activity;
		this.post = post;
		this.bitmap = bitmap;
		View view = View.inflate(context, R.layout.post_progress_view, null);
		((ImageView) view.findViewById(R.id.progress_imageView)).setImageBitmap(bitmap);
		progressBar = view.findViewById(R.id.progressBar);
		statusText = (TextView) view.findViewById(R.id.progress_status_textview);
		refreshButton = view.findViewById(R.id.progress_refresh_button);
		refreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
		view.findViewById(R.id.progress_delete_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// key is never null here, because the constructor runs upload() before the row can
				// receive any click.
				JsonDataAsyncTask.getInstance().cancel(key);
				PostProgressView.this.activity.remove(PostProgressView.this);
			}
		});
		addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		upload();
	}

	private void upload() {
		// Puts the row into its sending state: text and spinner shown, retry hidden. The failure
		// branch of the callback reverses both.
		statusText.setText("正在发布...");
		progressBar.setVisibility(VISIBLE);
		refreshButton.setVisibility(GONE);
		List<UploadBean> uploadBeans = new ArrayList<UploadBean>();
		// The photo goes as the multipart field "pic", named after the last path segment of
		// post.getUrl(), which is read as a local file path.
		uploadBeans.add(new UploadBean("pic", new File(post.getUrl()).getName(), "image/jpeg", post.getUrl()));
		Map<String, String> params = new HashMap<String, String>();
		params.put("description", post.getDescription());
		params.put("province", DressShareActivity.postProvince);
		params.put("city", DressShareActivity.postCity);
		params.put("sina", post.isShareOnSina() ? "1" : "0");
		// "sina" is always sent, as "1" or "0", but the token is added only when Sina sharing is
		// asked for and a token exists.
		if (post.isShareOnSina() && post.getAccessToken() != null) {
			params.put("token", post.getAccessToken());
		}
		// A fresh random key for each attempt, so a retry is a separate task from the one that
		// failed.
		key = UUID.randomUUID().toString();
		JsonDataAsyncTask.getInstance().upload(new JsonDataAsyncTaskCallback() {
			@Override
			public void jsonDataAsyncTaskFinish(String content, String key) {
				try {
					// Success needs a JSON reply whose "status" reads "0". Content that is not
					// JSON, or is null, throws into the catch and then falls through to the
					// failure state like any other status.
					if ("0".equals(new JSONObject(content).optString("status"))) {
						posted();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				statusText.setText("发布失败了，点重试再发一次~");
				progressBar.setVisibility(GONE);
				refreshButton.setVisibility(VISIBLE);
			}
		}, POST_URL, uploadBeans, params, key);
	}

	private void posted() {
		Toast.makeText(getContext(), "发布成功", Toast.LENGTH_SHORT).show();
		// The row leaves first, then the activity reloads its list so that the new post appears.
		activity.remove(this);
		activity.refresh();
		// Sharing happens only after a successful upload, and it uses the same bitmap the row
		// showed.
		if (post.isShareOnPengYouQuan()) {
			ShareUtil.shareOnWeiXinQuan(activity, SHARE_URL, bitmap, post.getCityAndWeather(), post.getDescription());
		}
	}
}
