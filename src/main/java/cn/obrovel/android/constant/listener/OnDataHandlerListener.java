/*
 * Callback given a list of objects and a string that returns a boolean.
 */
package cn.obrovel.android.constant.listener;

import java.util.List;

public interface OnDataHandlerListener {
	public boolean onDataHandler(List<Object> list, String s);
}
