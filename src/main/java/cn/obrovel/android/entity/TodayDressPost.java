/*
 * Carries the data for one outfit post: a description, a URL, a city and weather string and a
 * token, plus a flag for sharing to each of two targets. It is a plain holder filled through
 * setters.
 */
package cn.obrovel.android.entity;

import java.io.Serializable;

public class TodayDressPost implements Serializable {

	private String description;
	private String url;
	/**
	 * Both sharing flags start false, so a post is shared only where a caller sets a flag.
	 */
	private boolean shareOnSina = false;
	private boolean shareOnPengYouQuan = false;
	private String accessToken;
	private String cityAndWeather;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isShareOnSina() {
		return shareOnSina;
	}

	public void setShareOnSina(boolean isShare) {
		this.shareOnSina = isShare;
	}

	public boolean isShareOnPengYouQuan() {
		return shareOnPengYouQuan;
	}

	public void setShareOnPengYouQuan(boolean isShare) {
		this.shareOnPengYouQuan = isShare;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		this.accessToken = token;
	}

	public String getCityAndWeather() {
		return cityAndWeather;
	}

	public void setCityAndWeather(String location) {
		this.cityAndWeather = location;
	}

}
