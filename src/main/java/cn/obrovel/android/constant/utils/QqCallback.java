/*
 * Callback a later screen uses to go back, or to hand a String back.
 */
package cn.obrovel.android.constant.utils;

public interface QqCallback {
	
	public void previous();
	
	/**
	 * 向上一页面返回数据，数据格式为String。
	 * @param data
	 */
	public void finish(String data);
	
}
