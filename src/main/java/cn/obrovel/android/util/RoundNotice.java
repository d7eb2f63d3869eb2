package cn.obrovel.android.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.obrovel.android.BaseActivity;
import cn.obrovel.android.Login;
import cn.obrovel.android.Main;
import cn.obrovel.android.MainActivity;
import cn.obrovel.android.MessageList;
import cn.obrovel.android.R;
import cn.obrovel.android.constant.utils.HttpUtil;

import org.json.JSONObject;

public class RoundNotice {
	private static Activity activity;

	public static int total = 0;// 消息总数
	public static int count = 0;// 喜欢衣服里没穿的衣服
	public static int reply = 0;// 搭配问答里的新通知

	private static boolean isStart;

	private RoundNotice() {
	}

	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			Log.e("Notice", "start");
			NotificationManager notificationManager = (NotificationManager) activity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon,
					"穿搭志", System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_LIGHTS;
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 5000;
			Intent notificationIntent = new Intent(activity, MessageList.class);
			PendingIntent contentItent = PendingIntent.getActivity(activity, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(activity, "穿搭志", "您有" + total
					+ "条新消息", contentItent);
			notificationManager.notify(2, notification);
		}
	};

	public synchronized static void start(Activity a) {
		if (!isStart) {
			isStart = true;

			activity = a;
			new Thread() {
				public void run() {
					while (true) {
						try {
							if (Login.user == null) {
								Thread.sleep(1000);
								continue;
							}
							Log.e("RoundNotice------", "start");
							String content = HttpUtil.get("http://www.app-portal.example/"
									+ "mobile/newnotices.php?device="+ Main.phoneKey, null,
									null);
							JSONObject jsonObject = new JSONObject(content);
							Log.e("---RoundNotice--新消息----["
									, content+ " ]");
							int total_new = jsonObject.optInt("total", 0);
							int count_new = jsonObject.optInt("count", 0);
							int reply_new = jsonObject.optInt("reply", 0);

							boolean isChange = false;

							// 消息
							if (total_new != total) {
								isChange = true;
							}
							
							// 我喜欢
							if (count_new != count) {
								isChange = true;
							}
							// 搭配问答
							if (reply_new != reply) {
								isChange = true;
							}

							total = total_new;
							count = count_new;
							reply = reply_new;

							if (isChange) {
								if (total > 0) {
									handler.sendEmptyMessage(0);
								}
								sendBroadcast();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("RoundNotice", e.toString());
						}

						try {
							Thread.sleep(300000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
			}.start();
		}
	}

	public static void setTotal(int total) {
		RoundNotice.total =total;
		if (RoundNotice.total < 0) {
			RoundNotice.total = 0;
		}
		sendBroadcast();
	}

	public static void setCount(int count) {
		RoundNotice.count = count;
		if (RoundNotice.count < 0) {
			RoundNotice.count = 0;
		}
		sendBroadcast();
	}

	public static void setReply(int reply) {
		RoundNotice.reply = reply;

		if (RoundNotice.reply < 0) {
			RoundNotice.reply = 0;
		}
		sendBroadcast();
	}

	private static void sendBroadcast() {
		Intent intent = new Intent();
		intent.setAction("notice_change");

		if (BaseActivity.currentActivity != null) {
			BaseActivity.currentActivity.sendBroadcast(intent);
		}

		if (activity != null) {
			activity.sendBroadcast(intent);
		}

		if (MainActivity.activity != null) {
			MainActivity.activity.sendBroadcast(intent);
		}
	}
}
