/*
 * Callback with one method, called to handle a back event.
 */
package cn.obrovel.android.listener;

/**
 * 
 * 回调接口，处理返回事件
 *
 */
public interface OnBackListener {

	void onBack();

}
