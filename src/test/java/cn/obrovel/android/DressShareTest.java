/*
 * Drives the main screen's shares tab under Robolectric, against the backend server from
 * Phone.setUp(). The tests read and edit that server's store directly: they add and remove shares,
 * set store.down to make requests fail, and reset it. setUp fixes the located place through the
 * location.place property. openTab then opens the main screen, logs in if asked, and picks up the
 * tab and its list. Phone.slowNetwork() and Phone.answer(held) let a test act while the backend's
 * answers are still pending. Rows are reached through row(), which skips the list's two leading
 * rows.
 */
package cn.obrovel.android;

import static cn.obrovel.android.Phone.at;
import static cn.obrovel.android.Phone.drag;
import static cn.obrovel.android.Phone.giveResult;
import static cn.obrovel.android.Phone.text;
import static cn.obrovel.android.Phone.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.obrovel.android.entity.DressingShare;
import cn.obrovel.backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's [穿搭] tab: the shares of the phone's city, their votes, details, comments and users. */
@RunWith(RobolectricTestRunner.class)
public class DressShareTest {

	private BackendServer server;
	private MainActivity home;
	private DressShareActivity tab;
	/**
	 * The tab's share list. Positions 0 and 1 are the pull header and the tab header, so share i
	 * sits at position i + 2.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = Phone.setUp();
		// Province, city and district of the located place, so the tab opens on that city. One
		// test clears it so that location fails.
		System.setProperty("location.place", "北京市,北京市,朝阳区");
	}

	@Test
	public void theTabShowsTheLocatedCitysSharesAndWeatherAndAPictureOpensLarge() throws Exception {
		openTab(false);
		assertEquals("北京", text(tab, R.id.city_tv));
		// Beijing is clear by day and by night.
		assertEquals("晴\t-6--3°C", text(tab, R.id.weather_tv));
		// The first page has ten shares, all from the located city.
		assertEquals(10, tab.shareList.size());
		for (DressingShare share : tab.shareList) {
			assertEquals("北京", share.getCity());
		}
		View first = row(0);
		assertEquals("momo", text(first, R.id.sharelist_username_tv));
		assertEquals("黑色高领毛衣配半身裙。", text(first, R.id.share_list_content_tv));
		assertEquals("赞", text(first, R.id.like_tv));

		// Tapping a picture opens the large view over the tab and hides MainActivity.view. Back on
		// the main screen closes it and shows that view again.
		first.findViewById(R.id.sharelist_item_iv).performClick();
		View big = tab.findViewById(R.id.sharelist_iv_layout);
		assertTrue(big.isShown());
		assertFalse(MainActivity.view.isShown());
		// The large picture loads later, so the test waits until it has a drawable.
		Phone.waitUntil(() -> ((ImageView) tab.findViewById(R.id.sharelist_iv)).getDrawable() != null);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(big.isShown());
		assertTrue(MainActivity.view.isShown());
	}

	@Test
	public void withoutAPlaceFoundTheTabSaysSoOnceAndShowsTheSharesOfAllCities() throws Exception {
		System.clearProperty("location.place");
		home = Phone.mainScreen();
		home.findViewById(R.id.advice).performClick();
		tab = (DressShareActivity) Phone.currentTab(home);
		// The positioning tries once a second, six times.
		for (int i = 0; i < 10; i++) {
			Phone.pass(1000);
		}
		// Both the fallback list of ten shares and the missing-weather toast arrive, along with
		// the location failure toast.
		Phone.waitUntil(() -> tab.shareList.size() == 10 && ShadowToast.showedToast("没有该城市的天气信息！"));
		assertTrue(ShadowToast.showedToast("定位失败，请手动选择城市..."));
		int toasts = ShadowToast.shownToastCount();
		Phone.pass(3000);
		// No toast comes in the next three seconds, so the failure is told only once.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void aHotCityChosenShowsItsSharesAndWeather() throws Exception {
		openTab(false);
		// The second hot city replaces the first one's weather and list with its own two shares.
		chooseCity(1, "上海");
		Phone.waitUntil(() -> text(tab, R.id.weather_tv).endsWith("\t5--9°C"));
		assertEquals("上海", text(tab, R.id.city_tv));
		Phone.waitUntil(() -> tab.shareList.size() == 2);
		assertEquals("雨天的黄色雨衣。", text(row(0), R.id.share_list_content_tv));
		assertEquals("周末逛街的卫衣。", text(row(1), R.id.share_list_content_tv));
	}

	@Test
	public void aCityWithoutSharesOrWeatherGetsTheMostLikedSharesAndIsToldSo() throws Exception {
		openTab(false);
		// For a city with neither shares nor weather, the weather line says so. The list falls
		// back to the most-voted shares, led by a three-vote share from another city.
		chooseCity(3, "深圳");
		Phone.waitUntil(() -> "没有该城市天气信息".equals(text(tab, R.id.weather_tv)));
		Phone.waitUntil(() -> tab.shareList.get(0).getVotes() == 3);
		assertEquals("广州", tab.shareList.get(0).getCity());
		assertTrue(ShadowToast.showedToast("所选地区还没有分享哦\n我们为您展示了最热门的穿搭分享~"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndSlidesTheBottomBarAway() throws Exception {
		openTab(false);
		// bar is the full bottom bar; thinBar is the slim tab that takes its place while the list
		// is scrolled down.
		View bar = home.findViewById(R.id.bottom_bar);
		View thinBar = home.findViewById(R.id.sliding_tab);
		// The first time the backend is down; the page comes at the next end.
		server.store.down = true;
		// With the backend down, the first end-of-list load fails with the error toast.
		Phone.scrollToEnd(list);
		waitForToast("啊偶~，程序开了会儿小差，重启下试试！");
		server.store.down = false;
		// After a drag back, reaching the end again loads one more share, making eleven.
		drag(list, 250);
		Phone.scrollToEnd(list);
		Phone.waitUntil(() -> tab.shareList.size() == 11);
		assertEquals("米色大衣配阔腿裤，通勤刚好。", tab.shareList.get(10).getDescription());
		// At the end the full bar is gone and the thin one shown; a drag back swaps them again.
		assertFalse(bar.isShown());
		assertTrue(thinBar.isShown());
		drag(list, 250);
		assertTrue(bar.isShown());
		assertFalse(thinBar.isShown());
	}

	@Test
	public void theFootersSpinnerStopsWhenTheTabIsLeftAndTurnsAgainOnReturn() throws Exception {
		openTab(false);
		Phone.scrollToEnd(list);
		ImageView spinner = (ImageView) list.findViewById(R.id.loading_iv);
		// The footer's spinner is animating while the tab is shown.
		turns(spinner);
		// After switching to the user tab, the spinner shows the same Drawable object across 800
		// ms of real and scheduler time, so it has stopped.
		home.findViewById(R.id.user_image).performClick();
		Thread.sleep(300);
		Phone.pass(100);
		Drawable left = spinner.getDrawable();
		Thread.sleep(500);
		Phone.pass(100);
		assertSame(left, spinner.getDrawable());
		// Back on this tab, the spinner at the end turns again.
		home.findViewById(R.id.advice).performClick();
		Phone.scrollToEnd(list);
		turns(spinner);
	}

	/** Waits for the spinner's next frame. */
	private static void turns(ImageView spinner) throws InterruptedException {
		Drawable frame = spinner.getDrawable();
		// Compares by identity: a new frame shows as a different Drawable object.
		Phone.waitUntil(() -> spinner.getDrawable() != frame);
	}

