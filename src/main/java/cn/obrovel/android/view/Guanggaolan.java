package cn.obrovel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import cn.obrovel.android.R;
import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.constant.utils.UnitUtil;
import cn.obrovel.android.entity.Post;
import cn.obrovel.android.listener.OnListClickListener;

import java.util.UUID;

public class Guanggaolan extends LinearLayout {
	private ImageView image;
	private int index;
	private String[] urls;
	private OnListClickListener onListClickListener;

	public Guanggaolan(Context context) {
		super(context);
		this.index = index;
		this.urls = urls;
	}

	public Guanggaolan(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContent1(Post post){
		init(post);
	}

	private void init(Post post){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.guanggaolan, null);
		//首页的广告栏
		LinearLayout detail_images = (LinearLayout)view.findViewById(R.id.detail_images);
		
		//用来设置广告间距的bg
		LinearLayout imageBg = new LinearLayout(getContext());
		int margin = UnitUtil.dpToPx(getContext(), 5);
		
		int width = UnitUtil.getScreenWidth(getContext()) - margin - margin;
		int height = width * 492 / 610;
		LayoutParams bgParams = new LayoutParams(width, height);
		imageBg.setLayoutParams(bgParams);
		imageBg.setGravity(Gravity.CENTER_HORIZONTAL);
		
		//用来设置background图片的背景填充
		LinearLayout imageBg1 = new LinearLayout(getContext());
		width = width;
		height = width * 445 / 610;
		LayoutParams bgParams1 = new LayoutParams(width, height);
		imageBg1.setLayoutParams(bgParams1);
		imageBg1.setGravity(Gravity.CENTER);
		imageBg.addView(imageBg1);
		
		//广告图片
		image = new ImageView(getContext());
		int imageMargin = UnitUtil.dpToPx(getContext(), 8);
		width = width - imageMargin - imageMargin;
		height = height - imageMargin - imageMargin;
		LayoutParams imageParams = new LayoutParams(width, height);
		image.setLayoutParams(imageParams);
		image.setScaleType(ScaleType.FIT_XY);
		imageBg1.addView(image);

		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback(){
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				if(bitmap != null){
					image.setImageBitmap(bitmap);
				}
			}
		}, post.getImg(), UUID.randomUUID().toString());
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UnitUtil.getScreenWidth(getContext()),
				UnitUtil.getScreenHeight(getContext()));
		detail_images.setLayoutParams(params);
		detail_images.setGravity(Gravity.CENTER_HORIZONTAL);
		detail_images.addView(imageBg);

		addView(view);
	}
	
	public void setOnListClickListener(OnListClickListener onListClickListener) {
		this.onListClickListener = onListClickListener;
	}
}
