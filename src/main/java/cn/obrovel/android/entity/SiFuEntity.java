package cn.obrovel.android.entity;

import org.json.JSONObject;

/**
 * One share of a user's share grid.
 */
public class SiFuEntity {

	private String id;
	private String simg;

	public SiFuEntity(JSONObject job) {
		// The id is kept as text, "" when missing.
		this.id = job.optString("id");
		this.simg = job.optString("simg");
	}

	public String getId() {
		return id;
	}

	public String getSimg() {
		return simg;
	}
}
