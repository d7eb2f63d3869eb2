/*
 * Reports app lifecycle points and named events to a statistics service over HTTP GET. Each on*
 * method first stores the device id from getUid, together with its other arguments, in shared
 * static fields on the calling thread. It then starts an AsyncTask whose doInBackground builds the
 * query parameters, mostly from those fields, adds an md5 check value, sends the request and logs
 * the response.
 */
package cn.obrovel.android.constant.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HersAgent {
	final public static String HersAgent_CODE = "record_app_hers";
	/**
	 * A new random UUID each time the class is loaded, so it differs from one process start to the
	 * next.
	 */
	public static String key = UUID.randomUUID().toString();

	public static String TAG = "HersAgent";


	/**
	 * All state is static; an instance holds nothing and the class is used through its static
	 * methods.
	 */
	public HersAgent(Context context) {

	}


	private static TelephonyManager telephonyManager = null;

	public static String getUid(Context context) {
		// Kept as the id when the device reports no phone type.
		String uid = "11223344";

		// getDeviceId needs the READ_PHONE_STATE permission; each call replaces the shared
		// telephonyManager field.
		telephonyManager = ((TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE));

		int phoneType = telephonyManager.getPhoneType();

		if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			Log.e("telephonyManager", "is Tablet!");
		else {
			// A phone that gives no id keeps the default one.
			if (telephonyManager != null && telephonyManager.getDeviceId() != null)
				uid = telephonyManager.getDeviceId();

			Log.e(TAG + "--imei", uid);
			Log.e("-telephonyManager--", "is phone!");
		}



		return uid;
	}

	/**
	 * Values of the most recent call, read later by the background tasks; source and version are
	 * set only by onInitial and onRun.
	 */
	public static String uid;
	public static String app_type;
	public static String source;
	public static String version;

	public static void onInitial(Context context, String type, String source2,
			String version2) {
		uid = getUid(context);
		app_type = type;
		source = source2;
		version = version2;


		new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... arg0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("app", "android");
				params.put("type", app_type);
				params.put("source", source);
				params.put("uid", uid);
				params.put("version", version);
				// Check value sent with uid: the md5 of uid followed by HersAgent_CODE, so the
				// fallback uid 11223344 hashes the string 11223344record_app_hers.
				String md5 = EncryptUtil.md5(uid + HersAgent_CODE);
				params.put("md5", md5);

				Log.e("-------md5------", md5);

				// The request and its logging run on the task's background thread; nothing is
				// delivered back to the caller and the task returns null.
				String content = HttpUtil.get("https://push.stats.example/record/initial", params, null);
				Log.e("----onInitial---content", content);

				return null;
			}
		}.execute();

	}


	/**
	 * Same request as onInitial with the same parameters, sent to the run endpoint.
	 */
	public static void onRun(Context context, String type, String source2,
			String version2) {
		uid = getUid(context);
		app_type = type;
		source = source2;
		version = version2;

		new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... arg0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("app", "android");
				params.put("type", app_type);
				params.put("source", source);
				params.put("uid", uid);
				params.put("version", version);
				String md5 = EncryptUtil.md5(uid + HersAgent_CODE);
				params.put("md5", md5);

				Log.e("-------md5------", md5);

				String content = HttpUtil.get("https://push.stats.example/record/run", params, null);
				Log.e("---onRun----content", content);

				return null;
			}
		}.execute();

	}


	/**
	 * Sends only app, type, uid and md5; source and version are left out, as in onBack and
	 * onFront.
	 */
	public static void onStop(Context context, String type) {

		uid = getUid(context);
		app_type = type;



		new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... arg0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("app", "android");
				params.put("type", app_type);
				params.put("uid", uid);
				String md5 = EncryptUtil.md5(uid + HersAgent_CODE);
				params.put("md5", md5);

				Log.e("-------md5------", md5);

				String content = HttpUtil.get("https://push.stats.example/record/stop", params, null);
				Log.e("---onStop----content", content);

				return null;
			}
		}.execute();
	}

	public static void onBack(Context context, String type) {

		uid = getUid(context);
		app_type = type;


		new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... arg0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("app", "android");
				params.put("type", app_type);
				params.put("uid", uid);
				String md5 = EncryptUtil.md5(uid + HersAgent_CODE);
				params.put("md5", md5);

				Log.e("-------md5------", md5);

				String content = HttpUtil.get("https://push.stats.example/record/back", params, null);
				Log.e("---onBack----content", content);

				return null;
			}
		}.execute();
	}

	public static void onFront(Context context, String type) {

		uid = getUid(context);
		app_type = type;


		new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... arg0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("app", "android");
				params.put("type", app_type);
				params.put("uid", uid);
				String md5 = EncryptUtil.md5(uid + HersAgent_CODE);
				params.put("md5", md5);

				Log.e("-------md5------", md5);
				// Any exception from the request or the log call is caught and logged, so the task
				// ends without a result.
				try {
					String content = HttpUtil.get("https://push.stats.example/record/front", params, null);
					Log.e("---onFront----content", content);
				} catch (Exception e) {
					Log.e("---Exception--", e.toString());

				}

				return null;
			}
		}.execute();
	}


	public static String eventName;

	/**
	 * Also stores the event name in the shared eventName field along with uid and type.
	 */
	public static void onEvent(Context context, String type, String eName) {

		uid = getUid(context);
		app_type = type;
		eventName = eName;


		new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... arg0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("app", "android");
				// The event's own values: a later event may have set the fields meanwhile.
				params.put("type", type);
				params.put("uid", uid);
				params.put("event", eName);
				String md5 = EncryptUtil.md5(uid + HersAgent_CODE);
				params.put("md5", md5);

				Log.e("-------md5------", md5);
				try {
					String content = HttpUtil.get("https://push.stats.example/record/event", params, null);
					Log.e("---onEvent----content", content);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("---Exception--", e.toString());
				}

				return null;
			}
		}.execute();

	}

}
