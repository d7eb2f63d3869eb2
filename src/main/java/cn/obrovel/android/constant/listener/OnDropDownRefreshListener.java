/*
 * Callback with a single no-argument refresh hook.
 */
package cn.obrovel.android.constant.listener;

public interface OnDropDownRefreshListener {
	public void onRefresh();
}
