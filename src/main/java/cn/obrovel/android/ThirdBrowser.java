/*
 * Runs a WebView through a Weibo or QQ OAuth authorization page, catches the redirect to the forum
 * callback URLs, and turns the returned code into a login, an account binding or a share. The
 * static loginFlag must be set before the activity starts. It picks the authorization URL built in
 * onCreate and the branch taken in login. Each branch chains helper callbacks that exchange the
 * code for an access token and fetch the user's profile. A background AsyncTask then either posts
 * a signed login request or caches the binding. Results leave through setResult, Login.user, the
 * static name fields or a launched Share activity, while one shared ProgressDialog tracks
 * progress.
 */
package cn.obrovel.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.constant.utils.EncryptUtil;
import cn.obrovel.android.constant.utils.HttpUtil;
import cn.obrovel.android.constant.utils.QqCallback;
import cn.obrovel.android.constant.utils.QqUtil;
import cn.obrovel.android.constant.utils.WeiboCallback;
import cn.obrovel.android.constant.utils.WeiboUtil;
import cn.obrovel.android.entity.User;
import cn.obrovel.android.util.CacheNew;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance handles one flag value. The flag is read again inside asynchronous callbacks, so
 * it has to stay unchanged until the activity finishes.
 */
public class ThirdBrowser extends BaseActivity {

    private WebView webview;

    /**
     * Six values are recognised. Weibo uses 1, 2 and 5, and QQ uses 3, 4 and 8. Any other value
     * keeps the generic title, leaves the authorization URL null so nothing is loaded, and matches
     * no branch in login.
     */
    public static int loginFlag = 0;// 1微博登陆，2微博绑定，3-QQ登陆，4-QQ绑定，5-分享，8-QQ分享
    public static final int WEIBO_LOGIN = 1;// 微博登陆
    public static final int WEIBO_BINDING = 2;// 微博绑定
    public static final int WEIBO_SHARE = 5;// 分享
    public static final int QQ_LOGIN = 3;// QQ登录
    public static final int QQ_BINDING = 4;// QQ绑定
    public static final int QQ_SHARE = 8;// QQ分享

    public static String url;

    /**
     * Written only by the Weibo binding branch after the profile lookup succeeds. Being static,
     * the value outlives this activity.
     */
    public static String WEIBO_USERNAME = "";
    /**
     * Written on the background thread of the QQ binding/share task, and only when the profile
     * response has ret "0".
     */
    public static String QQ_NICKNAME = "";

    private boolean isLogin;
    /**
     * Set to true only inside a background task once its branch has succeeded, and read in that
     * task's onPostExecute. A new activity instance starts with false.
     */
    private boolean isSuccess;

