/*
 * Keeps server responses, several single-file entries (login, QQ, Weibo, Qqweibo), cached posts
 * and favourites as plain files at paths from Constant, and runs background threads that refill
 * the feed caches. Most readers return the first line of a file, and some fall back to a second
 * path for their feed; they return "" when nothing exists, and every writer overwrites the whole
 * file. cache() starts CacheThread, which downloads three feeds in turn according to Setting
 * values and prefetches their images through BitmapUtil. It reports its outcome through the shared
 * cacheFlag and onCompleteListener, and stopCache() asks it to halt. favList() rebuilds the
 * favourite posts from the files in the favourite directory, newest first.
 */
package cn.obrovel.android.util;

import android.graphics.Bitmap;

import cn.obrovel.android.Setting;
import cn.obrovel.android.constant.utils.BitmapUtil;
import cn.obrovel.android.constant.utils.HttpUtil;
import cn.obrovel.android.entity.Post;
import cn.obrovel.android.listener.OnCompleteListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存
 */
public class CacheNew {

    /**
     * States of the background refresh held in cacheFlag: cache() sets LOADING, CacheThread ends
     * in COMPLATE or FAIL, stopCache() forces FAIL and cleanCache() resets it to NO_LOAD.
     */
    public static final int NO_LOAD = 0x01;
    public static final int LOADING = 0x02;
    public static final int COMPLATE = 0x03;
    public static final int FAIL = 0x04;
    /**
     * Written from CacheThread's background thread as well as from the calling thread; read it to
     * learn how the last refresh ended.
     */
    public static int cacheFlag = NO_LOAD;
    /**
     * CacheThread calls this on its own background thread after setting COMPLATE or FAIL. It is
     * not called when that thread returns early because stopCache() was called.
     */
    public static OnCompleteListener onCompleteListener;
    /**
     * Holds only the thread from the latest cache() call, so stopCache() cannot reach an earlier
     * one.
     */
    private static CacheThread thread;

