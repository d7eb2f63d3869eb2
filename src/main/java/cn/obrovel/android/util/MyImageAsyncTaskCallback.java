/*
 * Receives the URL, loaded bitmap and target view once a download ends.
 */
package cn.obrovel.android.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface MyImageAsyncTaskCallback {
	public void imageAsyncTaskFinish(String url, Bitmap result, ImageView view);
}
