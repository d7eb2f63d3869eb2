/*
 * Checks that starting the app on Wi-Fi fills CacheNew with the lists and pictures its switches
 * allow, and that tabs opened offline then show them without asking the backend again. setUp waits
 * out any prefetch still running from an earlier start and deletes the app directory, so each test
 * starts with nothing cached. startOnWifi is the shared entry point: it launches Main, waits until
 * CacheNew.cacheFlag reaches COMPLATE, and returns what was printed to the error stream, so a test
 * can require it to be empty. The offline tests call Phone.offline() after that start and before
 * opening a tab.
 */
package cn.obrovel.android;

import static cn.obrovel.android.Phone.at;
import static cn.obrovel.android.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;

import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.util.Constant;
import cn.obrovel.backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A start on Wi-Fi fetches the lists and their pictures ahead of time; with no network, the lists show them. */
@RunWith(RobolectricTestRunner.class)
public class PrefetchTest {

	/**
	 * Prefix of the backend's picture paths, in the same host-path form the store counts requests
	 * by.
	 */
	private static final String PIC = "www.app-portal.example/data/pics/";

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = Phone.setUp();
		Phone.laterRun();
		// A phone without the app's files, once an earlier start's prefetch is over.
		Phone.waitUntil(() -> CacheNew.cacheFlag != CacheNew.LOADING);
		// Files.walk lists a directory before its contents; reverse order deletes children first,
		// so each directory is already empty when its own delete runs. The catch covers a phone
		// where the directory was never made.
		try (Stream<Path> files = Files.walk(Paths.get(Constant.APP_DIR))) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (NoSuchFileException e) {
		}
	}

	@After
	public void allSwitchesOn() {
		// The Setting fields are static, so the first test's "false" would otherwise carry into
		// later tests.
		Setting.isWifiDownloadShopping = Setting.isWifiDownloadAdvice = "true";
	}

	/** Starts the app on Wi-Fi and waits for its prefetch; what it wrote to the error stream. */
	private static String startOnWifi() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The autoflushing PrintStream puts every error line into the buffer as it is printed;
		// finally restores the real stream even when the wait throws.
		System.setErr(new PrintStream(written, true));
		try {
			Phone.launch(Main.class);
			Phone.waitUntil(() -> CacheNew.cacheFlag == CacheNew.COMPLATE);
		} finally {
			System.setErr(err);
		}
		Phone.pass(1600);
		return written.toString();
	}

	@Test
	public void aStartOnWifiCachesThePartsItsSwitchesAllowWithTheirPicturesAndCleaningEmptiesIt() throws Exception {
		// With both switches off, only the inspirations part should be fetched, and the shopping
		// and dress caches should have no file.
		Setting.isWifiDownloadShopping = Setting.isWifiDownloadAdvice = "false";
		assertEquals("", startOnWifi());
		JSONArray inspirations = new JSONObject(CacheNew.getJrdp()).getJSONArray("list");
		assertEquals(server.store.list("inspirations").length(), inspirations.length());
		assertEquals("一周通勤穿搭", inspirations.getJSONObject(0).getString("title"));
		for (int i = 0; i < inspirations.length(); i++) {
			assertTrue(server.store.requests(inspirations.getJSONObject(i).getString("bimg").substring(7)) > 0);
		}
		assertFalse(new File(Constant.SHOPPING_CACHE).exists());
		assertFalse(new File(Constant.DRESS_CACHE).exists());

		// Second start with both switches on: the shopping and dress lists must now be cached as
		// well.
		allSwitchesOn();
		Phone.next();
		assertEquals("", startOnWifi());
		assertEquals("冬日大衣十选", new JSONObject(CacheNew.getShopping()).getJSONArray("list").getJSONObject(0).getString("title"));
		assertEquals("黑色高领毛衣配半身裙。", new JSONObject(CacheNew.getDress()).getJSONArray("list").getJSONObject(0).getString("description"));
		assertTrue(CacheNew.cacheSize() > 0);

		Activity setting = Phone.currentTab((MainActivity) Phone.next());
		setting.findViewById(R.id.setting_clean_cache).performClick();
		Phone.waitForToast("清理完成");
		// Cleaning through the setting tab's button must remove the inspirations file and bring
		// the total cache size down to zero.
		assertFalse(new File(Constant.JRDP_CACHE).exists());
		assertEquals(0, CacheNew.cacheSize());
	}

	@Test
	public void withNoNetworkTheSharesTabShowsTheSharesAndPicturesTheLastWifiStartCached() throws Exception {
		startOnWifi();
		Phone.next();
		// Baseline request count for one picture; the final assertion proves the offline row's
		// picture came from the cache, not the backend.
		int fetched = server.store.requests(PIC + "p6.png");
		Phone.offline();
		MainActivity home = Phone.mainScreen();
		home.findViewById(R.id.advice).performClick();
		DressShareActivity tab = (DressShareActivity) Phone.currentTab(home);
		Phone.pass(600);
		assertEquals(10, tab.shareList.size());
		ListView list = (ListView) tab.findViewById(R.id.list_list);
		Phone.waitUntil(() -> ((ImageView) at(list, 2).findViewById(R.id.sharelist_item_iv)).getDrawable() != null);
		assertEquals("momo", text(at(list, 2), R.id.sharelist_username_tv));
		assertEquals("黑色高领毛衣配半身裙。", text(at(list, 2), R.id.share_list_content_tv));
		assertNotNull(((ImageView) at(list, 2).findViewById(R.id.sharelist_item_iv)).getDrawable());
		assertEquals(fetched, server.store.requests(PIC + "p6.png"));
	}

	@Test
	public void withNoNetworkTheIdeaTabShowsTheInspirationsTheLastWifiStartCachedAndLoadsNoFurtherPage() throws Exception {
		startOnWifi();
		Phone.next();
		int asked = server.store.requests("www.app-portal.example/mobile/inspirations.php");
		Phone.offline();
		MainActivity home = Phone.mainScreen();
		home.findViewById(R.id.idea).performClick();
		Phone.pass(100);
		Activity idea = Phone.currentTab(home);
		ListView list = (ListView) idea.findViewById(R.id.list_list);
		// All twelve, two to a row: the Wi-Fi start cached a page of twenty.
		assertEquals(6, Phone.rows(list));
		list.setSelection(2);
		Phone.pass(100);
		assertTrue(Phone.texts(home).contains("[提问]\n一周通勤穿搭\n红色的节日\n"));
		list.setSelection(list.getCount() - 1);
		Phone.pass(100);
		// The hidden "more" footer and the unchanged inspirations request count together show that
		// no further page was asked for offline.
		assertFalse(idea.findViewById(R.id.lm_more).isShown());
		assertEquals(asked, server.store.requests("www.app-portal.example/mobile/inspirations.php"));
	}

	@Test
	public void withTheNetworkLostTheIdeaTabsMoreAddsNothingFromTheCache() throws Exception {
		startOnWifi();
		MainActivity home = (MainActivity) Phone.next();
		home.findViewById(R.id.idea).performClick();
		Activity idea = Phone.currentTab(home);
		ListView list = (ListView) idea.findViewById(R.id.list_list);
		// Five rows must load while the network is still up, so the offline "more" tap below is
		// measured against a known count.
		Phone.waitUntil(() -> Phone.rows(list) == 5);
		Phone.offline();
		list.setSelection(list.getCount() - 1);
		Phone.pass(100);
		idea.findViewById(R.id.lm_more).performClick();
		Phone.pass(100);
		assertEquals("请设置网络.", ShadowToast.getTextOfLatestToast());
		assertEquals(5, Phone.rows(list));
	}
}
