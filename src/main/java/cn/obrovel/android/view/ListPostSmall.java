/*
 * Shows two posts side by side, each with a thumbnail and a title, and turns a tap on either half
 * into a PostDet handed to an OnListClickListener. setContent1 and setContent2 fill the two halves
 * with a placeholder image and a title. setContent2 then calls loadImage, which fetches both
 * thumbnails through ImageAsyncTask and reads both post1 and post2, so setContent1 must run before
 * setContent2. Taps are ignored while Constant.isSildShow is true or while no listener is set.
 */
package cn.obrovel.android.view;

import android.app.Activity;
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

public class ListPostSmall extends LinearLayout {

	private LinearLayout layout1;
	
	private ImageView image1;
	
	private TextView text1;
	
	private LinearLayout layout2;
	
	private ImageView image2;
	
	private TextView text2;
	
	private OnListClickListener onListClickListener;
	
	private Post post1;
	
	private Post post2;
	
	Activity activity;
	
	public ListPostSmall(Context context) {
		super(context);
		
		init();
	}
	
	public ListPostSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	/**
	 * Inflates the row layout and gives both thumbnails the same width, taken from the screen
	 * width, with a 132:82 width-to-height ratio.
	 */
	private void init() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.list_post_small, null);
		
		image1 = (ImageView) view.findViewById(R.id.lpb_image1);
		text1 = (TextView) view.findViewById(R.id.lpb_text1);
		image2 = (ImageView) view.findViewById(R.id.lpb_image2);
		text2 = (TextView) view.findViewById(R.id.lpb_text2);
		
		layout1 = (LinearLayout) view.findViewById(R.id.lps_layout1);
		layout2 = (LinearLayout) view.findViewById(R.id.lps_layout2);
		
		int margin4 = UnitUtil.dpToPx(getContext(), 4);
		// Each thumbnail gets half of what is left of the screen after 38 dp. For example, on a
		// 1080 px screen where 38 dp is 114 px, the width is (1080 - 114) / 2 = 483 px and the
		// height is 483 * 82 / 132 = 300 px.
		int width = (UnitUtil.getScreenWidth(getContext()) - UnitUtil.dpToPx(getContext(), 38)) / 2;
		int height = width * 82 / 132;
		
		LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(width, height);
		ivParams.topMargin = margin4;
		
		// Both images share one LayoutParams object, so they keep equal size and the same top
		// margin.
		image1.setLayoutParams(ivParams);
		image2.setLayoutParams(ivParams);
		
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(lParams);
		
		addView(view);
	}
	
	/**
	 * Each request gets a fresh random key, and a null bitmap leaves the current drawable in
	 * place.
	 */
	public void loadImage() {
		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap result) {
				if(result != null) {
					image1.setImageBitmap(result);
				}
			}
		}, post1.getSimg(), UUID.randomUUID().toString());
		
		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap result) {
				if(result != null) {
					image2.setImageBitmap(result);
				}
			}
		}, post2.getSimg(), UUID.randomUUID().toString());
	}
	
	public void setContent1(Post pPost) {
		post1 = pPost;
		
		// Resets to the default drawable so a reused row doesn't keep showing the previous post's
		// image until loadImage replaces it.
		image1.setImageResource(R.drawable.idea_small_def);
		text1.setText(post1.getTitle());
		
		layout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the PostDet from the post1 field at tap time, so it reflects the post
				// most recently set, not the one current when this listener was created.
				if(!Constant.isSildShow && onListClickListener != null) {
					PostDet pd = new PostDet();
					pd.setContent(post1.getIntro());
					pd.setContentid(post1.getContentid());
					pd.setImg(post1.getSimg());
					pd.setTime(post1.getTime());
					pd.setTitle(post1.getTitle());
					pd.setUrl(post1.getUrl());
					onListClickListener.onClick(pd);
				}
			}
		});
	}
	
	public void setContent2(Post pPost) {
		post2 = pPost;
		
		image2.setImageResource(R.drawable.idea_small_def);
		text2.setText(post2.getTitle());
		
		// Loads both images here rather than in setContent1, so post1 must already be set.
		loadImage();
		
		layout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Constant.isSildShow && onListClickListener != null) {
					PostDet pd = new PostDet();
					pd.setContent(post2.getIntro());
					pd.setContentid(post2.getContentid());
					// The first slot passes getSimg as the detail image, while this slot passes
					// getBimg.
					pd.setImg(post2.getBimg());
					pd.setTime(post2.getTime());
					pd.setTitle(post2.getTitle());
					pd.setUrl(post2.getUrl());
					onListClickListener.onClick(pd);
				}
			}
		});
	}
	
	public void setOnListClickListener(OnListClickListener onListClickListener) {
		this.onListClickListener = onListClickListener;
	}
}
