/*
 * Static helpers for HTTP GET, form POST, multipart upload and file download, with a cookie jar
 * per host kept in memory and mirrored to one file per host under cookieDir. The wrapper overloads
 * turn cookies on by default and catch errors, returning "". The seven-argument versions open an
 * HttpURLConnection and, for https URLs, install an SSLContext of the given protocol. They then
 * attach stored cookies through sendCookie, send the request and read the whole body, after which
 * receiveCookie merges Set-Cookie pairs and rewrites that host's file. setCookie copies a host's
 * cookies into the WebView CookieManager, and cleanCookie deletes one host's file and resets the
 * map. Call setCookieDir first, because receiveCookie skips writing files while cookieDir is null.
 */
package cn.obrovel.android.constant.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.obrovel.android.constant.entity.UploadBean;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * 封装Http请求
 * with cookie
 * 
 */

public class HttpUtil {

	/**
	 * Mutable and public; post, get and upload send it as User-Agent, but the download methods use
	 * DefaultHttpClient and never set it.
	 */
	public static String userAgent = "Android";
	/** The app's private folder of the session cookies, a file a host: Main sets it at the start. */
	private static File cookieDir;
	/**
	 * Host from URL.getHost, without the port, mapped to cookie name and then value; a later
	 * Set-Cookie with the same name replaces the earlier value.
	 */
	private static Map<String, Map<String, String>> cookieMap = new HashMap<String, Map<String, String>>();
	
