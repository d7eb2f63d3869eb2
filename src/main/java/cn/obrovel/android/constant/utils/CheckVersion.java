/*
 * Checks a remote version descriptor against the installed version of a package and offers an
 * update. check runs an AsyncTask: onPreExecute may show a progress dialog, and doInBackground
 * fetches url and reads the JSON fields into the task's fields. onPostExecute then runs on the UI
 * thread, dismisses the progress dialog, and compares android_version with the installed
 * versionCode. It either shows an update dialog that opens android_url or reports notUpdate to the
 * callback. checkLoad and checkNotLoad differ only in whether the progress dialog is shown.
 */
package cn.obrovel.android.constant.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import cn.obrovel.android.constant.callback.CheckVersionFinishCallback;

import org.json.JSONObject;

public class CheckVersion {

	private static void check(final Activity activity, final String packageName, final String url, final CheckVersionFinishCallback checkVersionFinishCallback,
			final boolean loading) {
		new AsyncTask<Void, Void, Drawable>() {

			private ProgressDialog	dialog;

			private String			versionMessage	= "";

			// Stays 0 if fetching or parsing fails before android_version is read, so it cannot
			// exceed a non-negative installed versionCode and the check ends in notUpdate.
			private int				version			= 0;

			private String			apkUrl;

			private String			isMust;

			@Override
			protected Drawable doInBackground(Void... arg0) {
				JSONObject jsonObject;
				String content = HttpUtil.get(url, null, null);

				try {
					jsonObject = new JSONObject(content);
					versionMessage = jsonObject.getString("android_message");
					version = jsonObject.getInt("android_version");
					apkUrl = jsonObject.getString("android_url");
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}

				try {
					// optString gives an empty string for a missing key, and only the exact value
					// true makes the update mandatory.
					isMust = jsonObject.optString("is_must");
				} catch (Exception e) {
				}

				return null;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				super.onPostExecute(result);

				// The same loading flag guards creation in onPreExecute, so dismiss is only called
				// on a dialog that exists.
				if (loading) {
					dialog.dismiss();
				}

				int currentVersion = 0;
				try {
					// If the package is not installed, currentVersion stays 0 and any positive
					// remote version counts as newer; for example, remote 12 against installed 11
					// shows the dialog.
					currentVersion = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
				}

				if (version > currentVersion) {

					try {
						if ("true".equals(isMust)) {
							// The mandatory form has only the update button and cannot be
							// cancelled, so the user leaves it only through that button.
							new AlertDialog.Builder(activity).setTitle("软件更新").setMessage(versionMessage).setCancelable(false)
									.setPositiveButton("更新", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Intent intent = new Intent();
											// A VIEW intent on the URL hands it to whatever
											// activity handles that URI, such as a browser; finish
											// runs right after starting it, not after any
											// download.
											intent.setAction("android.intent.action.VIEW");
											Uri content_url = Uri.parse(apkUrl);
											intent.setData(content_url);
											activity.startActivity(intent);
											if (null != checkVersionFinishCallback) {
												checkVersionFinishCallback.finish();
											}
										}
									}).show();

						} else {
							// The optional form adds a decline button; both buttons end by calling
							// finish, so the callback hears the same result whichever is chosen.
							new AlertDialog.Builder(activity).setTitle("软件更新").setMessage(versionMessage).setCancelable(false)
									.setPositiveButton("更新", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Intent intent = new Intent();
											intent.setAction("android.intent.action.VIEW");
											Uri content_url = Uri.parse(apkUrl);
											intent.setData(content_url);
											activity.startActivity(intent);
											if (null != checkVersionFinishCallback) {
												checkVersionFinishCallback.finish();
											}
										}
									}).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											if (null != checkVersionFinishCallback) {
												checkVersionFinishCallback.finish();
											}
										}
									}).show();
						}
					} catch (Exception e) {
						// The offer couldn't be shown (the screen is closing): the check is over.
						if (null != checkVersionFinishCallback) {
							checkVersionFinishCallback.finish();
						}
					}
				} else {
					if (null != checkVersionFinishCallback) {
						checkVersionFinishCallback.notUpdate();
					}
				}

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (loading) {
					dialog = new ProgressDialog(activity);
					dialog.setMessage("正在加载...");
					dialog.show();
				}

			}

		}.execute();
	}

	public static void checkNotLoad(Activity activity, String packageName, String url, CheckVersionFinishCallback checkVersionFinishCallback) {
		check(activity, packageName, url, checkVersionFinishCallback, false);
	}

	public static void checkLoad(Activity activity, String packageName, String url, CheckVersionFinishCallback checkVersionFinishCallback) {
		check(activity, packageName, url, checkVersionFinishCallback, true);
	}
}
