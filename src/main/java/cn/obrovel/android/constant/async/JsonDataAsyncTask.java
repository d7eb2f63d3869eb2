/*
 * Queues HTTP GET, POST and upload requests under a key the caller chooses and runs them as
 * AsyncTasks, with a cap on how many run at once. get and post store their data through request,
 * and upload also stores its file list. Each records the callback, URL, params and method code in
 * static maps under the key, appends the key to a FIFO list, then calls load(0). A finished
 * request hands its response text to the callback and calls load(1) to release its slot and start
 * the next key. Each getter removes the entry it reads, so a key's data is used once.
 */
package cn.obrovel.android.constant.async;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.entity.UploadBean;
import cn.obrovel.android.constant.utils.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonDataAsyncTask {
	private static Map<String, JsonDataAsyncTaskCallback> callbackMap = new HashMap<String, JsonDataAsyncTaskCallback>();

	private static Map<String, String> urlMap = new HashMap<String, String>();
	
	private static Map<String, List<UploadBean>> uploadBeansMap = new HashMap<String, List<UploadBean>>();

	private static Map<String, Map<String, String>> paramsMap = new HashMap<String, Map<String,String>>();
	
	/**
	 * Method code per key: 1 is GET, 2 is POST, 3 is upload; getMethod treats a missing entry as
	 * GET.
	 */
	private static Map<String, Integer> methodMap = new HashMap<String, Integer>();
	
	private static List<String> keyList = new ArrayList<String>();

	private static final int MAX_TASK_COUNT = 5;
	
	private static final int HTTP_GET = 1;
	private static final int HTTP_POST = 2;
	private static final int HTTP_UPLOAD = 3;

	/**
	 * Counts running requests; load checks it before the increment, so up to 6 can run at once.
	 */
	private static int taskCount = 0;

	private static JsonDataAsyncTask jsonDataAsyncTask = new JsonDataAsyncTask();

	public static JsonDataAsyncTask getInstance() {
		return jsonDataAsyncTask;
	}
	
	public void get(JsonDataAsyncTaskCallback jsonDataAsyncTaskCallback, String url, Map<String, String> params, String key) {
		request(jsonDataAsyncTaskCallback, url, params, HTTP_GET, key);
		load(0);
	}
	
	public void post(JsonDataAsyncTaskCallback jsonDataAsyncTaskCallback, String url, Map<String, String> params, String key) {
		request(jsonDataAsyncTaskCallback, url, params, HTTP_POST, key);
		load(0);
	}
	
	public void upload(JsonDataAsyncTaskCallback jsonDataAsyncTaskCallback, String url, List<UploadBean> uploadBeans, Map<String, String> params, String key) {
		synchronized (this) {
			callbackMap.put(key, jsonDataAsyncTaskCallback);
			urlMap.put(key, url);
			uploadBeansMap.put(key, uploadBeans);
			paramsMap.put(key, params);
			methodMap.put(key, HTTP_UPLOAD);
			keyList.add(key);
		}
		load(0);
	}
	
	/**
	 * Only stores the request under the lock; the public caller then calls load, so request by
	 * itself never starts anything.
	 */
	private void request(JsonDataAsyncTaskCallback jsonDataAsyncTaskCallback, String url, Map<String, String> params, int method, String key) {
		synchronized (this) {
			callbackMap.put(key, jsonDataAsyncTaskCallback);
			urlMap.put(key, url);
			paramsMap.put(key, params);
			methodMap.put(key, method);
			keyList.add(key);
		}
	}

	/**
	 * Leaves the method and upload-list entries in place; a queued request later finds no URL,
	 * skips the HTTP call and, having no callback, notifies nobody.
	 */
	public void cancel(String key) {
		synchronized (this) {
			try {
				callbackMap.remove(key);
			} catch (Exception e) {
				;
			}

			try {
				urlMap.remove(key);
			} catch (Exception e) {
				;
			}

			try {
				paramsMap.remove(key);
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * d is 1 when a request finishes and 0 otherwise; at most one queued key starts per call.
	 */
	private void load(int d) {
		synchronized (this) {
			taskCount -= d;
			if (keyList != null && keyList.size() > 0
					&& taskCount <= MAX_TASK_COUNT) {
				taskCount += 1;
				String key = keyList.remove(0);
				new JsonDataAsyncRequest(key).execute();
			}
		}
	}

	private String getUrl(String key) {
		synchronized (this) {
			String url = urlMap.get(key);
			if (url != null) {
				urlMap.remove(key);
			}
			return url;
		}
	}
	
	private JsonDataAsyncTaskCallback getCallback(String key) {
		synchronized (this) {
			JsonDataAsyncTaskCallback jsonDataAsyncTaskCallback = callbackMap.get(key);
			if (jsonDataAsyncTaskCallback != null) {
				callbackMap.remove(key);
			}
			return jsonDataAsyncTaskCallback;
		}
	}
	
	private List<UploadBean> getUploadBeans(String key) {
		synchronized (this) {
			List<UploadBean> uploadBeans = uploadBeansMap.get(key);
			if (uploadBeans != null) {
				uploadBeansMap.remove(key);
			}
			return uploadBeans;
		}
	}
	
	private Map<String, String> getParams(String key) {
		synchronized (this) {
			Map<String, String> params = paramsMap.get(key);
			if (params != null) {
				paramsMap.remove(key);
			}
			return params;
		}
	}
	
	/**
	 * A missing entry yields HTTP_GET rather than null, so unboxing to int never sees null.
	 */
	private int getMethod(String key) {
		synchronized (this) {
			Integer method = methodMap.get(key);
			if (method != null) {
				methodMap.remove(key);
			} else {
				method = HTTP_GET;
			}
			return method;
		}
	}

	private class JsonDataAsyncRequest extends AsyncTask<Void, Void, Drawable> {
		private String key;
		private String content;

		public JsonDataAsyncRequest(String key) {
			this.key = key;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			String url = getUrl(key);
			// With no URL, because the key was cancelled or already consumed, no request is sent
			// and content stays null.
			if (url != null) {
				Map<String, String> httpParams = getParams(key);
				int method = getMethod(key);
				// Upload sends the stored file list; GET is checked next, and every other code,
				// such as HTTP_POST, falls through to post.
				if (method == HTTP_UPLOAD) {
					List<UploadBean> uploadBeans = getUploadBeans(key);
					content = HttpUtil.upload(url, uploadBeans, httpParams, null);
				} else if (method == HTTP_GET) {
					content = HttpUtil.get(url, httpParams, null);
				} else {
					content = HttpUtil.post(url, httpParams, null);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);

			// Runs on the UI thread with content possibly null; load(1) runs even when the
			// callback was cancelled, freeing the slot.
			JsonDataAsyncTaskCallback jsonDataAsyncTaskCallback = getCallback(key);
			if (jsonDataAsyncTaskCallback != null) {
				jsonDataAsyncTaskCallback.jsonDataAsyncTaskFinish(content, key);
			}
			load(1);
		}
	}
}
