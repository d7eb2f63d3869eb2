/*
 * Drives the app's inspiration screens under Robolectric through the Phone helpers, checking what
 * a user would read and how many requests the backend store receives. Each test starts from setUp,
 * which resets the backend and the app's kept state, opens the main screen, and clears the cached
 * posts and favourites. ideaTab and jrcdby open their screens and wait for the row counts the seed
 * data gives, so later steps read finished lists. Assertions compare Phone.texts dumps of shown
 * text, bracketed image descriptions and the last toast.
 */
package cn.obrovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.view.ListForetypeToday2;
import cn.obrovel.backend.BackendServer;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The inspirations ([灵感] tab), today's outfit models (Jrcdby), post details, favourites and the
 * phone's asks, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InspirationsTest {

	/**
	 * Path whose request count is read from the store, to tell a fetched post from one read back
	 * from the cache.
	 */
	private static final String POST = "www.app-portal.example/mobile/post.php";

	private BackendServer server;
	/**
	 * The tabs' screens are embedded in this activity group, so Phone.texts(home) also reads the
	 * current tab's views.
	 */
	private MainActivity home;

	@Before
	public void setUp() throws Exception {
		// setUp has to come before mainScreen: it fills the device gaps that would otherwise stop
		// the group from starting its embedded tabs.
		server = Phone.setUp();
		home = Phone.mainScreen();
		// A phone without cached posts or favourites.
		CacheNew.cleanCache();
		CacheNew.deleteFav();
	}

	/** The [灵感] tab's screen, once its first page and the pictures of today's card are in. */
	private Activity ideaTab() throws Exception {
		// Switching tabs starts the tab's screen inside home, not as a separate started screen, so
		// currentTab finds it rather than Phone.next.
		home.findViewById(R.id.idea).performClick();
		Activity idea = Phone.currentTab(home);
		ListView list = (ListView) idea.findViewById(R.id.list_list);
		// Rows of two posts.
		Phone.waitUntil(() -> Phone.rows(list) == 5);
		// lft_yz is one of the card's pictures; waiting for its drawable means later steps don't
		// race the card's picture loads.
		Phone.waitUntil(() -> ((ImageView) idea.findViewById(R.id.lft_yz)).getDrawable() != null);
		return idea;
	}

	/** Today's outfit models, opened from the card on the [灵感] tab, once its days are in. */
	private Activity jrcdby() throws Exception {
		// Builds on ideaTab, so the tab's own waits run first.
		ideaTab().findViewById(R.id.gotojrcdby).performClick();
		Activity jrcdby = Phone.next();
		ListView list = (ListView) jrcdby.findViewById(R.id.list_list);
		// Three rows, one for each day of the seed's models.
		Phone.waitUntil(() -> Phone.rows(list) == 3);
		Phone.pass(100);
		return jrcdby;
	}

	/**
	 * row is a view id in from, not a list position; the detail screen counts as open once its
	 * content text is filled, from the network or the cache.
	 */
	private static Activity openPost(Activity from, int row) throws Exception {
		from.findViewById(row).performClick();
		Activity post = Phone.next();
		TextView content = (TextView) post.findViewById(R.id.pd_content);
		Phone.waitUntil(() -> content.length() > 0);
		return post;
	}

	@Test
	public void theIdeaTabListsTheInspirationsTwoToARowAndPages() throws Exception {
		Activity idea = ideaTab();
		// Today's card heads the list, the rows follow it.
		assertTrue(Phone.texts(home).startsWith("[穿搭志]\n灵感\n[提问]\n今日穿搭榜样\n[收藏]\n"));
		ListView list = (ListView) idea.findViewById(R.id.list_list);
		// Scrolls the card off the top so the first rows of posts are shown.
		list.setSelection(2);
		Phone.pass(100);
		assertTrue(Phone.texts(home).startsWith("[穿搭志]\n灵感\n[提问]\n一周通勤穿搭\n红色的节日\n极简衣橱\n大衣的三种系法\n"));
		list.setSelection(list.getCount() - 1);
		Phone.pass(100);
		// lm_more is the footer shown once the list is scrolled to its end; clicking it asks for
		// the next page.
		idea.findViewById(R.id.lm_more).performClick();
		// The second page adds one row, taking the count from five to six.
		Phone.waitUntil(() -> Phone.rows(list) == 6);
		list.setSelection(7);
		Phone.pass(100);
		assertTrue(Phone.texts(home).contains("周末的牛仔\n一件毛衣三种穿\n"));
		// After the second page the footer stays hidden, even at the end of the list.
		assertFalse(idea.findViewById(R.id.lm_more).isShown());

		// A pull from the top loads the first page anew.
		list.setSelection(0);
		Phone.pass(100);
		// A 400 px drag down from the top starts the pull refresh.
		Phone.drag(list, 400);
		Phone.waitUntil(() -> Phone.rows(list) == 5);
		// And can page again.
		list.setSelection(list.getCount() - 1);
		Phone.pass(100);
		// The refresh also restores paging: the footer shows again at the end.
		assertTrue(idea.findViewById(R.id.lm_more).isShown());
	}

	@Test
	public void leavingTheAppEndsTheSlidesOfTheIdeaTabsCard() throws Exception {
		// Taken before the tab opens, so the banner's thread can be told apart as a new one.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ideaTab();
		// The card's banner slides every 4 s, from a thread of its own.
		List<Thread> slides = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
				&& t.getClass().getEnclosingClass() == ListForetypeToday2.class && t.getClass().isAnonymousClass()).collect(Collectors.toList());
		assertEquals(1, slides.size());
		home.finish();
		// Runs the main screen's onDestroy; the slide thread has to end as a result, or waitUntil
		// times out after 20 s.
		Phone.instrumentation().callActivityOnDestroy(home);
		Phone.waitUntil(() -> !slides.get(0).isAlive());
	}

	@Test
	public void aPostOpensInTheDetailPaneAndBackOrItsButtonCloseIt() throws Exception {
		Activity idea = ideaTab();
		((ListView) idea.findViewById(R.id.list_list)).setSelection(2);
		Phone.pass(100);
		// The post opens in a pane inside the tab, not as a new screen, so its text shows under
		// home.
		idea.findViewById(R.id.lps_layout2).performClick();
		assertTrue(Phone.texts(home).startsWith("[穿搭志]\n灵感\n[提问]\n[返回]\n红色的节日\n2026-12-11\n节日里最亮的一抹红。\n[收藏]\n[灵感]"));
		idea.findViewById(R.id.pd_back).performClick();
		assertTrue(idea.findViewById(R.id.list_list).isShown());
		assertFalse(idea.findViewById(R.id.list_detail_layout).isShown());

		idea.findViewById(R.id.lps_layout1).performClick();
		assertTrue(Phone.texts(home).contains("[返回]\n一周通勤穿搭\n2026-12-12\n五天五套，不重样。\n"));
		// The back key goes to the group; it closes the pane and leaves the tab screen running.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(idea.findViewById(R.id.list_list).isShown());
		assertFalse(idea.findViewById(R.id.list_detail_layout).isShown());
		assertFalse(idea.isFinishing());
	}

	@Test
	public void theIdeaTabsCardOpensJrcdbyWithTodayThenTheEarlierDaysAndItsPictureAPostWhoseTextIsKept() throws Exception {
		Activity jrcdby = jrcdby();
		// Today's pair shows with no date heading; each earlier day follows under a heading.
		assertTrue(Phone.texts(jrcdby).startsWith("[返回]\n今日穿搭榜样\n米色大衣与乐福鞋\n欧美街拍\n针织开衫与百褶裙\n亚洲街拍\n  2026-12-11\n皮衣与白T\n"));
		ListView list = (ListView) jrcdby.findViewById(R.id.list_list);
		list.setSelection(3);
		Phone.pass(100);
		assertTrue(Phone.texts(jrcdby).contains("  2026-12-10\n格纹西装\n欧美街拍\n毛呢短裙\n亚洲街拍\n"));
		assertFalse(Phone.texts(jrcdby).contains("2026-12-12"));

		// The card's second picture is today's second post.
		Activity idea = Phone.currentTab(home);
		// The card picture opens a separate detail screen, unlike a row's pane.
		Activity post = openPost(idea, R.id.lft_yz);
		assertEquals("[返回]\n[收藏]\n针织开衫与百褶裙\n2026-12-12\n奶白开衫配灰色百褶裙，温柔又显高。\n", Phone.texts(post));
		// Exactly one request for the post.
		assertEquals(1, server.store.requests(POST));
		// Kept once fetched: the post opens again without the network.
		Phone.offline();
		// With no network the post still opens and the count stays at one, so its text came from
		// the cache.
		openPost(idea, R.id.lft_yz);
		assertEquals(1, server.store.requests(POST));
	}

	@Test
	public void jrcdbyShowsTheEarlierDaysWhileTodayHasOnlyOneOfItsPair() throws Exception {
		// One model on a later day, a day that has only one of its pair.
		server.store.list("models").put(new JSONObject().put("contentid", "67").put("title", "风衣与短靴").put("description", "欧美街拍")
				.put("time", "2026-12-13").put("style", "0").put("pic", "p7").put("text", "驼色风衣配短靴。"));
		// Opened by hand rather than through ideaTab, so nothing waits for the card's picture.
		home.findViewById(R.id.idea).performClick();
		Activity idea = Phone.currentTab(home);
		Phone.waitUntil(() -> Phone.rows((ListView) idea.findViewById(R.id.list_list)) == 5);
		idea.findViewById(R.id.gotojrcdby).performClick();
		Activity jrcdby = Phone.next();
		Phone.waitUntil(() -> Phone.rows((ListView) jrcdby.findViewById(R.id.list_list)) == 3);
		Phone.pass(100);
		// The new day's single model is left out; the last full day leads, now under its own date
		// heading.
		assertTrue(Phone.texts(jrcdby).startsWith("[返回]\n今日穿搭榜样\n  2026-12-12\n米色大衣与乐福鞋\n欧美街拍\n针织开衫与百褶裙\n亚洲街拍\n  2026-12-11\n"));
	}

	@Test
	public void favouritesListPostsAndArticlesOpenEachAndLoseThemWhenUnfavouritedOrDeleted() throws Exception {
		Activity post = openPost(jrcdby(), R.id.lft_layout1);
		post.findViewById(R.id.pd_shoucang).performClick();
		// Favouriting sets result code 1 on the detail screen.
		assertEquals(1, shadowOf(post).getResultCode());
		// And an article, favourited from its theme in the [导购] tab.
		ListView themes = Phone.shoppingList(home);
		Phone.waitUntil(() -> Phone.rows(themes) == 2);
		themes.performItemClick(null, 1, 0);
		Phone.next().findViewById(R.id.articl_btn_store).performClick();

		home.findViewById(R.id.favButton).performClick();
		Activity favorite = Phone.next();
		// The article comes before the post; the line after the two is the article's toast.
		assertEquals("[返回]\n我的收藏\n[全部删除]\n冬日大衣十选\n米色大衣与乐福鞋\n[toast] 收藏文章成功\n",
				Phone.texts(favorite));
		ListView list = (ListView) favorite.findViewById(R.id.fav_list);
		list.performItemClick(null, 0, 0);
		assertTrue(Phone.texts(Phone.next()).contains("冬日大衣十选\n2026-12-12\n"));
		list.performItemClick(null, 1, 0);
		Activity again = Phone.next();
		assertEquals("米色大衣与乐福鞋", Phone.text(again, R.id.pd_title));
		again.findViewById(R.id.pd_shoucang).performClick();
		// The caller receives the result and drops the unfavourited post from its list.
		Phone.giveResult(favorite, again);
		Phone.pass(100);
		assertEquals("[返回]\n我的收藏\n[全部删除]\n冬日大衣十选\n[toast] 收藏文章成功\n", Phone.texts(favorite));

		// A long press asks to delete, and opens nothing.
		View row = list.getChildAt(0);
		long down = SystemClock.uptimeMillis();
		// Down, then 1000 ms held, then up at the same point: a long press, not a click.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
		Phone.pass(1000);
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f, 0));
		Phone.pass(100);
		// No screen was started, so the long press did not open the row.
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		// Confirming the dialog deletes the favourites: the adapter empties and CacheNew.favList
		// is empty too.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.pass(100);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(CacheNew.favList().isEmpty());
	}

	@Test
	public void anAskWrittenInReleaseAskComesBackToTheIdeaScreenWhichOpensAskListWithIt() throws Exception {
		Activity idea = ideaTab();
		idea.findViewById(R.id.list_style).performClick();
		// nextOver pauses home first, as a screen opened over it would.
		Activity ask = Phone.nextOver(home);
		assertEquals("[取消]\n提问\n[提交]\n", Phone.texts(ask));
		ask.findViewById(R.id.ask_submit).performClick();
		// An empty ask is refused with a toast and the screen stays open.
		assertEquals("先写下你的问题吧~", ShadowToast.getTextOfLatestToast());
		((EditText) ask.findViewById(R.id.ask_edit)).setText("冬天怎么穿不显胖？");
		ask.findViewById(R.id.ask_submit).performClick();
		Phone.waitUntil(ask::isFinishing);
		// Hands the ask screen's result to the tab and resumes home; the tab then starts AskList.
		Phone.back(home, ask);

		Activity asks = Phone.next();
		assertTrue(asks instanceof AskList);
		// The asker is shown as the first four and the last four characters of the phone key.
		String asker = Main.phoneKey.substring(0, 4) + Main.phoneKey.substring(Main.phoneKey.length() - 4);
		Phone.waitUntil(() -> Phone.texts(asks).startsWith("[返回]\n我的提问\n" + asker + " : 冬天怎么穿不显胖？\n"));
	}
}
