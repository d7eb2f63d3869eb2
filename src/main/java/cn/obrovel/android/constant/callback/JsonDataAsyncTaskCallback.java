/*
 * Receives the response text, possibly null, followed by the request key.
 */
package cn.obrovel.android.constant.callback;

public interface JsonDataAsyncTaskCallback {
	public void jsonDataAsyncTaskFinish(String jsonString, String key);
}
