/*
 * Checks the share panels of the [穿搭] tab and of a shopping article for four targets. WeChat and
 * Moments requests are read back from WXAPIFactory.sent, while Weibo and QQ shares go through a
 * sign-in screen, then the Share screen, whose [完成] button the backend records as a post. setUp
 * clears both cached tokens and the sent list, so every test starts signed out, with WeChat
 * indices counting from zero. The helpers open a panel and tap a target, check and complete the
 * Share screen, or backdate a cached token so that the next share must sign in again.
 */
package cn.obrovel.android;

import static cn.obrovel.android.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import cn.obrovel.android.util.CacheNew;
import cn.obrovel.backend.BackendServer;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The share panels of the [穿搭] tab (a share of the city) and of a shopping article: Weibo and QQ
 * through Share once signed in, WeChat and Moments through the WeChat client.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private static final String SHARE_URL = "http://www.dressapp-share.example";
	private static final String ARTICLE_URL = "http://www.app-portal.example/theme/21.html";
	/**
	 * The article's title and description joined with no separator between them, as the Weibo and
	 * QQ Share screens show it.
	 */
	private static final String ARTICLE_TEXT = "冬日大衣十选从通勤到约会，十件大衣一次挑好。";
	private static final String INVITE = "我在穿搭志分享每日私服哦~更多穿搭>>";

	private BackendServer server;
	private MainActivity home;
	private DressShareActivity tab;
	private Activity article;

	@Before
	public void setUp() throws Exception {
		server = Phone.setUp();
		System.setProperty("location.place", "北京市,北京市,朝阳区");
		// The tokens of an earlier test are kept on the phone, but the backend forgot them.
		CacheNew.delWeibo();
		CacheNew.delQQ();
		// Cleared so that assertSent's indices 0 to 3 refer only to this test's four shares.
		WXAPIFactory.sent.clear();
		home = Phone.mainScreen();
	}

	@After
	public void noWeiboClient() {
		// Undoes the property set in the Weibo test, so later tests again see a phone without the
		// Weibo client.
		System.clearProperty("weibo.account");
	}

	@Test
	public void weChatAndMomentsGetTheLinkTitleDescriptionAndThumbnail() throws Exception {
		shareFromTab(R.id.dress_share_weixin);
		// Each WeChat share from the tab is awaited before the next, so the order of sent matches
		// the order of the assertions below.
		Phone.waitUntil(() -> WXAPIFactory.sent.size() == 1);
		shareFromTab(R.id.dress_share_quan);
		Phone.waitUntil(() -> WXAPIFactory.sent.size() == 2);
		shareFromArticle(R.id.pd01_share_weixin);
		shareFromArticle(R.id.pd01_share_quan);
		// The title is built from the weather the tab shows, so the check follows whatever the tab
		// displays.
		String title = "【北京天气:" + text(tab, R.id.weather_tv) + "】今天这样穿哟~";
		// The weixin targets send to the chat scene (WXSceneSession) and the quan targets to
		// Moments (WXSceneTimeline); tab shares carry INVITE as the description, article shares
		// the article's own.
		assertSent(0, SendMessageToWX.Req.WXSceneSession, SHARE_URL, title, INVITE);
		assertSent(1, SendMessageToWX.Req.WXSceneTimeline, SHARE_URL, title, INVITE);
		assertSent(2, SendMessageToWX.Req.WXSceneSession, ARTICLE_URL, "冬日大衣十选", "从通勤到约会，十件大衣一次挑好。");
		assertSent(3, SendMessageToWX.Req.WXSceneTimeline, ARTICLE_URL, "冬日大衣十选", "从通勤到约会，十件大衣一次挑好。");
	}

	@Test
	public void weiboSignsInOnceInTheBrowserOrItsClientUntilTheTokenExpires() throws Exception {
		shareFromTab(R.id.dress_share_weibo);
		Activity browser = waitForNext();
		assertEquals("微博登录", text(browser, R.id.third_title));
		Phone.signIn(browser, "lily@weibo", "wb-lily");
		Phone.waitUntil(browser::isFinishing);
		// Weibo's tab text reads "今天这样穿," before INVITE, unlike the "哟~" form used for WeChat and
		// QQ.
		String tabText = "【北京天气:" + text(tab, R.id.weather_tv) + "】今天这样穿," + INVITE;
		post(Phone.next(), tabText, SHARE_URL);

		// With the token now cached, the article share goes straight to the Share screen with no
		// sign-in.
		shareFromArticle(R.id.pd01_share_weibo);
		post(Phone.next(), ARTICLE_TEXT, ARTICLE_URL);

		// Expired, the token is asked for again: of the Weibo client, now that one is installed.
		String token = new JSONObject(CacheNew.getWeibo()).getString("access_token");
		CacheNew.cacheWeibo(expired(CacheNew.getWeibo()));
		// With weibo.account set, the renewal goes through the Weibo client; waitForNext is used
		// because the Share screen only starts once that sign-in returns.
		System.setProperty("weibo.account", "lily@weibo:wb-lily");
		shareFromArticle(R.id.pd01_share_weibo);
		post(waitForNext(), ARTICLE_TEXT, ARTICLE_URL);
		assertTrue(ShadowToast.showedToast("认证成功"));
		assertNotEquals(token, new JSONObject(CacheNew.getWeibo()).getString("access_token"));

		// Expired once more, the tab share signs in again through the still-installed client
		// before posting.
		CacheNew.cacheWeibo(expired(CacheNew.getWeibo()));
		shareFromTab(R.id.dress_share_weibo);
		post(waitForNext(), tabText, SHARE_URL);

		// Four posts in order: tab, article, article after the client sign-in, tab after the
		// second renewal.
		JSONArray posts = server.store.list("weibo_posts");
		assertEquals(4, posts.length());
		assertEquals(tabText + " " + SHARE_URL, posts.getJSONObject(0).getString("text"));
		assertEquals(ARTICLE_TEXT + " " + ARTICLE_URL, posts.getJSONObject(2).getString("text"));
		assertEquals("3001", posts.getJSONObject(3).getString("uid"));
	}

	@Test
	public void qqSignsInOnceInTheBrowserUntilTheTokenExpires() throws Exception {
		shareFromTab(R.id.dress_share_qq);
		Activity browser = waitForNext();
		assertEquals("QQ登录", text(browser, R.id.third_title));
		Phone.signIn(browser, "10001", "qq-momo");
		Phone.waitUntil(browser::isFinishing);
		Activity share = Phone.next();
		// QQ's Share screen shows its image only after a delay, so the wait comes before the text
		// is checked.
		Phone.waitUntil(() -> share.findViewById(R.id.share_img).isShown());
		String tabText = "【北京天气:" + text(tab, R.id.weather_tv) + "】今天这样穿哟~" + INVITE;
		post(share, tabText, SHARE_URL);

		shareFromArticle(R.id.pd01_share_qq);
		post(Phone.next(), ARTICLE_TEXT, ARTICLE_URL);
		JSONArray posts = server.store.list("qq_posts");
		assertEquals(tabText, posts.getJSONObject(0).getString("title"));
		assertTrue(posts.getJSONObject(0).getString("content").startsWith(tabText + " " + SHARE_URL + " http://"));
		assertTrue(posts.getJSONObject(1).getString("content").startsWith(ARTICLE_TEXT + " " + ARTICLE_URL));
		assertEquals("QQ10001", posts.getJSONObject(1).getString("openid"));

		// A backdated QQ token brings the browser sign-in back instead of the Share screen.
		CacheNew.cacheQQ(expired(CacheNew.getQQ()));
		shareFromArticle(R.id.pd01_share_qq);
		assertEquals("QQ登录", text(Phone.next(), R.id.third_title));
	}

	/** The target of the share panel of the first share in the [穿搭] tab. */
	private void shareFromTab(int target) throws Exception {
		tab = Phone.sharesTab(home);
		Phone.pass(600);
		Phone.at((ListView) tab.findViewById(R.id.list_list), 2).findViewById(R.id.sharelist_share_button).performClick();
		tab.findViewById(target).performClick();
	}

	/** The target of the share panel of the first theme's article, opened from the [导购] tab. */
	private void shareFromArticle(int target) throws Exception {
		// The article is opened once per test and reused; JUnit makes a fresh instance for each
		// test, so the field starts out null every time.
		if (article == null) {
			ListView list = Phone.shoppingList(home);
			Phone.waitUntil(() -> Phone.rows(list) == 2);
			Phone.pass(600);
			list.performItemClick(Phone.at(list, 1), 1, 0);
			article = Phone.next();
			// Its first picture is the thumbnail.
			Phone.waitUntil(() -> article.findViewById(R.id.articl_iv).getTag() != null);
		}
		article.findViewById(R.id.articl_btn_share).performClick();
		article.findViewById(target).performClick();
	}

	private static Activity waitForNext() throws Exception {
		// peekNextStartedActivity does not consume the start, so Phone.next() can still take it
		// once it is queued.
		Phone.waitUntil(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null);
		return Phone.next();
	}

	/** Share shows the text and the link, and its [完成] posts them. */
	private static void post(Activity share, String text, String url) throws Exception {
		assertEquals(text, text(share, R.id.share_title));
		assertEquals(url, text(share, R.id.share_url));
		share.findViewById(R.id.wancheng_button).performClick();
		Phone.waitUntil(share::isFinishing);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	/** The cached authorisation, got as long ago as it lasts. */
	private static String expired(String cached) throws Exception {
		JSONObject json = new JSONObject(cached);
		// The cached JSON records its grant time under share_time or, failing that, binging_time;
		// whichever is present is the one that gets changed.
		String got = json.has("share_time") ? "share_time" : "binging_time";
		// Moves the grant time back by expires_in: with a grant time of 1000 and expires_in 600 it
		// becomes 400, so the token has already lived its whole lifetime.
		return json.put(got, String.valueOf(json.getLong(got) - json.getLong("expires_in"))).toString();
	}

	private static void assertSent(int i, int scene, String url, String title, String description) {
		SendMessageToWX.Req req = WXAPIFactory.sent.get(i);
		assertEquals(scene, req.scene);
		assertEquals(url, req.message.mediaObject.webpageUrl);
		assertEquals(title, req.message.title);
		assertEquals(description, req.message.description);
		// The thumbnail bytes must be present for every target, including article shares, whose
		// thumbnail is the article's first picture.
		assertNotNull(req.message.thumbData);
	}
}
