package cn.obrovel.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.util.RoundNotice;
import cn.obrovel.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone the app runs on under Robolectric: it reaches the backend stand-in through the JVM's
 * proxy settings, and a run follows the screens the app opens, as a user would see them.
 */
public class Phone {

	public static BackendServer server;

	/**
	 * Starts the backend once, brings its data back to the seed and the app's kept state to a fresh
	 * start, and gives the phone a Wi-Fi connection (its id is PhoneTelephony's). It also fills two gaps of Robolectric's device that keep an ActivityGroup
	 * (the main screen) from starting the screens it embeds: the system context of the activity
	 * thread, and the package manager's answer for the SDK sandbox's package.
	 */
	public static BackendServer setUp() throws Exception {
		server = BackendServer.useAsProxy();
		// Every test starts from the seed data, whatever the last one wrote.
		server.store.reset();
		Login.user = null;
		// A login of an earlier test started the notice polling and left its counts.
		RoundNotice.total = RoundNotice.count = RoundNotice.reply = 0;
		ReflectionHelpers.setStaticField(RoundNotice.class, "isStart", false);
		// A picture an earlier test didn't wait for keeps its slot in the picture queue: its answer was
		// to free it on a main thread that is gone.
		ReflectionHelpers.setStaticField(ImageAsyncTask.class, "taskCount", 0);
		// The [穿搭] tab keeps its city, and Login the action waiting for it, for as long as the app runs.
		DressShareActivity.city = "";
		DressShareActivity.province = "";
		Login.onLoginCompleteListener = null;
		PhoneTelephony.deviceId = PhoneTelephony.DEVICE_ID;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// getTypeName() reads this field, so the connection names itself WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setActiveNetworkInfo(wifi);
		// Set both ways so that asks for the active network and for Wi-Fi by type see the same
		// connection.
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		Object thread = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
		ReflectionHelpers.setField(thread, "mSystemContext", app().getBaseContext());
		Object pm = app().getBaseContext().getPackageManager();
		final Object ipm = ReflectionHelpers.getField(pm, "mPM");
		Class<?> ipmClass = Class.forName("android.content.pm.IPackageManager");
		ReflectionHelpers.setField(pm, "mPM", java.lang.reflect.Proxy.newProxyInstance(ipmClass.getClassLoader(), new Class<?>[] { ipmClass },
				(proxy, method, args) -> "getSdkSandboxPackageName".equals(method.getName()) ? "com.android.sdksandbox" : method.invoke(ipm, args)));
		return server;
	}

	/** Makes the next start of Main a later run: the first run's guide has been seen. */
	public static void laterRun() {
		// commit() writes before returning, so Main reads the flag at its start.
		app().getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit();
	}

	/** A later run from the launcher to the main screen, which it returns. */
	public static MainActivity mainScreen() throws Exception {
		laterRun();
		launch(Main.class);
		// Gives the launcher screen main-thread time to start the main screen that next() opens.
		pass(1600);
		return (MainActivity) next();
	}

	/** The screen the main screen's current tab shows. */
	public static Activity currentTab(ActivityGroup home) {
		return home.getLocalActivityManager().getCurrentActivity();
	}

	/** The main screen's [穿搭] tab, once its first page of shares is in. */
	public static DressShareActivity sharesTab(MainActivity home) throws InterruptedException {
		home.findViewById(R.id.advice).performClick();
		DressShareActivity tab = (DressShareActivity) currentTab(home);
		waitUntil(() -> tab.shareList.size() > 0);
		return tab;
	}

	/** The main screen's [导购] tab: its list, the one the screen builds in code. */
	public static ListView shoppingList(MainActivity home) {
		home.findViewById(R.id.shopping).performClick();
		return (ListView) ((ViewGroup) currentTab(home).findViewById(R.id.listView_linearLayout)).getChildAt(0);
	}

	/** The rows of a list that pages: its items, without its headers (the pull header first) and footers. */
	public static int rows(ListView list) {
		// Five rows with one pull header and one more footer make an adapter count of 7.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Fills the Login screen's user name and password, and submits them. */
	public static void submitLogin(Activity login, String username, String password) {
		((EditText) login.findViewById(R.id.login_username)).setText(username);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
	}

	/** Logs in on the Login screen the app just opened; returns once the user is in. */
	public static void logIn(String username, String password) throws Exception {
		Activity login = next();
		assertTrue(login instanceof Login);
		submitLogin(login, username, password);
		waitUntil(() -> Login.user != null);
	}

	/** The text of the app's notice of new messages in the status bar. */
	public static String notice() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// getNotification throws if no notice with this id was posted.
		return shadowOf(nm).getNotification(2).extras.getCharSequence("android.text").toString();
	}

