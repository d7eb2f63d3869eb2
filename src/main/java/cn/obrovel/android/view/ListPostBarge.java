/*
 * Shows one post as a card with a screen-sized image and its title underneath. setContent stores
 * the post, shows a placeholder, sets the title and starts the image load through loadImage, which
 * reads the stored post and so must not run before it. A tap turns the post into a PostDet and
 * hands it to the registered OnListClickListener.
 */
package cn.obrovel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obrovel.android.R;
import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.constant.utils.UnitUtil;
import cn.obrovel.android.entity.Post;
import cn.obrovel.android.entity.PostDet;
import cn.obrovel.android.listener.OnListClickListener;
import cn.obrovel.android.util.Constant;

import java.util.UUID;

public class ListPostBarge extends LinearLayout {

	private ImageView image;
	private TextView text;
	private OnListClickListener onListClickListener;
	private Post post;

	public ListPostBarge(Context context) {
		super(context);
		init();
	}

	public ListPostBarge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// layout
		View view = LayoutInflater.from(getContext()).inflate(R.layout.list_post_barge, null);
		
		image = (ImageView) view.findViewById(R.id.lpb_image);
		text = (TextView) view.findViewById(R.id.lpb_text);
		LinearLayout bg = (LinearLayout) view.findViewById(R.id.lpb_bg);
		
		int margin10 = UnitUtil.dpToPx(getContext(), 10);
		int margin5 = UnitUtil.dpToPx(getContext(), 5);
		// The image spans the screen less four 10 dp gaps, e.g. 720 px at density 2 gives 640 px
		// wide and 640*175/280=400 px high.
		int width = UnitUtil.getScreenWidth(getContext()) - margin10 * 4;
		int height = width * 175 / 280;
		
		LayoutParams bgParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bgParams.leftMargin = margin10;
		bgParams.rightMargin = margin10;
		bgParams.topMargin = margin5;
		bg.setLayoutParams(bgParams);
		
		LayoutParams imageParams = new LayoutParams(width, height);
		imageParams.topMargin = margin10;
		image.setLayoutParams(imageParams);
		
		LayoutParams textParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
		textParams.topMargin = margin10;
		textParams.bottomMargin = margin10;
		text.setLayoutParams(textParams);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		
		addView(view);
	}

	public void loadImage() {
		// Loads the post's small image under a new random UUID key; a null bitmap keeps the
		// placeholder.
		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				if (null != bitmap)
					image.setImageBitmap(bitmap);
			}
		}, post.getSimg(), UUID.randomUUID().toString());
	}
	
	public void setContent(Post pPost) {
		
		this.post = pPost;
		// Resets the image first, so a card given a new post does not show the old picture while
		// the new one loads.
		image.setImageResource(R.drawable.idea_def);
		text.setText(this.post.getTitle());
		loadImage();
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Taps are ignored while Constant.isSildShow is true or no listener is set.
				if (!Constant.isSildShow && onListClickListener != null) {
					// The post's intro becomes the content and its small image the img, so the
					// listener gets a PostDet rather than the Post.
					PostDet pd = new PostDet();
					pd.setContent(post.getIntro());
					pd.setContentid(post.getContentid());
					pd.setImg(post.getSimg());
					pd.setTime(post.getTime());
					pd.setTitle(post.getTitle());
					pd.setUrl(post.getUrl());
					onListClickListener.onClick(pd);
				}
				
			}
		});
	}
	
	public void setOnListClickListener(OnListClickListener onListClickListener) {
		this.onListClickListener = onListClickListener;
	}
	
}
