/*
 * Callback with a single no-argument load hook.
 */
package cn.obrovel.android.constant.listener;

public interface OnLoadListener {
	public void load();
}