	/** Takes the phone off every network. */
	public static void offline() {
		// A null active network is what the app sees as no connection.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static <T extends Activity> T launch(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Opens the screen the app started last, as the system would, and returns it. */
	public static Activity next() throws Exception {
		// Each call takes the intent off the queue, so a started screen can be opened only once.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start and resume, as a shown screen would have.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen the main screen's tab started, opened over the main screen, which pauses. */
	public static Activity nextOver(ActivityGroup home) throws Exception {
		// The main screen pauses before the new screen opens over it, as on a device.
		instrumentation().callActivityOnPause(home);
		return next();
	}

	/**
	 * Back to the main screen with the answer of a screen or device app (camera, gallery) that
	 * its current tab asked for, as the system does: the answer goes to the tab (Robolectric's
	 * record of the request loses the embedded screen), then the main screen resumes.
	 */
	public static void back(ActivityGroup home, Intent asked, int resultCode, Intent data) {
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		// Requests the tab made earlier are skipped; filterEquals ignores extras. If none matches,
		// the queue runs dry and request.intent throws a NullPointerException.
		while (!request.intent.filterEquals(asked)) {
			request = shadowOf(home).getNextStartedActivityForResult();
		}
		Activity tab = currentTab(home);
		// A hidden platform method, found by name and argument types: the signature must match the
		// platform the tests run on. The embedded id routes the answer to the tab.
		ReflectionHelpers.callInstanceMethod(Activity.class, home, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(tab, "mEmbeddedID")),
				ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "result"));
		// Resumed only after the answer, the order the system keeps.
		instrumentation().callActivityOnResume(home);
	}

	/** Back to the main screen from the finished screen top, with top's result for the tab. */
	public static void back(ActivityGroup home, Activity top) {
		back(home, top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
	}

	public static Instrumentation instrumentation() {
		return ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
	}

	/** Runs the main thread, and lets the background work go on, until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Wall-clock time, not the looper's, since the background work runs on real threads.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Runs what the main thread has queued; the sleep then gives the background threads
			// time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Runs the main thread until the last toast says the text. */
	public static void waitForToast(String text) throws InterruptedException {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * A slow network for the rest of the test: the app's requests (pages, pictures) wait in the list
	 * returned until answer() sends them.
	 */
	public static List<Runnable> slowNetwork() {
		List<Runnable> held = new ArrayList<>();
		// Every AsyncTask the app starts from here on is queued instead of run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Sends the requests held so far, in order; their answers come on the main thread. */
	public static void answer(List<Runnable> held) {
		List<Runnable> requests = new ArrayList<>(held);
		// Copied and cleared first, so requests the answers start wait for the next call instead
		// of changing the list while it is walked.
		held.clear();
		for (Runnable request : requests) {
			request.run();
		}
	}

	/** Lets the given time pass on the main thread. */
	public static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A quick swipe across the view, from right to left when left is true. */
	public static void swipe(View view, boolean left) {
		float y = view.getHeight() / 2f;
		// On a 1000-pixel-wide view a left swipe goes from 900 to 100 in five moves of 160, all
		// within 60 ms.
		float from = view.getWidth() * (left ? 0.9f : 0.1f);
		float to = view.getWidth() * (left ? 0.1f : 0.9f);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, to, y, 0));
	}

	/** The list's row at position, scrolled into view. */
	public static View at(ListView list, int position) {
		list.setSelection(position);
		Phone.pass(100);
		// Child views are numbered from the first visible row, not from the list's start.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The text of the TextView id in the screen or view parent. */
	public static String text(Object parent, int id) {
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** A slow drag of the finger down the view by dy pixels (up when dy is negative). */
	public static void drag(View view, float dy) {
		float x = view.getWidth() / 2f;
		// Starts at 20% of the height going down, 80% going up, so the drag stays inside the view:
		// at 1000 pixels high, dy 400 runs from 200 to 600.
		float y = view.getHeight() * (dy < 0 ? 0.8f : 0.2f);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		// The lift comes 1 s after the last move, so the drag ends with no fling.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** Drags the list up, a slow drag at a time, until its last item shows (at most 40 drags). */
	public static void scrollToEnd(ListView list) {
		// A list that never reaches its end stops after 40 drags instead of looping.
		for (int i = 0; i < 40 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			drag(list, -250);
			pass(400);
		}
	}

	/**
	 * The browser's part on the sign-in page the screen's WebView was given: the user's login and
	 * password go to the page, and its redirect to the app's callback is handed to the WebViewClient.
	 */
	public static void signIn(Activity browser, String login, String password) throws Exception {
		WebView page = browser.findViewById(R.id.third_wv);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&userId="
				+ URLEncoder.encode(login, "UTF-8") + "&passwd=" + URLEncoder.encode(password, "UTF-8")).openConnection();
		// The redirect's Location header is only readable when the redirect isn't followed.
		connection.setInstanceFollowRedirects(false);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, connection.getHeaderField("Location"));
	}

	/** Hands a closed screen's result to the screen that started it for one, as the system does. */
	public static void giveResult(Activity caller, Activity closed) {
		shadowOf(caller).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
	}

	/**
	 * The texts a user reads on the screen: its shown views (an image button by its description,
	 * in brackets), then an open dialog, then the last toast.
	 */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be closed; only a showing one is read.
		if (dialog != null && dialog.isShowing()) {
			sb.append("[dialog]\n");
			collect(dialog.getWindow().getDecorView(), sb);
		}
		// The latest toast stays until another replaces it, so one from an earlier screen still
		// shows here.
		if (ShadowToast.getTextOfLatestToast() != null) {
			sb.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A hidden view hides its whole subtree, so nothing below it is read.
		if (!view.isShown()) {
			return;
		}
		// Empty text views, edit fields included, add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			sb.append('[').append(view.getContentDescription()).append("]\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** Draws the screen into target/{name}.png (real pixels under native graphics). */
	public static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The screen must be laid out first: a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or the file can't be opened.
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
