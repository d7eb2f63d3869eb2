/*
 * Abstract waterfall item that keeps its own integer y position and a string id, leaving load,
 * unload and sizing to subclasses.
 */
package cn.obrovel.android.constant.view;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class WaterfallSingle extends LinearLayout{
	private int y;
	private String wsid;
	public WaterfallSingle(Context context) {
		super(context);
	}
	public abstract void load();
	public abstract void unload();
	public abstract int getWaterfallWidth();
	public abstract int getWaterfallHeight();
	/**
	 * Returns the stored integer instead of the view's on-screen position.
	 */
	@Override
	public float getY() {
		return y;
	}
	/**
	 * Takes an int, so it overloads the float setY of View, and calls with a float argument go to
	 * the View method instead.
	 */
	public void setY(int y) {
		this.y = y;
	}
	public String getWsid() {
		return wsid;
	}
	public void setWsid(String wsid) {
		this.wsid = wsid;
	}
}
