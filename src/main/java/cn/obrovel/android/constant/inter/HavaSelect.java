/*
 * Contract for a component that takes an OnSelectListener and a view index and shows or hides a
 * selection.
 */
package cn.obrovel.android.constant.inter;

import cn.obrovel.android.constant.listener.OnSelectListener;

public interface HavaSelect {
	public void setOnSelectListener(OnSelectListener onSelectListener);
	public void setViewIndex(int viewIndex);
	public void showSelect();
	public void hideSelect();
}