	/**
	 * Streams a GET response body into downfile in 1 KB chunks and returns true only after a 200
	 * status and a full copy. Any other status returns false before the file is opened. An
	 * IOException in the middle returns false and may leave a partial file. No cookies are sent or
	 * stored.
	 */
	public static boolean download(String url, File downfile){
		boolean result = false;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return result;
			}
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			if (is != null) {
				fileOutputStream = new FileOutputStream(downfile);
				byte[] buf = new byte[1024];
				int ch = -1;
				while ((ch = is.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, ch);
				}
			}
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			result = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	} 
	
	/**
	 * Same flow as the two-argument download, but reports the running byte total to the dialog
	 * after each read. Reads of 1024, 1024 and 500 bytes report 1024, 2048 and 2548, so the
	 * dialog's max must be in bytes.
	 */
	public static boolean download(String url, File downfile, ProgressDialog progressDialog){
		boolean result = false;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return result;
			}
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			int downloadSize = 0;
			if (is != null) {
				fileOutputStream = new FileOutputStream(downfile);
				byte[] buf = new byte[1024];
				int ch = -1;
				while ((ch = is.read(buf)) != -1) {
					downloadSize += ch;
					// An exception from the dialog is swallowed so that it cannot abort the copy.
					try {
						progressDialog.setProgress(downloadSize);
					} catch (Exception e) {
						// nothing to do
					}
					fileOutputStream.write(buf, 0, ch);
				}
			}
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			result = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	} 
	
	public static String post(String url, Map<String, String> params,
			Map<String, String> headers) {
		// Both cookie flags are true: stored cookies go out and new ones are kept.
		return post(url, params,
				headers, true, true);
	}
	
	public static String post(String url, Map<String, String> params,
			Map<String, String> headers, boolean isSendCookie, boolean isReceiveCookie) {
		// Stays "" when both attempts fail, so callers cannot tell an error from an empty body.
		String result = "";
		try {
			result = post(url, params,
					headers, isSendCookie, isReceiveCookie, "SSL");
		} catch (GeneralSecurityException | SSLHandshakeException e) {
			// Only a protocol that could not be set up is tried again: a request that went out is
			// not sent a second time.
			try {
				result = post(url, params,
					headers, isSendCookie, isReceiveCookie, "TLS");
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e("HttpUtil", e.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("HttpUtil", e.toString());
		}
		return result;
	}

	/**
	 * Sends params as an application/x-www-form-urlencoded style body and returns the response
	 * decoded with the platform default charset. Connect and read timeouts are both 20 seconds.
	 * Exceptions propagate to the caller.
	 */
	public static String post(String url, Map<String, String> params,
			Map<String, String> headers, boolean isSendCookie, boolean isReceiveCookie, String ssl) throws Exception {
		URL u = new URL(url);
		HttpURLConnection ucon = (HttpURLConnection) u.openConnection();
		if (url.startsWith("https://")) {
		    SSLContext sslContext = SSLContext.getInstance(ssl);
			// Null arguments select the default key managers, trust managers and random source, so
			// certificate checks stay with the platform defaults.
			sslContext.init(null, null, null);
		    SSLSocketFactory ssf = sslContext.getSocketFactory();
		    ((HttpsURLConnection)ucon).setSSLSocketFactory(ssf);
		}
		ucon.setConnectTimeout(20000);
		ucon.setReadTimeout(20000);
		ucon.setRequestProperty("User-Agent", userAgent);
		// Stored cookies are set before the caller's headers, so a "Cookie" entry in headers
		// overwrites them.
		if (isSendCookie) {
			sendCookie(u.getHost(), ucon);
		}
		if (headers != null) {
			for(String key:headers.keySet()){
				ucon.setRequestProperty(key, headers.get(key));
			}
		}
		ucon.setDoInput(true);
		ucon.setDoOutput(true);
		ucon.setUseCaches(false);
		ucon.setRequestMethod("POST");
		// getOutputStream connects, so every request property must be set before this line.
		DataOutputStream ds = new DataOutputStream(ucon.getOutputStream());
		String strParams = "";
		if (params != null) {
			// Keys follow the map's iteration order and are not encoded; values are UTF-8
			// URL-encoded, e.g. {a:"x y"} becomes "a=x+y".
			for(String key:params.keySet()){
				if (strParams.equals("")) {
					strParams = key+"="+URLEncoder.encode(params.get(key), "utf-8");
				} else {
					strParams += "&"+key+"="+URLEncoder.encode(params.get(key), "utf-8");
				}
			}
		}
		// URL-encoded text is ASCII, so writeBytes, which writes the low byte of each char, sends
		// it unchanged.
		ds.writeBytes(strParams);
		ds.flush();
		ds.close();
		// For error statuses getInputStream throws, so the caller gets an exception, not the error
		// body.
		InputStream is = ucon.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayBuffer baf = new ByteArrayBuffer(50);
		int current = 0;
		while ((current = bis.read()) != -1) {
			baf.append((byte) current);
		}
		String content = new String(baf.toByteArray());
		// Cookies are stored only after the body has been read in full; a failed read stores none.
		if (isReceiveCookie) {
			receiveCookie(u.getHost(), ucon);
		}
		return content;
	}
	
	public static String get(String url, Map<String, String> params,
			Map<String, String> headers) {
		return get(url, params,
				headers, true, true);
	}
	
	public static String get(String url, Map<String, String> params,
			Map<String, String> headers, boolean isSendCookie, boolean isReceiveCookie) {
		String result = "";
		try {
			result = get(url, params,
					headers, isSendCookie, isReceiveCookie, "SSL");
		} catch (GeneralSecurityException | SSLHandshakeException e) {
			// Only a protocol that could not be set up is tried again: a request that went out is
			// not sent a second time.
			try {
				result = get(url, params,
					headers, isSendCookie, isReceiveCookie, "TLS");
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e("HttpUtil", e.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("HttpUtil", e.toString());
		}
		return result;
	}

	/**
	 * Same steps as the seven-argument post, but params go into the query string and no body is
	 * written.
	 */
	public static String get(String url, Map<String, String> params,
			Map<String, String> headers, boolean isSendCookie, boolean isReceiveCookie, String ssl) throws Exception {
		String strParams = "";
		if (params != null) {
			for(String key:params.keySet()){
				if (strParams.equals("")) {
					strParams = key+"="+URLEncoder.encode(params.get(key), "utf-8");
				} else {
					strParams += "&"+key+"="+URLEncoder.encode(params.get(key), "utf-8");
				}
			}
			url += "?"+strParams;
		}
		URL u = new URL(url);
		HttpURLConnection ucon = (HttpURLConnection) u.openConnection();
		if (url.startsWith("https://")) {
		    SSLContext sslContext = SSLContext.getInstance(ssl);
			sslContext.init(null, null, null);
		    SSLSocketFactory ssf = sslContext.getSocketFactory();
		    ((HttpsURLConnection)ucon).setSSLSocketFactory(ssf);
		}
		ucon.setConnectTimeout(20000);
		ucon.setReadTimeout(20000);
		ucon.setRequestProperty("User-Agent", userAgent);
		if (isSendCookie) {
			sendCookie(u.getHost(), ucon);
		}
		if (headers != null) {
			for(String key:headers.keySet()){
				ucon.setRequestProperty(key, headers.get(key));
			}
		}
		ucon.setDoInput(true);
		ucon.setDoOutput(false);
		ucon.setUseCaches(false);
		ucon.setRequestMethod("GET");
		InputStream is = ucon.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayBuffer baf = new ByteArrayBuffer(50);
		int current = 0;
		while ((current = bis.read()) != -1) {
			baf.append((byte) current);
		}
		String content = new String(baf.toByteArray());
		if (isReceiveCookie) {
			receiveCookie(u.getHost(), ucon);
		}
		return content;
	}
	
	public static String upload(String actionUrl, List<UploadBean> uploadBeans,
			Map<String, String> params, Map<String, String> headers) {
		return upload(actionUrl, uploadBeans,
				params, headers, true, true);
	}
	
	public static String upload(String actionUrl, List<UploadBean> uploadBeans,
			Map<String, String> params, Map<String, String> headers, boolean isSendCookie, boolean isReceiveCookie) {
		String result = "";
		try {
			result = upload(actionUrl, uploadBeans,
					params, headers, isSendCookie, isReceiveCookie, "SSL");
		} catch (GeneralSecurityException | SSLHandshakeException e) {
			// If the TLS retry also fails, the logged error is the first attempt's, and no stack
			// trace is printed.
			try {
				result = upload(actionUrl, uploadBeans,
					params, headers, isSendCookie, isReceiveCookie, "TLS");
			} catch (Exception e1) {
				Log.e("HttpUtil", e.toString());
			}
		} catch (Exception e) {
			Log.e("HttpUtil", e.toString());
		}
		return result;
	}
	
	/**
	 * Builds a multipart/form-data body: one part per UploadBean with its file's raw bytes, then
	 * one plain field per param, then the closing delimiter. No timeouts are set here. uploadBeans
	 * must not be null.
	 */
	public static String upload(String actionUrl, List<UploadBean> uploadBeans,
			Map<String, String> params, Map<String, String> headers, boolean isSendCookie, boolean isReceiveCookie, String ssl) throws Exception {
		String end = "\r\n";
		String twoHyphens = "--";
		// A random UUID with its dashes removed gives a 32-hex-digit boundary, unlikely to occur
		// inside file data.
		String boundary = UUID.randomUUID().toString().replace("-", "");
		URL url = new URL(actionUrl);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if (actionUrl.startsWith("https://")) {
		    SSLContext sslContext = SSLContext.getInstance(ssl);
			sslContext.init(null, null, null);
		    SSLSocketFactory ssf = sslContext.getSocketFactory();
		    ((HttpsURLConnection)con).setSSLSocketFactory(ssf);
		}
		con.setRequestProperty("User-Agent", userAgent);
		if (isSendCookie) {
			sendCookie(url.getHost(), con);
		}
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestMethod("POST");
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("Charset", "UTF-8");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
		if (headers != null) {
			for(String key:headers.keySet()){
				con.setRequestProperty(key, headers.get(key));
			}
		}
		DataOutputStream ds = new DataOutputStream(con.getOutputStream());
		for (UploadBean uploadBean : uploadBeans) {
			// Each part is a "--boundary" line, the disposition and type headers, a blank line,
			// the content and a CRLF.
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; name=\""+uploadBean.getName()+"\""+"; filename=\""+uploadBean.getFilename()+"\""+ end);
			ds.writeBytes("Content-Type: "+uploadBean.getType() + end);
			ds.writeBytes(end);
			FileInputStream is = new FileInputStream(uploadBean.getFilePath());
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			while((length = is.read(buffer)) != -1){
				ds.write(buffer, 0, length);
			}
			ds.writeBytes(end);
			is.close();
		}
		if (params != null) {
			for(String key:params.keySet()){
				ds.writeBytes(twoHyphens + boundary + end);
				ds.writeBytes("Content-Disposition: form-data; name=\""+key+"\""+ end + end);
				// Unlike the header lines, the value is encoded with getBytes in the platform
				// charset, so non-ASCII text keeps all its bytes.
				ds.write((params.get(key)+end).getBytes());
			}
		}
		// A trailing "--" after the boundary marks the end of the body.
		ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
		ds.flush();
		InputStream is = con.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayBuffer baf = new ByteArrayBuffer(50);
		int current = 0;
		while ((current = bis.read()) != -1) {
			baf.append((byte) current);
		}
		String content = new String(baf.toByteArray());
		// The output stream is closed only after the response has been read.
		ds.close();
		if (isReceiveCookie) {
			receiveCookie(url.getHost(), con);
		}
		return content;
	}
	
	/**
	 * Prefers the in-memory cookies. Only when the host has no entry yet is its file read. The
	 * pairs are loaded into cookieMap for later calls, and the file's line is sent verbatim. An
	 * empty file makes readLine return null; the exception is swallowed and no Cookie header is
	 * set.
	 */
	private static synchronized void sendCookie(String host, HttpURLConnection con){
		Map<String, String> cookie = cookieMap.get(host);
		if (cookie != null) {
			String strCookie = "";
			for(String key:cookie.keySet()){
				if (strCookie.equals("")) {
					strCookie = key+"="+cookie.get(key);
				} else {
					strCookie += "; "+key+"="+cookie.get(key);
				}
			}
			if (!strCookie.equals("")) {
				con.setRequestProperty("Cookie", strCookie);
			}
		} else {
			// If cookieDir is still null, the file name is resolved against the working directory.
			File cookieFile = new File(cookieDir, host);
			try {
				if (cookieFile.exists()) {
					Reader reader = new FileReader(cookieFile);
					BufferedReader breader = new BufferedReader(reader);
					String c = breader.readLine();
					breader.close();
					String[] cookies = c.split(";");
					for (String cookie2 : cookies) {
						// Requires a non-empty name before "="; names are trimmed but values are
						// not, so "a=1; b=2" yields a→"1" and b→"2".
						if (cookie2.indexOf("=") > 0) {
							String name = cookie2.substring(0, cookie2.indexOf("=")).trim();
							String value = cookie2.substring(cookie2.indexOf("=")+1);
							Map<String, String> cookieMap2 = cookieMap.get(host);
							if (cookieMap2 == null) {
								cookieMap2 = new HashMap<String, String>();
								cookieMap.put(host, cookieMap2);
							}
							cookieMap2.put(name, value);
						}
					}
					if (!c.equals("")) {
						con.setRequestProperty("Cookie", c);
					}
				}
			} catch (Exception e) {
				//nothing to do
			}
		}
	}
	
	/**
	 * Keeps only the first "name=value" segment of each Set-Cookie value and drops attributes, so
	 * "sid=abc; Path=/; HttpOnly" stores sid→"abc". The header name is matched case-insensitively,
	 * and the null key, which holds the status line, is skipped.
	 */
	private static synchronized void receiveCookie(String host, HttpURLConnection con){
		boolean isPut = false;
		Map<String, List<String>> headers = con.getHeaderFields();
		Set<String> keyset = headers.keySet();
		Iterator<String> iterator = keyset.iterator();
		String key = null;
		while (iterator.hasNext()) {
			key = iterator.next();
			if (key != null && key.equalsIgnoreCase("set-cookie")) {
				for (String cookie : headers.get(key)) {
					String[] cookies = cookie.split(";");
					if (cookies.length > 0 && cookies[0].indexOf("=") > 0) {
						String name = cookies[0].substring(0, cookies[0].indexOf("=")).trim();
						String value = cookies[0].substring(cookies[0].indexOf("=")+1);
						Map<String, String> cookieMap2 = cookieMap.get(host);
						if (cookieMap2 == null) {
							cookieMap2 = new HashMap<String, String>();
							cookieMap.put(host, cookieMap2);
						}
						cookieMap2.put(name, value);
						isPut = true;
					}
				}
			}
		}
		// Leaves the host's file untouched when the response set no cookie.
		if (!isPut) {
			return;
		}
		// Rewrites the file with the host's full merged jar as one "a=1; b=2" line, the format
		// sendCookie and setCookie read back.
		Map<String, String> cookie = cookieMap.get(host);
		if (cookie != null) {
			String strCookie = "";
			for(String key2:cookie.keySet()){
				if (strCookie.equals("")) {
					strCookie = key2+"="+cookie.get(key2);
				} else {
					strCookie += "; "+key2+"="+cookie.get(key2);
				}
			}
			if (!strCookie.equals("") && cookieDir != null) {
				// Creates the folder first so that the first write for any host can succeed.
				cookieDir.mkdirs();
				File cookieFile = new File(cookieDir, host);
				try {
					if (!cookieFile.exists()) {
						cookieFile.createNewFile();
					}
					Writer writer = new FileWriter(cookieFile);
					writer.write(strCookie);
					writer.close();
				} catch (Exception e) {
					// nothing to do
				}
			}
		}
	}
	
	/** Keeps the session cookies in the app's private storage, which other apps can't read. */
	public static void setCookieDir(Context context){
		cookieDir = new File(context.getFilesDir(), "cookie");
	}
	
	/**
	 * Copies a host's cookies into the WebView CookieManager one pair at a time, loading them from
	 * the host's file when memory has none. Every failure is swallowed.
	 */
	public static void setCookie(Activity activity, String urlStr){
		try {
			URL url = new URL(urlStr);
			CookieSyncManager.createInstance(activity);
			CookieManager cookieManager = CookieManager.getInstance();
			String host = url.getHost();
			Map<String, String> cookie = cookieMap.get(host);
			if (cookie != null) {
				for (String key : cookie.keySet()) {
					cookieManager.setCookie(urlStr.substring(0, urlStr.indexOf("/", 8)), key+"="+cookie.get(key));
				}
			} else {
				File cookieFile = new File(cookieDir, host);
				try {
					if (cookieFile.exists()) {
						Reader reader = new FileReader(cookieFile);
						BufferedReader breader = new BufferedReader(reader);
						String c = breader.readLine();
						breader.close();
						String[] cookies = c.split(";");
						for (String cookie2 : cookies) {
							if (cookie2.indexOf("=") > 0) {
								String name = cookie2.substring(0, cookie2.indexOf("=")).trim();
								String value = cookie2.substring(cookie2.indexOf("=")+1);
								Map<String, String> cookieMap2 = cookieMap.get(host);
								if (cookieMap2 == null) {
									cookieMap2 = new HashMap<String, String>();
									cookieMap.put(host, cookieMap2);
								}
								cookieMap2.put(name, value);
								cookieManager.setCookie(urlStr.substring(0, urlStr.indexOf("/", 8)), name+"="+value);
							}
						}
					}
				} catch (Exception e) {
					//nothing to do
				}
			}
			// Flushes the CookieManager's cookies to storage so the WebView sees them.
			CookieSyncManager.getInstance().sync();
		} catch (Exception e) {
			//nothing to do
		}
	}
	
	/**
	 * Returns false only when the URL cannot be parsed.
	 */
	public static boolean cleanCookie(String url){
		boolean result = false;
		URL u = null;
		try {
			u = new URL(url);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		if (u == null) {
			return result;
		}
		try {
			File cookieFile = new File(cookieDir, u.getHost());
			cookieFile.delete();
			// This resets the jar for every host, not just this one; other hosts reload from their
			// files on the next sendCookie.
			cookieMap = new HashMap<String, Map<String,String>>();
			result = true;
		} catch (Exception e) {
			//nothing to do
		}
		return result;
	}
}
