/*
 * Loading indicator that cycles five frames in an ImageView beside a text label. A background
 * thread sends an empty message every 100 ms to a Handler, which advances imageFlag and swaps the
 * frame on the thread that built the view. The thread is started in onAttachedToWindow and ends
 * after onDetachedFromWindow clears stepper. The background setters pass their value on to the
 * inflated child as well.
 */
package cn.obrovel.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obrovel.android.R;
import cn.obrovel.android.constant.utils.UnitUtil;

public class Loading extends LinearLayout {
	
	private View view;
	
	private ImageView loadingIv;
	
	private TextView loadingText;
	
	/**
	 * Current frame number, kept within 1 to 5 by the handler.
	 */
	private int imageFlag = 1;
	
	/**
	 * Steps the frames every 100ms for as long as its thread is the view's stepper: the view starts
	 * one when it comes into a window and lets it end when it leaves.
	 */
	private Runnable steps;
	
	/**
	 * Volatile so the looping thread sees the change made on the UI thread and stops.
	 */
	private volatile Thread stepper;
	
	/**
	 * Built with no Looper argument, so it runs on the thread that created the view, where
	 * changing the ImageView is allowed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Wraps 5 back to 1. Because the frame advances before it is drawn, the first message
			// shows frame 2.
			imageFlag++;
			if(imageFlag == 6) {
				imageFlag = 1;
			}
			
			switch (imageFlag) {
			case 1:
				loadingIv.setImageResource(R.drawable.loading_01);
				break;
			case 2:
				loadingIv.setImageResource(R.drawable.loading_02);
				break;
			case 3:
				loadingIv.setImageResource(R.drawable.loading_03);
				break;
			case 4:
				loadingIv.setImageResource(R.drawable.loading_04);
				break;
			case 5:
				loadingIv.setImageResource(R.drawable.loading_05);
				break;

			default:
				break;
			}
		}
	};
	
	public Loading(Context context) {
		super(context);
		
		init();
	}

	public Loading(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		view = LayoutInflater.from(getContext()).inflate(R.layout.loading, null);
		
		loadingIv = (ImageView) view.findViewById(R.id.loading_iv);
		loadingText = (TextView) view.findViewById(R.id.loading_text);
		
		steps = new Runnable() {
			public void run() {
				// An old thread exits once this field points to a newer thread or to null. Since
				// it may be mid-sleep at that moment, it sends at most one more message before
				// ending.
				while (stepper == Thread.currentThread()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendMessage(new Message());
				}
			};
		};
		
		LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(UnitUtil.getScreenWidth(getContext()), UnitUtil.dpToPx(getContext(), 50));
		view.setLayoutParams(ivParams);
		
		addView(view);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		stepper = new Thread(steps);
		stepper.start();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		stepper = null;
		super.onDetachedFromWindow();
	}
	
	public void setLoadingText(String text) {
		loadingText.setText(text);
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		view.setBackgroundResource(resid);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		view.setBackgroundColor(color);
	}
	
	public void setTextColor(int color) {
		loadingText.setTextColor(color);
	}
}
