/*
 * Standalone loading indicator with one screen-wide row holding a 40dp spinner and the text
 * "加载中..." 10dp to its right. setLoadingText replaces that text after construction.
 */
package cn.obrovel.android.constant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.obrovel.android.constant.utils.UnitUtil;

public class LoadingView extends LinearLayout {
	private TextView text;

	public LoadingView(Context context) {
		super(context);
		init();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		this.setOrientation(VERTICAL);
		LinearLayout layout = new LinearLayout(getContext());
		// Row width is the full screen width rather than the parent width, and the height is 40dp.
		LayoutParams params = new LayoutParams(UnitUtil.getScreenWidth(getContext()), UnitUtil.dpToPx(getContext(), 40));
		// Raw pixels, not converted from dp, so the row is pulled up by 10 pixels on every screen
		// density.
		params.topMargin=-10;
		layout.setLayoutParams(params);
		layout.setGravity(Gravity.CENTER);
		addView(layout);
		
		ProgressBar progressBar = new ProgressBar(getContext());
		LayoutParams pbParams = new LayoutParams(UnitUtil.dpToPx(getContext(), 40), UnitUtil.dpToPx(getContext(), 40));
		progressBar.setLayoutParams(pbParams);
		layout.addView(progressBar);
		
		text = new TextView(getContext());
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = UnitUtil.dpToPx(getContext(), 10);
		text.setLayoutParams(textParams);
		text.setText("加载中...");
		layout.addView(text);
	}
	
	public void setLoadingText(String str) {
		text.setText(str);
	}
}
