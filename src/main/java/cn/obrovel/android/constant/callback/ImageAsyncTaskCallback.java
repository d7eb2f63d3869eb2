/*
 * Receives a request's key and its Bitmap, which is null when nothing was fetched.
 */
package cn.obrovel.android.constant.callback;

import android.graphics.Bitmap;

public interface ImageAsyncTaskCallback {
	public void imageAsyncTaskFinish(String key, Bitmap bitmap);
}
