package cn.obrovel.android.util;

import android.os.Bundle;
import android.util.Log;

import cn.obrovel.android.callback.GetWeiBoInfoCallback;

import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

public class WeiBoAuthDialogListener implements WeiboAuthListener {

	private GetWeiBoInfoCallback getWeiBoInfoCallback;
	
	public WeiBoAuthDialogListener(GetWeiBoInfoCallback getWeiBoInfoCallback) {
		super();
		this.getWeiBoInfoCallback = getWeiBoInfoCallback;
	}

	@Override
	public void onComplete(Bundle values) {
		if (getWeiBoInfoCallback != null) {
			Log.e("=====WeiBoAuthDialogListener====", "values="+ values.keySet());
			getWeiBoInfoCallback.getWeiBoValue(values);
		}
	}

	@Override
	public void onWeiboException(WeiboException arg0) {

	}

	@Override
	public void onError(WeiboDialogError arg0) {

	}

	@Override
	public void onCancel() {

	}

}
