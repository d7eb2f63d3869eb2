/*
 * Holds one notice read from a JSON item: its sender, text, time, type and picture url.
 */
package cn.obrovel.android.entity;

import org.json.JSONObject;

/**
 * One notice of the message list; type "1" means it shows a picture.
 */
public class Message {

	private String username;
	private String content;
	private String time;
	private String type;
	private String pic;

	/**
	 * Every field is read with optString, so a missing key leaves an empty string. type therefore
	 * stays text and is compared as a string.
	 */
	public Message(JSONObject job) {
		this.username = job.optString("username");
		this.content = job.optString("content");
		this.time = job.optString("time");
		this.type = job.optString("type");
		this.pic = job.optString("pic");
	}

	public String getUsername() {
		return username;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}

	public String getType() {
		return type;
	}

	public String getPic() {
		return pic;
	}
}
