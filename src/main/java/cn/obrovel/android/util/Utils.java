/*
 * Looks up an application meta-data string declared in the manifest.
 */
package cn.obrovel.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utils {

	/** A &lt;meta-data&gt; value of the application in the manifest, or null. */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data. getString also gives
			// null for a missing key or a value that isn't a string.
			return ai.metaData == null ? null : ai.metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