	@Test
	public void backFromADetailTheTabReloadsItsFirstPageAndTheEndBringsTheNextOnce() throws Exception {
		openTab(false);
		// Position 3 is row(1): the two leading rows plus index 1.
		list.performItemClick(row(1), 3, 0);
		// Finishing the detail and resuming home makes the tab reload its first page.
		Phone.nextOver(home).finish();
		Phone.instrumentation().callActivityOnResume(home);
		// The footer is the adapter's last item; the wait ends when its loading view is GONE.
		View loading = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.lm_loading);
		Phone.waitUntil(() -> loading.getVisibility() == View.GONE);
		Phone.scrollToEnd(list);
		Phone.waitUntil(() -> tab.shareList.size() >= 11);
		// After 400 ms more there are still eleven shares with eleven distinct ids, so the next
		// page was added once and did not repeat the reloaded first page.
		Phone.pass(400);
		assertEquals(11, tab.shareList.size());
		assertEquals(11, tab.shareList.stream().map(DressingShare::getId).distinct().count());
	}

	@Test
	public void backFromADetailOnASlowNetworkAfterTheLastPageTheEndBringsNoShareTwice() throws Exception {
		openTab(false);
		// With all eleven shares loaded, the tab returns from a detail on a slow network.
		Phone.scrollToEnd(list);
		Phone.waitUntil(() -> tab.shareList.size() == 11);
		list.performItemClick(row(1), 3, 0);
		Phone.nextOver(home).finish();
		List<Runnable> held = Phone.slowNetwork();
		Phone.instrumentation().callActivityOnResume(home);
		// The user is at the end before the reload of the first page comes.
		Phone.scrollToEnd(list);
		// Answers come in two rounds: first the reload and the load from the first end, then the
		// load from a second end. The list must still hold eleven distinct shares.
		Phone.answer(held);
		Phone.pass(600);
		drag(list, 250);
		Phone.scrollToEnd(list);
		Phone.answer(held);
		Phone.pass(600);
		assertEquals(11, tab.shareList.size());
		assertEquals(11, tab.shareList.stream().map(DressingShare::getId).distinct().count());
	}

	@Test
	public void pullingTheListDownLoadsTheNewShares() throws Exception {
		openTab(false);
		// Adds a share with id 15 straight into the backend's store.
		server.store.list("shares").put(new JSONObject().put("id", 15).put("uid", "103").put("username", "ann")
				.put("province", "北京").put("city", "北京").put("description", "刚出门的新搭配。")
				.put("time", "2026-12-13 09:00").put("pic", "p7").put("voters", new JSONArray()));
		// A drag of 400 from the top pulls the list to refresh, and the new share must come first.
		drag(list, 400);
		Phone.waitUntil(() -> tab.shareList.get(0).getId() == 15);
		Phone.pass(600);
		assertEquals("刚出门的新搭配。", text(row(0), R.id.share_list_content_tv));
	}

	@Test
	public void aLoggedInUserVotesForAShareAndTakesTheVoteBack() throws Exception {
		openTab(true);
		// row(0) is share 14, whose voters list the store keeps.
		View praise = row(0).findViewById(R.id.praise_button);
		praise.performClick();
		// A vote shows the count 1 and a +1 mark, and the store lists only uid 101 as a voter.
		Phone.waitUntil(() -> "1".equals(text(praise, R.id.like_tv)));
		assertEquals("+1", text(row(0), R.id.add_delete_tv));
		assertEquals("[\"101\"]", voters(14).toString());
		// A second tap takes the vote back, restoring the label and emptying the voters list.
		praise.performClick();
		Phone.waitUntil(() -> "赞".equals(text(praise, R.id.like_tv)));
		assertEquals(0, voters(14).length());
	}

	@Test
	public void aVoteWhileLoggedOutOpensLoginAndCountsOnceLoggedIn() throws Exception {
		openTab(false);
		View praise = row(0).findViewById(R.id.praise_button);
		// While logged out, the tap opens login. After logging in, the pending vote counts without
		// a second tap.
		praise.performClick();
		Phone.logIn("lily", "lily123");
		Phone.waitUntil(() -> "1".equals(text(praise, R.id.like_tv)));
		assertEquals("[\"101\"]", voters(14).toString());
	}

	@Test
	public void aRowOpensTheShareDetailWhereTheUserVotes() throws Exception {
		openTab(true);
		// The tab's header and the list's last row are no shares.
		list.performItemClick(at(list, 1), 1, 0);
		list.performItemClick(at(list, list.getCount() - 1), list.getCount() - 1, 0);
		// Neither the header nor the footer row starts an activity.
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		list.performItemClick(row(1), 3, 0);
		Activity detail = Phone.next();
		// The detail's comment count comes from the backend, so the test waits for it.
		Phone.waitUntil(() -> "2".equals(text(detail, R.id.detail_comment_tv)));
		assertEquals("momo", text(detail, R.id.sharedetail_username_tv));
		assertEquals("长款风衣，下班路上。", text(detail, R.id.share_detail_content_tv));
		assertEquals("2026-12-12 13:30", text(detail, R.id.sharedetail_time_tv));
		assertEquals("1", text(detail, R.id.detail_like_tv));
		// The delete button stays hidden on another user's share.
		assertFalse(detail.findViewById(R.id.sharedetail_delete_btn).isShown());
		detail.findViewById(R.id.detail_praise_button).performClick();
		Phone.waitUntil(() -> "2".equals(text(detail, R.id.detail_like_tv)));
		// Share 13 now has two voters, this user among them.
		assertEquals(2, voters(13).length());
		// Opened again, the detail shows the user's vote.
		detail.findViewById(R.id.sharedetail_btn_back).performClick();
		list.performItemClick(row(1), 3, 0);
		Activity again = Phone.next();
		Phone.waitUntil(() -> "2".equals(text(again, R.id.detail_like_tv)));
		// Opened again on a share the user voted for, the like count is drawn in rgb 238, 114,
		// 104.
		assertEquals(Color.rgb(238, 114, 104), ((TextView) again.findViewById(R.id.detail_like_tv)).getCurrentTextColor());
	}

	@Test
	public void aShareDeletedMeanwhileIsNotFoundInItsDetailOrComments() throws Exception {
		openTab(true);
		// Share 14 is removed from the store while the list still shows it. Position 2 is row(0),
		// so both its detail and its comments screen then report it missing.
		server.store.list("shares").remove(indexOf(14));
		list.performItemClick(row(0), 2, 0);
		Phone.next();
		waitForToast("木有找到该分享的信息~");
		row(0).findViewById(R.id.comment_layout).performClick();
		Phone.next();
		waitForToast("什么情况？？，怎么没有数据啊？？？，反馈给下吧，亲~");
	}

	@Test
	public void commentsArePostedAndRepliedToAndTheRowCountsThem() throws Exception {
		openTab(true);
		// The row counts two comments for share 13.
		assertEquals("2", text(row(1), R.id.comment_tv));
		row(1).findViewById(R.id.comment_layout).performClick();
		Activity comments = Phone.next();
		Phone.waitUntil(() -> Phone.texts(comments).contains("风衣很有型！"));
		assertTrue(Phone.texts(comments).contains("长款风衣，下班路上。\n北京,北京\n1个人喜欢\n"));

		ListView commentList = (ListView) comments.findViewById(R.id.comment_listview);
		// A new comment appears at list position 2, right after the pull header and the share's
		// row.
		comment(comments, "好看！");
		Phone.waitUntil(() -> "好看！".equals(text(at(commentList, 2), R.id.comment_list_comment_tv)));
		// Newest first, after the pull header and the share's row: 好看！, 求链接~, then ann's.
		commentList.performItemClick(at(commentList, 4), 4, 0);
		assertEquals("回复ann:", ((EditText) comments.findViewById(R.id.comment_et)).getHint().toString());
		comment(comments, "同意");
		Phone.waitUntil(() -> "同意".equals(text(at(commentList, 2), R.id.comment_list_comment_tv)));
		// The reply also lands at position 2 and is shown with the reply prefix.
		assertEquals("回复ann:", text(at(commentList, 2), R.id.comment_list_username_tv2));

		comments.findViewById(R.id.comment_back_btn).performClick();
		// Once the comments screen's result is given back, the row counts 4: two old comments plus
		// two new ones.
		giveResult(tab, comments);
		assertEquals("4", text(row(1), R.id.comment_tv));
	}

	@Test
	public void theAuthorDeletesTheirOwnCommentAndAnEmptyOneIsRefused() throws Exception {
		openTab(true);
		row(1).findViewById(R.id.comment_layout).performClick();
		Activity comments = Phone.next();
		Phone.waitUntil(() -> Phone.texts(comments).contains("求链接~"));
		// An empty comment is refused on the phone, so the store counts no comment request.
		comments.findViewById(R.id.comment_sure_btn).performClick();
		assertEquals("啊偶~你还木有填写评论内容奥~", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.store.requests("www.app-portal.example/mobile/sharecomment.php"));

		ListView commentList = (ListView) comments.findViewById(R.id.comment_listview);
		// The backend is down at the first try.
		server.store.down = true;
		commentList.performItemClick(at(commentList, 2), 2, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除失败！");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		server.store.down = false;
		// The second try deletes it, while the other comment stays.
		commentList.performItemClick(at(commentList, 2), 2, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功！");
		Phone.pass(100);
		assertFalse(Phone.texts(comments).contains("求链接~"));
		assertTrue(Phone.texts(comments).contains("风衣很有型！"));
		comments.findViewById(R.id.comment_back_btn).performClick();
		giveResult(tab, comments);
		// The row's count drops from 2 to 1.
		assertEquals("1", text(row(1), R.id.comment_tv));
	}

	@Test
	public void aUsersNameOpensTheirSharesWhoseCellsOpenTheDetail() throws Exception {
		openTab(false);
		// The user name opens that user's grid of shares, six of them.
		row(0).findViewById(R.id.sharelist_username_tv).performClick();
		Activity sifu = Phone.next();
		assertEquals("momo的穿搭分享", text(sifu, R.id.user_name));
		GridView grid = (GridView) sifu.findViewById(R.id.gridview);
		Phone.waitUntil(() -> grid.getCount() == 6);
		Phone.pass(100);
		// Grid cell 1 opens the detail of another user's share, so no delete button is shown.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity detail = Phone.next();
		Phone.waitUntil(() -> "长款风衣，下班路上。".equals(text(detail, R.id.share_detail_content_tv)));
		assertFalse(detail.findViewById(R.id.sharedetail_delete_btn).isShown());
	}

	@Test
	public void aUsersSharesComeAPageEachTimeTheGridEndsAndAFailedPageComesAgain() throws Exception {
		JSONArray shares = server.store.list("shares");
		// Sixty shares for uid 103 join that user's shares already in the store.
		for (int i = 0; i < 60; i++) {
			shares.put(new JSONObject().put("id", 100 + i).put("uid", "103").put("username", "ann").put("province", "上海")
					.put("city", "上海").put("description", "").put("time", "2026-11-01 09:00").put("pic", "p1").put("voters", new JSONArray()));
		}
		openTab(false);
		row(2).findViewById(R.id.sharelist_username_tv).performClick();
		Activity sifu = Phone.next();
		GridView grid = (GridView) sifu.findViewById(R.id.gridview);
		// The grid grows 21 cells at a time: 21, 42, 63.
		Phone.waitUntil(() -> grid.getCount() == 21);
		Phone.pass(100);
		int asked = requests();
		// On a slow network the user stops at the end three times before the next page comes.
		List<Runnable> held = Phone.slowNetwork();
		// Three stops at the end, while the answers are pending, must cause only one more page
		// request, asked + 1.
		for (int i = 0; i < 3; i++) {
			drag(grid, -2000);
			Phone.pass(400);
		}
		Phone.answer(held);
		Phone.pass(100);
		assertEquals(42, grid.getCount());
		assertEquals(asked + 1, requests());
		// The next end brings the third page: 63.
		endOf(grid, held);
		assertEquals(63, grid.getCount());
		// The last page fails while the backend is down, and comes at the next end.
		server.store.down = true;
		endOf(grid, held);
		server.store.down = false;
		drag(grid, 400);
		Phone.pass(400);
		endOf(grid, held);
		assertEquals(64, grid.getCount());
	}

	@Test
	public void theOwnerDeletesAShareFromTheirSharesWhichNoLongerShowIt() throws Exception {
		openTab(true);
		// row(3) is the logged-in user's own share.
		View own = row(3);
		assertEquals("lily", text(own, R.id.sharelist_username_tv));
		// On a slow network the grid's pictures come after the deletion.
		List<Runnable> held = Phone.slowNetwork();
		own.findViewById(R.id.sharelist_username_tv).performClick();
		Activity sifu = Phone.next();
		GridView grid = (GridView) sifu.findViewById(R.id.gridview);
		Phone.answer(held);
		Phone.waitUntil(() -> grid.getCount() == 4);
		Phone.pass(100);
		// The grid's pending picture answers are set aside, so they come only after the deletion.
		List<Runnable> pictures = new ArrayList<>(held);
		held.clear();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity detail = Phone.next();
		Phone.answer(held);
		Phone.waitUntil(() -> "灰色卫衣配运动鞋。".equals(text(detail, R.id.share_detail_content_tv)));
		// The owner deletes from the detail of cell 0 and confirms in the dialog.
		detail.findViewById(R.id.sharedetail_delete_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.pass(100);
		Phone.answer(held);
		Phone.waitUntil(detail::isFinishing);
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		// Once the result is given back and the old picture answers let through, the grid shrinks
		// from 4 to 3, and share 11 is gone from the store.
		giveResult(sifu, detail);
		Phone.answer(pictures);
		Phone.pass(100);
		Phone.answer(held);
		Phone.waitUntil(() -> grid.getCount() == 3);
		assertEquals(-1, indexOf(11));
	}

	@Test
	public void aSessionTheServerNoLongerKnowsGetsVotesAndCommentsRefused() throws Exception {
		openTab(true);
		// The backend restarted, forgetting its sessions.
		server.store.reset();
		View praise = row(0).findViewById(R.id.praise_button);
		praise.performClick();
		waitForToast("你还没有登录请先登录!");
		// The vote is refused with the login toast, and the label stays unvoted.
		assertEquals("赞", text(praise, R.id.like_tv));
		row(0).findViewById(R.id.comment_layout).performClick();
		Activity comments = Phone.next();
		Phone.waitUntil(() -> Phone.texts(comments).contains("黑色高领毛衣配半身裙。"));
		// A comment is refused in the same way.
		comment(comments, "好看！");
		waitForToast("没登陆吧亲，请登陆后再评论~");
	}

	/** The main screen with the [穿搭] tab open on its first page; lily logs in on the [我] tab first if asked. */
	private void openTab(boolean asLily) throws Exception {
		home = Phone.mainScreen();
		if (asLily) {
			Phone.currentTab(home).findViewById(R.id.login).performClick();
			Phone.logIn("lily", "lily123");
		}
		// Picks up the shares tab from the main screen and its list.
		tab = Phone.sharesTab(home);
		list = (ListView) tab.findViewById(R.id.list_list);
		// The pull header closes half a second after a load.
		Phone.pass(600);
	}

	/**
	 * Opens the city picker, checks that hot-city row index names the expected city, taps it, and
	 * gives the picker's result back to the tab.
	 */
	private void chooseCity(int index, String city) throws Exception {
		tab.findViewById(R.id.changecity_btn).performClick();
		Activity cities = Phone.next();
		ListView hot = (ListView) cities.findViewById(R.id.hotcity_list);
		assertEquals(city, text(at(hot, index), R.id.hotcity_listitem_tv));
		hot.performItemClick(at(hot, index), index, 0);
		giveResult(tab, cities);
	}

	private void comment(Activity comments, String text) {
		((EditText) comments.findViewById(R.id.comment_et)).setText(text);
		comments.findViewById(R.id.comment_sure_btn).performClick();
	}

	/** The row of share i of the tab's list (after the pull header and the tab's header), scrolled into view. */
	private View row(int i) {
		return at(list, i + 2);
	}

	/** A drag of the grid to its end, on the slow network: what the phone then asks for comes. */
	private void endOf(GridView grid, List<Runnable> held) {
		drag(grid, -2000);
		Phone.pass(400);
		Phone.answer(held);
		Phone.pass(100);
	}

	/** How many pages of shares the phone asked for. */
	private int requests() {
		return server.store.requests("www.app-portal.example/mobile/sharelist.php");
	}

	/**
	 * Linear search of the store's shares by id. It returns -1 when the id is absent, as the
	 * deletion test expects.
	 */
	private int indexOf(int id) throws Exception {
		JSONArray shares = server.store.list("shares");
		for (int i = 0; i < shares.length(); i++) {
			if (shares.getJSONObject(i).getInt("id") == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The id must exist: with -1 from indexOf, getJSONObject throws.
	 */
	private JSONArray voters(int id) throws Exception {
		return server.store.list("shares").getJSONObject(indexOf(id)).getJSONArray("voters");
	}
}
