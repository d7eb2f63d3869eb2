/*
 * Callback with one method that receives the clicked list item's PostDet.
 */
package cn.obrovel.android.listener;

import cn.obrovel.android.entity.PostDet;

/**
 * 
 * 回调接口，返回被点击的列表项目
 *
 */
public interface OnListClickListener {

	void onClick(PostDet ap);

}