    /**
     * The "title" extra from the starting intent. It is passed on unchanged as the "title" extra
     * of the Share activity in both share branches.
     */
    private String Content;
    private String shareUrl;// 分享才用的到
    /**
     * Only the QQ share branch forwards this value; the Weibo share intent does not carry an image
     * URL.
     */
    private String imgurl;// 分享才用的到
    /**
     * Shared by the page callbacks, the initial load and every login branch. Each show/dismiss is
     * wrapped in try because touching a dialog after its window is gone throws.
     */
    private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.third);

        // A missing extra yields null, and that null is stored and forwarded as is.
        Intent intent = getIntent();
        Content = intent.getStringExtra("title");
        shareUrl = intent.getStringExtra("url");
        imgurl = intent.getStringExtra("imgurl");

        TextView titleTv = (TextView) findViewById(R.id.third_title);
        String title = "登录";
        // Groups the flags by provider: 1, 2 and 5 give the Weibo title, 3, 4 and 8 the QQ title,
        // and anything else keeps the default.
        if (loginFlag == WEIBO_LOGIN || loginFlag == WEIBO_BINDING || loginFlag == WEIBO_SHARE)
            title = "微博登录";
        else if (loginFlag == QQ_LOGIN || loginFlag == QQ_BINDING || loginFlag == QQ_SHARE)
            title = "QQ登录";
        titleTv.setText(title);

        webview = (WebView) findViewById(R.id.third_wv);
        // The provider pages run with JavaScript on. Their alert and confirm calls are turned into
        // native dialogs by the chrome client below.
        webview.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each authorization page come from the network rather than from a
        // stored copy.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The sync manager must be created before getInstance is used. Clearing session cookies
        // keeps a provider session left by an earlier visit from being picked up silently.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();

        // Built before the clients are attached, because their callbacks call show and dismiss on
        // it.
        dialog = new ProgressDialog(this);
        dialog.setTitle("请稍等");
        dialog.setMessage("加载中...");

        webview.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView the alert is handled here. The page script stays
            // blocked until result.confirm is called from the button.
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {
                try {
                    AlertDialog.Builder b2 = new AlertDialog.Builder(ThirdBrowser.this)
                            .setTitle("提示")
                            .setMessage(message)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            });
                    // Not cancelable, so the only way to close the dialog is the button, which is
                    // what releases the waiting script.
                    b2.setCancelable(false);
                    b2.create();
                    b2.show();
                } catch (Exception e) {

                }
                return true;
            }

            // Maps the page's confirm() onto two buttons. "确定" calls result.confirm, so the script
            // sees true, and "取消" calls result.cancel, so the script sees false.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                    final JsResult result) {
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(ThirdBrowser.this)
                            .setTitle("提示")
                            .setMessage(message)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface arg0, int arg1) {
                                    result.cancel();
                                }
                            });
                    // Blocking back-key dismissal means one of the two buttons, and so confirm or
                    // cancel, must be pressed.
                    b.setCancelable(false);
                    b.create();
                    b.show();
                } catch (Exception e) {

                }
                return true;
            }
        });
        webview.setWebViewClient(new WebViewClient() {

            // For either callback prefix the URL goes to login and true is returned, so the
            // WebView does not load that page. Any other URL is loaded in this same WebView. For
            // example, a redirect to the xwb.php prefix with "?code=abc" reaches login with code
            // "abc".
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = true;

                if (url.startsWith("http://bbs.forum.example/xwb.php")) {
                    login(url);
                } else if (url.startsWith("http://bbs.forum.example/api/callback.php")) {
                    login(url);
                } else {
                    view.loadUrl(url); // 载入网页
                    ret = false;
                }

                return ret;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The same prefixes are checked here so a callback URL that starts loading without
                // passing through shouldOverrideUrlLoading, such as one given to loadUrl, still
                // reaches login.
                if (url.startsWith("http://bbs.forum.example/xwb.php")) {
                    login(url);
                } else if (url.startsWith("http://bbs.forum.example/api/callback.php")) {
                    login(url);
                }

                try {
                    // Shows the progress dialog for each page start, callback or not. It is
                    // dismissed in onPageFinished, in onReceivedError or by loginFail.
                    dialog.show();
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Dismisses first so a failed load does not leave the spinner up over the error
                // page.
                try {
                    dialog.dismiss();
                    super.onReceivedError(view, errorCode, description, failingUrl);
                } catch (Exception e) {
                }

            }

        });

        /*************************************************************************************
         * 在这里拼成微博授权地址
         ************************************************************************************/
        String loginurl = null;
        // response_type=code asks the provider to redirect back with an authorization code in the
        // query string, which login then reads. display=mobile selects the small-screen form of
        // the page.
        if (loginFlag == WEIBO_LOGIN || loginFlag == WEIBO_BINDING || loginFlag == WEIBO_SHARE) {
            // The redirect URI is URL-encoded because it sits inside another URL's query. It must
            // begin with one of the callback prefixes checked in the WebViewClient, or the
            // callback page just loads and login never runs.
            loginurl = "https://api.weibo.com/oauth2/authorize?client_id=" + WeiboUtil.WEIBO_APP_KEY
                    + "&redirect_uri=" + URLEncoder.encode(WeiboUtil.CALLBACK_URL)
                    + "&response_type=code&with_offical_account=1&display=mobile";
        }

        /*************************************************************************************
         * 在这里拼成qq授权地址
         ************************************************************************************/
        if (loginFlag == QQ_LOGIN || loginFlag == QQ_BINDING || loginFlag == QQ_SHARE) {
            // Same pattern for QQ, with the add_one_blog scope. Here too, QqUtil.CALLBACK_URL must
            // start with a checked prefix for the redirect to reach login.
            loginurl = "https://graph.qq.com/oauth2.0/authorize?response_type=code" + "&scope=add_one_blog"
                    + "&client_id=" + QqUtil.QQ_APP_KEY + "&redirect_uri="
                    + URLEncoder.encode(QqUtil.CALLBACK_URL)
                    + "&with_offical_account=1&display=mobile";
            Log.e("QQ----loginurl-", loginurl);
        }

        // Stays null for an unrecognised flag, and then the WebView is left blank.
        if (loginurl != null) {
            try {
                // The dialog is shown before the first load so it covers the time before
                // onPageStarted fires. Showing an already visible dialog has no further effect.
                dialog.show();
            } catch (Exception e) {
            }
            webview.loadUrl(loginurl);
        }

        Button back = (Button) findViewById(R.id.third_back);
        // Finishing without setResult hands the caller the default RESULT_CANCELED.
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ThirdBrowser.this.finish();
            }
        });
    }

    // 第三方授权回调：用CODE完成登录、绑定或分享
    private void login(String url) {

        // The flag checks are separate ifs, but for a valid flag only one matches: 1, then 2 or 5,
        // then 4 or 8, then 3. Each branch only parses the code here. The remaining steps run
        // inside helper callbacks, so this method returns right away with the dialog still
        // showing.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (loginFlag == WEIBO_LOGIN) {
            Log.e("sina_url:", "" + url);
            // 在这里分解出code来
            Uri uri = Uri.parse(url);
            // getQueryParameter returns null when the callback carries no code, and that null is
            // passed on to the token exchange. For "…?code=abc&state=x" it returns "abc".
            String code = uri.getQueryParameter("code");
            /*************************************************************************************
             * 将code换成access_token和uid
             ************************************************************************************/
            WeiboUtil.getAccessToken(code, new WeiboCallback() {

                @Override
                public void previous() {

                }

                @Override
                public void finish(String content) {
                    try {
                        // The token response is parsed as JSON. A null body, bad JSON, or a
                        // missing uid or access_token throws here, and the outer catch shows the
                        // generic failure.
                        JSONObject jsonObject = new JSONObject(content);
                        final String uid = jsonObject.getString("uid");// 获取用户ID
                        // Kept in the static WeiboUtil.OAUTH_TOKEN, which is then used for both
                        // the profile lookup and the "auth" login parameter.
                        WeiboUtil.OAUTH_TOKEN = jsonObject.getString("access_token");// 获取微博Token
                        /*************************************************************************************
                         * 获取用户的信息，返回是JSON
                         ************************************************************************************/
                        WeiboUtil.showUserById(uid, WeiboUtil.OAUTH_TOKEN, new WeiboCallback() {

                            @Override
                            public void previous() {
                            }

                            @Override
                            public void finish(final String jsonString) {
                                Log.e("--showUserById--", "" + jsonString);
                                // HttpUtil.get returns the response body directly, so the request
                                // runs in doInBackground. onPostExecute then runs on the main
                                // thread, where the toast and finish can be called.
                                new AsyncTask<Void, Void, Drawable>() {

                                    // Shown if the flow fails. It is replaced by the server's
                                    // message only when the login endpoint answers with a non-zero
                                    // status.
                                    private String message = "授权失败...";

                                    @Override
                                    protected Drawable doInBackground(Void... arg0) {

                                        try {
                                            JSONObject jsonObject = new JSONObject(jsonString);
                                            String uname = jsonObject.getString("screen_name");
                                            // Both uid and screen_name must be non-empty.
                                            // Otherwise no request is sent, isSuccess stays false,
                                            // and the default failure message is shown.
                                            if (uid != null && !("").equals(uid) && uname != null
                                                    && !("").equals(uname)) {
                                                Map<String, String> params = new HashMap<String, String>();
                                                params.put("mod", "logging");
                                                params.put("action", "login");
                                                params.put("sina_uid", uid);
                                                params.put("username", uname);
                                                params.put("auth", WeiboUtil.OAUTH_TOKEN);
                                                params.put("type", "sina");
                                                // The signature is computed over the six parameters
                                                // before "sign" itself is added, so the sign value
                                                // is never part of its own input.
                                                String sign = EncryptUtil.getSign(params,
                                                        "YOUR_SIGN_KEY");
                                                params.put("sign", sign);
                                                Log.e("sign:", sign);
                                                // The signed parameters go to the app's own login
                                                // endpoint, which links the Weibo identity to a site
                                                // account.
                                                String content = HttpUtil.get(
                                                        "https://www.app-portal.example/mobile/login.php", params,
                                                        null);
                                                Log.e("return :", content);
                                                jsonObject = new JSONObject(content);
                                                String status = jsonObject.getString("status");
                                                // Status "0" means success. The whole response then
                                                // becomes a User stored in the static Login.user.
                                                // Any other status carries a "message" that becomes
                                                // the toast text.
                                                if ("0".equals(status)) {// 登录成功
                                                    isSuccess = true;
                                                    Login.user = new User(jsonObject);
                                                } else {
                                                    message = jsonObject.getString("message");
                                                    // 登录失败
                                                }
                                            }
                                        } catch (Exception e) {

                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Drawable result) {
                                        super.onPostExecute(result);

                                        if (isSuccess) {
                                            Toast.makeText(ThirdBrowser.this, "登录成功",
                                                    Toast.LENGTH_SHORT).show();
                                            // The success code is set before finish so the calling
                                            // screen receives it in its result callback.
                                            setResult(Login.THIRD_RESULT_CODE_SUCCESS);
                                            ThirdBrowser.this.finish();
                                        } else {
                                            loginFail(message);
                                        }
                                    }

                                }.execute();
                            }

                        });
                    } catch (Exception e) {
                        loginFail();
                    }
                }

            });
        }

        /*************************************************************************************
         * 微博绑定
         ************************************************************************************/

        if (loginFlag == WEIBO_BINDING || loginFlag == WEIBO_SHARE) {
            // 在这里分解出code来
            Uri uri = Uri.parse(url);
            // Binding and share share one path. They differ only in what happens after a
            // successful profile lookup.
            final String code = uri.getQueryParameter("code");
            /*************************************************************************************
             * 将code换成access_token和uid
             ************************************************************************************/
            WeiboUtil.getAccessToken(code, new WeiboCallback() {

                @Override
                public void previous() {

                }

                @Override
                public void finish(String content) {
                    // A null token response ends this branch with no message.
                    if (content != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            // optString returns "" for a missing key instead of throwing. Unlike
                            // the login branch, a response without uid still reaches showUserById,
                            // with an empty id.
                            final String expires_in = jsonObject.optString("expires_in");
                            final String accessToken = jsonObject.optString("access_token");
                            final String uid = jsonObject.optString("uid");
                            WeiboUtil.showUserById(uid, accessToken, new WeiboCallback() {

                                @Override
                                public void previous() {

                                }

                                @Override
                                public void finish(final String content) {
                                    Log.e("-sina--showUserById---", content);
                                    new AsyncTask<Void, Void, Drawable>() {

                                        private String message = "授权失败...";
                                        // Held as a field so onPostExecute can publish it to
                                        // WEIBO_USERNAME after the background step.
                                        String screen_name = null;

                                        @Override
                                        protected Drawable doInBackground(Void... arg0) {
                                            if (content != null) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(content);
                                                    Log.e("===ThirdBrowser_309", content);
                                                    // getString throws when the profile has no
                                                    // screen_name. The JSONException is caught, nothing
                                                    // is cached, and the failure message is shown.
                                                    screen_name = jsonObject
                                                            .getString("screen_name");

                                                    // The cached record holds screen_name, expires_in,
                                                    // access_token and share_time in epoch seconds. For
                                                    // example, 1234567890123 ms becomes "1234567890".
                                                    JSONObject cachjsonObject = new JSONObject();
                                                    cachjsonObject.put("screen_name", screen_name);
                                                    cachjsonObject.put("expires_in", expires_in);
                                                    cachjsonObject.put("access_token", accessToken);
                                                    String share_time = String
                                                            .valueOf(System.currentTimeMillis() / 1000);
                                                    cachjsonObject.put("share_time", share_time);
                                                    CacheNew.cacheWeibo(cachjsonObject.toString());
                                                    isSuccess = true;
                                                } catch (JSONException e) {

                                                    e.printStackTrace();
                                                }
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Drawable result) {
                                            super.onPostExecute(result);

                                            if (isSuccess) {
                                                Toast.makeText(ThirdBrowser.this, "绑定成功",
                                                        Toast.LENGTH_SHORT).show();

                                                // Binding stores the name and closes without
                                                // setResult. Share instead opens Share with the
                                                // title, page URL and this token, then closes.
                                                if (loginFlag == WEIBO_BINDING) {
                                                    WEIBO_USERNAME = screen_name;
                                                    ThirdBrowser.this.finish();
                                                }
                                                if (loginFlag == WEIBO_SHARE) {
                                                    Intent intentShare = new Intent(
                                                            ThirdBrowser.this, Share.class);
                                                    intentShare.putExtra("title", Content);
                                                    intentShare.putExtra("url", shareUrl);
                                                    intentShare.putExtra("accessToken", accessToken);
                                                    startActivity(intentShare);
                                                    ThirdBrowser.this.finish();
                                                }
                                            } else {
                                                loginFail(message);
                                            }

                                        }

                                    }.execute();
                                }

                            });

                        } catch (JSONException e) {
                            loginFail();
                            e.printStackTrace();
                            Log.e("Exception02", "" + e);
                        }
                    }
                }
            });
        }

        /*************************************************************************************
         * qq绑定
         ************************************************************************************/

        if (loginFlag == QQ_BINDING || loginFlag == QQ_SHARE) {
            // QQ binding and share follow one path. Share additionally opens Share after the
            // binding is cached.
            Log.e("url", url);
            // 在这里分解出code
            Uri uri = Uri.parse(url);
            String code = uri.getQueryParameter("code");
            Log.e("code", "" + code);
            QqUtil.getAccessToken(code, new QqCallback() {

                @Override
                public void previous() {

                }

                @Override
                public void finish(String jsonString) {
                    try {
                        // The QQ token response is form-encoded, not JSON. The first pair's value
                        // is taken as the token and the second as expires_in. For
                        // "access_token=AAA&expires_in=3600&refresh_token=RRR" that gives "AAA"
                        // and "3600". A response with fewer pairs, or a pair without "=", throws
                        // and falls to loginFail.
                        String[] spilts = jsonString.split("&");
                        final String accessToken = spilts[0].split("=")[1];
                        final String qq_expires_in = spilts[1].split("=")[1];
                        QqUtil.getOpenId(accessToken, new QqCallback() {

                            @Override
                            public void previous() {
                            }

                            @Override
                            public void finish(String jsonString) {
                                Log.e("getOpenId", jsonString);
                                try {
                                    // The openid response wraps a JSON object in other text, so
                                    // the slice from the first "{" through the first "}" is
                                    // parsed. For 'cb( {"openid":"Y"} );' it yields
                                    // '{"openid":"Y"}'. With no brace, indexOf returns -1,
                                    // substring throws, and loginFail runs.
                                    String s = jsonString.substring(jsonString.indexOf("{"),
                                            jsonString.indexOf("}") + 1);
                                    final JSONObject jsonObject = new JSONObject(s);
                                    final String qq_openid = jsonObject.getString("openid");
                                    QqUtil.showUserById(qq_openid, "", accessToken,
                                            new QqCallback() {

                                                @Override
                                                public void previous() {
                                                }

                                                @Override
                                                public void finish(final String jsonString) {

                                                    // Only JSON parsing happens in this task, and then
                                                    // onPostExecute builds the cache record on the main
                                                    // thread.
                                                    new AsyncTask<Void, Void, Drawable>() {

                                                        private String message = "授权失败...";
                                                        // Starts as "" so the cache record gets an empty
                                                        // nickname rather than null if the lookup fails
                                                        // after ret is checked.
                                                        String nickname = "";

                                                        @Override
                                                        protected Drawable doInBackground(
                                                                Void... arg0) {
                                                            Log.e("showUserById", jsonString);
                                                            try {
                                                                JSONObject jsonObject = new JSONObject(
                                                                        jsonString);
                                                                String ret = jsonObject
                                                                        .getString("ret");
                                                                // ret "0" marks a successful profile lookup. If the
                                                                // nickname is missing after that, getString throws
                                                                // but isSuccess is already true, so the binding is
                                                                // still cached with an empty nickname.
                                                                if (ret.equals("0")) {
                                                                    isSuccess = true;
                                                                    nickname = jsonObject
                                                                            .getString("nickname");
                                                                    QQ_NICKNAME = nickname;
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            return null;
                                                        }

                                                        @Override
                                                        protected void onPostExecute(
                                                                Drawable result) {
                                                            super.onPostExecute(result);
                                                            if (isSuccess) {
                                                                Toast.makeText(ThirdBrowser.this,
                                                                        "绑定成功",
                                                                        Toast.LENGTH_SHORT).show();
                                                                // The cached QQ record holds qq_nickname,
                                                                // access_token, qq_openid, expires_in and
                                                                // binging_time in epoch seconds, using these exact
                                                                // key names.
                                                                JSONObject cachjson = new JSONObject();
                                                                try {
                                                                    cachjson.put("qq_nickname",
                                                                            nickname);
                                                                    cachjson.put("access_token",
                                                                            accessToken);
                                                                    cachjson.put("qq_openid",
                                                                            qq_openid);
                                                                    cachjson.put("expires_in",
                                                                            qq_expires_in);
                                                                    Long now = System
                                                                            .currentTimeMillis() / 1000;
                                                                    cachjson.put("binging_time",
                                                                            String.valueOf(now));
                                                                    CacheNew.cacheQQ(cachjson
                                                                            .toString());
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                // Only the share flag opens Share. It passes the
                                                                // page title, URL, image URL, the "qq" marker, the
                                                                // token and the openid. Binding goes straight to
                                                                // finish.
                                                                if (loginFlag == QQ_SHARE) {
                                                                    Intent intentShare = new Intent(
                                                                            ThirdBrowser.this,
                                                                            Share.class);
                                                                    intentShare.putExtra("title",
                                                                            Content);
                                                                    intentShare.putExtra("url",
                                                                            shareUrl);
                                                                    intentShare.putExtra("flag",
                                                                            "qq");
                                                                    intentShare.putExtra("imgurl",
                                                                            imgurl);
                                                                    intentShare
                                                                            .putExtra(
                                                                                    "QQ_ACCESS_TOKEN",
                                                                                    accessToken);
                                                                    intentShare.putExtra(
                                                                            "QQ_OPEN_ID", qq_openid);
                                                                    startActivity(intentShare);
                                                                }
                                                                // Finishes for both binding and share, without
                                                                // setResult.
                                                                ThirdBrowser.this.finish();

                                                            } else {
                                                                loginFail(message);
                                                            }

                                                        }

                                                    }.execute();
                                                }
                                            });
                                } catch (Exception e) {
                                    // Covers a missing brace or openid in the openid response.
                                    loginFail();
                                }
                            }
                        });
                    } catch (Exception e2) {
                        loginFail();
                    }

                }
            });
        }
        /*************************************************************************************
         * 在这里进行QQ登录
         ************************************************************************************/
        if (loginFlag == QQ_LOGIN) {
            /*************************************************************************************
             * 从url中获取参数
             ************************************************************************************/
            Uri uri = Uri.parse(url);
            // A missing code gives null here, which is handed to the token exchange as is.
            String code = uri.getQueryParameter("code");

            QqUtil.getAccessToken(code, new QqCallback() {

                @Override
                public void previous() {

                }

                @Override
                public void finish(String jsonString) {
                    try {
                        String[] spilts = jsonString.split("&");
                        // Only the token is taken from the form-encoded response. The expires_in
                        // pair is not needed for login.
                        final String accessToken = spilts[0].split("=")[1];
                        QqUtil.getOpenId(accessToken, new QqCallback() {

                            @Override
                            public void previous() {

                            }

                            @Override
                            public void finish(String jsonString) {
                                try {
                                    // Same brace slicing as in the binding branch: the first "{"
                                    // through the first "}" of the openid response is parsed.
                                    String s = jsonString.substring(jsonString.indexOf("{"),
                                            jsonString.indexOf("}") + 1);
                                    JSONObject jsonObject = new JSONObject(s);
                                    String openid = jsonObject.getString("openid");

                                    QqUtil.showUserById(openid, "", accessToken, new QqCallback() {

                                        @Override
                                        public void previous() {

                                        }

                                        @Override
                                        public void finish(final String jsonString) {
                                            new AsyncTask<Void, Void, Drawable>() {

                                                private String message = "授权失败...";

                                                @Override
                                                protected Drawable doInBackground(Void... arg0) {
                                                    JSONObject jsonObject;
                                                    try {
                                                        // Unlike the binding branch, the profile response is
                                                        // also trimmed to its first {...} before parsing. A
                                                        // profile whose JSON holds a nested object would
                                                        // therefore be cut at the inner closing brace.
                                                        String s = jsonString.substring(jsonString
                                                                .indexOf("{"), jsonString.indexOf("}") + 1);
                                                        jsonObject = new JSONObject(s);
                                                        String nickname = jsonObject
                                                                .getString("nickname");

                                                        // Mirrors the Weibo login request, but with
                                                        // nickname, token, openid and type "qq" in place of
                                                        // the Weibo fields.
                                                        Map<String, String> params = new HashMap<String, String>();
                                                        params.put("mod", "logging");
                                                        params.put("action", "login");
                                                        params.put("nickname", nickname);
                                                        params.put("token", accessToken);
                                                        params.put("openid", openid);
                                                        params.put("type", "qq");
                                                        // As in the Weibo branch, the signature covers every
                                                        // parameter except sign itself.
                                                        String sign = EncryptUtil.getSign(params,
                                                                "YOUR_SIGN_KEY");
                                                        params.put("sign", sign);
                                                        Log.e("-------signsignsign------", sign);

                                                        String content = HttpUtil.get(
                                                                "https://www.app-portal.example/mobile/login.php?",
                                                                params, null);
                                                        Log.e("-----result--------", content);
                                                        jsonObject = new JSONObject(content);
                                                        String status = jsonObject
                                                                .getString("status");
                                                        // Status "0" stores the server's user in Login.user.
                                                        // Otherwise the server message is kept for the
                                                        // failure toast.
                                                        if ("0".equals(status)) {// 登录成功
                                                            isSuccess = true;
                                                            Login.user = new User(jsonObject);
                                                        } else {
                                                            message = jsonObject
                                                                    .getString("message");
                                                            // 登录失败
                                                        }

                                                    } catch (Exception e) {

                                                    }
                                                    // Reset after the background step, whatever the
                                                    // outcome.
                                                    isLogin = false;
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Drawable result) {
                                                    super.onPostExecute(result);
                                                    if (isSuccess) {
                                                        Toast.makeText(ThirdBrowser.this, "登录成功",
                                                                Toast.LENGTH_SHORT).show();
                                                        // Same result code as the Weibo login, so the caller
                                                        // handles both providers alike.
                                                        setResult(Login.THIRD_RESULT_CODE_SUCCESS);
                                                        ThirdBrowser.this.finish();
                                                    } else {
                                                        loginFail(message);
                                                    }

                                                }
                                            }.execute();

                                        }
                                    });
                                } catch (Exception e) {
                                    // Reached on an unparsable openid response, before any profile
                                    // request is made.
                                    isLogin = false;
                                    loginFail();
                                }

                            }
                        });
                    } catch (Exception e2) {
                        isLogin = false;
                        loginFail();
                    }
                }
            });

        }
    }

    /**
     * Clears the spinner and shows the generic failure text. Used where no server message is
     * available. The try guards against the activity's window already being gone.
     */
    private void loginFail() {
        try {
            dialog.dismiss();
            Toast.makeText(this, "授权失败...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("loginFail-Exception-01", "" + e);
        }
    }

    /**
     * Same as the overload above, but shows the given text. Background tasks pass either the
     * server's message or their default failure text.
     */
    private void loginFail(String message) {
        try {
            dialog.dismiss();
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("loginFail-Exception-02", "" + e);
        }
    }

}
