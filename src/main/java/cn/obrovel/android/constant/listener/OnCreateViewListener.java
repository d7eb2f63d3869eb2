/*
 * Callback that builds a View from an object and its index.
 */
package cn.obrovel.android.constant.listener;

import android.view.View;

public interface OnCreateViewListener {
	public View onCreate(Object obj, int index);
}
