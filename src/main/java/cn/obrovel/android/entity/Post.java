/*
 * Holds one article or post read from a JSON item as eleven text fields. It has no setters, so
 * nothing changes after construction.
 */
package cn.obrovel.android.entity;

import org.json.JSONObject;

/**
 * One article or post of the inspiration and outfit lists, read from its JSON item.
 */
public class Post {

	private String contentid;
	private String title;
	private String time;
	private String img;
	private String img_url;
	private String url;
	private String simg;
	private String bimg;
	private String intro;
	private String description;
	private String style;

	/**
	 * Each field takes the item's key of the same name, underscore of img_url included. A missing
	 * key gives an empty string, so no getter returns null.
	 */
	public Post(JSONObject job) {
		this.contentid = job.optString("contentid");
		this.title = job.optString("title");
		this.time = job.optString("time");
		this.img = job.optString("img");
		this.img_url = job.optString("img_url");
		this.url = job.optString("url");
		this.simg = job.optString("simg");
		this.bimg = job.optString("bimg");
		this.intro = job.optString("intro");
		this.description = job.optString("description");
		this.style = job.optString("style");
	}

	public String getContentid() {
		return contentid;
	}

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public String getImg() {
		return img;
	}

	public String getImg_url() {
		return img_url;
	}

	public String getUrl() {
		return url;
	}

	public String getSimg() {
		return simg;
	}

	public String getBimg() {
		return bimg;
	}

	public String getIntro() {
		return intro;
	}

	public String getDescription() {
		return description;
	}

	public String getStyle() {
		return style;
	}
}
