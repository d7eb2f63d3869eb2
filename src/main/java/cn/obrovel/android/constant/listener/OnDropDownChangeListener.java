/*
 * Callback with two no-argument hooks, onToDown and onToUp.
 */
package cn.obrovel.android.constant.listener;

public interface OnDropDownChangeListener {
	public void onToDown();
	public void onToUp();
}
