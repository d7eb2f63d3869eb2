/*
 * Callback receiving a Weibo user-info result string or a Bundle of values.
 */
package cn.obrovel.android.callback;

import android.os.Bundle;

public interface GetWeiBoInfoCallback {
	//得到微博用户信息回调接口
	public void getWeiBoInfoFinish(String result);
    public void getWeiBoValue(Bundle values);
}
