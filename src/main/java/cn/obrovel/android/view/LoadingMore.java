/*
 * Footer that shows either a tappable "more" area or a Loading indicator. Tapping the more area
 * hides it, shows the loading view and then calls the listener given to setOnMoreClickListener.
 * The caller switches back with showMore or showLoading, each of which also makes the footer
 * visible. The colour and background setters reach the inner views too.
 */
package cn.obrovel.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obrovel.android.R;
import cn.obrovel.android.constant.utils.UnitUtil;

public class LoadingMore extends LinearLayout {

	private LinearLayout more;
	
	private Loading loading;
	
	private TextView moreText;
	
	private OnClickListener onMoreClickListener;
	
	private View view;
	
	public LoadingMore(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public LoadingMore(Context context) {
		super(context);
		
		init();
	}
	
	private void init() {
		view = LayoutInflater.from(getContext()).inflate(R.layout.loading_more, null);
		
		loading = (Loading) view.findViewById(R.id.lm_loading);
		more = (LinearLayout) view.findViewById(R.id.lm_more);
		moreText = (TextView) view.findViewById(R.id.lm_more_text);
		
		// One params object, screen width by 50 dp and centred, is shared by the loading view, the
		// more area and the root view.
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(UnitUtil.getScreenWidth(getContext()), UnitUtil.dpToPx(getContext(), 50));
		lParams.gravity = Gravity.CENTER;
		loading.setLayoutParams(lParams);
		more.setLayoutParams(lParams);
		
		view.setLayoutParams(lParams);
		
		addView(view);
	}
	
	public void setOnMoreClickListener(OnClickListener onMoreClickListener) {
		this.onMoreClickListener = onMoreClickListener;
		
		// Passing null keeps any click handler set earlier on the more area, but that handler
		// reads the field, so it does nothing once the field is null.
		if(onMoreClickListener != null) {
			more.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(LoadingMore.this.onMoreClickListener != null) {
						// Switches to the loading view before calling back, so the footer stays in
						// the loading state until the caller invokes showMore.
						more.setVisibility(View.GONE);
						loading.setVisibility(View.VISIBLE);
						
						LoadingMore.this.onMoreClickListener.onClick(v);
					}
				}
			});
		}
	}
	
	public void showMore() {
		more.setVisibility(VISIBLE);
		loading.setVisibility(GONE);
		
		setVisibility(View.VISIBLE);
	}
	
	public void showLoading() {
		more.setVisibility(GONE);
		loading.setVisibility(VISIBLE);
		
		setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		view.setBackgroundResource(resid);
		loading.setBackgroundResource(resid);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		view.setBackgroundColor(color);
		loading.setBackgroundColor(color);
	}
	
	public void setTextColor(int color) {
		moreText.setTextColor(color);
		loading.setTextColor(color);
	}
	
	public void setText(String value) {
		moreText.setText(value);
	}
	
	/**
	 * Replaces the shared params with the given width and a 40 dp height, instead of the 50 dp set
	 * in init, and no longer centres the views.
	 */
	public void setLmWidth(int width) {
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width, UnitUtil.dpToPx(getContext(), 40));
		loading.setLayoutParams(lParams);
		more.setLayoutParams(lParams);
		
		view.setLayoutParams(lParams);
	}
}
