/*
 * Callback with two no-argument outcomes, finish and notUpdate.
 */
package cn.obrovel.android.constant.callback;

public interface CheckVersionFinishCallback {
	public void finish();
	public void notUpdate();
}
