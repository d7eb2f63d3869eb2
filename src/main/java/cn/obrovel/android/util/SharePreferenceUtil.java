/*
 * Reads and writes strings in a single private preferences file named pref, shared by every key.
 */
package cn.obrovel.android.util;

import android.content.Context;

/**
 * String values kept in the app's shared preferences.
 */
public class SharePreferenceUtil {

	private static final String NAME = "pref";

	public static String getPrefString(Context context, String key, String defValue) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void setPrefString(Context context, String key, String value) {
		// commit writes synchronously on the calling thread before it returns.
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
