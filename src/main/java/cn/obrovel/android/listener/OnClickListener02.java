/*
 * Callback with one method that receives a clicked item's position.
 */
package cn.obrovel.android.listener;

/**
 * 
 * 回调接口，传递被点击项的位置参数
 * 
 */
public interface OnClickListener02 {

	void onClick(int position);

}
