/*
 * Queues image downloads by tag and runs them as AsyncTasks, counting how many are running. Each
 * execute call stores the callback, URL and either a width limit or a target ImageView under its
 * tag in static maps, appends the tag to keyList and calls load(0), which starts at most one task
 * per call. Each task takes its tag's entries, loads the bitmap in the background, hands it to the
 * callback on the UI thread, then calls load(1) to lower the count and start the next queued tag.
 * cancel drops a tag's entries so its task skips the download and the callback.
 */
package cn.obrovel.android.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import cn.obrovel.android.constant.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyImageAsyncTask {
	
	/**
	 * Checked in load against taskCount before another task is started.
	 */
	private static final int MAX_TASK_COUNT = 8 ;
	private static Map<String, MyImageAsyncTaskCallback> callbackMap = new HashMap<String, MyImageAsyncTaskCallback>();
	private static Map<String, String> urlMap = new HashMap<String, String>();
	private static Map<String, Integer> limitMap = new HashMap<String, Integer>();
	private static List<String> keyList = new ArrayList<String>();
	private static Map<String,ImageView> viewList = new HashMap<String,ImageView>();
	/**
	 * Raised by one for each task started and lowered by the count passed to load.
	 */
	private static int taskCount = 0 ;
	
	private static MyImageAsyncTask imageAsyncTask= new MyImageAsyncTask(); 
	public static MyImageAsyncTask getInstance(){
		return imageAsyncTask ;
	}
	
	public void execute(MyImageAsyncTaskCallback imageAsyncTaskFinish , String url , int limitWidth ,String tag ){
		synchronized (this) {
			// Reusing a tag overwrites its map entries but queues it again; the first task
			// consumes the entries, so the second finds no URL or callback and does nothing.
			callbackMap.put(tag, imageAsyncTaskFinish);
			urlMap.put(tag, url);
			limitMap.put(tag, limitWidth);
			keyList.add(tag);
		}
		load(0);
	}
	
	public void execute(MyImageAsyncTaskCallback imageAsyncTaskFinish , String url , ImageView imageView ,String tag ){
		synchronized (this) {
			callbackMap.put(tag, imageAsyncTaskFinish);
			urlMap.put(tag, url);
			viewList.put(tag, imageView);
			keyList.add(tag);
		}
		load(0);
	}

	/**
	 * The tag stays in keyList and its width limit stays in limitMap; when dequeued its task finds
	 * no URL and no callback, so it only advances the queue.
	 */
	public void cancel(String tag){
		synchronized (this) {
			try {
				callbackMap.remove(tag);
			} catch (Exception e) {
			}
			try {
				callbackMap.remove(tag);
				urlMap.remove(tag);
				viewList.remove(tag);
			} catch (Exception e) {
			}
		}
	}

	private void load(int taskFinish){
		synchronized (this) {
			// taskFinish is 0 from execute and 1 from a finished task, so the count falls before
			// the next tag is considered.
			taskCount = taskCount - taskFinish ;
			if(keyList != null && keyList.size() > 0 && taskCount <= MAX_TASK_COUNT){
					taskCount ++ ;
					String key = keyList.remove(0);
					new ImageAsyncRequest(key).execute();
			}
		}
	}
	
	/**
	 * Reading removes the entry, so each tag's URL is handed out once; getLimit and getCallback
	 * follow the same rule.
	 */
	private String getUrl(String tag){
		synchronized (this) {
			String back = urlMap.get(tag);
			if(back != null){
				urlMap.remove(tag);
			}
			return back ;
		}
	}
	
	private Integer getLimit(String tag){
		synchronized (this) {
			Integer back = limitMap.get(tag);
			if(back != null){
				limitMap.remove(tag);
			}
			return back ;
		}
	}
	
	private MyImageAsyncTaskCallback getCallback(String tag){
		synchronized (this) {
			MyImageAsyncTaskCallback back = callbackMap.get(tag);
			if(back != null ){
				callbackMap.remove(tag);
			}
			return back ;
		}
	}
	
	private class ImageAsyncRequest extends AsyncTask<Void, Void, Drawable>{
		
		private String key ;
		String url ;
		private Bitmap bitmap;
		private ImageView view;
		
		public ImageAsyncRequest(String key){
			this.key = key ;
		}
		
		@Override
		protected Drawable doInBackground(Void... params) {
			// Runs on a background thread, so map access goes through the synchronized getters and
			// the lock on the outer instance.
			url = getUrl(key);
			Integer limit = getLimit(key);
			synchronized (MyImageAsyncTask.this) {
				view = viewList.get(key);
				viewList.remove(key);
			}
			// The ImageView overload stores no limit, so -1 selects a full-size load.
			if(limit == null){
				limit = -1 ;
			}
			if(url != null ){
				if(limit == -1){
					bitmap = BitmapUtil.getBitMap(url);
				}else{
					bitmap = BitmapUtil.getBitMapLimitWidth(url, limit);
				}
			}
			// The result travels in the bitmap field, not the return value, to onPostExecute.
			return null;
		}
		
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
			MyImageAsyncTaskCallback callback = getCallback(key);
			if(callback != null ){
				callback.imageAsyncTaskFinish(url,bitmap, view);
			}
			// Runs even when the callback was cancelled, so the count always drops and the queue
			// keeps moving.
			load(1);
		}
		
	}
}
