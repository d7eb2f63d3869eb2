package com.weibo.sdk.android;

/**
 * Stand-in for the old Weibo SDK's access token: the token and the time it expires at (0 for
 * never).
 */
public class Oauth2AccessToken {

	private String token = "";
	private long expiresTime;

	public Oauth2AccessToken() {
	}

	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token == null ? "" : token;
		if (expiresIn != null && !"0".equals(expiresIn)) {
			try {
				expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
			} catch (NumberFormatException e) {
				expiresTime = 0;
			}
		}
	}

	public boolean isSessionValid() {
		return token.length() > 0 && (expiresTime == 0 || System.currentTimeMillis() < expiresTime);
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
