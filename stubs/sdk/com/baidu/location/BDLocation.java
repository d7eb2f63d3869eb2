package com.baidu.location;

/**
 * Stand-in for a Baidu location result: the place the device stand-in reports.
 */
public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkLocation = 161;

	private final int locType;
	private final String province;
	private final String city;
	private final String district;
	private final String time;

	BDLocation(int locType, String province, String city, String district, String time) {
		this.locType = locType;
		this.province = province;
		this.city = city;
		this.district = district;
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public int getLocType() {
		return locType;
	}

	/**
	 * Fixed at 0 in this stub, unlike Baidu's real BDLocation, which reports the measured
	 * latitude.
	 */
	public double getLatitude() {
		return 0;
	}

	public double getLongitude() {
		return 0;
	}

	public float getRadius() {
		return 0;
	}

	public float getSpeed() {
		return 0;
	}

	public int getSatelliteNumber() {
		return 0;
	}

	public String getAddrStr() {
		return province == null ? null : province + city + district;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public boolean hasPoi() {
		return false;
	}

	public String getPoi() {
		return null;
	}
}
