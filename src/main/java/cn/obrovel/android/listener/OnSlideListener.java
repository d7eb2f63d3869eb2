/*
 * Callback with two methods, one for each horizontal slide direction.
 */
package cn.obrovel.android.listener;

/**
 * 
 * 回调接口，用来传递左右滑动事件
 *
 */
public interface OnSlideListener {

	void onLeft();

	void onRight();

}
