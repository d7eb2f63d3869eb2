/*
 * Drives the account rows of the main screen's settings tab under Robolectric, against the
 * BackendServer that Phone.setUp() starts. Each test checks both what the screens show and what
 * the server's store holds. Every test starts with home and its current tab, setting. Screens
 * opened over home are picked up with Phone.nextOver or Phone.next and handed back with Phone.back
 * or Phone.giveResult. The Weibo client login is steered by the weibo.account system property,
 * which the @After method clears. The private helpers type into fields and press buttons as a user
 * would.
 */
package cn.obrovel.android;

import static cn.obrovel.android.Phone.text;
import static cn.obrovel.android.Phone.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import cn.obrovel.android.util.CacheNew;
import cn.obrovel.backend.BackendServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs of the main screen's [我] tab (Setting), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	private BackendServer server;
	private MainActivity home;
	/**
	 * The main screen's current tab after setUp; every account row in these tests is clicked on
	 * it.
	 */
	private Activity setting;

	@Before
	public void setUp() throws Exception {
		server = Phone.setUp();
		home = Phone.mainScreen();
		setting = Phone.currentTab(home);
	}

	/**
	 * System properties live for the whole JVM, so the Weibo account one is cleared after every
	 * test, failed ones included, to keep it out of the next test.
	 */
	@After
	public void noWeiboClient() {
		System.clearProperty("weibo.account");
	}

	@Test
	public void theRowsShowTheVersionCheckForUpdatesAndASecondBackExits() throws Exception {
		assertTrue(Phone.texts(setting).contains("V1.0"));
		// While logged out, the password row is hidden.
		assertFalse(setting.findViewById(R.id.setting_password_button).isShown());
		setting.findViewById(R.id.setting_check_update).performClick();
		// The update check answers in an alert dialog, so the test polls until the latest dialog
		// carries the up-to-date message.
		Phone.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "当前已是最新版本！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		// The first Back only warns by toast. After Phone.pass(2000), the next Back again counts
		// as a first press and does not finish. Only a Back right after that one exits.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		Phone.pass(2000);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
		// Exiting also finishes the tab activity and clears MainActivity.mBroadReceiver.
		assertTrue(setting.isFinishing());
		assertNull(MainActivity.mBroadReceiver);
	}

	@Test
	public void aPasswordLoginFillsTheRowsAndLogoutClearsThem() throws Exception {
		// A lambda can capture only effectively final locals, so a one-element array carries the
		// flag out of the listener.
		boolean[] completed = { false };
		Login.onLoginCompleteListener = () -> completed[0] = true;
		setting.findViewById(R.id.login).performClick();
		Activity login = Phone.nextOver(home);
		// Each empty field is refused by toast in turn: user name first, then password.
		login.findViewById(R.id.login_submit).performClick();
		assertEquals("用户名不能为空...", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_username, "lily");
		login.findViewById(R.id.login_submit).performClick();
		assertEquals("密码不能为空...", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_password, "lily999");
		login.findViewById(R.id.login_submit).performClick();
		// A wrong password keeps the login screen open and leaves Login.user null.
		waitForToast("用户名或密码错误");
		assertNull(Login.user);
		assertFalse(login.isFinishing());

		type(login, R.id.login_password, "lily123");
		login.findViewById(R.id.login_submit).performClick();
		Phone.waitUntil(login::isFinishing);
		Phone.back(home, login);
		// The login-complete listener fires only on the successful login.
		assertTrue(completed[0]);
		assertEquals("101", Login.user.getUid());
		// Once logged in, the account row shows the user name, followed by the password row, the
		// Weibo row and the bound Weibo name.
		assertTrue(Phone.texts(setting).contains("lily\n修改密码\n新浪微博\n莉莉的衣橱\n"));
		// The plain password must stay out of the login cache and the preferences.
		assertFalse(kept("lily123"));

		// While logged in, the login row logs out on a single click and clears Login.user at once.
		setting.findViewById(R.id.login).performClick();
		assertNull(Login.user);
		assertEquals("注销登录成功...", ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.texts(setting).startsWith("设置\n账户\n修改密码\n新浪微博\n清理缓存\n"));

		// A second account can log in after the logout. Having no Weibo bound, it shows the Weibo
		// row's next marker.
		login("momo", "momo456");
		assertTrue(Phone.texts(setting).contains("账户\nmomo\n修改密码\n新浪微博\n清理缓存\n"));
		assertTrue(setting.findViewById(R.id.setting_weibo_next).isShown());
	}

	@Test
	public void theLoginsSessionCookieIsKeptInTheAppsOwnStorage() throws Exception {
		login("lily", "lily123");
		// The cookie file is named after the backend host, under the app's own files dir. Its
		// content must start with a session id.
		File cookie = new File(Phone.app().getFilesDir(), "cookie/www.app-portal.example");
		assertTrue(new String(Files.readAllBytes(cookie.toPath())).startsWith("sid="));
	}

	@Test
	public void aChangedPasswordIsTheOneTheNextLoginNeeds() throws Exception {
		login("lily", "lily123");
		setting.findViewById(R.id.setting_password_layout).performClick();
		Activity change = Phone.nextOver(home);
		assertEquals("修改账户密码", text(change, R.id.title_textview));
		// A wrong old password is refused without waiting on the network. A too-short password and
		// one with "&" are refused only after waitForToast.
		changePassword(change, "lily000", "lily-new");
		assertEquals("旧密码输入不正确，请重新输入", ShadowToast.getTextOfLatestToast());
		changePassword(change, "lily123", "lily1");
		waitForToast("密码不能少于6位奥，亲~");
		changePassword(change, "lily123", "lily&new");
		waitForToast("密码中不能含有“&,^,-”等特殊字符奥，亲~");
		// None of the refused tries changed the first user's stored password.
		assertEquals("lily123", server.store.list("users").getJSONObject(0).getString("password"));
		changePassword(change, "lily123", "lily-new");
		Phone.waitUntil(change::isFinishing);
		assertEquals("修改密码成功！", ShadowToast.getTextOfLatestToast());
		Phone.back(home, change);
		// The new password is not kept on the phone either.
		assertFalse(kept("lily-new"));

		// Two clicks: the first logs out and the second opens the login screen.
		setting.findViewById(R.id.login).performClick();
		setting.findViewById(R.id.login).performClick();
		Activity login = Phone.nextOver(home);
		Phone.submitLogin(login, "lily", "lily123");
		// The old password is now rejected, and the new one logs in.
		waitForToast("用户名或密码错误");
		type(login, R.id.login_password, "lily-new");
		login.findViewById(R.id.login_submit).performClick();
		Phone.waitUntil(login::isFinishing);
		Phone.back(home, login);
		assertTrue(Phone.texts(setting).contains("lily\n修改密码\n"));
	}

	@Test
	public void aUserInByQqSetsAPasswordForTheNextLogin() throws Exception {
		setting.findViewById(R.id.login).performClick();
		Activity login = Phone.nextOver(home);
		// QQ login opens a browser screen. Phone.signIn fills it, and once it finishes its result
		// goes to the login screen, which then finishes too.
		login.findViewById(R.id.login_qq).performClick();
		Activity browser = Phone.next();
		assertEquals("QQ登录", text(browser, R.id.third_title));
		Phone.signIn(browser, "10001", "qq-momo");
		Phone.waitUntil(browser::isFinishing);
		Phone.giveResult(login, browser);
		assertTrue(login.isFinishing());
		Phone.back(home, login);
		// A user who came in through QQ has no password yet, so the row offers to set one, and the
		// login endpoint was called exactly once.
		assertTrue(Phone.texts(setting).contains("momo\n设置密码\n"));
		assertEquals(1, server.store.requests("https://www.app-portal.example/mobile/login.php"));

		setting.findViewById(R.id.setting_password_layout).performClick();
		Activity change = Phone.nextOver(home);
		assertEquals("设置账户密码", text(change, R.id.title_textview));
		// This screen hides name_layout, so changePassword gets null and types no old password.
		assertFalse(change.findViewById(R.id.name_layout).isShown());
		// An empty password, and then two different ones, are each refused by toast.
		changePassword(change, null, "");
		assertEquals("请填写完整", ShadowToast.getTextOfLatestToast());
		type(change, R.id.edittext2, "momo-qq1");
		type(change, R.id.edittext3, "momo-qq2");
		change.findViewById(R.id.change_account_sure_button).performClick();
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		changePassword(change, null, "momo-qq1");
		Phone.waitUntil(change::isFinishing);
		assertEquals("设置密码成功！", ShadowToast.getTextOfLatestToast());
		Phone.back(home, change);
		assertTrue(Phone.texts(setting).contains("momo\n修改密码\n"));

		setting.findViewById(R.id.login).performClick();
		// The QQ account can now log in by name with the password just set, and it is the same
		// account, uid 102.
		login("momo", "momo-qq1");
		assertEquals("102", Login.user.getUid());
	}

	@Test
	public void withoutTheWeiboClientWeiboLoginGoesThroughTheBrowser() throws Exception {
		setting.findViewById(R.id.login).performClick();
		Activity login = Phone.nextOver(home);
		// With weibo.account unset, Weibo login goes through the browser screen.
		login.findViewById(R.id.login_weibo).performClick();
		Activity browser = Phone.next();
		assertEquals("微博登录", text(browser, R.id.third_title));
		WebView page = browser.findViewById(R.id.third_wv);
		// A callback URL carrying error=access_denied, fed straight to the page's WebViewClient,
		// ends in a failure toast and logs no one in.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://bbs.forum.example/xwb.php?error=access_denied");
		waitForToast("授权失败...");
		assertNull(Login.user);

		// A sign-in on the same browser screen then succeeds after one call to the login endpoint.
		Phone.signIn(browser, "lily@weibo", "wb-lily");
		Phone.waitUntil(browser::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.store.requests("https://www.app-portal.example/mobile/login.php"));
		Phone.giveResult(login, browser);
		Phone.back(home, login);
		// A user who came in through Weibo also starts without a password of their own.
		assertTrue(Phone.texts(setting).contains("lily\n设置密码\n新浪微博\n莉莉的衣橱\n"));
	}

	@Test
	public void aNewWeiboAccountOnTheClientSetsItsUserNameForItsNextLogin() throws Exception {
		// With this property set, Weibo login takes the client path: no browser screen opens, and
		// the second login endpoint is called once.
		System.setProperty("weibo.account", "newcomer@weibo:wb-new");
		setting.findViewById(R.id.login).performClick();
		Activity login = Phone.nextOver(home);
		login.findViewById(R.id.login_weibo).performClick();
		Phone.waitUntil(login::isFinishing);
		assertEquals(1, server.store.requests("https://www.app-portal.example/mobile/login2.php"));
		Activity change = Phone.next();
		// A new Weibo account must pick a user name first. The field is prefilled from the Weibo
		// side, and Back is refused with a toast until a name is set.
		assertEquals("设置用户名", text(change, R.id.title_textview));
		assertEquals("初来乍到", text(change, R.id.edittext1));
		change.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("请您完成您用户名设置！", ShadowToast.getTextOfLatestToast());

		// A name already in use and a name with angle brackets are both refused after the server
		// answers.
		changeName(change, "lily");
		waitForToast("该用户名已经被使用~");
		changeName(change, "<lily>");
		waitForToast("不能含有特殊符号~");
		changeName(change, "xiaoxin");
		Phone.waitUntil(change::isFinishing);
		assertEquals("用户名设置成功", ShadowToast.getTextOfLatestToast());
		Phone.back(home, login);
		assertTrue(Phone.texts(setting).contains("xiaoxin\n设置密码\n新浪微博\n初来乍到\n"));
		// The new account is the fourth stored user, marked islocal "yes" and bound to Weibo uid
		// 3002.
		JSONObject stored = server.store.list("users").getJSONObject(3);
		assertEquals("xiaoxin", stored.getString("username"));
		assertEquals("yes", stored.getString("islocal"));
		assertEquals("3002", stored.getString("weibo_uid"));

		// Logging out and in again with the same Weibo account finishes the login without opening
		// any further screen, because the name is already set.
		setting.findViewById(R.id.login).performClick();
		setting.findViewById(R.id.login).performClick();
		login = Phone.nextOver(home);
		login.findViewById(R.id.login_weibo).performClick();
		Phone.waitUntil(login::isFinishing);
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
		Phone.back(home, login);
		assertTrue(Phone.texts(setting).contains("xiaoxin\n设置密码\n新浪微博\n初来乍到\n"));
	}

	@Test
	public void aWeiboOnTheClientIsBoundUnlessItIsAnotherUsers() throws Exception {
		// While momo is logged in, tapping the Weibo row binds the Weibo account from the client.
		login("momo", "momo456");
		System.setProperty("weibo.account", "lily@weibo:wb-lily");
		setting.findViewById(R.id.weibo_layout).performClick();
		// A Weibo account already bound to another user gives two toasts, and the row keeps its
		// next marker.
		waitForToast("绑定失败");
		assertTrue(ShadowToast.showedToast("该微博已绑定其他账号"));
		assertTrue(setting.findViewById(R.id.setting_weibo_next).isShown());

		// A new Weibo account binds. Its uid is stored on momo's record, index 1, and the member
		// endpoint has then been called once for each try, two in all.
		System.setProperty("weibo.account", "newcomer@weibo:wb-new");
		setting.findViewById(R.id.weibo_layout).performClick();
		waitForToast("绑定成功");
		assertTrue(Phone.texts(setting).contains("momo\n修改密码\n新浪微博\n初来乍到\n"));
		assertFalse(setting.findViewById(R.id.setting_weibo_next).isShown());
		assertEquals("3002", server.store.list("users").getJSONObject(1).getString("weibo_uid"));
		assertEquals(2, server.store.requests("https://bbs.app-portal.example/mobile_member.php"));
		String token = Login.user.getToken();
		// The user's token must not appear in any log line written during these calls.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> String.valueOf(log.msg).contains(token)));
	}

	@Test
	public void feedbackIsSentWithItsTextFromADeviceWithoutAnIdAndAnEmptyOneIsRefused() throws Exception {
		// With no device id, the feedback is still accepted.
		PhoneTelephony.deviceId = null;
		setting.findViewById(R.id.setting_fankui).performClick();
		Activity feedback = Phone.nextOver(home);
		// A phone number alone is refused; the content is required.
		type(feedback, R.id.ask_number, "13800000000");
		feedback.findViewById(R.id.fankui_submit).performClick();
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.ask_content, "希望能按城市筛选穿搭");
		feedback.findViewById(R.id.fankui_submit).performClick();
		Phone.waitUntil(feedback::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		JSONObject advice = server.store.list("advice").getJSONObject(0);
		assertEquals("希望能按城市筛选穿搭", advice.getString("content"));
		assertEquals("13800000000", advice.getString("phone"));
		// The stored advice keeps the typed content and phone, with an empty uid.
		assertEquals("", advice.getString("uid"));
	}

	// ---- the user's hands and the system's part ----

	/** Logs in from the account row with a user name and password. */
	private void login(String username, String password) throws Exception {
		setting.findViewById(R.id.login).performClick();
		Activity login = Phone.nextOver(home);
		Phone.submitLogin(login, username, password);
		Phone.waitUntil(login::isFinishing);
		Phone.back(home, login);
	}

	/**
	 * The same password goes into both new-password fields, so only the old password or the
	 * server's rules can fail. A null old skips the first field for screens that hide it.
	 */
	private void changePassword(Activity change, String old, String password) {
		if (old != null) {
			type(change, R.id.edittext1, old);
		}
		type(change, R.id.edittext2, password);
		type(change, R.id.edittext3, password);
		change.findViewById(R.id.change_account_sure_button).performClick();
	}

	/**
	 * Types the name into the first field and submits it on the name screen.
	 */
	private void changeName(Activity change, String name) {
		type(change, R.id.edittext1, name);
		change.findViewById(R.id.change_name_button).performClick();
	}

	/** Whether the phone keeps the text in its login cache or its preferences. */
	private static boolean kept(String text) {
		// String.valueOf turns a null login cache into "null", so the check still works when
		// nothing is cached.
		return String.valueOf(CacheNew.getLogin()).contains(text)
				|| Phone.app().getSharedPreferences("pref", Context.MODE_PRIVATE).getAll().containsValue(text);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
