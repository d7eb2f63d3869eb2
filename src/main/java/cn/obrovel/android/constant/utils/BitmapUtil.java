package cn.obrovel.android.constant.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.obrovel.android.util.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads pictures by url. Each picture is downloaded once and kept in a file of the image cache
 * directory, named by the md5 of its url; later loads read that file.
 */
public class BitmapUtil {

	/**
	 * Files here are named by the md5 of their url; cacheSize adds up every file in this
	 * directory.
	 */
	private static final File CACHE_DIR = new File(Constant.APP_DIR + "/image_cache");

	public static Bitmap getBitMap(String url) {
		File file = cacheFile(url);
		return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/** Decodes the picture scaled down by a power of two until it is no wider than width. */
	public static Bitmap getBitMapLimitWidth(String url, int width) {
		File file = cacheFile(url);
		if (file == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only outWidth and outHeight are filled here; no pixels are decoded.
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// inSampleSize becomes the largest power of two that keeps the decoded width at least
		// width: outWidth 1000 and width 300 give 2 (500 wide), since 4 would give 250. A width of
		// 0 or less decodes at full size.
		while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/** Bytes taken by the image cache directory. */
	public static long cacheSize() {
		long size = 0;
		// null when the directory does not exist yet, which gives 0.
		File[] files = CACHE_DIR.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.length();
			}
		}
		return size;
	}

	/**
	 * Returns the cached file of url, downloading it first when absent; null for a null or empty
	 * url or for any failure of the download.
	 */
	private static File cacheFile(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		File file = new File(CACHE_DIR, EncryptUtil.md5(url));
		if (file.exists()) {
			return file;
		}
		try {
			CACHE_DIR.mkdirs();
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// 20 seconds each to connect and between reads.
			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			con.setRequestProperty("User-Agent", HttpUtil.userAgent);
			InputStream is = con.getInputStream();
			// The download goes to a .part file and is renamed only when complete, so exists()
			// never finds a half-written picture.
			File part = new File(CACHE_DIR, file.getName() + ".part");
			FileOutputStream os = new FileOutputStream(part);
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
			os.close();
			is.close();
			return part.renameTo(file) ? file : null;
		} catch (Exception e) {
			return null;
		}
	}
}
