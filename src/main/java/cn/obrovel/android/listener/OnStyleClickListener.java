/*
 * Callback with one method that receives the ImageView that was clicked.
 */
package cn.obrovel.android.listener;

import android.widget.ImageView;

/**
 * 
 * 回调接口，传递被点击的ImageView
 * 
 */
public interface OnStyleClickListener {

	void onClick(ImageView imageView);

}
