package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for Baidu's location client, that is for the device's positioning. The setting
 * location.place (a system property, "province,city,district") is where the phone is; without it
 * the position can't be found and each report carries no place (TypeCriteriaException). Once
 * started and asked with requestLocation, the client reports to its listeners on the main thread,
 * and again every scan span until stop.
 */
public class LocationClient {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BDLocationListener listener;
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started || listener == null) {
				return;
			}
			listener.onReceiveLocation(locate());
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public boolean isStarted() {
		return started;
	}

	public int requestLocation() {
		if (!started) {
			return 1;
		}
		handler.removeCallbacks(report);
		handler.post(report);
		return 0;
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	private static BDLocation locate() {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String place = System.getProperty("location.place");
		String[] parts = place == null ? new String[0] : place.split(",");
		if (parts.length < 3) {
			return new BDLocation(BDLocation.TypeCriteriaException, null, null, null, time);
		}
		return new BDLocation(BDLocation.TypeNetWorkLocation, parts[0], parts[1], parts[2], time);
	}
}
