/*
 * Robolectric tests of the app's start, each against its own server from Phone.setUp. They cover
 * the splash Main leading to the guide Index or to MainActivity, the version check, offline,
 * mobile-data and Wi-Fi-loss starts, the start report, and the new-notice count after login.
 * Phone.pass moves the clock past the 1600 ms splash before Phone.next gives the screen it
 * started.
 */
package cn.obrovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import cn.obrovel.android.util.Constant;
import cn.obrovel.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Request path whose count shows whether the version check ran.
	 */
	private static final String VERSION = "www.app-portal.example/app/android_version.php";

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = Phone.setUp();
	}

	@Test
	public void firstRunGoesThroughTheGuideAndALaterRunStraightToTheMainScreen() throws Exception {
		// On a first run, Main finishes and the guide follows. The done button shows only after
		// the second swipe, on the last page.
		Activity main = Phone.launch(Main.class);
		Phone.pass(1600);
		Activity guide = Phone.next();
		assertTrue(guide instanceof Index);
		assertTrue(main.isFinishing());
		View done = guide.findViewById(R.id.wancheng_button);
		Phone.swipe(guide.findViewById(R.id.guidePages), true);
		assertFalse(done.isShown());
		Phone.swipe(guide.findViewById(R.id.guidePages), true);
		assertTrue(done.isShown());
		done.performClick();
		Activity home = Phone.next();
		assertTrue(home instanceof MainActivity);
		assertTrue(guide.isFinishing());
		assertTrue(Phone.texts(home).contains("检查更新"));
		// A first run is recorded as initial, and a later one as run.
		Phone.waitUntil(() -> server.store.records("initial") == 1);

		Activity later = Phone.launch(Main.class);
		Phone.pass(1600);
		assertTrue(Phone.next() instanceof MainActivity);
		// On a later run, Main is not finishing, yet MainActivity is still started next.
		assertFalse(later.isFinishing());
		Phone.waitUntil(() -> server.store.records("run") == 1);
	}

	@Test
	public void aNewerVersionIsOfferedAndTheSameOneIsNot() throws Exception {
		Phone.launch(Main.class);
		Phone.waitUntil(() -> server.store.requests(VERSION) == 1);
		Phone.pass(100);
		// With the store's version unchanged, the check runs once and offers nothing.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// Version 2 and its message make the next start offer the update, with the dismiss button
		// on the negative side.
		server.store.version().put("android_version", 2).put("android_message", "新版本来了");
		Phone.launch(Main.class);
		Phone.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertEquals("新版本来了", shadowOf(offer).getMessage().toString());
		assertEquals("暂不更新", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void withoutNetworkMainSaysSoAndStillReachesTheMainScreen() throws Exception {
		Phone.offline();
		// An offline later run toasts, reaches the main screen after the splash and never asks for
		// the version.
		Phone.laterRun();
		Phone.launch(Main.class);
		assertEquals("网络异常.", ShadowToast.getTextOfLatestToast());
		Phone.pass(1600);
		assertTrue(Phone.next() instanceof MainActivity);
		assertEquals(0, server.store.requests(VERSION));
	}

	@Test
	public void aStartOnMobileDataIsTakenForMobileData() throws Exception {
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set by reflection because newInstance takes no name argument.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		Phone.mainScreen();
		// The lists then take the small pictures.
		assertEquals(Constant.GPRS, Constant.NetState);
	}

	@Test
	public void theStartIsReportedOverHttpsAlsoByAPhoneThatGivesNoId() throws Exception {
		// With no device id, the start must still be reported once over https.
		PhoneTelephony.deviceId = null;
		Phone.mainScreen();
		Phone.waitUntil(() -> server.store.requests("https://push.stats.example/record/run") == 1);
		assertEquals(1, server.store.records("run"));
	}

	@Test
	public void aWifiOnlyPhoneThatLosesItsWifiKeepsTheMainScreen() throws Exception {
		MainActivity home = Phone.mainScreen();
		// The phone has no mobile network: offline, only its Wi-Fi is known, disconnected.
		Phone.offline();
		// Offline, and the only network known is a disconnected Wi-Fi. The broadcast makes the app
		// see the change, yet the main screen must stay.
		shadowOf((ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.pass(100);
		assertTrue(Phone.texts(home).contains("检查更新"));
	}

	@Test
	public void afterLoginTheMainScreenShowsTheCountOfNewNotices() throws Exception {
		MainActivity home = Phone.mainScreen();
		View badge = home.findViewById(R.id.bottom_messasge_count_layout);
		// The badge is hidden before login. After lily logs in, it shows 3 and the notification
		// says the same.
		assertFalse(badge.isShown());
		Phone.currentTab(home).findViewById(R.id.login).performClick();
		Phone.logIn("lily", "lily123");
		Phone.waitUntil(badge::isShown);
		assertEquals("3", Phone.text(home, R.id.bottom_messasge_count));
		assertEquals("您有3条新消息", Phone.notice());
	}
}