    /**
     * Reads the primary inspirations file that CacheThread writes, and falls back to the copy that
     * CacheThread1 writes only when the primary file does not exist. Returns "" when neither file
     * exists or the read fails, and null when the chosen file is empty, because readLine gives
     * null then.
     */
    public static String getJrdp() {
        String content = "";
        File jrdpFile = new File(Constant.JRDP_CACHE);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                // Anything after the first line break is ignored.
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Consulted only when the primary file is absent; an empty or unreadable primary file
            // does not trigger this fallback.
            File jrdpFile1 = new File(Constant.JRDP_CACHE1);
            if (jrdpFile1.exists()) {
                try {
                    Reader r = new FileReader(jrdpFile1);
                    BufferedReader br = new BufferedReader(r);
                    content = br.readLine();
                    br.close();
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * Same two-path lookup as getJrdp: the primary path first, then the ...1 path only if the
     * primary file is absent.
     */
    public static String getXpdp() {
        String content = "";
        File jrdpFile = new File(Constant.XPDP_CACHE);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            File jrdpFile1 = new File(Constant.XPDP_CACHE1);
            if (jrdpFile1.exists()) {
                try {
                    Reader r = new FileReader(jrdpFile1);
                    BufferedReader br = new BufferedReader(r);
                    content = br.readLine();
                    br.close();
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * Same two-path lookup, here for the CDBY_TODAY entry.
     */
    public static String getCdbyToday() {
        String content = "";
        File jrdpFile = new File(Constant.CDBY_TODAY_CACHE);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            File jrdpFile1 = new File(Constant.CDBY_TODAY_CACHE1);
            if (jrdpFile1.exists()) {
                try {
                    Reader r = new FileReader(jrdpFile1);
                    BufferedReader br = new BufferedReader(r);
                    content = br.readLine();
                    br.close();
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * Same two-path lookup, here for the CDBY entry.
     */
    public static String getCdby() {
        String content = "";
        File jrdpFile = new File(Constant.CDBY_CACHE);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            File jrdpFile1 = new File(Constant.CDBY_CACHE1);
            if (jrdpFile1.exists()) {
                try {
                    Reader r = new FileReader(jrdpFile1);
                    BufferedReader br = new BufferedReader(r);
                    content = br.readLine();
                    br.close();
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * Reads only the ...1 path and returns "" when that file is missing.
     */
    public static String getCdsl() {
        String content = "";
        File jrdpFile = new File(Constant.CDSL_CACHE1);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }


    /**
     * Reads the shop list that the second section of CacheThread saves. There is no fallback path.
     */
    public static String getShopping() {
        String content = "";
        File jrdpFile = new File(Constant.SHOPPING_CACHE);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * Reads the list that the third section of CacheThread saves.
     */
    public static String getDress() {
        String content = "";
        File jrdpFile = new File(Constant.DRESS_CACHE);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            File jrdpFile1 = new File(Constant.JRDP_CACHE1);
            if (jrdpFile1.exists()) {
                try {
                    Reader r = new FileReader(jrdpFile1);
                    BufferedReader br = new BufferedReader(r);
                    content = br.readLine();
                    br.close();
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * Reads the first line of the post saved under this id in the post directory, as cachePost
     * wrote it.
     */
    public static String getPost(String id) {
        String content = "";
        File jrdpFile = new File(Constant.POST_CACHE_DIR + "/" + id);
        if (jrdpFile.exists()) {
            try {
                // Touches the file before reading, so its modification time records the latest
                // read. This happens only when the file exists.
                jrdpFile.setLastModified(System.currentTimeMillis());
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * FileWriter truncates an existing file and creates a missing one, but it does not create
     * missing parent directories. That failure, like any other, is only logged.
     */
    public static void cacheQQ(String content) {
        File cachefile = new File(Constant.QQ_CACHE_DIR);
        try {
            Writer w = new FileWriter(cachefile);
            w.write(content);
            w.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the login entry in the same way cacheQQ does; getLogin reads back only its first
     * line.
     */
    public static void cacheLogin(String content) {
        File cachefile = new File(Constant.Login_DIR);
        try {
            Writer w = new FileWriter(cachefile);
            w.write(content);
            w.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static String getLogin() {
        String content = "";
        File jrdpFile = new File(Constant.Login_DIR);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }


    public static String getQQ() {
        String content = "";
        File jrdpFile = new File(Constant.QQ_CACHE_DIR);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }


    /**
     * File.delete reports failure by returning false, and that result is ignored here. The catch
     * only sees exceptions such as SecurityException.
     */
    public static void delQQ() {
        File cachefile = new File(Constant.QQ_CACHE_DIR);
        try {
            cachefile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getWeibo() {
        String content = "";
        File jrdpFile = new File(Constant.WEIBO_CACHE_DIR);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    public static void delWeibo() {
        File cachefile = new File(Constant.WEIBO_CACHE_DIR);
        try {
            cachefile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the Weibo entry; getWeibo reads its first line back and delWeibo removes it.
     */
    public static void cacheWeibo(String content) {
        File jrdpFile = new File(Constant.WEIBO_CACHE_DIR);
        try {
            Writer w = new FileWriter(jrdpFile);
            w.write(content);
            w.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getQqweibo() {
        String content = "";
        File jrdpFile = new File(Constant.QQWEIBO_CACHE_DIR);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * Stores the time value beside the Qqweibo content; cleanQqweibo removes the two files
     * together.
     */
    public static void cacheQqweiboTime(String content) {
        File jrdpFile = new File(Constant.QQWEIBO_CACHE_TIME);
        try {
            Writer w = new FileWriter(jrdpFile);
            w.write(content);
            w.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getQqweiboTime() {
        String content = "";
        File jrdpFile = new File(Constant.QQWEIBO_CACHE_TIME);
        if (jrdpFile.exists()) {
            try {
                Reader r = new FileReader(jrdpFile);
                BufferedReader br = new BufferedReader(r);
                content = br.readLine();
                br.close();
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    public static void cacheQqweibo(String content) {
        File jrdpFile = new File(Constant.QQWEIBO_CACHE_DIR);
        try {
            Writer w = new FileWriter(jrdpFile);
            w.write(content);
            w.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each delete has its own try, so an exception on the first file does not stop the second from
     * being removed.
     */
    public static void cleanQqweibo() {
        File qqDir = new File(Constant.QQWEIBO_CACHE_DIR);
        File qqtime = new File(Constant.QQWEIBO_CACHE_TIME);
        try {
            qqDir.delete();
        } catch (Exception e) {
        }
        try {
            qqtime.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Writes one post under its id. getPost reads it back, and cacheSize and cleanCache count and
     * remove it along with the rest of the post directory.
     */
    public static void cachePost(String id, String content) {
        File jrdpFile = new File(Constant.POST_CACHE_DIR + "/" + id);
        try {
            Writer w = new FileWriter(jrdpFile);
            w.write(content);
            w.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A favourite exists only as this file: isFav checks for it, getFav and favList read it, and
     * deleteFav removes it.
     */
    public static void cacheFav(String id, String content) {
        File jrdpFile = new File(Constant.FAV_CACHE_DIR + "/" + id);
        try {
            Writer w = new FileWriter(jrdpFile);
            w.write(content);
            w.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other readers, this one returns the whole file, read in 1024-character chunks. A
     * missing file throws FileNotFoundException, which is logged, and "" comes back.
     */
    public static String getFav(String id) {
        File jrdpFile = new File(Constant.FAV_CACHE_DIR + "/" + id);
        StringBuffer str = new StringBuffer("");
        try {
            FileReader fr = new FileReader(jrdpFile);
            char[] cbuf = new char[1024];
            int len;
            while ((len = fr.read(cbuf, 0, cbuf.length)) != -1) {
                str.append(cbuf, 0, len);
            }
            fr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str.toString();
    }

    public static void deleteFav(String id) {
        File jrdpFile = new File(Constant.FAV_CACHE_DIR + "/" + id);
        try {
            jrdpFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every entry in the favourite directory but keeps the directory itself. A null
     * listing, as for a missing directory, does nothing, and a non-empty subdirectory stays
     * because File.delete cannot remove it.
     */
    public static void deleteFav() {
        try {
            File jrdpFile = new File(Constant.FAV_CACHE_DIR);
            File[] fs = jrdpFile.listFiles();
            if (fs != null) {
                for (File f : fs) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The test is only whether the file exists; its contents are not checked.
     */
    public static boolean isFav(String id) {
        File jrdpFile = new File(Constant.FAV_CACHE_DIR + "/" + id);
        return jrdpFile.exists();
    }

    /**
     * Parses the first line of each favourite file as a Post and returns the posts newest first by
     * file modification time. A file that cannot be read or parsed is skipped silently, and a
     * missing directory gives an empty list.
     */
    public static List<Post> favList() {
        List<Post> postList = new ArrayList<Post>();
        File dir = new File(Constant.FAV_CACHE_DIR);
        TreeMap<String, Post> postMap = new TreeMap<String, Post>();
        File[] favs = dir.listFiles();
        if (favs != null) {
            for (File f : favs) {
                try {
                    Reader r = new FileReader(f);
                    BufferedReader br = new BufferedReader(r);
                    // Keys are the modification times as strings, so two files with the same time
                    // share a key and the one read later replaces the earlier one. TreeMap orders
                    // the keys as text, which matches numeric order only while they have the same
                    // number of digits.
                    postMap.put(f.lastModified() + "", new Post(
                            new JSONObject(br.readLine())));
                    br.close();
                    r.close();
                } catch (Exception e) {

                }
            }
        } else {
            return postList;
        }

        // Keys come out in ascending order and each post is inserted at the front, which reverses
        // that order. For example, keys "1000" then "2000" give [post of 2000, post of 1000].
        for (String key : postMap.keySet()) {
            postList.add(0, postMap.get(key));
        }
        return postList;
    }

    /**
     * Sets LOADING before the thread starts, so callers see the refresh as running at once. A
     * second call starts another thread and replaces the reference, so both threads run.
     */
    public static void cache() {
        cacheFlag = LOADING;
        thread = new CacheThread();
        thread.start();
    }

    /**
     * Refreshes only the secondary inspirations file, in a thread that has no stop flag and
     * touches neither cacheFlag nor onCompleteListener.
     */
    public static void cache1() {

        new CacheThread1().start();

    }

    /**
     * Sets FAIL here because a stopped thread returns without setting any state or calling the
     * listener. If cache() was never called, thread is null and the resulting exception is
     * swallowed.
     */
    public static void stopCache() {
        cacheFlag = FAIL;
        try {
            thread.cacheStop();
        } catch (Exception e) {
        }
    }

    /**
     * Sums the byte lengths of the four primary feed files and of the plain files directly inside
     * the post directory. Subdirectories are not descended into, and favourites are not counted.
     */
    public static long cacheSize() {
        long size = 0;
        File jrdpFile = new File(Constant.JRDP_CACHE);
        File xpdpFile = new File(Constant.XPDP_CACHE);
        File cdbyTodayFile = new File(Constant.CDBY_TODAY_CACHE);
        File cdbyFile = new File(Constant.CDBY_CACHE);
        File postsDir = new File(Constant.POST_CACHE_DIR);
        if (jrdpFile.exists()) {
            size = size + jrdpFile.length();
        }
        if (xpdpFile.exists()) {
            size = size + xpdpFile.length();
        }
        if (cdbyTodayFile.exists()) {
            size = size + cdbyTodayFile.length();
        }
        if (cdbyFile.exists()) {
            size = size + cdbyFile.length();
        }
        if (postsDir.exists()) {
            File[] postFiles = postsDir.listFiles();
            for (File f : postFiles) {
                if (f.isFile()) {
                    size = size + f.length();
                }
            }
        }
        return size;
    }

    /**
     * Resets cacheFlag and deletes the same files that cacheSize counts. The post directory itself
     * stays, so later post writes into it still find it.
     */
    public static void cleanCache() {

        cacheFlag = NO_LOAD;

        File jrdpFile = new File(Constant.JRDP_CACHE);
        File xpdpFile = new File(Constant.XPDP_CACHE);
        File cdbyTodayFile = new File(Constant.CDBY_TODAY_CACHE);
        File cdbyFile = new File(Constant.CDBY_CACHE);
        File postsDir = new File(Constant.POST_CACHE_DIR);
        if (jrdpFile.exists()) {
            jrdpFile.delete();
        }
        if (xpdpFile.exists()) {
            xpdpFile.delete();
        }
        if (cdbyTodayFile.exists()) {
            cdbyTodayFile.delete();
        }
        if (cdbyFile.exists()) {
            cdbyFile.delete();
        }
        if (postsDir.exists()) {
            File[] postFiles = postsDir.listFiles();
            for (File f : postFiles) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Downloads three feeds in order, each gated by a Setting value, saves each response to its
     * file and fetches the images it lists through BitmapUtil. It then records the outcome in
     * cacheFlag and notifies onCompleteListener.
     */
    private static class CacheThread extends Thread {
        /**
         * volatile, so the value that cacheStop sets on the caller's thread is seen by the checks
         * in run without other synchronisation.
         */
        private volatile boolean isStop = false;

        private void cacheStop() {
            this.isStop = true;
        }

        @Override
        public void run() {
            try {
                Date d = new Date();
                Calendar c1 = Calendar.getInstance();
                c1.setTime(d);
                Calendar c = Calendar.getInstance();
                c.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH),
                        c1.get(Calendar.DATE), 0, 0, 0);

                // Creates the post directory, with any missing parents, before anything is
                // downloaded.
                File postsCacheDir = new File(Constant.POST_CACHE_DIR);
                if (!postsCacheDir.exists()) {
                    postsCacheDir.mkdirs();
                }

                try {
                    String content;
                    try {
                        // Any value other than the string "false", null included, allows this
                        // download.
                        if (!"false".equals(Setting.isWifiDownloadIdea)) {
                            File jrdpFile = new File(Constant.JRDP_CACHE);
                            content = HttpUtil
                                    .get("http://www.app-portal.example/mobile/inspirations.php?page=1&pagesize=20",
                                            null, null);
                            // Checked after the request, so a stop during the request leaves the
                            // previous file untouched. Returning here also skips setting a state
                            // and calling the listener.
                            if (this.isStop)
                                return;
                            Writer w = new FileWriter(jrdpFile);
                            try {
                                w.write(content);
                                w.close();

                                // The inspirations response is an object whose "list" holds the
                                // items, as WeiXinSharingActivity reads it. If it fails to parse,
                                // the file is still kept, because the write happened first.
                                JSONArray jrdpJsonArray = new JSONObject(content).optJSONArray("list");
                                if (jrdpJsonArray != null) {
                                    for (int i = 0; i < jrdpJsonArray.length(); i++) {
                                        // Images are fetched one at a time with a stop check after
                                        // each, so a stop takes effect between images. These
                                        // bitmaps are not recycled, unlike those in the sections
                                        // below.
                                        BitmapUtil.getBitMap(jrdpJsonArray
                                                .optJSONObject(i).optString("bimg"));
                                        if (this.isStop)
                                            return;
                                    }
                                }
                            } catch (Exception e) {

                            }

                        }
                    } catch (Exception e) {

                    }
                    try {
                        // Gated the same way as the first section; a null setting also allows it.
                        if (!"false".equals(Setting.isWifiDownloadShopping)) {
                            File jrdpFile = new File(Constant.SHOPPING_CACHE);
                            content = HttpUtil
                                    .get("http://www.app-portal.example/mobile/shop.php?typeid=-1&page=1&pagesize=10",
                                            null, null);
                            if (this.isStop)
                                return;
                            Writer w = new FileWriter(jrdpFile);
                            w.write(content);
                            w.close();
                            try {
                                JSONObject obj = new JSONObject(content);
                                // optInt gives 0 when status is missing or cannot be read as a
                                // number, so such a response is treated as success here.
                                if (obj.optInt("status") == 0) {
                                    // The list is read back as a string and parsed again. If it is
                                    // absent, the empty string fails to parse and the
                                    // JSONException below ends the prefetch.
                                    JSONArray objs = new JSONArray(obj
                                            .optString("list"));

                                    for (int i = 0, num = objs.length(); i < num; i++) {
                                        JSONObject job = (JSONObject) objs.get(i);

                                        // Only the fetch matters here. The bitmap is recycled at
                                        // once so its pixel memory is released before the next
                                        // one. A null result throws NullPointerException, which
                                        // the JSONException catch does not take, so this section
                                        // ends at its outer catch.
                                        Bitmap bitmap = BitmapUtil.getBitMap(job.optString("bimg"));
                                        if (!bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }
                                        // Each entry in simgs is used directly as an image address
                                        // string, while images holds objects whose image field is
                                        // the address.
                                        JSONArray simgs_objs = new JSONArray(job.optString("simgs"));
                                        for (int j = 0; j < simgs_objs.length(); j++) {
                                            Bitmap bitmap2 = BitmapUtil.getBitMap(simgs_objs.get(j).toString());
                                            if (!bitmap2.isRecycled()) {
                                                bitmap2.recycle();
                                            }
                                        }
                                        JSONArray images_objs = new JSONArray(job.optString("images"));
                                        for (int j=0;j<images_objs.length();j++) {
                                            JSONObject jb = (JSONObject) images_objs.get(j);
                                            Bitmap bitmap3 = BitmapUtil.getBitMap(jb.optString("image"));
                                            if (!bitmap3.isRecycled()) {
                                                bitmap3.recycle();
                                            }
                                        }
                                    }
                                    System.gc();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {

                    }
                    // Unlike the two sections above, this one has no try of its own. A file error
                    // here (a failed request answers "") skips to the enclosing catch, which passes
                    // it on: FAIL is set.
                    if (!"false".equals(Setting.isWifiDownloadAdvice)) {
                        File jrdpFile = new File(Constant.DRESS_CACHE);
                        content = HttpUtil
                                .get("http://www.app-portal.example/mobile/sharelist.php?province=\u5317\u4EAC&city=\u5317\u4EAC",
                                        null, null);
                        if (this.isStop)
                            return;
                        Writer w = new FileWriter(jrdpFile);
                        w.write(content);
                        w.close();
                        try {
                            JSONObject obj = new JSONObject(content);
                            // Compared as text, so a numeric 0 also matches. A missing status
                            // gives "" and skips the prefetch, unlike the optInt test in the shop
                            // section.
                            if ("0".equals(obj.optString("status"))) {
                                JSONArray objs = new JSONArray(obj.optString("list"));
                                for (int i = 0, num = objs.length(); i < num; i++) {
                                    JSONObject job = (JSONObject) objs.get(i);
                                    // A null bitmap here throws NullPointerException past the
                                    // JSONException catch, and the rethrow below turns it into
                                    // FAIL.
                                    Bitmap bitmap = BitmapUtil.getBitMap(job
                                            .optString("pic"));
                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }
                                System.gc();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
                // Reached even when the first two sections failed. An exception escaping the
                // inner try leads to FAIL.
                CacheNew.cacheFlag = CacheNew.COMPLATE;
            } catch (Exception e) {
                CacheNew.cacheFlag = CacheNew.FAIL;
            }
            // Called on this background thread, not on the thread that called cache().
            if (CacheNew.onCompleteListener != null) {
                CacheNew.onCompleteListener.onComplete();
            }
        }
    }

    /**
     * Fetches the first inspirations page into the ...1 file that getJrdp falls back to. Any
     * failure, including a failed write, is dropped silently.
     */
    private static class CacheThread1 extends Thread {
        @Override
        public void run() {
            try {
                File postsCacheDir = new File(Constant.POST_CACHE_DIR);
                if (!postsCacheDir.exists()) {
                    postsCacheDir.mkdirs();
                }
                // A failed request leaves this file unwritten, because the exception is raised
                // before the FileWriter opens it.
                File jrdpFile = new File(Constant.JRDP_CACHE1);

                String content = HttpUtil
                        .get("http://www.app-portal.example/mobile/inspirations.php?page=1&pagesize=20",
                                null, null);
                Writer w = new FileWriter(jrdpFile);
                w.write(content);
                w.close();

            } catch (Exception e) {
            }
        }
    }
}
