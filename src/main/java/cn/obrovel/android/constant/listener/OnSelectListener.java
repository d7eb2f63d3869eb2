/*
 * Callback receiving a position on cancel and on select.
 */
package cn.obrovel.android.constant.listener;

public interface OnSelectListener {
	public void onCancel(int position);
	public void onSelect(int position);
}
