/*
 * Represents a user account built from a user-info JSON object, whose keys fill most profile
 * fields as strings through the only constructor. The remaining fields (token, sid, password and
 * block) are not read from the JSON. They stay null until their setters are called, so code that
 * needs them must set them after construction.
 */
package cn.obrovel.android.entity;

import org.json.JSONObject;

public class User {
	private String uid;
	private String username;
	private String token;
	private String sid;
	private String level;
	private String oltime;
	private String lastactivity;
	/**
	 * isavatar, binded and islocal are kept as the raw JSON strings rather than converted to
	 * booleans, so callers compare the text themselves.
	 */
	private String isavatar;
	private String avatar;
	private String binded;
	private String islocal;

	private String background;
	private String extgroupids;

	/**
	 * Never filled from JSON; only setPassword stores a value here.
	 */
	private String password;
	
	private String weiBoName;
	
	private String block;
	

	/**
	 * Each missing key becomes an empty string rather than null. The level field comes from the
	 * grouptitle key and weiBoName from the name key, not from keys of the same name.
	 */
	public User(JSONObject userInfoJson) {
		this.uid = userInfoJson.optString("uid");
		this.username = userInfoJson.optString("username");
		this.level = userInfoJson.optString("grouptitle");
		// oltime and lastactivity are stored as the strings the JSON gives, with no parsing into
		// numbers or dates.
		this.oltime = userInfoJson.optString("oltime");
		this.lastactivity = userInfoJson.optString("lastactivity");
		this.isavatar = userInfoJson.optString("isavatar");
		this.avatar = userInfoJson.optString("avatar");

		this.background = userInfoJson.optString("background");
		this.extgroupids = userInfoJson.optString("extgroupids");
		this.weiBoName = userInfoJson.optString("name");
		this.islocal = userInfoJson.optString("islocal");
		this.binded = userInfoJson.optString("binded");
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getOltime() {
		return oltime;
	}

	public void setOltime(String oltime) {
		this.oltime = oltime;
	}

	public String getLastactivity() {
		return lastactivity;
	}

	public void setLastactivity(String lastactivity) {
		this.lastactivity = lastactivity;
	}

	public String getIsavatar() {
		return isavatar;
	}

	public void setIsavatar(String isavatar) {
		this.isavatar = isavatar;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getExtgroupids() {
		return extgroupids;
	}

	public void setExtgroupids(String extgroupids) {
		this.extgroupids = extgroupids;
	}

	public String getIslocal() {
		return islocal;
	}

	public String getBinded() {
		return binded;
	}

	public void setIslocal(String islocal) {
		this.islocal = islocal;
	}

	public void setBinded(String binded) {
		this.binded = binded;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getWeiBoName() {
		return weiBoName;
	}

	public void setWeiBoName(String weiBoName) {
		this.weiBoName = weiBoName;
	}

	public String getBlock() {
		return block;
	}

	public void setBlock(String block) {
		this.block = block;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
