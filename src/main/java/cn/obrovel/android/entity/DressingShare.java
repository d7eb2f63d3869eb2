/*
 * Holds one outfit share read from its JSON item: the poster, several picture urls, counts of
 * votes and comments, and text. Only voted, votes and comments can change after construction,
 * through their setters.
 */
package cn.obrovel.android.entity;

import org.json.JSONObject;

/**
 * One outfit share of the share list. voted is 1 when the logged-in user likes it.
 */
public class DressingShare {

	private int id;
	private String uid;
	private String username;
	private String pic;
	private String spic;
	private String image;
	private String simage;
	private String simg;
	private int voted;
	private int votes;
	private int comments;
	private String description;
	private String city;
	private String time;

	/**
	 * Numbers are read with optInt, which gives 0 for a missing or unreadable value. Strings are
	 * read with optString, which gives an empty string for a missing key.
	 */
	public DressingShare(JSONObject job) {
		this.id = job.optInt("id");
		this.uid = job.optString("uid");
		this.username = job.optString("username");
		this.pic = job.optString("pic");
		this.spic = job.optString("spic");
		this.image = job.optString("image");
		this.simage = job.optString("simage");
		this.simg = job.optString("simg");
		this.voted = job.optInt("voted");
		this.votes = job.optInt("votes");
		this.comments = job.optInt("comments");
		this.description = job.optString("description");
		this.city = job.optString("city");
		this.time = job.optString("time");
	}

	public int getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getPic() {
		return pic;
	}

	public String getSpic() {
		return spic;
	}

	public String getImage() {
		return image;
	}

	public String getSimage() {
		return simage;
	}

	public String getSimg() {
		return simg;
	}

	public int getVoted() {
		return voted;
	}

	/**
	 * Nothing links voted to votes. A caller that records a like must set both: for example voted
	 * 1, and votes from 5 to 6.
	 */
	public void setVoted(int voted) {
		this.voted = voted;
	}

	public int getVotes() {
		return votes;
	}

	public void setVotes(int votes) {
		this.votes = votes;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public String getDescription() {
		return description;
	}

	public String getCity() {
		return city;
	}

	public String getTime() {
		return time;
	}
}
