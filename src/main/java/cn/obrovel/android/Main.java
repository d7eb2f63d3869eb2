/*
 * Startup screen: it records the network type in Constant.NetState, checks for a new version when
 * a network is available, and pre-caches content on Wi-Fi. It reads the install channel and
 * version name and reports a first run or a later run to HersAgent. On first run it also registers
 * the push service and the WeChat API. It then loads or saves a persistent phone key, creates the
 * cache directories and deletes post-cache files older than a five-day cutoff. The handler sends
 * the user to Index on first run, or to MainActivity otherwise, based on the flag read in
 * onCreate.
 */
package cn.obrovel.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.obrovel.android.constant.utils.CheckVersion;
import cn.obrovel.android.constant.utils.HersAgent;
import cn.obrovel.android.constant.utils.HttpUtil;
import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.util.Constant;
import cn.obrovel.android.util.RoundNotice;
import cn.obrovel.android.util.Utils;

import com.baidu.android.pushservice.PushManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Main extends BaseActivity {

	/**
	 * Channel name from the manifest metadata UMENG_CHANNEL. It stays "" if the package lookup
	 * fails.
	 */
	private String resouce = "";

	private ApplicationInfo appInfo;
	private String verName;
	/**
	 * A random UUID with the dashes removed (32 hex characters). onCreate replaces it with the
	 * stored key when the key file exists.
	 */
	public static String phoneKey = UUID.randomUUID().toString()
			.replaceAll("-", "");

	/**
	 * Replaced in onCreate by the stored preference, which defaults to true when the preference is
	 * absent.
	 */
	boolean isFirstRun = true;
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// First run opens Index and finishes this screen. Later runs open MainActivity and
			// leave this screen on the back stack.
			if (isFirstRun) {
				Intent intent = new Intent(Main.this, Index.class);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(Main.this, MainActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		MobclickAgent.onError(this);
		HttpUtil.setCookieDir(this);

		// 检查网络 渠道更新
		ConnectivityManager manager = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取网络连接状态
		boolean netState = ((manager == null) ? false : true);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// No active network, or one that is not available, counts as offline.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			netState = false;
		}
		// 提示用户联网
		if (!netState) {
			Toast.makeText(this, "网络异常.", Toast.LENGTH_LONG).show();
			Constant.NetState = Constant.NONET;
		} else {
			// The version check runs only when a network is present.
			CheckVersion.checkNotLoad(this, "cn.obrovel.android",
					"http://www.app-portal.example/app/android_version.php", null);
			// Type names other than WIFI and MOBILE leave NetState unchanged.
			if (networkinfo.getTypeName().equals("WIFI")) {
				Constant.NetState = Constant.WIFI;
			    Log.e("wifi","cache");
				CacheNew.cache();// wifi 提前缓存
			} else if (networkinfo.getTypeName().equals("MOBILE")) {
				Constant.NetState = Constant.GPRS;
			}
			Log.e("NetState", networkinfo.getTypeName()+"------");
		}

		if (Login.user != null) {
			RoundNotice.start(this);
		}

		try {
			appInfo = this.getPackageManager().getApplicationInfo(
					this.getPackageName(), PackageManager.GET_META_DATA);
			resouce = appInfo.metaData.getString("UMENG_CHANNEL");
			Log.e("UMENG_CHANNEL", "  == " + resouce);
			PackageInfo packInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			verName = packInfo.versionName;
			Log.e("verName----", verName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences sharedPreferences = getSharedPreferences("share",
				MODE_PRIVATE);
		// The flag lives in the private "share" preferences.
		isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The flag is written false immediately, so every later launch takes the onRun branch. The
		// push service is started on a background task with the manifest's api_key.
		if (isFirstRun) {
			HersAgent.onInitial(this, "3", resouce, verName);
			editor.putBoolean("isFirstRun", false);
			editor.commit();

			// 百度的推送服务要API_KEY
			new AsyncTask<Void, Void, Drawable>() {
				@Override
				protected Drawable doInBackground(Void... params) {
					PushManager.startWork(Main.this.getApplicationContext(),
							0,
							Utils.getMetaValue(Main.this, "api_key"));
					return null;
				}
			}.execute();
			IWXAPI api = WXAPIFactory.createWXAPI(this, null);
			api.registerApp("YOUR_WX_APP_ID");

		} else {
			HersAgent.onRun(this, "3", resouce, verName);
		}
		// 生成手机标识
		File pk = new File(Constant.PHONE_KEY_FILE);
		try {
			// The first line of an existing file becomes the key. Otherwise the random key is
			// written, so later launches reuse it. Any I/O failure leaves the in-memory random key
			// in place.
			if (pk.exists()) {
				FileReader fr = new FileReader(pk);
				BufferedReader br = new BufferedReader(fr);
				phoneKey = br.readLine();
				br.close();
				fr.close();
			} else {
				FileWriter fw = new FileWriter(pk);
				fw.write(phoneKey);
				fw.close();
			}
		} catch (Exception e) {
		}
		// 清理缓存目录
		// 收藏文章缓存
		File favcd = new File(Constant.FAV_CACHE_DIR);
		if (!favcd.exists()) {
			favcd.mkdirs();
		}
		// 其它文章缓存
		Date d = new Date();
		// Cutoff is midnight five days back. For example, a launch on the 10th at 15:00 gives the
		// 5th at 15:00, and c becomes the 5th at 00:00:00.
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d);
		c1.add(Calendar.DATE, -5);
		Calendar c = Calendar.getInstance();
		c.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH),
				c1.get(Calendar.DATE), 0, 0, 0);

		File pcd = new File(Constant.POST_CACHE_DIR);
		if (!pcd.exists()) {
			pcd.mkdirs();
		}
		// listFiles returns null if the path is not a readable directory, which skips the loop.
		File[] files = pcd.listFiles();
		if (files != null) {
			for (File f : files) {
				// Only files in the post cache are pruned. The favourites directory is never
				// cleaned.
				if (f.lastModified() < c.getTimeInMillis()) {
					// 超过5天删除
					f.delete();
				}
			}
		}
		handler.postDelayed(null, 1600);
	}
}
