/*
 * Holds one comment read from a JSON item, keeping every value as text with read-only access.
 */
package cn.obrovel.android.entity;

import org.json.JSONObject;

/**
 * One comment on a share; cid and username2 name the comment and the user it replies to.
 */
public class Comment {

	private String id;
	private String uid;
	private String username;
	private String updatetime;
	private String cid;
	private String username2;
	private String comment;

	/**
	 * Each field takes the item's key of the same name, cid and username2 included. A missing key
	 * gives an empty string, so no getter of a parsed comment returns null.
	 */
	public Comment(JSONObject job) {
		this.id = job.optString("id");
		this.uid = job.optString("uid");
		this.username = job.optString("username");
		this.updatetime = job.optString("updatetime");
		this.cid = job.optString("cid");
		this.username2 = job.optString("username2");
		this.comment = job.optString("comment");
	}

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getUpdatetime() {
		return updatetime;
	}

	public String getCid() {
		return cid;
	}

	public String getUsername2() {
		return username2;
	}

	public String getComment() {
		return comment;
	}
}
