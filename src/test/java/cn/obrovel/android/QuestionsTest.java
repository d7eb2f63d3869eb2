package cn.obrovel.android;

import static cn.obrovel.android.Phone.at;
import static cn.obrovel.android.Phone.drag;
import static cn.obrovel.android.Phone.giveResult;
import static cn.obrovel.android.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.obrovel.android.util.RoundNotice;
import cn.obrovel.android.view.QuestionListView;
import cn.obrovel.backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Questions to the editors in the [穿搭] tab, and the notices of replies and comments they and the shares raise. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

	private static final String ASK = "www.app-portal.example/mobile/askadd.php";

	private BackendServer server;
	private MainActivity home;
	private DressShareActivity tab;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = Phone.setUp();
		System.setProperty("location.place", "北京市,北京市,朝阳区");
	}

	@Test
	public void theListShowsTheQuestionsWithTheEditorsRepliesWhoseLinkAndPictureOpen() throws Exception {
		question("103", "ann", "条纹衫配什么裤子？", "2026-12-10 08:00");
		// Index 2 is ann's question, added after the two seeded ones, so her row is the one with
		// picture p3.
		server.store.list("questions").getJSONObject(2).put("pic", "p3");
		openQuestions(false);
		assertTrue(Phone.texts(tab).contains("momo : 黑色靴子配什么颜色的袜子？\nlily : 小个子适合穿长大衣吗？\n"
				+ "小编: 可以选过膝一点的款式，详见 http://www.app-portal.example/article/12.html 哦\n"));
		View answered = row(1);
		answered.performClick();
		Intent browser = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.app-portal.example/article/12.html", browser.getDataString());

		ImageView big = (ImageView) tab.findViewById(R.id.question_iv);
		answered.findViewById(R.id.pic).performClick();
		// The drawable shown until p3 arrives; the wait below ends when it is replaced.
		Drawable placeholder = big.getDrawable();
		assertTrue(tab.findViewById(R.id.question_iv_layout).isShown());
		assertFalse(MainActivity.view.isShown());
		Phone.waitUntil(() -> big.getDrawable() != placeholder);
		// Back closes the full-size picture and brings back MainActivity.view rather than leaving
		// the tab.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(tab.findViewById(R.id.question_iv_layout).isShown());
		assertTrue(MainActivity.view.isShown());
		// ann's picture, saved before it is in, saves nothing; once in, it is saved.
		row(2).findViewById(R.id.pic).performClick();
		Drawable loading = big.getDrawable();
		tab.findViewById(R.id.store_btn).performClick();
		assertEquals("图片未加载完成，请稍后保存", ShadowToast.getTextOfLatestToast());
		Phone.waitUntil(() -> big.getDrawable() != loading);
		tab.findViewById(R.id.store_btn).performClick();
		Phone.waitForToast("图片保存成功");
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndPullingDownBringsNewQuestionsOnTop() throws Exception {
		for (int i = 1; i <= 10; i++) {
			// i=1 gives hour 10 and i=10 hour 19, so question 10 is the newest and heads the list.
			question("103", "ann", "第" + i + "个问题", "2026-12-12 1" + (i - 1) + ":30");
		}
		openQuestions(false);
		assertEquals("ann : 第10个问题", text(row(0), R.id.lc_q));
		Phone.scrollToEnd(list);
		Phone.waitUntil(() -> Phone.texts(tab).contains("lily : 小个子适合穿长大衣吗？"));
		// The first page holds ann's ten; the next brings the seeded two, momo's at row 10 and
		// lily's at 11.
		assertEquals("lily : 小个子适合穿长大衣吗？", text(row(11), R.id.lc_q));
		// Scrolled back up, rows without a link open nothing, though one of them showed lily's row before.
		shadowOf(Phone.app()).clearNextStartedActivities();
		for (int i = 10; i >= 0; i--) {
			row(i).performClick();
			assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		}
		// A pull that brings nothing new keeps the list, and the end then adds no page twice.
		drag(list, 400);
		Phone.waitUntil(() -> {
			Phone.pass(100);
			// The pull's result shows only as the clock moves, so each check steps it 100 ms.
			return text(list, R.id.pull_update_text).length() > 0;
		});
		Phone.scrollToEnd(list);
		View footer = list.getChildAt(list.getChildCount() - 1);
		Phone.waitUntil(() -> footer.getVisibility() == View.GONE);
		// Twelve: the end loaded no second copy of the next page.
		assertEquals(12, Phone.rows(list));

		question("102", "momo", "新问题来了", "2026-12-13 09:00");
		list.setSelection(0);
		Phone.pass(100);
		drag(list, 400);
		Phone.waitUntil(() -> "momo : 新问题来了".equals(text(row(0), R.id.lc_q)));
		Phone.pass(600);
		assertEquals("ann : 第10个问题", text(row(1), R.id.lc_q));
		// The new first page takes the place of those loaded before.
		assertEquals(10 + 4, list.getCount());
	}

	@Test
	public void aLoggedInUserAsksAQuestionAndFindsItOnTopOfTheList() throws Exception {
		openQuestions(true);
		Activity ask = askOpen();
		((EditText) ask.findViewById(R.id.question_et)).setText("圆脸适合什么围巾？");
		ask.findViewById(R.id.question_sure_btn).performClick();
		Phone.waitUntil(ask::isFinishing);
		assertEquals("提问成功，等小编回复吧~", ShadowToast.getTextOfLatestToast());
		// Result code 1 is what the tab reloads on; giveResult hands it over.
		assertEquals(1, shadowOf(ask).getResultCode());
		giveResult(tab, ask);
		Phone.waitUntil(() -> "lily : 圆脸适合什么围巾？".equals(text(row(0), R.id.lc_q)));
		// No reply yet, so the answer line stays hidden.
		assertFalse(row(0).findViewById(R.id.lc_a).isShown());
		assertEquals("momo : 黑色靴子配什么颜色的袜子？", text(row(1), R.id.lc_q));
	}

	@Test
	public void aLoggedOutUserLogsInBeforeAskingAndAnEmptyQuestionOrALostSessionIsRefused() throws Exception {
		openQuestions(false);
		tab.findViewById(R.id.left_btn).performClick();
		Phone.logIn("lily", "lily123");
		Activity ask = Phone.next();
		assertTrue(ask instanceof QuestionActivity);
		((EditText) ask.findViewById(R.id.question_et)).setText("   ");
		ask.findViewById(R.id.question_sure_btn).performClick();
		assertEquals("先写下你的问题吧~", ShadowToast.getTextOfLatestToast());
		assertFalse(ask.isFinishing());
		assertEquals(0, server.store.requests(ASK));
		// The backend restarted meanwhile, forgetting the session.
		server.store.reset();
		((EditText) ask.findViewById(R.id.question_et)).setText("圆脸适合什么围巾？");
		ask.findViewById(R.id.question_sure_btn).performClick();
		Phone.waitForToast("没登录吧亲，请登录后再提问~");
		assertFalse(ask.isFinishing());
	}

	@Test
	public void aReplyAndACommentOfAnotherUserRaiseTheBadgeAndTheMessagesScreenListsAndClearsThem() throws Exception {
		openQuestions(true);
		View badge = home.findViewById(R.id.bottom_messasge_count_layout);
		// lily's seed notices: momo's and ann's comments on her shares, and a reply to her question.
		assertEquals("3", text(home, R.id.bottom_messasge_count));
		Activity ask = askOpen();
		((EditText) ask.findViewById(R.id.question_et)).setText("圆脸适合什么围巾？");
		ask.findViewById(R.id.question_sure_btn).performClick();
		Phone.waitUntil(ask::isFinishing);
		// The editors reply, and momo comments on lily's share; then the phone's network changes.
		JSONObject asked = server.store.list("questions").getJSONObject(2);
		asked.put("reply", "选浅色的长围巾，竖着垂下来显脸小。").put("replytime", "2026-12-13 10:00");
		server.store.list("comments").put(new JSONObject().put("id", "30").put("sid", 11).put("uid", "102").put("username", "momo")
				.put("comment", "卫衣好舒服的样子").put("updatetime", "2026-12-13 09:00").put("cid", "0"));
		// A connectivity change makes the app poll for notices.
		Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// 5 = the 3 seeded notices + the new reply + momo's new comment.
		Phone.waitUntil(() -> "5".equals(text(home, R.id.bottom_messasge_count)));
		assertEquals("您有5条新消息", Phone.notice());
		QuestionListView questions = (QuestionListView) tab.findViewById(R.id.question_list);
		// The seeded reply and the new one.
		assertEquals("2条小编回复", text(questions, R.id.message_btn));
		// The two seeded comments and momo's new one.
		assertEquals("3条新消息", text(tab.findViewById(R.id.list_list), R.id.message_btn));

		questions.findViewById(R.id.message_btn).performClick();
		assertFalse(questions.findViewById(R.id.message_btn).isShown());
		Activity messages = Phone.next();
		assertTrue(messages instanceof MessageList);
		Phone.waitUntil(() -> !badge.isShown());
		// Listed newest first, replies and comments mixed.
		assertTrue(Phone.texts(messages).contains("小编: 回复了你的提问：选浅色的长围巾，竖着垂下来显脸小。\n2026-12-13 10:00\n"
				+ "momo: 评论了你的穿搭：卫衣好舒服的样子\n2026-12-13 09:00\n"
				+ "ann: 评论了你的穿搭：背心好配！\n2026-12-12 11:00\n"
				+ "momo: 评论了你的穿搭：大衣是哪家的？\n2026-12-12 09:00\n"
				+ "小编: 回复了你的提问：可以选过膝一点的款式，详见 http://www.app-portal.example/article/12.html 哦\n2026-12-12 09:00\n"));
		// Listing them zeroes every counter.
		assertEquals(0, RoundNotice.total + RoundNotice.count + RoundNotice.reply);
		// Listed, they are read: a later poll counts only what came after them.
		server.store.list("comments").put(new JSONObject().put("id", "31").put("sid", 7).put("uid", "103").put("username", "ann")
				.put("comment", "再来一张！").put("updatetime", "2026-12-13 11:00").put("cid", "0"));
		Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.waitUntil(badge::isShown);
		// Only ann's new comment counts now.
		assertEquals("1", text(home, R.id.bottom_messasge_count));
	}

	/** The main screen's [穿搭] tab showing the questions; lily logs in on the [我] tab first if asked. */
	private void openQuestions(boolean asLily) throws Exception {
		home = Phone.mainScreen();
		if (asLily) {
			Phone.currentTab(home).findViewById(R.id.login).performClick();
			Phone.logIn("lily", "lily123");
			// The badge shows once lily's seeded notices are loaded, before the tab opens.
			Phone.waitUntil(home.findViewById(R.id.bottom_messasge_count_layout)::isShown);
		}
		tab = Phone.sharesTab(home);
		tab.findViewById(R.id.question_btn).performClick();
		list = ((QuestionListView) tab.findViewById(R.id.question_list)).listView;
		Phone.waitUntil(() -> list.getCount() > 4);
		// The pull header closes half a second after a load.
		Phone.pass(600);
	}

	/** The tab's left button while the questions show: the screen to ask one. */
	private Activity askOpen() throws Exception {
		tab.findViewById(R.id.left_btn).performClick();
		Activity ask = Phone.next();
		assertTrue(ask instanceof QuestionActivity);
		return ask;
	}

	private void question(String uid, String username, String content, String addtime) throws Exception {
		server.store.list("questions").put(new JSONObject().put("uid", uid).put("username", username).put("content", content)
				.put("addtime", addtime).put("pic", "").put("reply", "").put("replytime", ""));
	}

	/** The row of question i of the list (after the pull header and the reply button's header), scrolled into view. */
	private View row(int i) {
		return at(list, i + 2);
	}
}
