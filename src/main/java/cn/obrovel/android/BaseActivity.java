package cn.obrovel.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: keeps the screen in front (currentActivity) and every live screen in
 * a map, so that the app can send broadcasts through the current one and close them all on exit.
 */
public class BaseActivity extends Activity {

	public static Activity currentActivity;

	private static Map<String, Activity> activityMap = new HashMap<String, Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		// Keyed by toString(), which differs per instance, so two screens of one class are both
		// kept. onDestroy removes the screen by the same key.
		activityMap.put(toString(), this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityMap.remove(toString());
		// A screen destroyed after another came to front leaves that other one as current.
		if (currentActivity == this) {
			currentActivity = null;
		}
	}

	public static Map<String, Activity> getActivityMap() {
		return activityMap;
	}

	public static void initMap() {
		// Screens put in the old map are not in the new one.
		activityMap = new HashMap<String, Activity>();
	}
}
