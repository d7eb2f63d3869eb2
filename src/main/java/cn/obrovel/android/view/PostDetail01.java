/*
 * Inflates post_detail_01 into this LinearLayout as a detail pane, then fills it from a PostDet.
 * Each touch event goes to a gesture detector before normal dispatch, so a horizontal fling
 * anywhere in the pane reaches the slide listener even when a child handles the touch. The picture
 * is fetched asynchronously and is set only if it arrives.
 */
package cn.obrovel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obrovel.android.R;
import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.entity.PostDet;
import cn.obrovel.android.listener.OnBackListener;
import cn.obrovel.android.listener.OnSlideListener;

import java.util.UUID;

/**
 * Detail pane of a list's post: its picture, title, time and text. The back button goes to the
 * back listener, and a horizontal fling across the pane to the slide listener (onLeft when the
 * finger moves to the left).
 */
public class PostDetail01 extends LinearLayout {

	private ImageView image;
	private TextView title, time, content;
	private OnBackListener onBackListener;
	private OnSlideListener onSlideListener;
	private GestureDetector gestureDetector;

	public PostDetail01(Context context) {
		super(context);
		// The layout is inflated with no parent, so its root params are ignored; addView below
		// gives it match_parent in both directions.
		View view = LayoutInflater.from(context).inflate(R.layout.post_detail_01, null);
		image = (ImageView) view.findViewById(R.id.pd_image);
		title = (TextView) view.findViewById(R.id.pd_title);
		time = (TextView) view.findViewById(R.id.pd_time);
		content = (TextView) view.findViewById(R.id.pd_content);
		view.findViewById(R.id.pd_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onBackListener != null) {
					onBackListener.onBack();
				}
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling counts as horizontal only when its x speed beats its y speed. For
				// example, vx -800 and vy 300 calls onLeft, while vx 200 and vy -900 is ignored.
				if (onSlideListener == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				if (velocityX < 0) {
					onSlideListener.onLeft();
				} else {
					onSlideListener.onRight();
				}
				return true;
			}
		});
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event first, but its result is ignored, so children and
		// scrolling still receive the touch.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public void setOnBackListener(OnBackListener onBackListener) {
		this.onBackListener = onBackListener;
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		this.onSlideListener = onSlideListener;
	}

	public void setContent(PostDet pd) {
		title.setText(pd.getTitle());
		time.setText(pd.getTime());
		content.setText(pd.getContent());
		// The image url and a new random string for each call are passed along. A null bitmap
		// leaves the earlier picture in place.
		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
				}
			}
		}, pd.getImg(), UUID.randomUUID().toString());
	}
}
