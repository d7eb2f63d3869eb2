/*
 * Robolectric tests of the shopping tab, each run against the server that setUp gets from
 * Phone.setUp and whose store holds the theme and goods lists the app fetches. Most tests call
 * openShopping first, which fills home, shop and list; drag, tapRow and waitForRows all work on
 * list and so need it. A test changes the store, drives the screen with drags, clicks and back
 * keys, and then checks the shown texts, toasts, started activities, saved favourites or the
 * server's request and record counts.
 */
package cn.obrovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.util.Constant;
import cn.obrovel.backend.BackendServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

	/**
	 * Request path whose count in server.store.requests tells how many times the app fetched a
	 * shopping list.
	 */
	private static final String SHOP = "www.app-portal.example/mobile/shop.php";

	private BackendServer server;
	/**
	 * Null until openShopping or a test sets them, and replaced each time one of them runs.
	 */
	private MainActivity home;
	private Activity shop;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test gets its own server and store.
		server = Phone.setUp();
	}

	/** From the main screen, the [导购] tab; its list is the one the screen builds in code. */
	private void openShopping() throws Exception {
		// The list is taken from the main screen before the tab activity, and both come from the
		// same home.
		home = Phone.mainScreen();
		list = Phone.shoppingList(home);
		shop = Phone.currentTab(home);
	}

	/**
	 * Waits until the list shows exactly the given number of rows, not at least that many. It then
	 * lets 600 ms more pass on Phone's clock before the caller asserts.
	 */
	private void waitForRows(int rows) throws InterruptedException {
		Phone.waitUntil(() -> Phone.rows(list) == rows);
		Phone.pass(600);
	}

	/** A finger's drag over the view from one height to another, as a user scrolls or pulls. */
	private static void drag(View view, float fromY, float toY) {
		// The drag runs down the horizontal middle of the view.
		float x = view.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		// Every event shares the down time, so the view reads them as one gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		// Ten moves, 40 ms apart, along a straight line. For example, from 490 to 10, step 5 is at
		// 490 + (10 - 490) * 5 / 10 = 250. The up follows at 440 ms, 40 ms after the last move.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 40, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 440, MotionEvent.ACTION_UP, x, toY, 0));
		Phone.pass(1000);
	}

	/** Taps the list's row at the position (the pull header is position 0). */
	private void tapRow(int position) {
		list.performItemClick(Phone.at(list, position), position, 0);
	}

	@Test
	public void themesPageAtTheEndAndEachCategoryShowsOnlyItsGoods() throws Exception {
		// Ten themes, ids 100 to 109, join the two the store already holds, so twelve in all. The
		// first page shows ten, and scrolling to the end is expected to load the last two.
		for (int i = 0; i < 10; i++) {
			server.store.list("themes").put(new JSONObject().put("contentid", 100 + i).put("title", "主题" + i).put("description", "")
					.put("time", "2026-11-01").put("bimg", "p1").put("url", "").put("images", new JSONArray()).put("simgs", new JSONArray()));
		}
		openShopping();
		waitForRows(10);
		assertTrue(Phone.texts(home).contains("冬日大衣十选\n从通勤到约会，十件大衣一次挑好。"));
		// Keeps dragging upward until the last position is visible, since one drag may not reach
		// the end.
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			drag(list, list.getHeight() - 10, 10);
		}
		waitForRows(12);

		// The goods view shows six rows and its category bar. The shoes category keeps one row,
		// the ￥329 item, and drops the ￥599 one.
		shop.findViewById(R.id.shopping_btn_goods).performClick();
		waitForRows(6);
		assertTrue(shop.findViewById(R.id.shopping_classify_layout).isShown());
		shop.findViewById(R.id.classify_shoes).performClick();
		waitForRows(1);
		assertTrue(Phone.texts(home).contains("￥329"));
		assertFalse(Phone.texts(home).contains("￥599"));
	}

	@Test
	public void twoSwitchesInARowAreReportedEachAsItself() throws Exception {
		openShopping();
		// The phone's background work is busy (the pictures, say) while the user switches.
		CountDownLatch busy = new CountDownLatch(1);
		// Holds AsyncTask's serial executor on the latch, so both switches are clicked before any
		// work queued behind it can run.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		shop.findViewById(R.id.shopping_btn_goods).performClick();
		shop.findViewById(R.id.shopping_btn_theme).performClick();
		// Releasing the latch lets the queued work run. Exactly two event records must arrive, one
		// per switch name, not two of the same name.
		busy.countDown();
		Phone.waitUntil(() -> server.store.records("event") == 2);
		assertEquals(1, server.store.records("event/switch_single_count"));
		assertEquals(1, server.store.records("event/switch_theme_count"));
	}

	@Test
	public void pullingTheThemesAndTheGoodsDownShowsWhatTheServerAddedSince() throws Exception {
		openShopping();
		waitForRows(2);
		// The new theme is added after the first load. Only the pull-down drag from top to bottom
		// can bring it in, taking the rows from 2 to 3. The goods list then goes from 6 to 7 in
		// the same way.
		server.store.list("themes").put(new JSONObject().put("contentid", 23).put("title", "围巾的系法").put("description", "")
				.put("time", "2026-12-13").put("bimg", "p1").put("url", "").put("images", new JSONArray()).put("simgs", new JSONArray()));
		drag(list, 10, list.getHeight() - 10);
		waitForRows(3);
		assertTrue(Phone.texts(home).contains("围巾的系法"));
		shop.findViewById(R.id.shopping_btn_goods).performClick();
		waitForRows(6);
		server.store.list("goods").put(new JSONObject().put("id", 37).put("typeid", 1).put("title", "格纹衬衫").put("description", "新到的衬衫")
				.put("time", "2026-12-13").put("price", 159).put("pic", "p7").put("buyurl", ""));
		drag(list, 10, list.getHeight() - 10);
		waitForRows(7);
		assertTrue(Phone.texts(home).contains("新到的衬衫"));
	}

	@Test
	public void goodsTappedBeforeTheThemesArriveKeepEachListToItself() throws Exception {
		// Does not use openShopping, because the prefetch must finish before the lists are built.
		home = Phone.mainScreen();
		// Past the Wi-Fi prefetch of the themes, so that the two lists' requests are the last.
		Phone.waitUntil(() -> CacheNew.cacheFlag != CacheNew.LOADING);
		// Two more requests are expected, one for the themes and one for the goods.
		int asked = server.store.requests(SHOP) + 2;
		list = Phone.shoppingList(home);
		shop = Phone.currentTab(home);
		shop.findViewById(R.id.shopping_btn_goods).performClick();
		Phone.waitUntil(() -> server.store.requests(SHOP) == asked);
		waitForRows(6);
		// Text from a theme's description must not leak into the goods list.
		assertFalse(Phone.texts(home).contains("从通勤到约会"));
		shop.findViewById(R.id.shopping_btn_theme).performClick();
		waitForRows(2);
		// Switching back to themes must add no request, so the themes already loaded are reused.
		assertEquals(asked, server.store.requests(SHOP));
	}

	@Test
	public void scrollingHidesTheBottomBarAndInGoodsTheTitleBar() throws Exception {
		openShopping();
		waitForRows(2);
		View title = shop.findViewById(R.id.shopping_title_layout);
		View bottomBar = home.findViewById(R.id.bottom_bar);
		View slimTab = home.findViewById(R.id.sliding_tab);
		// Scrolling up hides the bottom bar and shows the slim tab, while the themes title stays.
		// Pulling back down reverses the bar and the tab.
		drag(list, list.getHeight() - 10, 10);
		assertFalse(bottomBar.isShown());
		assertTrue(slimTab.isShown());
		assertTrue(title.isShown());
		drag(list, 10, list.getHeight() - 10);
		assertTrue(bottomBar.isShown());
		assertFalse(slimTab.isShown());

		shop.findViewById(R.id.shopping_btn_goods).performClick();
		waitForRows(6);
		// In goods, scrolling up also hides the title but keeps the category bar. Pulling down
		// brings back both the title and the bottom bar.
		drag(list, list.getHeight() - 10, 10);
		assertFalse(title.isShown());
		assertTrue(shop.findViewById(R.id.shopping_classify_layout).isShown());
		assertFalse(bottomBar.isShown());
		drag(list, 10, list.getHeight() - 10);
		assertTrue(title.isShown());
		assertTrue(bottomBar.isShown());
	}

	/**
	 * Gives the resource id the image's drawable was made from, as Robolectric's shadow records
	 * it. The view must be an ImageView, or the cast throws.
	 */
	private static int shownDrawable(View imageView) {
		return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aThemeOpensItsArticleWhichIsFavouritedAndUnfavourited() throws Exception {
		openShopping();
		waitForRows(2);
		// Position 1 is the first theme, since the pull header is position 0.
		tapRow(1);
		Activity article = Phone.next();
		assertTrue(article instanceof ShoppingArticlActivity);
		assertTrue(Phone.texts(article).startsWith("[返回]\n[分享]\n[收藏]\n冬日大衣十选\n2026-12-12\n从通勤到约会，十件大衣一次挑好。\n[去购买]\n"));
		ListView pictures = (ListView) article.findViewById(R.id.articl_listView);
		// The article's picture row at position 2 shows no buy button.
		assertEquals(View.GONE, Phone.at(pictures, 2).findViewById(R.id.buy_btn).getVisibility());

		View store = article.findViewById(R.id.articl_btn_store);
		store.performClick();
		assertEquals("收藏文章成功", ShadowToast.getTextOfLatestToast());
		// The saved favourite is the whole theme as JSON, with both its images.
		JSONObject saved = new JSONObject(CacheNew.getFav("articl21"));
		assertEquals("冬日大衣十选", saved.getString("title"));
		assertEquals(2, saved.getJSONArray("images").length());
		article.findViewById(R.id.articl_btn_back).performClick();
		// The first visit favourites the article and returns code 0. The second visit unfavourites
		// it and returns 1, with the icon going from detail_fav_02 to shoucang.
		assertEquals(0, shadowOf(article).getResultCode());

		tapRow(1);
		article = Phone.next();
		store = article.findViewById(R.id.articl_btn_store);
		assertEquals(R.drawable.detail_fav_02, shownDrawable(store));
		store.performClick();
		assertEquals("取消文章收藏", ShadowToast.getTextOfLatestToast());
		assertFalse(CacheNew.isFav("articl21"));
		assertEquals(R.drawable.shoucang, shownDrawable(store));
		article.findViewById(R.id.articl_btn_back).performClick();
		assertEquals(1, shadowOf(article).getResultCode());
	}

	@Test
	public void anArticleWhosePictureTheServerLacksStillShows() throws Exception {
		// Three themes in all. The new one's only image names a picture the store lacks.
		server.store.list("themes").put(new JSONObject().put("contentid", 23).put("title", "围巾的系法").put("description", "")
				.put("time", "2026-12-13").put("bimg", "p1").put("url", "").put("simgs", new JSONArray())
				.put("images", new JSONArray().put(new JSONObject().put("pic", "p9").put("buyurl", ""))));
		openShopping();
		waitForRows(3);
		// The Wi-Fi prefetch asks for the picture too.
		Phone.waitUntil(() -> CacheNew.cacheFlag != CacheNew.LOADING);
		String picture = "www.app-portal.example/data/pics/p9.png";
		// Counted after the prefetch has settled, so the one extra request must come from opening
		// the article.
		int asked = server.store.requests(picture) + 1;
		tapRow(1);
		Activity article = Phone.next();
		Phone.waitUntil(() -> server.store.requests(picture) == asked);
		// Waits on the wall clock as well as on Phone's clock before the text check.
		Thread.sleep(500);
		Phone.pass(100);
		assertTrue(Phone.texts(article).contains("围巾的系法\n2026-12-13\n"));
	}

	@Test
	public void anArticleUnfavouritedFromTheFavouritesAndLeftWithTheBackKeyLeavesThem() throws Exception {
		openShopping();
		waitForRows(2);
		tapRow(1);
		Phone.next().findViewById(R.id.articl_btn_store).performClick();
		home.findViewById(R.id.favButton).performClick();
		Activity favorite = Phone.next();
		ListView favourites = (ListView) favorite.findViewById(R.id.fav_list);
		// Opens the first favourite, the article just saved, and unfavourites it there.
		favourites.performItemClick(null, 0, 0);
		Activity article = Phone.next();
		article.findViewById(R.id.articl_btn_store).performClick();
		// Leaves with a back key down and up rather than the back button. Phone.giveResult then
		// hands the article's result to the favourites screen.
		article.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		article.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Phone.giveResult(favorite, article);
		Phone.pass(100);
		// Only the bar and the toast remain, with no favourite row left.
		assertEquals("[返回]\n我的收藏\n[全部删除]\n[toast] 取消文章收藏\n", Phone.texts(favorite));
	}

	@Test
	public void aGoodsRowOpensItsBuyPage() throws Exception {
		openShopping();
		waitForRows(2);
		shop.findViewById(R.id.shopping_btn_goods).performClick();
		waitForRows(6);
		// Opens the first goods row, whose page loads its link and takes the goods title.
		tapRow(1);
		Activity page = Phone.next();
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals("http://shop.example/item/31", shadowOf(web).getLastLoadedUrl());
		assertEquals("羊毛大衣", page.getTitle().toString());
	}

	@Test
	public void anArticlesBuyButtonOpensThatPicturesLinkAndAGoodsRowWithoutOneIsRefused() throws Exception {
		openShopping();
		waitForRows(2);
		tapRow(1);
		Activity article = Phone.next();
		ListView pictures = (ListView) article.findViewById(R.id.articl_listView);
		// getChildAt counts visible children, not adapter positions.
		pictures.getChildAt(1).findViewById(R.id.buy_btn).performClick();
		Activity page = Phone.next();
		assertEquals("http://shop.example/item/1", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("冬日大衣十选", page.getTitle().toString());

		shop.findViewById(R.id.shopping_btn_goods).performClick();
		waitForRows(6);
		// The bag category's single row has no buy link, so the tap only shows a toast and starts
		// no activity.
		shop.findViewById(R.id.classify_bag).performClick();
		waitForRows(1);
		tapRow(1);
		assertEquals("暂时还没有该商品的购买链接", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
	}

	@Test
	public void offlineTheListShowsWhatTheLastWifiStartCachedOrSaysThereIsNone() throws Exception {
		// With the prefetch done and the cache file deleted, the app has nothing to show offline
		// and gives no rows.
		Phone.waitUntil(() -> CacheNew.cacheFlag != CacheNew.LOADING);
		new File(Constant.SHOPPING_CACHE).delete();
		Phone.offline();
		openShopping();
		Phone.pass(100);
		assertEquals("没有本地数据", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Phone.rows(list));

		// A second setup and a Wi-Fi start of Main fill the cache, with COMPLATE marking the
		// finished prefetch. Offline, the list then shows those two themes under the network
		// toast.
		Phone.setUp();
		Phone.launch(Main.class);
		Phone.waitUntil(() -> CacheNew.cacheFlag == CacheNew.COMPLATE);
		Phone.offline();
		openShopping();
		Phone.pass(100);
		assertEquals("网络出问题了,请设置.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Phone.rows(list));
		assertTrue(Phone.texts(home).contains("冬日大衣十选"));
	}
}
