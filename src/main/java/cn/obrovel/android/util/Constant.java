/*
 * Shared constants and a little global state: storage paths under external storage, network-state
 * codes with the current state, request codes for login and account screens, the signing key and
 * the server endpoints.
 */
package cn.obrovel.android.util;

import android.os.Environment;

public class Constant {

    /**
     * Read from external storage when the class loads; every cache and file path below is built by
     * appending to it.
     */
    public static final String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.obrovel.cn/cdz";

    public static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download";

    public static final String JRDP_CACHE = APP_DIR + "/jrdp_cache";
    public static final String SHOPPING_CACHE = APP_DIR + "/shopping_cache";
    public static final String DRESS_CACHE = APP_DIR + "/dress_cache";
    public static final String XPDP_CACHE = APP_DIR + "/xpdp_cache";
    public static final String CDBY_CACHE = APP_DIR + "/cdby_cache";
    public static final String JRDP_CACHE1 = APP_DIR + "/jrdp_cache1";
    public static final String XPDP_CACHE1 = APP_DIR + "/xpdp_cache1";
    public static final String CDBY_CACHE1 = APP_DIR + "/cdby_cache1";
    public static final String CDSL_CACHE1 = APP_DIR + "/cdsl_cache1";
    public static final String CDBY_TODAY_CACHE = APP_DIR + "/cdby_today_cache";
    public static final String CDBY_TODAY_CACHE1 = APP_DIR + "/cdby_today_cache1";
    public static final String INDEX_IMAGE_CACHE = APP_DIR + "/index_image_cache";
    public static final String POST_CACHE_DIR = APP_DIR + "/posts";
    public static final String FAV_CACHE_DIR = APP_DIR + "/favs";

    public static final String PHONE_KEY_FILE = APP_DIR + "/phone_key";
    public static final String LAST_TIME = APP_DIR + "/last_time";
    public static final String YINDAO_FILE = APP_DIR + "/yindao";
    public static final String WEIBO_CACHE_DIR = APP_DIR + "/weibo";
    public static final String QQ_CACHE_DIR = APP_DIR + "/qq";

    public static final String Login_DIR = APP_DIR + "/login";
    
    public static final String QQWEIBO_CACHE_DIR = APP_DIR + "/qqweibo";
    public static final String QQWEIBO_CACHE_TIME = APP_DIR + "/qqweibo_time";
    
    /**
     * Mutable global flag shared across the app despite living among constants.
     */
    public static boolean isSildShow = false;

    public final static int NONET = 0;
    public final static int GPRS = 1;
    public final static int WIFI = 2;

    /**
     * Holds one of NONET, GPRS or WIFI, starting at NONET, and may be changed at run time.
     */
    public static int NetState = NONET;

    public final static String APP_PACKAGE = "cn.obrovel.android";
    public static final int MSG_LIST_IMG_OK = 0;

    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    /**
     * Distinct integer codes; CHANGE_ACCOUNT through CHANGE_USERNAME continue the sequence in
     * hexadecimal as 7, 8 and 9.
     */
    public static final int LOGIN_ACTIVITY = 3;
    public static final int SINA_LOGIN = 4;
    public static final int QQ_LOGIN = 5;
    public static final int HERS_LOGIN = 6;
    public static final int CHANGE_ACCOUNT = 0x07;
    public static final int CHANGE_PASSWORD = 0x08;
    public static final int CHANGE_USERNAME = 0x09;
    public static final String NOTICE_CHANGE = "notice_change";
    
    
    /**
     * Key that EncryptUtil.getSign uses to sign both Weibo requests in CdzWeiBoUtil.
     */
    public static final String LOGIN_CODE = "YOUR_SIGN_KEY";
    public static final String WEATHER_URL = "http://www.app-portal.example/mobile/weather.php";
    /**
     * Ends in "uid=" so the caller appends the user id, as getWeiBoInfo does.
     */
    public static final String WEIBOINFO_URL = "http://bbs.app-portal.example/mobile_member.php?mod=weibo&uid=";
    public static final String LOGIN_URL = "https://www.app-portal.example/mobile/login2.php";
    /**
     * Ends in "id=" so the comment id is appended directly.
     */
    public static final String DELETE_COMMENT = "http://www.app-portal.example/mobile/commentdel.php?id=";
}
