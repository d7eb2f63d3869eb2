package cn.obrovel.backend;

import cn.obrovel.backend.BackendServer.Request;
import cn.obrovel.backend.BackendServer.Response;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend stand-in's data, loaded from seed.json, and the endpoints that read and change it.
 * Sessions are kept by the cookie "sid" that a login sets.
 */
public class Store {

	public static final String PICS = "http://www.app-portal.example/data/pics/";
	static final String STATS_CODE = "record_app_hers";
	/** The key the app signs its account requests with. */
	static final String SIGN_KEY = "YOUR_SIGN_KEY";

	private JSONObject data;
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Integer> records = new HashMap<>();
	private final Map<String, Integer> requests = new HashMap<>();
	/** OAuth codes and tokens of the Weibo and QQ stand-ins, each to its account. */
	private final Map<String, JSONObject> codes = new HashMap<>();
	/**
	 * Tokens here never expire, though the token answers give expires_in. Real Weibo and QQ tokens
	 * stop working once that time has passed.
	 */
	private final Map<String, JSONObject> tokens = new HashMap<>();
	/** Pictures posted with shares, by file name under /data/pics/. */
	private final Map<String, byte[]> uploads = new HashMap<>();
	/** While set, the backend is down: every request is answered 503. */
	public volatile boolean down;

	public Store() {
		reset();
	}

