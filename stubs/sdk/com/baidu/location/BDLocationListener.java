package com.baidu.location;

/**
 * Stand-in for the Baidu location listener (the old interface, with its POI answer).
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
