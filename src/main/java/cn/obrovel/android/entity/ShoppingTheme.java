/*
 * Models a shopping theme entry parsed from a JSON object in one of two layouts, chosen by the
 * caller's type argument, then read through getters and setters. The -1 layout fills large images,
 * a list of image maps and a list of thumbnail strings. Any other value fills price, thumbnails
 * and a buy link from the JSON. Both layouts then read the content id, title, description and
 * time.
 */
package cn.obrovel.android.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingTheme implements Serializable {

	private int typeid;
	private int id;
	private int contentid;
	private String title;
	private String desription;
	private String thumb;
	private int price;
	private String time;
	private String bimg;
	private String sbimg;
	private String sthumb;
	private String url;
	private String buyurl;
	/**
	 * Both lists start empty, so their getters return an empty list rather than null when the -1
	 * layout is not used or its arrays fail to parse.
	 */
	private List<String> simgs = new ArrayList<String>();
	private List<Map<String, String>> images = new ArrayList<Map<String, String>>();

	public ShoppingTheme() {
		super();
	}

	/**
	 * Typeid为-1时，是达人导购，带bimg、images和simgs；其他值时是导购列表，带buyurl
	 * */
	public ShoppingTheme(JSONObject job, int Typeid) {
		// The argument, not a JSON key, picks the layout. In this branch typeid and id are forced
		// to -1, price stays 0, and thumb, sthumb and buyurl stay null.
		if (Typeid == -1) {
			typeid = -1;
			id = -1;
			bimg = job.optString("bimg");
			sbimg = job.optString("sbimg");
			url = job.optString("url");
			try {
				// images arrives as a string holding a JSON array. A missing key gives an empty
				// string, which fails to parse and lands in the catch, leaving images empty.
				JSONArray images_objs = new JSONArray(job.optString("images"));
				for (int j = 0; j < images_objs.length(); j++) {
					// Each element is expected to be an object, and every map gets all three keys,
					// with an empty string for any key the element lacks.
					JSONObject jb = (JSONObject) images_objs.get(j);
					Map<String, String> map = new HashMap<String, String>();
					map.put("image", jb.optString("image"));
					map.put("simage", jb.optString("simage"));
					map.put("buyurl", jb.optString("buyurl"));
					images.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// Parsed apart from images, so a missing images value still leaves simgs filled.
				JSONArray simgs_objs = new JSONArray(job.optString("simgs"));
				for (int j = 0; j < simgs_objs.length(); j++) {
					simgs.add(simgs_objs.get(j).toString());
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// optInt yields 0 for a missing or non-numeric key, so a typeid of 0 here cannot be
			// told apart from an absent value.
			typeid = job.optInt("typeid");
			id = job.optInt("id");
			price = job.optInt("price");
			thumb = job.optString("thumb");
			sthumb = job.optString("sthumb");
			buyurl = job.optString("buyurl");
		}
		contentid = job.optInt("contentid");
		title = job.optString("title");
		// The JSON key is spelled description, while the field and its accessors are spelled
		// desription.
		desription = job.optString("description");
		time = job.optString("time");
	}

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getContentid() {
		return contentid;
	}

	public void setContentid(int contentid) {
		this.contentid = contentid;
	}

	public String getBuyurl() {
		return buyurl;
	}

	public void setBuyurl(String buyurl) {
		this.buyurl = buyurl;
	}

	public String getDesription() {
		return desription;
	}

	public void setDesription(String desription) {
		this.desription = desription;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getBimg() {
		return bimg;
	}

	public void setBimg(String bimg) {
		this.bimg = bimg;
	}

	public List<String> getSimgs() {
		return simgs;
	}

	public void setSimgs(List<String> simgs) {
		this.simgs = simgs;
	}

	public void setImages(List<Map<String, String>> images) {
		this.images = images;
	}

	public List<Map<String, String>> getImages() {
		return images;
	}

	public String getSthumb() {
		return sthumb;
	}

	public String getSbimg() {
		return sbimg;
	}

	public String getUrl() {
		return url;
	}

}
