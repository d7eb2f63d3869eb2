package cn.obrovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.util.Constant;
import cn.obrovel.backend.BackendServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

	private static final String SHOP = "www.app-portal.example/mobile/shop.php";

	private BackendServer server;
	private Activity home;
	private Activity shop;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = Phone.setUp();
		Phone.laterRun();
	}

	/** From the main screen, the [导购] tab; its list is the one the screen builds in code. */
	private void openShopping() throws Exception {
		Phone.launch(Main.class);
		Phone.pass(1600);
		home = Phone.next();
		home.findViewById(R.id.shopping).performClick();
		shop = ((MainActivity) home).getLocalActivityManager().getCurrentActivity();
		list = (ListView) ((ViewGroup) shop.findViewById(R.id.listView_linearLayout)).getChildAt(0);
	}

	/** The rows of the shown list: items, without the pull header and the two footers. */
	private int rows() {
		return list.getAdapter().getCount() - 3;
	}

	private void waitForRows(int rows) throws InterruptedException {
		Phone.waitUntil(() -> rows() == rows);
		Phone.pass(600);
	}

	/** A finger's drag over the view from one height to another, as a user scrolls or pulls. */
	private static void drag(View view, float fromY, float toY) {
		float x = view.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 40, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 440, MotionEvent.ACTION_UP, x, toY, 0));
		Phone.pass(1000);
	}

	/** Taps the list's row at the position (the pull header is position 0). */
	private void tapRow(int position) {
		list.setSelection(position);
		Phone.pass(100);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	private void addThemes(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			server.store.list("themes").put(new JSONObject().put("contentid", 100 + i).put("title", "主题" + i).put("description", "")
					.put("time", "2026-11-01").put("bimg", "p1").put("url", "").put("images", new org.json.JSONArray())
					.put("simgs", new org.json.JSONArray()));
		}
	}

	@Test
	public void themesPageAtTheEndAndEachCategoryShowsOnlyItsGoods() throws Exception {
		addThemes(10);
		openShopping();
		waitForRows(10);
		assertTrue(Phone.texts(home).contains("冬日大衣十选\n从通勤到约会，十件大衣一次挑好。"));
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			drag(list, list.getHeight() - 10, 10);
		}
		waitForRows(12);

		shop.findViewById(R.id.shopping_btn_goods).performClick();
		waitForRows(6);
		assertTrue(shop.findViewById(R.id.shopping_classify_layout).isShown());
		shop.findViewById(R.id.classify_shoes).performClick();
		waitForRows(1);
		assertTrue(Phone.texts(home).contains("￥329"));
		assertFalse(Phone.texts(home).contains("￥599"));
	}

	@Test
	public void pullingTheGoodsDownShowsWhatTheServerAddedSince() throws Exception {
		openShopping();
		waitForRows(2);
		shop.findViewById(R.id.shopping_btn_goods).performClick();
		waitForRows(6);
		server.store.list("goods").put(new JSONObject().put("id", 37).put("typeid", 1).put("title", "格纹衬衫").put("description", "新到的衬衫")
				.put("time", "2026-12-13").put("price", 159).put("pic", "p7").put("buyurl", ""));
		drag(list, 10, list.getHeight() - 10);
		waitForRows(7);
		assertTrue(Phone.texts(home).contains("新到的衬衫"));
	}

	@Test
	public void scrollingHidesTheBottomBarAndInGoodsTheTitleBar() throws Exception {
		openShopping();
		waitForRows(2);
		View title = shop.findViewById(R.id.shopping_title_layout);
		View bottomBar = home.findViewById(R.id.bottom_bar);
		View slimTab = home.findViewById(R.id.sliding_tab);
		drag(list, list.getHeight() - 10, 10);
		assertFalse(bottomBar.isShown());
		assertTrue(slimTab.isShown());
		assertTrue(title.isShown());
		drag(list, 10, list.getHeight() - 10);
		assertTrue(bottomBar.isShown());
		assertFalse(slimTab.isShown());

		shop.findViewById(R.id.shopping_btn_goods).performClick();
		waitForRows(6);
		drag(list, list.getHeight() - 10, 10);
		assertFalse(title.isShown());
		assertTrue(shop.findViewById(R.id.shopping_classify_layout).isShown());
		assertFalse(bottomBar.isShown());
		drag(list, 10, list.getHeight() - 10);
		assertTrue(title.isShown());
		assertTrue(bottomBar.isShown());
	}
}