	/** Back to the seed data, with no sessions, counts, codes or tokens. */
	public synchronized void reset() {
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File(BackendServer.DIR, "seed.json").toPath()),
					StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("seed.json", e);
		}
		sessions.clear();
		records.clear();
		requests.clear();
		codes.clear();
		tokens.clear();
		uploads.clear();
		down = false;
	}

	/** The version check's answer, which a run may change. */
	public synchronized JSONObject version() {
		return data.optJSONObject("version");
	}

	/** How many /record/{kind} calls came with a valid md5; "event/{name}" counts the events of that name. */
	public synchronized int records(String kind) {
		return records.getOrDefault(kind, 0);
	}

	/**
	 * How many requests came for host + path, e.g. "www.app-portal.example/app/android_version.php",
	 * or, with the scheme, for "https://" + host + path.
	 */
	public synchronized int requests(String hostPath) {
		return requests.getOrDefault(hostPath, 0);
	}

	synchronized Response handle(Request r) throws Exception {
		requests.merge(r.host + r.path, 1, Integer::sum);
		requests.merge(r.scheme + "://" + r.host + r.path, 1, Integer::sum);
		if (down) {
			return Response.status(503, "down");
		}
		if (r.path.startsWith("/data/pics/") && uploads.containsKey(new File(r.path).getName())) {
			return new Response(200, "image/jpeg", uploads.get(new File(r.path).getName()));
		}
		if (r.path.startsWith("/data/pics/")) {
			return Response.file(new File(BackendServer.DIR, "pics/" + new File(r.path).getName()), "image/png");
		}
		if (r.host.equals("push.stats.example") && r.path.startsWith("/record/")) {
			return record(r);
		}
		switch (r.host + r.path) {
		case "www.app-portal.example/app/android_version.php":
			return json(version());
		case "www.app-portal.example/mobile/login.php":
			return login(r);
		case "www.app-portal.example/mobile/login2.php":
			return login2(r);
		case "bbs.app-portal.example/mobile_member.php":
			return member(r);
		case "push.app.example/record/advice":
			return advice(r);
		case "www.app-portal.example/mobile/newnotices.php":
			return notices(r);
		case "www.app-portal.example/mobile/messages.php":
			return messages(r);
		case "www.app-portal.example/mobile/weather.php":
			return weather(r);
		case "www.app-portal.example/mobile/sharelist.php":
			return shareList(r);
		case "www.app-portal.example/mobile/share.php":
			return share(r);
		case "www.app-portal.example/mobile/vote.php":
			return vote(r);
		case "www.app-portal.example/mobile/sharedel.php":
			return shareDelete(r);
		case "www.app-portal.example/mobile/shareadd.php":
			return shareAdd(r);
		case "www.app-portal.example/mobile/comments.php":
			return comments(r);
		case "www.app-portal.example/mobile/sharecomment.php":
			return comment(r);
		case "www.app-portal.example/mobile/commentdel.php":
			return commentDelete(r);
		case "www.app-portal.example/mobile/askadd.php":
			return ask(r);
		case "www.app-portal.example/mobile/asklist.php":
			return askList(r);
		case "api.weibo.com/oauth2/authorize":
		case "graph.qq.com/oauth2.0/authorize":
			return authorize(r);
		case "api.weibo.com/oauth2/access_token":
			return weiboToken(r);
		case "api.weibo.com/2/users/show.json":
			return weiboUser(r);
		case "api.weibo.com/2/statuses/update.json":
			return weiboPost(r);
		case "graph.qq.com/oauth2.0/token":
			return qqToken(r);
		case "graph.qq.com/oauth2.0/me":
			return qqMe(r);
		case "graph.qq.com/user/get_user_info":
			return qqUser(r);
		case "graph.qq.com/blog/add_one_blog":
			return qqPost(r);
		case "www.app-portal.example/mobile/shop.php":
			return shop(r);
		case "www.app-portal.example/mobile/inspirations.php":
			return inspirations(r);
		case "www.app-portal.example/mobile/example.php":
			return examples(r);
		case "www.app-portal.example/mobile/post.php":
			return post(r);
		case "www.app-portal.example/mobile/releaseask.php":
			return releaseAsk(r);
		case "www.app-portal.example/mobile/myasks.php":
			return myAsks(r);
		default:
			return Response.status(404, "no such page: " + r.host + r.path);
		}
	}

	// ---- the app's start: stats and notices ----

	private Response record(Request r) throws JSONException {
		String uid = r.param("uid");
		if (uid == null || !md5(uid + STATS_CODE).equals(r.param("md5"))) {
			return json(status("1").put("message", "invalid md5"));
		}
		String kind = r.path.substring("/record/".length());
		records.merge(kind, 1, Integer::sum);
		if (r.param("event") != null) {
			records.merge(kind + "/" + r.param("event"), 1, Integer::sum);
		}
		return json(status("0"));
	}

	/** Unread notices of the session's user: count (comments on their shares), reply (to their questions). */
	private Response notices(Request r) throws JSONException {
		int count = 0;
		int reply = 0;
		for (JSONObject n : noticed(sessionUid(r))) {
			if (!n.optBoolean("read")) {
				if (n.has("sid")) {
					count++;
				} else {
					reply++;
				}
			}
		}
		return json(new JSONObject().put("total", count + reply).put("count", count).put("reply", reply));
	}

	/** The session user's notices, newest first; listing them marks them read. */
	private Response messages(Request r) throws JSONException {
		String uid = sessionUid(r);
		if (uid == null) {
			return json(status("1").put("error", "nologin"));
		}
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject n : noticed(uid)) {
			n.put("read", true);
			JSONObject s = n.has("sid") ? find("shares", "id", String.valueOf(n.getInt("sid"))) : null;
			String pic = s == null ? n.getString("pic") : s.getString("pic");
			list.add(new JSONObject().put("username", s == null ? "小编" : n.getString("username"))
					.put("content", s == null ? "回复了你的提问：" + n.getString("reply") : "评论了你的穿搭：" + n.getString("comment"))
					.put("time", n.getString(s == null ? "replytime" : "updatetime")).put("type", pic.isEmpty() ? "0" : "1")
					.put("pic", pic.isEmpty() ? "" : PICS + pic + ".png"));
		}
		list.sort(Comparator.comparing((JSONObject m) -> m.optString("time")).reversed());
		return json(status("0").put("list", new JSONArray(list)));
	}

	/**
	 * What a user is told of: the comments of others on their shares, and the editors' replies to
	 * their questions. Each keeps whether its user has read it ("read").
	 */
	private List<JSONObject> noticed(String uid) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		JSONArray comments = list("comments");
		for (int i = 0; i < comments.length(); i++) {
			JSONObject c = comments.getJSONObject(i);
			JSONObject s = find("shares", "id", String.valueOf(c.getInt("sid")));
			if (s != null && s.getString("uid").equals(uid) && !c.getString("uid").equals(uid)) {
				found.add(c);
			}
		}
		JSONArray questions = list("questions");
		for (int i = 0; i < questions.length(); i++) {
			JSONObject q = questions.getJSONObject(i);
			if (q.getString("uid").equals(uid) && !q.getString("reply").isEmpty()) {
				found.add(q);
			}
		}
		return found;
	}

	// ---- accounts ----

	/** A login with user name and password, or (type sina or qq) with a Weibo or QQ token. */
	private Response login(Request r) throws JSONException {
		if ("sina".equals(r.param("type"))) {
			return weiboLogin(r, r.param("auth"));
		}
		if ("qq".equals(r.param("type"))) {
			JSONObject account = tokens.get(r.param("token"));
			if (!signed(r, r.params, "sign") || account == null || !account.optString("openid").equals(r.param("openid"))) {
				return json(status("1").put("message", "QQ授权无效"));
			}
			return startSession(oauthUser("qq_openid", account.getString("openid"), account.getString("nickname")));
		}
		JSONObject user = find("users", "username", r.param("username"));
		if (user == null || user.getString("password").isEmpty() || !user.getString("password").equals(r.param("password"))) {
			return json(status("1").put("message", "用户名或密码错误"));
		}
		return startSession(user);
	}

	/**
	 * The Weibo login (the token of the Weibo account sina_uid), or a user name or password change,
	 * whose answer has status 1 when it is done and 0 with a message when not.
	 */
	private Response login2(Request r) throws JSONException {
		String type = String.valueOf(r.param("type"));
		if (type.equals("sina")) {
			return weiboLogin(r, r.param("auth"));
		}
		Map<String, String> signed = new HashMap<>();
		signed.put("action", type);
		signed.put("mod", "testlogging");
		signed.put("uid", r.param("uid"));
		String field = type.equals("changeusername") ? "username" : "pwd";
		signed.put(field, r.param(field));
		JSONObject user = find("users", "uid", r.param("uid"));
		if (!signed(r, signed) || user == null || !(type.equals("changeusername") || type.equals("changepw"))) {
			return json(status("0").put("message", "invalid sign"));
		}
		String value = r.param(field).trim();
		if (type.equals("changepw")) {
			if (value.length() < 6) {
				return json(status("0").put("message", "password too short"));
			}
			user.put("password", value);
			return json(status("1"));
		}
		JSONObject holder = find("users", "username", value);
		if (value.isEmpty() || (holder != null && holder != user)) {
			return json(status("0").put("message", "duplicate username"));
		}
		user.put("username", value).put("islocal", "yes");
		return json(status("1"));
	}

	private Response weiboLogin(Request r, String token) throws JSONException {
		JSONObject account = tokens.get(token);
		if (!signed(r, r.params, "sign") || account == null || account.has("openid")
				|| !account.getString("uid").equals(r.param("sina_uid"))) {
			return json(status("1").put("message", "微博授权无效"));
		}
		JSONObject user = oauthUser("weibo_uid", account.getString("uid"), account.getString("screen_name"));
		user.put("weibo_token", token);
		return startSession(user);
	}

	/**
	 * The user bound to the Weibo or QQ account (key weibo_uid or qq_openid), or a new one named
	 * after it, without password or own user name (islocal no) until they set them.
	 */
	private JSONObject oauthUser(String key, String value, String name) throws JSONException {
		JSONObject user = find("users", key, value);
		if (user != null) {
			return user;
		}
		JSONArray users = list("users");
		int uid = 100;
		for (int i = 0; i < users.length(); i++) {
			uid = Math.max(uid, Integer.parseInt(users.getJSONObject(i).getString("uid")));
		}
		String username = name;
		for (int n = 2; find("users", "username", username) != null; n++) {
			username = name + n;
		}
		user = new JSONObject().put("uid", String.valueOf(uid + 1)).put("username", username).put("password", "")
				.put("grouptitle", "新手上路").put("islocal", "no").put("weibo_uid", "").put("block", "1").put(key, value);
		users.put(user);
		return user;
	}

	/** mod=weibo: a user's Weibo binding; mod=xwbbind&action=add: binds the token's Weibo account to uid. */
	private Response member(Request r) throws JSONException {
		JSONObject user = find("users", "uid", r.param("uid"));
		if ("weibo".equals(r.param("mod"))) {
			if (user == null) {
				return json(status("1").put("error", "no such user"));
			}
			JSONObject weibo = find("weibo_accounts", "uid", user.optString("weibo_uid"));
			return json(status("0").put("binded", weibo == null ? "0" : "1").put("access_token", user.optString("weibo_token"))
					.put("name", weibo == null ? "" : weibo.getString("screen_name")).put("sid", user.optString("weibo_uid"))
					.put("block", user.optString("block")));
		}
		if (!"xwbbind".equals(r.param("mod")) || !"add".equals(r.param("action"))) {
			return Response.status(404, "no such mod");
		}
		JSONObject account = tokens.get(r.param("token"));
		if (!signed(r, r.params, "sign", "uid") || user == null || account == null || account.has("openid")
				|| !account.getString("uid").equals(r.param("sina_uid"))) {
			return json(status("1").put("error", "微博授权无效"));
		}
		JSONObject holder = find("users", "weibo_uid", account.getString("uid"));
		if (holder != null && holder != user) {
			return json(status("1").put("error", "该微博已绑定其他账号"));
		}
		user.put("weibo_uid", account.getString("uid")).put("weibo_token", r.param("token"));
		return json(status("0"));
	}

	/** Feedback: the text and phone number, with the md5 of the phone's id, kept in "advice". */
	private Response advice(Request r) throws JSONException {
		String uid = r.param("uid");
		String content = r.param("content");
		if (uid == null || !md5(uid + STATS_CODE).equals(r.param("md5")) || content == null || content.trim().isEmpty()) {
			return json(status("1").put("message", "invalid md5"));
		}
		list("advice").put(new JSONObject().put("uid", uid).put("content", content).put("phone", r.param("phone")));
		return json(status("0"));
	}

	private Response startSession(JSONObject user) throws JSONException {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, user.getString("uid"));
		return json(userJson(user)).header("Set-Cookie", "sid=" + sid + "; path=/");
	}

	private JSONObject userJson(JSONObject user) throws JSONException {
		JSONObject weibo = find("weibo_accounts", "uid", user.optString("weibo_uid"));
		return status("0").put("uid", user.getString("uid")).put("username", user.getString("username"))
				.put("grouptitle", user.optString("grouptitle")).put("islocal", user.optString("islocal"))
				.put("binded", weibo == null ? "0" : "1").put("name", weibo == null ? "" : weibo.getString("screen_name"));
	}

	private String sessionUid(Request r) {
		String sid = r.cookies.get("sid");
		return sid == null ? null : sessions.get(sid);
	}

	// ---- outfit shares, their votes and comments; questions to the editors ----

	private Response weather(Request r) throws JSONException {
		JSONObject w = find("weather", "city", r.param("city"));
		String province = r.params.getOrDefault("province", "");
		if (w == null || !province.isEmpty() && !w.getString("province").equals(province)) {
			return json(status("1").put("message", "no weather"));
		}
		JSONObject weather = new JSONObject();
		for (String key : new String[] { "dconditions", "dtemperature", "dtype", "nconditions", "ntemperature", "ntype" }) {
			weather.put(key, w.get(key));
		}
		return json(status("0").put("weather", weather));
	}

	/**
	 * A page of shares, newest first: the session user's (my=1), one user's (my=uid), or those of
	 * the city and province given; when that place has none, the most voted of all (local "0").
	 */
	private Response shareList(Request r) throws JSONException {
		String viewer = sessionUid(r);
		String my = r.params.getOrDefault("my", "0");
		String city = r.params.getOrDefault("city", "");
		String province = r.params.getOrDefault("province", "");
		List<JSONObject> found = new ArrayList<>();
		JSONArray shares = list("shares");
		for (int i = 0; i < shares.length(); i++) {
			JSONObject s = shares.getJSONObject(i);
			if (my.isEmpty() || "0".equals(my) ? (city.isEmpty() || s.getString("city").equals(city))
					&& (province.isEmpty() || s.getString("province").equals(province))
					: s.getString("uid").equals("1".equals(my) ? viewer : my)) {
				found.add(s);
			}
		}
		String local = "1";
		found.sort(newest("time"));
		if (found.isEmpty() && !city.isEmpty() && (my.isEmpty() || "0".equals(my))) {
			local = "0";
			for (int i = 0; i < shares.length(); i++) {
				found.add(shares.getJSONObject(i));
			}
			found.sort((a, b) -> b.optJSONArray("voters").length() - a.optJSONArray("voters").length());
		}
		JSONArray list = new JSONArray();
		for (JSONObject s : page(found, r)) {
			list.put(shareJson(s, viewer));
		}
		return json(status("0").put("local", local).put("list", list));
	}

	private Response share(Request r) throws JSONException {
		JSONObject s = find("shares", "id", r.param("id"));
		if (s == null) {
			return json(status("1").put("message", "no such share"));
		}
		JSONObject json = shareJson(s, sessionUid(r));
		return json(json.put("comments", new JSONObject().put("total", json.getInt("comments"))).put("status", "0"));
	}

	/** action 1 adds the session user's vote to the share, 0 takes it away. */
	private Response vote(Request r) throws JSONException {
		String viewer = sessionUid(r);
		JSONObject s = find("shares", "id", r.param("id"));
		if (viewer == null || s == null) {
			return json(status("1").put("error", viewer == null ? "nologin" : "notfound"));
		}
		JSONArray voters = s.getJSONArray("voters");
		int at = indexOf(voters, viewer);
		if ("1".equals(r.param("action")) && at < 0) {
			voters.put(viewer);
		} else if ("0".equals(r.param("action")) && at >= 0) {
			voters.remove(at);
		}
		return json(status("0").put("votes", voters.length()));
	}

	/** Deletes the session user's own share with its comments. */
	private Response shareDelete(Request r) throws JSONException {
		String viewer = sessionUid(r);
		JSONObject s = find("shares", "id", r.param("id"));
		if (viewer == null || s == null || !s.getString("uid").equals(viewer)) {
			return json(status("1").put("error", viewer == null ? "nologin" : "notfound"));
		}
		remove("shares", s);
		for (JSONObject c : commentsOf(s.getInt("id"))) {
			remove("comments", c);
		}
		return json(status("0"));
	}

	/** A new share of the session user: the picture (file "pic"), its text and place. */
	private Response shareAdd(Request r) throws JSONException {
		String viewer = sessionUid(r);
		Map.Entry<String, byte[]> pic = r.files.get("pic");
		if (viewer == null || pic == null) {
			return json(status("1").put("error", viewer == null ? "nologin" : "nopic"));
		}
		int id = 1;
		JSONArray shares = list("shares");
		for (int i = 0; i < shares.length(); i++) {
			id = Math.max(id, shares.getJSONObject(i).getInt("id") + 1);
		}
		uploads.put("up" + id + ".png", pic.getValue());
		JSONObject user = find("users", "uid", viewer);
		shares.put(new JSONObject().put("id", id).put("uid", viewer).put("username", user.getString("username"))
				.put("province", r.params.getOrDefault("province", "")).put("city", r.params.getOrDefault("city", ""))
				.put("description", r.params.getOrDefault("description", "")).put("time", now()).put("pic", "up" + id)
				.put("voters", new JSONArray()));
		// A post also shared on Weibo goes out as a status of the token's account.
		JSONObject account = tokens.get(r.param("token"));
		if ("1".equals(r.param("sina")) && account != null && !account.has("openid")) {
			list("weibo_posts").put(new JSONObject().put("id", list("weibo_posts").length() + 1)
					.put("text", r.params.getOrDefault("description", "")).put("uid", account.getString("uid")));
		}
		return json(status("0").put("id", id));
	}

	/** A page of a share's comments, newest first, after the share's text, place and votes. */
	private Response comments(Request r) throws JSONException {
		JSONObject s = find("shares", "id", r.param("id"));
		if (s == null) {
			return json(status("1").put("message", "no such share"));
		}
		List<JSONObject> all = commentsOf(s.getInt("id"));
		all.sort(newest("updatetime"));
		JSONArray list = new JSONArray();
		for (JSONObject c : page(all, r)) {
			JSONObject to = find("comments", "id", c.getString("cid"));
			list.put(new JSONObject(c.toString()).put("username2", to == null ? "" : to.getString("username")));
		}
		return json(status("0").put("description", s.getString("description")).put("province", s.getString("province"))
				.put("city", s.getString("city")).put("votes", s.getJSONArray("voters").length()).put("list", list));
	}

	/** The session user's comment on share sid, a reply when cid names a comment. */
	private Response comment(Request r) throws JSONException {
		String viewer = sessionUid(r);
		JSONObject s = find("shares", "id", r.param("sid"));
		String text = r.params.getOrDefault("comment", "").trim();
		if (viewer == null || s == null || text.isEmpty()) {
			return json(status("1").put("error", viewer == null ? "nologin" : s == null ? "notfound" : "empty"));
		}
		int id = 1;
		JSONArray comments = list("comments");
		for (int i = 0; i < comments.length(); i++) {
			id = Math.max(id, Integer.parseInt(comments.getJSONObject(i).getString("id")) + 1);
		}
		comments.put(new JSONObject().put("id", String.valueOf(id)).put("sid", s.getInt("id")).put("uid", viewer)
				.put("username", find("users", "uid", viewer).getString("username")).put("comment", text)
				.put("updatetime", now()).put("cid", r.params.getOrDefault("cid", "0")));
		return json(status("0").put("id", String.valueOf(id)));
	}

	private Response commentDelete(Request r) throws JSONException {
		String viewer = sessionUid(r);
		JSONObject c = find("comments", "id", r.param("id"));
		if (viewer == null || c == null || !c.getString("uid").equals(viewer)) {
			return json(status("1").put("error", viewer == null ? "nologin" : "notfound"));
		}
		remove("comments", c);
		return json(status("0"));
	}

	/** The session user's question to the editors, unanswered until they reply. */
	private Response ask(Request r) throws JSONException {
		String viewer = sessionUid(r);
		String content = r.params.getOrDefault("content", "").trim();
		if (viewer == null || content.isEmpty()) {
			return json(status("1").put("error", viewer == null ? "nologin" : "empty"));
		}
		list("questions").put(new JSONObject().put("uid", viewer).put("username", find("users", "uid", viewer).getString("username"))
				.put("content", content).put("addtime", now()).put("pic", "").put("reply", "").put("replytime", ""));
		return json(status("0"));
	}

	/** A page of the questions, newest first, with the editors' replies. */
	private Response askList(Request r) throws JSONException {
		List<JSONObject> all = new ArrayList<>();
		JSONArray questions = list("questions");
		for (int i = 0; i < questions.length(); i++) {
			all.add(questions.getJSONObject(i));
		}
		all.sort(Comparator.comparing((JSONObject q) -> q.optString("addtime")).reversed());
		JSONArray list = new JSONArray();
		for (JSONObject q : page(all, r)) {
			String pic = q.getString("pic").isEmpty() ? "" : PICS + q.getString("pic") + ".png";
			JSONObject question = new JSONObject().put("pic", pic).put("spic", pic).put("image", pic).put("simage", pic);
			for (String key : new String[] { "uid", "username", "content", "addtime", "reply", "replytime" }) {
				question.put(key, q.getString(key));
			}
			list.put(question);
		}
		return json(status("0").put("list", list));
	}

	/** A share as the lists and the detail give it; uid is "1" on the session user's own. */
	private JSONObject shareJson(JSONObject s, String viewer) throws JSONException {
		String pic = PICS + s.getString("pic") + ".png";
		JSONArray voters = s.getJSONArray("voters");
		return new JSONObject().put("id", s.getInt("id")).put("uid", s.getString("uid").equals(viewer) ? "1" : s.getString("uid"))
				.put("username", s.getString("username")).put("province", s.getString("province")).put("city", s.getString("city"))
				.put("description", s.getString("description")).put("time", s.getString("time")).put("pic", pic)
				.put("spic", pic).put("image", pic).put("simage", pic).put("simg", pic).put("ssimg", pic)
				.put("voted", indexOf(voters, viewer) >= 0 ? 1 : 0).put("votes", voters.length())
				.put("comments", commentsOf(s.getInt("id")).size());
	}

	private List<JSONObject> commentsOf(int sid) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		JSONArray comments = list("comments");
		for (int i = 0; i < comments.length(); i++) {
			if (comments.getJSONObject(i).getInt("sid") == sid) {
				found.add(comments.getJSONObject(i));
			}
		}
		return found;
	}

	/** The items of the request's page (from 1) of pagesize (10 when not given). */
	private static List<JSONObject> page(List<JSONObject> items, Request r) {
		int size = Integer.parseInt(r.params.getOrDefault("pagesize", "10"));
		int from = (Integer.parseInt(r.params.getOrDefault("page", "1")) - 1) * size;
		return items.subList(Math.min(from, items.size()), Math.min(from + size, items.size()));
	}

	/** Newest first: by the time under key, then by id. */
	private static Comparator<JSONObject> newest(String key) {
		return Comparator.comparing((JSONObject o) -> o.optString(key))
				.thenComparing(o -> Integer.parseInt(o.optString("id"))).reversed();
	}

	private static int indexOf(JSONArray values, String value) throws JSONException {
		for (int i = 0; i < values.length(); i++) {
			if (values.getString(i).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private void remove(String list, JSONObject item) throws JSONException {
		JSONArray items = list(list);
		for (int i = 0; i < items.length(); i++) {
			if (items.get(i) == item) {
				items.remove(i);
				return;
			}
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	// ---- Weibo's and QQ's sign-in services ----

	/** The sign-in page; with an account's userId and passwd it redirects back with a code. */
	private Response authorize(Request r) throws JSONException {
		boolean weibo = r.host.equals("api.weibo.com");
		JSONObject account = find(weibo ? "weibo_accounts" : "qq_accounts", "login", r.param("userId"));
		String redirect = r.param("redirect_uri");
		if (account == null || !account.getString("password").equals(r.param("passwd")) || redirect == null) {
			String form = "<html><body><form method=\"get\"><input name=\"userId\"/><input name=\"passwd\" type=\"password\"/>"
					+ "<input type=\"hidden\" name=\"client_id\" value=\"" + r.param("client_id") + "\"/>"
					+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect + "\"/>"
					+ "<input type=\"submit\" value=\"登录\"/></form></body></html>";
			return Response.text("text/html; charset=utf-8", form);
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, account);
		return new Response(302, "text/plain", new byte[0])
				.header("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
	}

	/**
	 * Weibo also requires client_id and client_secret here, and redirect_uri along with a code.
	 * This stub ignores them and checks only the code, or the login and password.
	 */
	private Response weiboToken(Request r) throws JSONException {
		boolean password = "password".equals(r.param("grant_type"));
		JSONObject account = password ? find("weibo_accounts", "login", r.param("username"))
				: codes.remove(String.valueOf(r.param("code")));
		if (account == null || (password && !account.getString("password").equals(r.param("password")))) {
			return weiboError("invalid_grant", 21325);
		}
		String token = "2.00" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, account);
		return json(new JSONObject().put("access_token", token).put("remind_in", "2592000")
				.put("expires_in", 2592000).put("uid", account.getString("uid")));
	}

	/**
	 * Weibo's users/show.json shows any user by uid or screen_name to a valid token. This stub
	 * needs uid and answers only for the token's own account.
	 */
	private Response weiboUser(Request r) throws JSONException {
		JSONObject account = tokens.get(r.param("access_token"));
		if (account == null || !account.getString("uid").equals(r.param("uid"))) {
			return weiboError("invalid_access_token", 21332);
		}
		return json(new JSONObject().put("id", Long.parseLong(account.getString("uid"))).put("idstr", account.getString("uid"))
				.put("screen_name", account.getString("screen_name")).put("name", account.getString("screen_name")));
	}

	/** Posts a status for the token's account; the posts are kept in "weibo_posts". */
	private Response weiboPost(Request r) throws JSONException {
		JSONObject account = tokens.get(r.param("access_token"));
		String text = r.param("status");
		if (account == null || account.has("openid") || text == null || text.isEmpty()) {
			return weiboError("invalid_access_token", 21332);
		}
		JSONObject post = new JSONObject().put("id", list("weibo_posts").length() + 1).put("text", text)
				.put("uid", account.getString("uid"));
		list("weibo_posts").put(post);
		return json(post);
	}

	/** Weibo's answer to a refused call: status 400 with the error's name and code. */
	private static Response weiboError(String error, int code) throws JSONException {
		return new Response(400, "application/json", new JSONObject().put("error", error).put("error_code", code)
				.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * QQ also checks client_secret and redirect_uri when trading a code. This stub ignores both
	 * and only records client_id for the me answer.
	 */
	private Response qqToken(Request r) throws JSONException {
		JSONObject account = codes.remove(String.valueOf(r.param("code")));
		if (account == null) {
			return Response.text("text/plain", "callback( {\"error\":100019,\"error_description\":\"code to access token error\"} );\n");
		}
		String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		tokens.put(token, new JSONObject(account.toString()).put("client_id", String.valueOf(r.param("client_id"))));
		return Response.text("text/plain", "access_token=" + token + "&expires_in=7776000&refresh_token="
				+ UUID.randomUUID().toString().replace("-", "").toUpperCase());
	}

	private Response qqMe(Request r) throws JSONException {
		JSONObject account = tokens.get(r.param("access_token"));
		if (account == null) {
			return Response.text("text/plain", "callback( {\"error\":100016,\"error_description\":\"access token check failed\"} );\n");
		}
		return Response.text("text/plain", "callback( " + new JSONObject().put("client_id", account.getString("client_id"))
				.put("openid", account.getString("openid")) + " );\n");
	}

	/**
	 * QQ's get_user_info also requires oauth_consumer_key and answers with more fields, such as
	 * gender and figureurl. This stub ignores that key and gives only the nickname.
	 */
	private Response qqUser(Request r) throws JSONException {
		JSONObject account = tokens.get(r.param("access_token"));
		if (account == null || !account.getString("openid").equals(r.param("openid"))) {
			return json(new JSONObject().put("ret", 100016).put("msg", "access token check failed"));
		}
		return json(new JSONObject().put("ret", 0).put("msg", "").put("nickname", account.getString("nickname")));
	}

	/** Posts a blog for the token's account; the posts are kept in "qq_posts". */
	private Response qqPost(Request r) throws JSONException {
		JSONObject account = tokens.get(r.param("access_token"));
		if (account == null || !account.optString("openid").equals(r.param("openid"))) {
			return json(new JSONObject().put("ret", 100016).put("msg", "access token check failed"));
		}
		list("qq_posts").put(new JSONObject().put("openid", account.getString("openid"))
				.put("title", r.param("title")).put("content", r.param("content")));
		return json(new JSONObject().put("ret", 0).put("msg", ""));
	}

	// ---- the shopping guide ----

	/**
	 * A page of the themes (typeid -1) or of the goods (typeid 0 all of them, else that category),
	 * newest first. Pictures are served at one size, so the small ones are the big.
	 */
	private Response shop(Request r) throws JSONException {
		int typeid = Integer.parseInt(r.param("typeid"));
		int pagesize = Integer.parseInt(r.param("pagesize"));
		int skip = (Integer.parseInt(r.param("page")) - 1) * pagesize;
		JSONArray all = data.getJSONArray(typeid == -1 ? "themes" : "goods");
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) {
			if (typeid <= 0 || all.getJSONObject(i).getInt("typeid") == typeid) {
				items.add(all.getJSONObject(i));
			}
		}
		items.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
		JSONArray list = new JSONArray();
		for (JSONObject item : items.subList(Math.min(skip, items.size()), Math.min(skip + pagesize, items.size()))) {
			JSONObject row = new JSONObject().put("contentid", item.optInt("contentid")).put("title", item.getString("title"))
					.put("description", item.getString("description")).put("time", item.getString("time"));
			if (typeid == -1) {
				JSONArray images = new JSONArray();
				for (int j = 0; j < item.getJSONArray("images").length(); j++) {
					JSONObject image = item.getJSONArray("images").getJSONObject(j);
					images.put(new JSONObject().put("image", PICS + image.getString("pic") + ".png")
							.put("simage", PICS + image.getString("pic") + ".png").put("buyurl", image.getString("buyurl")));
				}
				JSONArray simgs = new JSONArray();
				for (int j = 0; j < item.getJSONArray("simgs").length(); j++) {
					simgs.put(PICS + item.getJSONArray("simgs").getString(j) + ".png");
				}
				row.put("bimg", PICS + item.getString("bimg") + ".png").put("sbimg", PICS + item.getString("bimg") + ".png")
						.put("url", item.getString("url")).put("images", images).put("simgs", simgs);
			} else {
				row.put("id", item.getInt("id")).put("typeid", item.getInt("typeid")).put("price", item.getInt("price"))
						.put("thumb", PICS + item.getString("pic") + ".png").put("sthumb", PICS + item.getString("pic") + ".png")
						.put("buyurl", item.getString("buyurl"));
			}
			list.put(row);
		}
		return json(status("0").put("list", list));
	}

	// ---- inspirations, today's outfit models, post texts and the phone's asks ----

	/** A page of the inspirations (kept newest first), with the small and big picture of each. */
	private Response inspirations(Request r) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject p : page(list("inspirations"), r)) {
			String pic = PICS + p.getString("pic") + ".png";
			list.put(new JSONObject().put("contentid", p.getString("contentid")).put("title", p.getString("title"))
					.put("intro", p.getString("intro")).put("time", p.getString("time")).put("simg", pic).put("bimg", pic)
					.put("url", p.getString("url")));
		}
		return json(status("0").put("list", list));
	}

	/**
	 * Today's pair of outfit models (the latest day's) and a page of the earlier days' models, the
	 * history (kept newest first); each day has a Western (style 0) and an Asian (style 1) one.
	 */
	private Response examples(Request r) throws JSONException {
		JSONArray models = list("models");
		String today = "";
		for (int i = 0; i < models.length(); i++) {
			String time = models.getJSONObject(i).getString("time");
			if (time.compareTo(today) > 0) {
				today = time;
			}
		}
		JSONArray todays = new JSONArray();
		List<JSONObject> earlier = new ArrayList<>();
		for (int i = 0; i < models.length(); i++) {
			if (models.getJSONObject(i).getString("time").equals(today)) {
				todays.put(modelJson(models.getJSONObject(i)));
			} else {
				earlier.add(models.getJSONObject(i));
			}
		}
		JSONArray list = new JSONArray();
		for (JSONObject m : page(earlier, r)) {
			list.put(modelJson(m));
		}
		return json(status("0").put("today", todays).put("list", list));
	}

	private static JSONObject modelJson(JSONObject m) throws JSONException {
		String pic = PICS + m.getString("pic") + ".png";
		return new JSONObject().put("contentid", m.getString("contentid")).put("title", m.getString("title"))
				.put("description", m.getString("description")).put("time", m.getString("time")).put("style", m.getString("style"))
				.put("img", pic).put("img_url", pic).put("url", "http://www.app-portal.example/example/" + m.getString("contentid") + ".html");
	}

	/** The text of an outfit model or an inspiration, by its contentid. */
	private Response post(Request r) throws JSONException {
		JSONObject p = find("models", "contentid", r.param("id"));
		p = p != null ? p : find("inspirations", "contentid", r.param("id"));
		if (p == null) {
			return json(status("1").put("error", "no such post"));
		}
		return json(status("0").put("id", p.getString("contentid")).put("title", p.getString("title"))
				.put("content", p.has("text") ? p.getString("text") : p.getString("intro")));
	}

	/** An ask from the phone with the key device; the asker is named by the key's ends. */
	private Response releaseAsk(Request r) throws JSONException {
		String device = r.params.getOrDefault("device", "");
		String content = r.params.getOrDefault("content", "").trim();
		if (device.length() < 8 || content.isEmpty()) {
			return json(status("1").put("error", "empty"));
		}
		list("asks").put(new JSONObject().put("device", device).put("username", device.substring(0, 4) + device.substring(device.length() - 4))
				.put("content", content).put("reply", "").put("pic", ""));
		return json(status("0"));
	}

	/** The asks of the phone with the key device, newest first, with the editors' replies. */
	private Response myAsks(Request r) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray asks = list("asks");
		for (int i = asks.length() - 1; i >= 0; i--) {
			JSONObject a = asks.getJSONObject(i);
			if (a.getString("device").equals(r.param("device"))) {
				list.put(new JSONObject().put("username", a.getString("username")).put("content", a.getString("content"))
						.put("reply", a.getString("reply")).put("pic", a.getString("pic").isEmpty() ? "" : PICS + a.getString("pic") + ".png"));
			}
		}
		return json(status("0").put("list", list));
	}

	/** The request's page of a list of the data. */
	private static List<JSONObject> page(JSONArray items, Request r) throws JSONException {
		List<JSONObject> all = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			all.add(items.getJSONObject(i));
		}
		return page(all, r);
	}

	// ---- helpers ----

	/** The named list of the data, made empty when it is missing. */
	public synchronized JSONArray list(String name) throws JSONException {
		if (data.optJSONArray(name) == null) {
			data.put(name, new JSONArray());
		}
		return data.getJSONArray(name);
	}

	/** The first item of the named list whose key has the value, or null. */
	JSONObject find(String list, String key, String value) throws JSONException {
		JSONArray items = data.getJSONArray(list);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optString(key).equals(value)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Whether the request's sign is the app's (EncryptUtil.getSign): the md5 of the params but the
	 * left-out ones, sorted by name and joined as k1=v1&k2=v2, followed by the sign key. The
	 * values are HTML-escaped first, as the PHP backend's input filter has them, so a value with
	 * one of &<>"' does not match.
	 */
	private static boolean signed(Request r, Map<String, String> params, String... leftOut) {
		Map<String, String> sorted = new TreeMap<>(params);
		sorted.keySet().removeAll(Arrays.asList(leftOut));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			if (e.getValue() == null) {
				return false;
			}
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append("=").append(e.getValue().replace("&", "&amp;")
					.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"));
		}
		return md5(sb + SIGN_KEY).equals(r.param("sign"));
	}

	static JSONObject status(String status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	static Response json(JSONObject json) {
		return Response.text("application/json; charset=utf-8", json.toString());
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
