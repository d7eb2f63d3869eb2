/*
 * Queues bitmap downloads under a key the caller chooses and runs them as AsyncTasks, with a cap
 * on how many run at once. execute stores the callback, the URL and an optional width in static
 * maps under the key, appends the key to a FIFO list and calls load(0). Each finished request
 * calls load(1) to free its slot and start the next key. The getters remove each entry as they
 * read it, so a key's data is used once. cancel empties only the callback and URL entries.
 */
package cn.obrovel.android.constant.async;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.constant.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageAsyncTask {
	private static Map<String, ImageAsyncTaskCallback> callbackMap = new HashMap<String, ImageAsyncTaskCallback>();
	
	private static Map<String, String> urlMap = new HashMap<String, String>();
	
	private static Map<String, Integer> limitMap = new HashMap<String, Integer>();
	
	private static List<String> keyList = new ArrayList<String>();
	
	private static final int MAX_TASK_COUNT = 8;
	
	/**
	 * Counts requests started and not yet finished; load checks it before incrementing, so a new
	 * request starts while it is at most 8, letting it reach 9.
	 */
	private static int taskCount = 0;
	
	private static ImageAsyncTask imageAsyncTask = new ImageAsyncTask();
	
	public static ImageAsyncTask getInstance() {
		return imageAsyncTask;
	}
	
	public void execute(ImageAsyncTaskCallback imageAsyncTaskCallback, String url, int width, String key) {
		synchronized (this) {
			callbackMap.put(key, imageAsyncTaskCallback);
			urlMap.put(key, url);
			limitMap.put(key, width);
			keyList.add(key);
		}
		load(0);
	}
	
	public void execute(ImageAsyncTaskCallback imageAsyncTaskCallback, String url, String key) {
		synchronized (this) {
			callbackMap.put(key, imageAsyncTaskCallback);
			urlMap.put(key, url);
			keyList.add(key);
		}
		load(0);
	}
	
	public void cancel(String key) {
		synchronized (this) {
			try {
				callbackMap.remove(key);
			} catch(Exception e) {;}
			
			try {
				urlMap.remove(key);
			} catch(Exception e) {;}
		}
	}
	
	/**
	 * d is 0 when queuing and 1 when a request finishes; at most one queued key starts per call.
	 */
	private void load(int d) {
		synchronized (this) {
			taskCount -= d;
			if (keyList != null && keyList.size() > 0 && taskCount <= MAX_TASK_COUNT) {
				taskCount += 1;
				String key = keyList.remove(0);
				new ImageAsyncRequest(key).execute();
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
	
	private Integer getLimit(String key) {
		synchronized (this) {
			Integer width = limitMap.get(key);
			if (width != null) {
				limitMap.remove(key); 
			}
			return width;
		}
	}
	
	private ImageAsyncTaskCallback getCallback(String key) {
		synchronized (this) {
			ImageAsyncTaskCallback imageAsyncTaskCallback = callbackMap.get(key);
			if (imageAsyncTaskCallback != null) {
				callbackMap.remove(key);
			}
			return imageAsyncTaskCallback;
		}
	}
	
	private class ImageAsyncRequest extends AsyncTask<Void, Void, Drawable> {
		
		private String key;
		private Bitmap bitmap;
		
		public ImageAsyncRequest(String key) {
			this.key = key;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			String url = getUrl(key);
			Integer width = getLimit(key);
			// No width entry means -1, which fetches the full-size bitmap; this happens after the
			// three-argument execute or once the entry is consumed.
			if (width == null) {
				width = -1;
			}
			// A cancelled key has no URL, so nothing is fetched and bitmap stays null.
			if (url != null) {
				if (width == -1) {
					bitmap = BitmapUtil.getBitMap(url);
				} else {
					bitmap = BitmapUtil.getBitMapLimitWidth(url, width);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread; a cancelled key has no callback, yet load(1) still runs so
			// the slot is released.
			ImageAsyncTaskCallback imageAsyncTaskCallback = getCallback(key);
			if (imageAsyncTaskCallback != null) {
				imageAsyncTaskCallback.imageAsyncTaskFinish(key, bitmap);
			}
			load(1);
		}
	}
}
