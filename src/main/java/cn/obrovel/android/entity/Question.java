/*
 * Holds one question record built from a JSON object, with its poster, text, time, pictures and
 * any reply. Values are read once in the JSON constructor and only read back through getters,
 * since the class has no setters.
 */
package cn.obrovel.android.entity;

import org.json.JSONObject;

public class Question {

	private String uid;
	private String username;
	private String content;
	private String addtime;
	private String pic;
	private String spic;
	private String reply;
	private String replytime;
	private String image;
	private String simage;
	

	/**
	 * Leaves every field null, unlike the JSON constructor, which stores an empty string for each
	 * missing key.
	 */
	public Question() {
		super();
	}

	public Question(JSONObject job) {
		this.uid = job.optString("uid");
		this.username = job.optString("username");
		this.content = job.optString("content");
		this.addtime = job.optString("addtime");
		this.pic = job.optString("pic");
		this.spic = job.optString("spic");
		this.reply = job.optString("reply");
		this.replytime =job.optString("replytime");
		this.image = job.optString("image");
		this.simage = job.optString("simage");
	}

	public String getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getContent() {
		return content;
	}

	public String getAddtime() {
		return addtime;
	}

	public String getPic() {
		return pic;
	}

	public String getReply() {
		return reply;
	}

	public String getReplytime() {
		return replytime;
	}

	public String getImage() {
		return image;
	}

	public String getSpic() {
		return spic;
	}

	public String getSimage() {
		return simage;
	}

}
