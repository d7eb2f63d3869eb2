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
import cn.obrovel.android.entity.Post;

import java.util.UUID;

public class FavItem extends LinearLayout {

	private ImageView image;
	private TextView title;

	public FavItem(Context context) {
		super(context);
		init();
	}

	public FavItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.fav_item, null);
		image = (ImageView) view.findViewById(R.id.fi_image);
		title = (TextView) view.findViewById(R.id.fi_title);

		addView(view);
	}

	public void setContent(final Post post){
		title.setText(post.getTitle());

		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback(){

			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				if(bitmap != null){
					image.setImageBitmap(bitmap);
				}
			}

		}, post.getImg_url(), UUID.randomUUID().toString());
	}
}
