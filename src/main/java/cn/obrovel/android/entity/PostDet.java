/*
 * Holds a post for the detail pane, filled through setters rather than from JSON. Every field
 * starts null until it is set.
 */
package cn.obrovel.android.entity;

/**
 * The post shown in a detail pane.
 */
public class PostDet {

	private String content;
	private String contentid;
	private String img;
	private String time;
	private String title;
	private String url;

	public void setContent(String content) {
		this.content = content;
	}

	public void setContentid(String contentid) {
		this.contentid = contentid;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * PostDetail01.setContent reads title, time, content and img from here, so those four need
	 * setting before the pane is filled.
	 */
	public String getContent() {
		return content;
	}

	public String getImg() {
		return img;
	}

	public String getTime() {
		return time;
	}

	public String getTitle() {
		return title;
	}
}
