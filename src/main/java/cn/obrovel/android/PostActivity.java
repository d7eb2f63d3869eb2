package cn.obrovel.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.obrovel.android.entity.TodayDressPost;

/**
 * 发布穿搭: the photo chosen for a post, its text, and whether it also goes to Weibo (with the
 * bound account's token) and to WeChat Moments. Posting hands the post and a thumbnail of the
 * photo back to the share list (result 1), where a PostProgressView uploads it.
 */
public class PostActivity extends BaseActivity {

	/** Longest side of the thumbnail handed back. */
	private static final int THUMBNAIL = 200;

	private TodayDressPost post = new TodayDressPost();
	private Bitmap bitmap;
	private EditText editText;
	private ImageView sinaButton, quanButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_activity);
		post.setUrl(getIntent().getStringExtra("url"));
		post.setCityAndWeather(getIntent().getStringExtra("city_weather"));
		bitmap = thumbnail(post.getUrl());
		((ImageView) findViewById(R.id.post_image)).setImageBitmap(bitmap);
		editText = (EditText) findViewById(R.id.post_et);
		sinaButton = (ImageView) findViewById(R.id.post_sina_button);
		quanButton = (ImageView) findViewById(R.id.post_pengyouquan_button);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.post_back_btn:
					finish();
					break;
				case R.id.post_sina_button:
					// Each tap flips the flag, and the icon follows the new value.
					post.setShareOnSina(!post.isShareOnSina());
					sinaButton.setImageResource(post.isShareOnSina() ? R.drawable.post_sina_button_selected
							: R.drawable.post_sina_button);
					break;
				case R.id.post_pengyouquan_button:
					post.setShareOnPengYouQuan(!post.isShareOnPengYouQuan());
					quanButton.setImageResource(post.isShareOnPengYouQuan() ? R.drawable.post_weixin_button_selected
							: R.drawable.post_weixin_button);
					break;
				case R.id.post_btn:
					post.setDescription(editText.getText().toString().trim());
					// Without a logged-in user, the post carries a null token.
					post.setAccessToken(Login.user == null ? null : Login.user.getToken());
					Intent intent = new Intent();
					intent.putExtra("TodayDressPost", post);
					// Only the thumbnail goes in the intent, which keeps the result small.
					intent.putExtra("bitmap", bitmap);
					// Result 1 is set only here. Back finishes without it, so nothing is posted.
					setResult(1, intent);
					finish();
					break;
				default:
					break;
				}
			}
		};
		findViewById(R.id.post_back_btn).setOnClickListener(onClickListener);
		findViewById(R.id.post_btn).setOnClickListener(onClickListener);
		sinaButton.setOnClickListener(onClickListener);
		quanButton.setOnClickListener(onClickListener);
	}

	/** The photo scaled down by a power of two until its longest side is at most THUMBNAIL. */
	private static Bitmap thumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size. No pixels are decoded and no bitmap is returned.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Reset so the second call decodes pixels.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Integer division. For a 3264×2448 photo, 3264/16 = 204 > 200, so the sample goes to 32
		// and decodes about 102×76. For an unreadable file the first pass gives no size, the loop
		// does not run, and the second decode returns null.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > THUMBNAIL) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, options);
	}
}
