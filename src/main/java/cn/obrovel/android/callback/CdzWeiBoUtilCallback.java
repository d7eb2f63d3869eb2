/*
 * Callback receiving a result string when Weibo unbind, bind or login finishes.
 */
package cn.obrovel.android.callback;

public interface CdzWeiBoUtilCallback {
	//微博删除绑定回调接口
	public void unBindWeiboFinish(String result);
	//微博绑定回调接口
	public void bindWeiboFinish(String result);
	//微博登录回调接口
	public void weiBoLoginFinish(String result);

}
