/*
 * WeiboUtil calls previous() before a request and finish after it, passing the answer.
 */
package cn.obrovel.android.constant.utils;

/**
 * 向上一页面返回数据，数据格式为String
 */
public interface WeiboCallback {

	void previous();

	void finish(String content);
}
