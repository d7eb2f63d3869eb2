/*
 * Text view that resizes and places a LinearLayout, given through setContentLayout, as a panel
 * near the bottom of the screen whenever the text view's size changes. The panel is the text
 * height plus 10 dp, capped at 115 dp, and its bottom edge sits 70 dp above the bottom of the
 * screen.
 */
package cn.obrovel.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obrovel.android.constant.utils.UnitUtil;

public class PostDetail02TextView extends TextView {

	private LinearLayout contentLayout;
	
	public PostDetail02TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PostDetail02TextView(Context context) {
		super(context);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int panelHeight = getHeight() + UnitUtil.dpToPx(getContext(), 10);
		if(panelHeight > UnitUtil.dpToPx(getContext(), 115)) {
			panelHeight = UnitUtil.dpToPx(getContext(), 115);
		}
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, panelHeight);
		// For example, at 1 px per dp with an 800 px screen and 60 px of text, the panel is 70 px
		// high and its top margin is 800 - 70 - 70 = 660 px.
		lParams.topMargin = UnitUtil.getScreenHeight(getContext()) - UnitUtil.dpToPx(getContext(), 70) - panelHeight;
		// A layout set after the last size change is not placed until the next size change.
		if(contentLayout != null) {
			contentLayout.setLayoutParams(lParams);
		}
	}
	
	public void setContentLayout(LinearLayout contentLayout) {
		this.contentLayout = contentLayout;
	}
	
}
