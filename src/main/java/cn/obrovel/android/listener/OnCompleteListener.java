/*
 * Callback with one method, called to signal that an operation finished.
 */
package cn.obrovel.android.listener;

/**
 *
 * 回调接口，通知操作完成
 *
 */
public interface OnCompleteListener {
	void onComplete();
}
