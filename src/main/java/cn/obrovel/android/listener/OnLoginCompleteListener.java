/*
 * Callback with one method, called to signal that login has completed.
 */
package cn.obrovel.android.listener;

/**
 * 
 * 回调接口，通知登录完成
 *
 */
public interface OnLoginCompleteListener {

	void onComplete();

}
