package cn.obrovel.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.util.CacheNew;

import java.util.UUID;

import org.json.JSONObject;

/**
 * A post opened from a list or from the favourites: the title, time and picture its opener
 * gives, and its text from post.php, kept in the post cache once fetched. The favourite button
 * adds the post to the favourites or takes it out again; the screen's result is 1 while that
 * differs from when it opened.
 */
public class PostDetail extends BaseActivity {

	private static final String POST_URL = "http://www.app-portal.example/mobile/post.php?id=";

	private String contentId, title, time, image;
	private boolean wasFav;
	private ImageView favIv;
	private TextView content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_detail);
		contentId = getIntent().getStringExtra("content_id");
		title = getIntent().getStringExtra("content_title");
		time = getIntent().getStringExtra("content_time");
		image = getIntent().getStringExtra("content_image");
		((TextView) findViewById(R.id.pd_title)).setText(title);
		((TextView) findViewById(R.id.pd_time)).setText(time);
		content = (TextView) findViewById(R.id.pd_content);
		findViewById(R.id.pd_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		favIv = (ImageView) findViewById(R.id.pd_shoucang);
		// The state on opening, which the result is compared against.
		wasFav = CacheNew.isFav(contentId);
		showFav();
		favIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Decided from the cache at click time, not from wasFav.
				if (CacheNew.isFav(contentId)) {
					CacheNew.deleteFav(contentId);
				} else {
					try {
						// The keys Post reads back for the favourites list.
						CacheNew.cacheFav(contentId, new JSONObject().put("contentid", contentId).put("title", title)
								.put("time", time).put("img_url", image).toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				showFav();
				// Toggling twice puts the state back, so the result returns to 0.
				setResult(CacheNew.isFav(contentId) == wasFav ? 0 : 1);
			}
		});

		final ImageView imageView = (ImageView) findViewById(R.id.pd_image);
		// The picture loads whether or not the text is cached. A null bitmap leaves the view as it
		// was.
		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}, image, UUID.randomUUID().toString());

		// A cached value that is null or empty counts as none, and the post is fetched again.
		String cached = CacheNew.getPost(contentId);
		if (cached != null && cached.length() > 0) {
			showText(cached);
		} else {
			JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {
				@Override
				public void jsonDataAsyncTaskFinish(String json, String key) {
					// Only an answer that showed text is cached, so a failed one is fetched again
					// the next time.
					if (showText(json)) {
						CacheNew.cachePost(contentId, json);
					}
				}
			}, POST_URL + contentId, null, UUID.randomUUID().toString());
		}
	}

	private void showFav() {
		favIv.setImageResource(CacheNew.isFav(contentId) ? R.drawable.detail_fav_02 : R.drawable.shoucang);
	}

	/** Shows the text of post.php's answer; false when the answer holds none. */
	private boolean showText(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// A status other than "0", a missing "content" or bad JSON all fall through to the
			// failure toast.
			if ("0".equals(obj.optString("status"))) {
				content.setText(obj.getString("content"));
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(this, "啊偶~内容加载失败了~", Toast.LENGTH_SHORT).show();
		return false;
	}
}
