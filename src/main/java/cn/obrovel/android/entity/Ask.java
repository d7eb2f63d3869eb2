/*
 * Holds one ask read from a JSON item, or built empty and filled through setters.
 */
package cn.obrovel.android.entity;

import org.json.JSONObject;

/**
 * One ask of the ask list and its reply.
 */
public class Ask {

	private String username;
	private String content;
	private String reply = "";
	private String pic = "";

	/**
	 * Leaves username and content null, while reply and pic stay empty strings.
	 */
	public Ask() {
	}

	/**
	 * optString gives an empty string for a missing key, so a parsed ask has no null field.
	 */
	public Ask(JSONObject job) {
		this.username = job.optString("username");
		this.content = job.optString("content");
		this.reply = job.optString("reply");
		this.pic = job.optString("pic");
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getReply() {
		return reply;
	}

	public String getPic() {
		return pic;
	}
}
