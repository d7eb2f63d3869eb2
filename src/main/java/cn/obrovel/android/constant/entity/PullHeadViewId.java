/*
 * Immutable holder of six int identifiers, each set once by the constructor and read back through
 * its getter. It has no setters, so changing any value needs a new instance.
 */
package cn.obrovel.android.constant.entity;

public class PullHeadViewId {
	private int imageId;
	private int headLayoutId;
	private int imageViewId;
	private int progressBarId;
	private int textId;
	private int updateTextId;
	
	/**
	 * Arguments are six same-typed ints stored in field order, so swapped arguments still compile;
	 * callers must keep this order.
	 */
	public PullHeadViewId(int imageId, int headLayoutId, int imageViewId, int progressBarId, int textId, int updateTextId) {
		this.imageId = imageId;
		this.headLayoutId = headLayoutId;
		this.imageViewId = imageViewId;
		this.progressBarId = progressBarId;
		this.textId = textId;
		this.updateTextId = updateTextId;
	}

	public int getImageId() {
		return imageId;
	}

	public int getHeadLayoutId() {
		return headLayoutId;
	}

	public int getImageViewId() {
		return imageViewId;
	}

	public int getProgressBarId() {
		return progressBarId;
	}

	public int getTextId() {
		return textId;
	}

	public int getUpdateTextId() {
		return updateTextId;
	}
}
