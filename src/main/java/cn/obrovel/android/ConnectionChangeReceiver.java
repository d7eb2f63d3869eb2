/*
 * Watches the broadcasts it receives to keep a notice-polling thread running for a logged-in user
 * and to record the current network type. Each broadcast stops the earlier thread, starts a new
 * one, and then sets Constant.NetState to WIFI, GPRS or NONET. The thread polls notice counts
 * every ten minutes, stores them in RoundNotice, and when any count changes it broadcasts
 * "notice_change" and, when total is above zero, posts to the handler, which shows a notification.
 */
package cn.obrovel.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.obrovel.android.constant.utils.HttpUtil;
import cn.obrovel.android.util.Constant;
import cn.obrovel.android.util.RoundNotice;

import org.json.JSONObject;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * Static, so a later broadcast, even on a new receiver instance, can stop the thread started
	 * by an earlier one.
	 */
	public static NoticeThread noticeThread;

	private String title = "穿搭志";

	/**
	 * Written by the polling thread just before messaging the handler, then read on the handler's
	 * thread to build the notification.
	 */
	private String message;

	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (Login.user != null) {
			// Stopping only clears a flag; the old thread ends once its current sleep finishes and
			// the loop condition is checked again.
			if (noticeThread != null) {
				Log.e("-ConnectionChangeReceiver-", "stop");
				noticeThread.noticeStop();
			}

			noticeThread = new NoticeThread(context);

			noticeThread.start();
			Log.e("-ConnectionChangeReceiver-", "start");
		}

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi takes priority: mobile data is checked only when Wi-Fi is not connected, and
		// anything else counts as no network.
		NetworkInfo.State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

		if (NetworkInfo.State.CONNECTED == state) {
			Constant.NetState = Constant.WIFI;
		} else {
			NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null && NetworkInfo.State.CONNECTED == mobile.getState()) {
				Constant.NetState = Constant.GPRS;
			} else {
				Constant.NetState = Constant.NONET;
			}
		}

		Log.e("NetState", Constant.NetState + "------");
	}

	/**
	 * Sent once through each of the two static activity references that is not null.
	 */
	private static void sendBroadcast() {
		Intent intent = new Intent();
		intent.setAction("notice_change");
		if (BaseActivity.currentActivity != null) {
			BaseActivity.currentActivity.sendBroadcast(intent);
		}
		if (MainActivity.activity != null) {
			MainActivity.activity.sendBroadcast(intent);
		}
	}
	
	private class NoticeThread extends Thread {

		private volatile boolean isStart = true;

		public NoticeThread(Context context) {

		}

		public void noticeStop() {
			isStart = false;
		}

		@Override
		public void run() {
			while (isStart) {

				// Any failure in the fetch or the parse falls into the empty catch, and the loop
				// goes straight on to its sleep.
				String content = HttpUtil.get("http://www.app-portal.example/mobile/newnotices.php?device=" + Main.phoneKey, null, null);
				try {
					Log.e("[ConnectionChangeReceiver]", content);
					JSONObject jsonObject = new JSONObject(content);
					int total = jsonObject.optInt("total", 0);
					int count = jsonObject.optInt("count", 0);
					int reply = jsonObject.optInt("reply", 0);
					boolean isChange=false;

					// A change in any of the three counts, up or down, counts as a change; the new
					// values are stored either way.
					if(total!=RoundNotice.total){
						isChange=true;
					}
					
					if(count!=RoundNotice.count){
						isChange=true;
					}
					
					if(reply!=RoundNotice.reply){
						isChange=true;
					}
					RoundNotice.total = total;
					RoundNotice.count = count;
					RoundNotice.reply = reply;

					if (isChange) {
						// A notification needs a change and a positive total, but listeners get
						// the broadcast on any change, even when the total drops to zero.
						if (RoundNotice.total > 0) {
							ConnectionChangeReceiver.this.title = title;
							ConnectionChangeReceiver.this.message = "您有" + RoundNotice.total + "条新消息";
							handler.sendEmptyMessage(0);
						}
						sendBroadcast();
					}
				} catch (Exception e) {

				}

				try {
					// Ten minutes, 600000 ms, between polls.
					Thread.sleep(10 * 60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Created with the receiver, so notifications are built on the thread that created it rather
	 * than on the polling thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Log.e("Notice", "start");
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// 定义Notification的各种属性
			Notification notification = new Notification(R.drawable.icon, ConnectionChangeReceiver.this.title, System.currentTimeMillis());
			// 点击通知后自动清除
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_LIGHTS;
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 5000; // 闪光时间，毫秒

			Intent notificationIntent = new Intent(context, MainActivity.class); // 点击该通知后要跳转的Activity
			PendingIntent contentItent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, ConnectionChangeReceiver.this.title, ConnectionChangeReceiver.this.message, contentItent);
			// 把Notification传递给NotificationManager
			notificationManager.notify(2, notification);
		};
	};
}
