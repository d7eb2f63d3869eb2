/*
 * Footer for the paged list with two stacked rows, a spinner with text and a tappable "more" text,
 * where the show methods pick at most one of them. Each row is screen-wide and 40dp tall, and the
 * "more" row starts hidden. The list view switches rows with showLoading, showMore and NoData and
 * sets the listener that runs when "more" is tapped.
 */
package cn.obrovel.android.constant.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.obrovel.android.constant.utils.UnitUtil;

public class LoadingMoreView extends LinearLayout {
	private LinearLayout loadingLayout;
	private LinearLayout moreLayout;
	private TextView loadingText;
	private TextView moreText;
	/**
	 * Read at click time, so replacing or nulling it changes what an already installed click
	 * handler does.
	 */
	private OnClickListener onMoreClickListener;

	public LoadingMoreView(Context context) {
		super(context);
		init();
	}

	public LoadingMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		loadingLayout = new LinearLayout(getContext());
		LayoutParams llParams = new LayoutParams(UnitUtil.getScreenWidth(getContext()), UnitUtil.dpToPx(getContext(), 40));
		loadingLayout.setLayoutParams(llParams);
		loadingLayout.setGravity(Gravity.CENTER);
		addView(loadingLayout);
		
		ProgressBar progressBar = new ProgressBar(getContext());
		LayoutParams pbParams = new LayoutParams(UnitUtil.dpToPx(getContext(), 40), UnitUtil.dpToPx(getContext(), 40));
		progressBar.setLayoutParams(pbParams);
		loadingLayout.addView(progressBar);
		
		loadingText = new TextView(getContext());
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = UnitUtil.dpToPx(getContext(), 10);
		loadingText.setLayoutParams(textParams);
		loadingText.setText("加载中...");
		loadingLayout.addView(loadingText);
		
		moreLayout = new LinearLayout(getContext());
		LayoutParams mlParams = new LayoutParams(UnitUtil.getScreenWidth(getContext()), UnitUtil.dpToPx(getContext(), 40));
		moreLayout.setLayoutParams(mlParams);
		moreLayout.setGravity(Gravity.CENTER);
		addView(moreLayout);
		
		moreText = new TextView(getContext());
		moreText.setText("点击加载更多");
		moreLayout.addView(moreText);
		moreLayout.setVisibility(View.GONE);
		setBackgroundColor(Color.WHITE);
	}
	
	/**
	 * The wrapper on moreLayout is installed only for a non-null listener; passing null keeps the
	 * old wrapper, which then sees the null field and ignores taps.
	 */
	public void setOnMoreClickListener(OnClickListener onMoreClickListener) {
		this.onMoreClickListener = onMoreClickListener;
		if (this.onMoreClickListener != null) {
			this.moreLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Swaps to the loading row before calling the listener, so the spinner shows
					// even if the listener does nothing.
					if (LoadingMoreView.this.onMoreClickListener != null) {					
						moreLayout.setVisibility(GONE);
						loadingLayout.setVisibility(VISIBLE);
						LoadingMoreView.this.onMoreClickListener.onClick(v);
					}
				}
			});
		}
	}
	
	public void showMore() {
		moreLayout.setVisibility(VISIBLE);
		loadingLayout.setVisibility(GONE);
		setVisibility(VISIBLE);
	}
	/**
	 * Hides both rows and the footer itself; showCache does the same.
	 */
	public void NoData(){
		moreLayout.setVisibility(GONE);
		loadingLayout.setVisibility(GONE);
		setVisibility(GONE);
	}
	public void showLoading() {
		moreLayout.setVisibility(GONE);
		loadingLayout.setVisibility(VISIBLE);
		setVisibility(VISIBLE);
	}
	/**
	 * Same effect as NoData, kept as a separate entry point for the list's showCache.
	 */
	public void showCache() {
		moreLayout.setVisibility(GONE);
		loadingLayout.setVisibility(GONE);
		setVisibility(GONE);
	}

	public void setTextColor(int color){
		moreText.setTextColor(color);
	}
	
	public void setMoreLayoutBg(int resid) {
		moreLayout.setBackgroundResource(resid);
	}

	public void addLoading(View view) {
		loadingLayout.addView(view);
	}

	public void setMoreText(String text) {
		moreText.setText(text);
	}
}
