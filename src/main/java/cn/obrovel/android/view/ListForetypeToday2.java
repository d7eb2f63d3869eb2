/*
 * Builds a card with two side-by-side content images above a strip of three slide images that
 * moves on by itself every 4 seconds, with a row of dots marking the shown slide. init inflates
 * the layout, sizes everything from the screen width, creates the slides and dots, and starts a
 * background loop that posts message 0 to handler every 4 s. handler updates currentCount and the
 * dots, then starts a changeTask thread that posts ten margin steps to marginHandler, which shifts
 * the strip by its left margin. isChange keeps a second slide from starting while one is still
 * running. Callers fill the card through setAction1 to setAction3 and setContent1/2, and stop the
 * loop with release.
 */
package cn.obrovel.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.obrovel.android.Browser;
import cn.obrovel.android.Jrcdby;
import cn.obrovel.android.PostDetail;
import cn.obrovel.android.R;
import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.constant.utils.HersAgent;
import cn.obrovel.android.constant.utils.UnitUtil;
import cn.obrovel.android.entity.Post;
import cn.obrovel.android.listener.OnListClickListener;
import cn.obrovel.android.listener.OnStyleClickListener;
import cn.obrovel.android.util.Constant;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ListForetypeToday2 extends LinearLayout {

	LinearLayout today_layout;
	private ImageView image1;
	private ImageView image2;
	private ImageView styleIv;
	public static View view;
	/**
	 * Set when a slide starts and cleared by changeTask after its last step; while it is set,
	 * messages 0, 2 and 3 are ignored, so two animations never move the strip at the same time.
	 */
	private boolean isChange = false; // 动画是否正在执行
	/**
	 * Counts the slides built in init, so it ends at 3 and is the upper bound for currentCount.
	 */
	private int imageCount = 0; // 动作图片数量
	private List<ImageView> dianList = new ArrayList<ImageView>(); // 点列表
	/**
	 * 1-based index of the shown slide; dot currentCount-1 gets the selected image.
	 */
	private int currentCount = 1; // 当前第几张图片

	/**
	 * Left margin of the slide strip in pixels: 0 on slide 1, and -(currentCount-1)*width after a
	 * move, e.g. -1440 on slide 3 with width 720.
	 */
	private int currentMargin = 0; // 左边距

	LinearLayout detail_images;
	private LinearLayout detailImageDian;
	private List<ImageView> detailImageList = new ArrayList<ImageView>();
	/**
	 * Also the width of each slide, so moving by one slide shifts the margin by exactly this
	 * value.
	 */
	private int width; // 屏幕宽度
	private OnListClickListener onListClickListener;
	private OnStyleClickListener onStyleClickListener;
	
	Post newpost = null;
	Post newpost2 = null;
	/** Set by release when the card's screen is destroyed; the slide thread then ends. */
	private volatile boolean released = false;

	public ListForetypeToday2(Context context) {
		super(context);
		init();
	}

	public ListForetypeToday2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

		// layout
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.list_foretype_today2, null);

		styleIv = (ImageView) findViewById(R.id.list_style);

		// viewmanager
		image1 = (ImageView) view.findViewById(R.id.lft_om);
		image2 = (ImageView) view.findViewById(R.id.lft_yz);

		today_layout = (LinearLayout) view.findViewById(R.id.today_layout);

		// Stored in the field; the local width declared below hides it, which is why the strip
		// code uses this.width.
		width = UnitUtil.getScreenWidth(getContext());
		detail_images = (LinearLayout) view.findViewById(R.id.detail_images);
		detailImageDian = (LinearLayout) view.findViewById(R.id.detail_image_dian);

		/*
		 * 上面两张图片容器
		 */
		int margin10 = UnitUtil.dpToPx(getContext(), 10);
		int margin8 = UnitUtil.dpToPx(getContext(), 8);

		// Two columns share the screen less three 10 dp gaps, e.g. 720 px at density 2 gives
		// (720-60)/2=330 px wide and 330*315/150=693 px high.
		int width = (UnitUtil.getScreenWidth(getContext()) - margin10 * 3) / 2;
		int height = width * 315 / 150;

		/*
		 * 左右两张图片
		 */
		LinearLayout.LayoutParams todayimage = new LinearLayout.LayoutParams(
				width, height);

		todayimage.leftMargin = margin10;
		todayimage.rightMargin = margin10;

		image1.setLayoutParams(todayimage);
		image2.setLayoutParams(todayimage);

		/*
		 * 连个容器
		 */

		LinearLayout.LayoutParams today_parames = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height + margin10);

		today_parames.leftMargin = margin8;
		today_parames.rightMargin = margin8;
		today_parames.bottomMargin = margin10;

		today_layout.setLayoutParams(today_parames);

		// adHeight is a dp value: half the screen less two gaps, times 103/310, e.g. 720 px at
		// density 2 gives 340*103/310=112; screens 640 px wide or narrower use 110.
		int nWidth = (UnitUtil.getScreenWidth(getContext()) - margin10 * 2) / 2;

		adHeight = nWidth * 103 / 310;
		if (this.width <= 640) {
			adHeight = 110;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				this.width, UnitUtil.dpToPx(getContext(), adHeight));
		detail_images.setLayoutParams(params);

		// Adds three full-width slides to detail_images plus one 13 dp dot each; only the strip's
		// left margin changes later, never the set of views.
		for (int i = 0; i < 3; i++) {
			/* 放图片 */
			ImageView actionimage = new ImageView(getContext());
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
					this.width, UnitUtil.dpToPx(getContext(), adHeight));

			actionimage.setLayoutParams(imageParams);
			actionimage.setScaleType(ImageView.ScaleType.FIT_XY);
			// Placeholder until setAction1..3 loads the real image.
			actionimage.setImageResource(R.drawable.ad_default);
			detailImageList.add(actionimage);
			detail_images.addView(actionimage);

			/* 放点 */
			ImageView dian = new ImageView(getContext());
			LinearLayout.LayoutParams dianParams = new LinearLayout.LayoutParams(
					UnitUtil.dpToPx(getContext(), 13),
					UnitUtil.dpToPx(getContext(), 13));
			dianParams.rightMargin = UnitUtil.dpToPx(getContext(), 3);
			dian.setLayoutParams(dianParams);
			dian.setScaleType(ImageView.ScaleType.FIT_XY);
			// Only the first dot starts selected, matching currentCount starting at 1.
			if (imageCount == 0)
				dian.setImageResource(R.drawable.detail_image_dian_01);
			else
				dian.setImageResource(R.drawable.detail_image_dian_02);
			detailImageDian.addView(dian);
			dianList.add(dian);
			imageCount += 1;
		}

		// Logs the tap to both analytics services, then opens the Jrcdby screen.
		view.findViewById(R.id.gotojrcdby).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getContext(),
								"today_outit_count");
						HersAgent.onEvent(getContext(), "3",
								"today_outit_count");
						Intent intent = new Intent(getContext(), Jrcdby.class);
						getContext().startActivity(intent);
					}
				});

		addView(view);
		/*
		 * 设置4秒切换一次
		 */
		new Thread() {
			// Loops until release sets released: each pass sleeps 4 s and posts message 0, so the
			// handler moves the strip on the UI thread. An interrupted sleep is swallowed and the
			// message is still sent. The flag is read only after waking, so one more tick can
			// arrive after release.
			public void run() {
				while (!released) {
					try {
						sleep(4000L);
					} catch (Exception e) {
					}
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/** 动作图片1 */
	public void setAction1(final Post post) {

		// The slide is captured as a final local, so the image callback and the click listener
		// both act on slide 0.
		final ImageView view = detailImageList.get(0);

		// The key is a new random UUID on each call; a null bitmap leaves the current image in
		// place.
		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				if (null != bitmap)
					view.setImageBitmap(bitmap);
			}
		}, post.getImg(), UUID.randomUUID().toString());

		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				MobclickAgent.onEvent(getContext(), "adverts_count");
				HersAgent.onEvent(getContext(), "3", "adverts_count");
				
				Log.e("CONTENT_ID---------", post.getContentid() + "====");
				// Taps do nothing while Constant.isSildShow is true.
				if (!Constant.isSildShow) {

					// A null or empty content id sends the tap to Browser with the post URL and
					// title instead of PostDetail.
					if(post.getContentid() != null && !"".equals(post.getContentid())) {
						Intent intent = new Intent(getContext(),
								PostDetail.class);
						intent.putExtra("content_id", post.getContentid());
						intent.putExtra("content_title", post.getTitle());
						intent.putExtra("content_time", post.getTime());
						intent.putExtra("content_image", post.getImg_url());
						intent.putExtra("content_url", post.getUrl());
						getContext().startActivity(intent);
					} else {
						Intent intent = new Intent(getContext(), Browser.class);
						intent.putExtra("param_name_url", post.getUrl());
						intent.putExtra("param_name_title", post.getTitle());
						getContext().startActivity(intent);
					}
				}
			}
		});
	}
	
	/** 动作图片2 */
	public void setAction2(final Post post) {
		// Same as setAction1, but for the second slide.
		final ImageView view = detailImageList.get(1);

		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				if (null != bitmap)
					view.setImageBitmap(bitmap);
			}
		}, post.getImg(), UUID.randomUUID().toString());

		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getContext(), "adverts_count");
				HersAgent.onEvent(getContext(), "3", "adverts_count");
				
				Log.e("CONTENT_ID---------", post.getContentid() + "===");
				if (!Constant.isSildShow) {
					if(post.getContentid() != null && !"".equals(post.getContentid())) {
						Intent intent = new Intent(getContext(),
								PostDetail.class);
						intent.putExtra("content_id", post.getContentid());
						intent.putExtra("content_title", post.getTitle());
						intent.putExtra("content_time", post.getTime());
						intent.putExtra("content_image", post.getImg_url());
						intent.putExtra("content_url", post.getUrl());
						getContext().startActivity(intent);
					} else {
						Intent intent = new Intent(getContext(), Browser.class);
						intent.putExtra("param_name_url", post.getUrl());
						intent.putExtra("param_name_title", post.getTitle());
						getContext().startActivity(intent);
					}
				}
			}
		});
	}
	
	/** 动作图片3 */
	public void setAction3(final Post post) {
		// Same as setAction1, but for the third slide.
		final ImageView view = detailImageList.get(2);

		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				if (null != bitmap)
					view.setImageBitmap(bitmap);
			}
		}, post.getImg(), UUID.randomUUID().toString());

		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getContext(), "adverts_count");
				HersAgent.onEvent(getContext(), "3", "adverts_count");
				
				Log.e("CONTENT_ID---------", post.getContentid() + "=======");
				if (!Constant.isSildShow) {
					if(post.getContentid() != null && !"".equals(post.getContentid())) {
						Intent intent = new Intent(getContext(),
								PostDetail.class);
						intent.putExtra("content_id", post.getContentid());
						intent.putExtra("content_title", post.getTitle());
						intent.putExtra("content_time", post.getTime());
						intent.putExtra("content_image", post.getImg_url());
						intent.putExtra("content_url", post.getUrl());
						getContext().startActivity(intent);
					} else {
						Intent intent = new Intent(getContext(), Browser.class);
						intent.putExtra("param_name_url", post.getUrl());
						intent.putExtra("param_name_title", post.getTitle());
						getContext().startActivity(intent);
					}
				}
			}
		});
	}

	/** 内容图片1 */
	public void setContent1(Post post) {

		// Kept in a field, so the click listener reads whichever post was set last rather than the
		// one passed in this call.
		newpost = post;
		
		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				if (null != bitmap)
					image1.setImageBitmap(bitmap);
			}
		}, newpost.getImg(), UUID.randomUUID().toString());

		image1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("CONTENT_ID---------", newpost.getContentid());
				if (!Constant.isSildShow) {
					Intent intent = new Intent(getContext(), PostDetail.class);
					intent.putExtra("content_id", newpost.getContentid());
					intent.putExtra("content_title", newpost.getTitle());
					intent.putExtra("content_time", newpost.getTime());
					intent.putExtra("content_image", newpost.getImg_url());
					intent.putExtra("content_url", newpost.getUrl());
					getContext().startActivity(intent);
				}
			}
		});

	}

	/** 内容图片2 */
	public void setContent2(Post post) {

		// Same as setContent1, for the right-hand image and newpost2.
		newpost2 = post;
		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				if (null != bitmap)
					image2.setImageBitmap(bitmap);
			}
		}, newpost2.getImg(), UUID.randomUUID().toString());

		image2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.e("CONTENT_ID---------", newpost2.getContentid());
				if (!Constant.isSildShow) {
					Intent intent = new Intent(getContext(), PostDetail.class);
					intent.putExtra("content_id", newpost2.getContentid());
					intent.putExtra("content_title", newpost2.getTitle());
					intent.putExtra("content_time", newpost2.getTime());
					intent.putExtra("content_image", newpost2.getImg_url());
					intent.putExtra("content_url", newpost2.getUrl());
					getContext().startActivity(intent);
				}
			}
		});

	}

	/**
	 * listStyle 1 shows list_style_02 and any other value shows list_style_01; a tap passes
	 * styleIv to onStyleClickListener and is dropped if none is set.
	 */
	public void setTypeOnclick(int listStyle) {

		styleIv = (ImageView) findViewById(R.id.list_style);

		if (listStyle == 1) {
			styleIv.setImageResource(R.drawable.list_style_02);
		} else {
			styleIv.setImageResource(R.drawable.list_style_01);
		}
		styleIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (onStyleClickListener != null) {
					onStyleClickListener.onClick(styleIv);
				}
			}
		});
	}

	/**
	 * Built in a field initializer, which runs before the constructor body, so it exists when init
	 * starts the slide loop; the no-argument Handler binds to the looper of the thread that
	 * creates the view. Message 0 moves forward with wrap-around, 3 moves forward without
	 * wrapping, and 2 moves back.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message m) {
			super.handleMessage(m);
			if (m.what == 3) {
				// Forward without wrap is refused on the last slide, e.g. currentCount 3 with
				// imageCount 3.
				if (isChange || (currentCount + 1) > imageCount)
					return;
				isChange = true;
				currentCount += 1;

				for (int i = 0; i < dianList.size(); i++) {
					if (i == currentCount - 1)
						dianList.get(i).setImageResource(
								R.drawable.detail_image_dian_01);
					else
						dianList.get(i).setImageResource(
								R.drawable.detail_image_dian_02);
				}

				new changeTask(currentMargin, currentMargin - width).start();
				// The target is stored at once, while the animation still runs, so the next move
				// starts from where this one ends.
				currentMargin = currentMargin - width;

			} else if (m.what == 2) {
				// Moving back stops at slide 1.
				if (isChange || (currentCount - 1) < 1)
					return;
				isChange = true;
				currentCount -= 1;

				for (int i = 0; i < dianList.size(); i++) {
					if (i == currentCount - 1)
						dianList.get(i).setImageResource(
								R.drawable.detail_image_dian_01);
					else
						dianList.get(i).setImageResource(
								R.drawable.detail_image_dian_02);
				}

				new changeTask(currentMargin, currentMargin + width).start();
				currentMargin = currentMargin + width;

			} else if (m.what == 0) {
				if (isChange)
					return;
				isChange = true;
				currentCount += 1;

				// From slide 3 the count becomes 4, which is greater than 3, so it wraps to 1; the
				// target is then 0 and the strip slides back across all slides, e.g. -1440 to 0
				// with width 720.
				if (currentCount > imageCount) {
					currentCount = 1;
				}

				for (int i = 0; i < dianList.size(); i++) {
					if (i == currentCount - 1)
						dianList.get(i).setImageResource(
								R.drawable.detail_image_dian_01);
					else
						dianList.get(i).setImageResource(
								R.drawable.detail_image_dian_02);
				}

				// The target comes from the slide index rather than currentMargin, so it always
				// lands on a slide boundary.
				new changeTask(currentMargin, 0 - (currentCount - 1) * width)
						.start();

				currentMargin = 0 - (currentCount - 1) * width;

			} else if (m.what == 4) {
				if ((currentCount - 1) >= 0) {
					detailImageList.size();
				}
			}
		}
	};

	/**
	 * 执行动画
	 */
	private class changeTask extends Thread {

		private int startMargin;
		private int endMargin;

		private changeTask(int startMargin, int endMargin) {
			this.startMargin = startMargin;
			this.endMargin = endMargin;
		}

		/**
		 * Runs on its own thread and sends ten margins 50 ms apart, about half a second in all.
		 * steep is rounded toward zero, so step 10 sends endMargin itself and takes up the
		 * remainder; e.g. 0 to -725 sends -72, -144 and so on up to -648, then -725.
		 */
		public void run() {

			int steep = (endMargin - startMargin) / 10;

			for (int i = 1; i <= 10; i++) {
				if (i == 10) {
					marginHandler.sendEmptyMessage(endMargin);
				} else {
					marginHandler.sendEmptyMessage(startMargin + steep * i);
				}
				try {
					sleep(50L);
				} catch (Exception e) {
				}
			}

			// Cleared only after all ten steps have been posted, so the handler accepts the next
			// move from here on.
			isChange = false;

		}
	}

	/**
	 * Applies one animation step on the UI thread: the message what is the left margin in pixels,
	 * negative to shift slides left, set through new LayoutParams with the strip height.
	 */
	private Handler marginHandler = new Handler() {
		public void handleMessage(Message m) {
			super.handleMessage(m);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					UnitUtil.dpToPx(getContext(), adHeight));
			params.leftMargin = m.what;
			detail_images.setLayoutParams(params);
		}
	};
	
	/**
	 * Field initializers run before the constructor body, so init replaces this 0 before any code
	 * reads it.
	 */
	int adHeight = 0;
	
	public void setOnListClickListener(OnListClickListener onListClickListener) {

		this.onListClickListener = onListClickListener;
	}

	/** Ends the 4 s slide thread; the card's screen calls it in onDestroy. */
	public void release() {
		released = true;
	}

	public ImageView getStyleView() {

		return styleIv;
	}

	public void setStyleClickListener(
			OnStyleClickListener onStyleClickListener) {

		this.onStyleClickListener = onStyleClickListener;
	}
	
}
