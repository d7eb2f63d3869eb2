/*
 * Shows a paged, pull-to-refresh list of outfit posts grouped into pairs by their time value, with
 * an optional "today" row on top, and opens a post in a sliding detail panel. init clears the maps
 * and resets the page, then loadData raises the page and either fetches JSON or, without a
 * network, reads cached strings. dataHandler fills cdbyMap from "list" and, on page 1, the today
 * map from "today" through dataHandler3. In both maps posts are keyed by getTime, and only keys
 * holding two or more posts become rows, newest key first. isDetail tracks the open panel, so the
 * back key slides back instead of leaving.
 */
package cn.obrovel.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.entity.PullHeadViewId;
import cn.obrovel.android.constant.utils.ViewHideShow;
import cn.obrovel.android.constant.view.ListDataRefreshView2;
import cn.obrovel.android.entity.Post;
import cn.obrovel.android.entity.PostDet;
import cn.obrovel.android.listener.OnBackListener;
import cn.obrovel.android.listener.OnListClickListener;
import cn.obrovel.android.listener.OnSlideListener;
import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.view.ListForetypeHistory;
import cn.obrovel.android.view.ListForetypeToday;
import cn.obrovel.android.view.LoadingMore;
import cn.obrovel.android.view.PostDetail01;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 今日穿搭榜样
 */
public class Jrcdby extends BaseActivity {

	private LinearLayout listDetailLayout, listListLayout;

	private ListDataRefreshView2 list;
	private BaseAdapter baseAdapter;
	/**
	 * 加载更多
	 */
	private LoadingMore loadingMore;

	/**
	 * A page shorter than this ends paging.
	 */
	private final int pageSize = 20;
	private int currentPage = 0;
	/**
	 * True from the start of loadData until the response or cache is handled; loadingMoreControl
	 * reads it.
	 */
	private boolean cdbyIsLoading = false;
	/**
	 * Cleared when a page comes back short or when data came from the cache.
	 */
	private boolean cdbyHasData = true;
	/**
	 * One key per activity instance, passed with every request and handed back to the callback.
	 */
	private String cdbyKey = UUID.randomUUID().toString();

	// 穿搭榜样
	private List<String> cdbyMapKey = new ArrayList<String>();
	/**
	 * Keys of todaycdbyMap that hold at least two posts, newest first; only index 0 is used, for
	 * the today row.
	 */
	private List<String> todaycdbyMapKey = new ArrayList<String>();
	private TreeMap<String, List<Post>> todaycdbyMap = new TreeMap<String, List<Post>>();
	/**
	 * Time value mapped to the posts sharing it; TreeMap keeps the keys in ascending order before
	 * they are reversed.
	 */
	private TreeMap<String, List<Post>> cdbyMap = new TreeMap<String, List<Post>>();
	/**
	 * True while the detail panel is shown; read by onKeyDown.
	 */
	private boolean isDetail = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jrcdby);

		listDetailLayout = (LinearLayout) findViewById(R.id.list_detail_layout);
		listListLayout = (LinearLayout) findViewById(R.id.list_list_layout);

		findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets stack-from-bottom on and then off, leaving it off each time the logo is
				// tapped.
				if (!list.isStackFromBottom()) {
					list.setStackFromBottom(true);
				}
				list.setStackFromBottom(false);
			}
		});

		list = (ListDataRefreshView2) findViewById(R.id.list_list);
		list.initRefresh(this, new PullHeadViewId(R.drawable.pull_image, R.layout.pull_layout, R.id.pull_image, R.id.pull_pb, R.id.pull_text,
				R.id.pull_update_text));
		list.notHide();
		list.showCache();
		list.setMoreText("");
		list.setCacheColorHint(Color.argb(0, 0, 0, 0));
		list.setOnRefreshListener(new ListDataRefreshView2.OnRefreshListener() {
			@Override
			public void onRefresh() {
				init();
				// The refresh indicator is dismissed after a fixed 500 ms, whether or not the load
				// has finished.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						list.onRefreshComplete();
					}
				}, 500);
			}
		});

		findViewById(R.id.list_style).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		baseAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// For example, a today pair plus three history keys gives 4 rows; the footer is
				// not counted here because it is a footer view.
				return todayCount() + cdbyMapKey.size();
			}

			/** 1 while today has a pair of styles "0" and "1" for row 0, else 0. */
			private int todayCount() {
				List<Post> pl = todaycdbyMapKey.isEmpty() ? null : todaycdbyMap.get(todaycdbyMapKey.get(0));
				// Row 0 needs the first today key's first two posts to carry styles "0" and "1" in
				// either order.
				return pl != null && (("0".equals(pl.get(0).getStyle()) && "1".equals(pl.get(1).getStyle()))||("1".equals(pl.get(0).getStyle()) && "0".equals(pl.get(1).getStyle()))) ? 1 : 0;
			}

			@Override
			public Object getItem(int position) {
				List<Object> postList = new ArrayList<Object>();
				postList.add(cdbyMap.get(cdbyMapKey.get(position)));
				return postList;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				// Row 0 comes from todaycdbyMap when today has its pair, and the rows after it from
				// cdbyMap.
				if (position == 0 && todayCount() == 1) {
					List<Post> pl = todaycdbyMap.get(todaycdbyMapKey.get(position));
					// The today row is built only when the first two posts have styles "0" and "1"
					// in either order, as todayCount checks.
					if (position == 0  && (("0".equals(pl.get(0).getStyle()) && "1".equals(pl.get(1).getStyle()))||("1".equals(pl.get(0).getStyle()) && "0".equals(pl.get(1).getStyle())))) {
						view = new ListForetypeToday(Jrcdby.this);
						if (pl != null) {
							if (pl.size() >= 1) {
								((ListForetypeToday) view).setContent1(pl.get(0));
								Log.e("--image1-",pl.get(0).getImg());
							}
							if (pl.size() >= 2){
								((ListForetypeToday) view).setContent2(pl.get(1));
								Log.e("--image2-",pl.get(1).getImg());
							}
						}
						((ListForetypeToday) view).setOnListClickListener(new ListClickListener());
					}

				} else {
					// Subtracting todayCount shifts history rows down by one when the today row is
					// present, so position 1 maps to cdbyMapKey index 0.
					List<Post> pl = cdbyMap.get(cdbyMapKey.get(position - todayCount()));
					view = new ListForetypeHistory(Jrcdby.this);
					if (pl != null) {
						if (pl.size() >= 1) {
							((ListForetypeHistory) view).setContent1(pl.get(0));
						}
						if (pl.size() >= 2)
							((ListForetypeHistory) view).setContent2(pl.get(1));
					}
					((ListForetypeHistory) view).setOnListClickListener(new ListClickListener());
				}

				return view;
			}
		};

		loadingMore = new LoadingMore(this);
		loadingMore.setBackgroundColor(Color.WHITE);
		loadingMore.setTextColor(0xFF333333);
		loadingMore.setText("点击加载更多");
		// Tapping the footer loads the next page.
		loadingMore.setOnMoreClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		// Added before setAdapter, which older ListView versions require for footers.
		list.addFooterView(loadingMore);

		list.setAdapter(baseAdapter);

		init();
	}

	/**
	 * A refresh rebuilds the today and history maps and restarts from page 1.
	 */
	private void init() {
		cdbyMapKey = new ArrayList<String>();
		cdbyMap = new TreeMap<String, List<Post>>();
		todaycdbyMapKey = new ArrayList<String>();
		todaycdbyMap = new TreeMap<String, List<Post>>();
		currentPage = 0;
		loadData();
	}

	public void loadData() {
		String key = cdbyKey;
		// Raised before the URL is built, so the first call after init asks for page 1.
		currentPage++;

		String url = "http://www.app-portal.example/mobile/example.php?page=" + currentPage + "&pagesize=" + pageSize;

		cdbyIsLoading = true;

		boolean hasNet = false;
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// 获取当前网络信息
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// A network counts only when there is active network info and it reports itself
			// available.
			if (info != null && info.isAvailable()) {
				hasNet = true;
			}
		}
		// Without a network the cached today and history data are used, passing the task key as
		// the response's key.
		if (!hasNet) {
			cdbyIsLoading = false;
			// The cached today string is parsed as a bare array, and the history string goes
			// through dataHandler with isNet false, which hides the footer. Both run while
			// currentPage still holds the raised value, so after init dataHandler also reads
			// "today" from the cache.
			dataHandler1(CacheNew.getCdbyToday(), key, false);
			dataHandler(CacheNew.getCdby(), key, false);
			// No request was made, so the next load asks for this page again.
			currentPage--;
		} else {
			JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {
				@Override
				public void jsonDataAsyncTaskFinish(String result, String taskKey) {
					cdbyIsLoading = false;
					// Network results always go through dataHandler with isNet true; the taskKey
					// argument is not checked against cdbyKey.
					dataHandler(result, taskKey, true);
				}
			}, url, null, key);
		}
	}
	/**
	 * Groups the today posts by getTime into todaycdbyMap and then rebuilds todaycdbyMapKey from
	 * every key with two or more posts, in reverse key order. For example, times "b" with 2 posts,
	 * "c" with 2 and "a" with 1 give ["c", "b"]. The key list is rebuilt after each post, so it
	 * ends up matching the full array, and any exception leaves the maps partly filled.
	 */
	private void dataHandler3(JSONArray mjsonArray, String taskKey, boolean isNet) {
		try {
			if (mjsonArray != null) {
				for (int i = 0; i < mjsonArray.length(); i++) {
					JSONObject object = mjsonArray.optJSONObject(i);
					Post p = new Post(object);
					List<Post> pl = todaycdbyMap.get(p.getTime());
					if (pl == null) {
						pl = new ArrayList<Post>();
						todaycdbyMap.put(p.getTime(), pl);
					}
					pl.add(p);
					List<String> cmk = new ArrayList<String>();
					for (String key : todaycdbyMap.keySet()) {
						if (todaycdbyMap.get(key) != null && todaycdbyMap.get(key).size() >= 2) {
							cmk.add(key);
						}
					}
					List<String> cmk1 = new ArrayList<String>();
					// Reverses the ascending TreeMap order so the newest key comes first.
					for (int j = cmk.size() - 1; j >= 0; j--) {
						cmk1.add(cmk.get(j));
					}
					todaycdbyMapKey = cmk1;
				}
			}
		} catch (Exception ex) {
		}
	}
	/**
	 * Parses the cached today posts as a bare JSON array into the today maps, grouping by time like
	 * dataHandler3; any parse error leaves the maps as they were.
	 */
	private void dataHandler1(String result, String taskKey, boolean isNet) {
		try {
			JSONArray mjsonArray = new JSONArray(result);

			if (mjsonArray != null) {
				for (int i = 0; i < mjsonArray.length(); i++) {
					JSONObject object = mjsonArray.optJSONObject(i);
					Post p = new Post(object);
					List<Post> pl = todaycdbyMap.get(p.getTime());
					if (pl == null) {
						pl = new ArrayList<Post>();
						todaycdbyMap.put(p.getTime(), pl);
					}
					pl.add(p);
					List<String> cmk = new ArrayList<String>();
					for (String key : todaycdbyMap.keySet()) {
						if (todaycdbyMap.get(key) != null && todaycdbyMap.get(key).size() >= 2) {
							cmk.add(key);
						}
					}
					List<String> cmk1 = new ArrayList<String>();
					for (int j = cmk.size() - 1; j >= 0; j--) {
						cmk1.add(cmk.get(j));
					}
					todaycdbyMapKey = cmk1;
				}
			}
		} catch (Exception ex) {
		}
	}

	private void dataHandler(String result, String taskKey, boolean isNet) {
		try {
			Log.e("--dataHandler-今日穿搭榜样--content----",result+"---rrrrr---");
			JSONObject jobject = new JSONObject(result);
			// "today" is read only on the first page; getJSONArray throws if the key is missing,
			// and the catch below then skips the whole response, list included.
			if (currentPage == 1) {
				Log.e("----caocaocoaoc----","---rrrrr---");
				JSONArray today = jobject.getJSONArray("today");
				Log.e("----today----",today +"---rrrrr---");
				if (today != null) {
					dataHandler3(today, taskKey, false);
				}
			}
			JSONArray mjsonArray = jobject.getJSONArray("list");
			Log.e("--list-size----", mjsonArray.length()+"--");
			if (mjsonArray != null) {
				// For example, 20 items keep the "more" footer, while 13 items end paging.
				if (mjsonArray.length() < pageSize) {
					cdbyHasData = false;
				} else {
					cdbyHasData = true;
				}
				for (int i = 0; i < mjsonArray.length(); i++) {
					JSONObject object = mjsonArray.optJSONObject(i);
					Post p = new Post(object);
					List<Post> pl = cdbyMap.get(p.getTime());
					if (pl == null) {
						pl = new ArrayList<Post>();
						cdbyMap.put(p.getTime(), pl);
					}
					pl.add(p);
					List<String> cmk = new ArrayList<String>();
					for (String key : cdbyMap.keySet()) {
						if (cdbyMap.get(key) != null && cdbyMap.get(key).size() >= 2) {
							cmk.add(key);
						}
					}
					List<String> cmk1 = new ArrayList<String>();
					for (int j = cmk.size() - 1; j >= 0; j--) {
						cmk1.add(cmk.get(j));
					}
					// Rows are read only through this key list, so a time with a single post never
					// shows.
					cdbyMapKey = cmk1;
				}
			}
			// Cached data never offers another page.
			if (!isNet) {
				cdbyHasData = false;
			}
			// The footer is set before the notify call, so its state matches the rows just built.
			loadingMoreControl();

			baseAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			Log.e("------------Jrcdby---Exception------", ex.toString() + "");
			ex.printStackTrace();
		}
	}

	/**
	 * Shows a spinner while a load is running, the "more" prompt when another page is expected,
	 * and hides the footer once paging has ended.
	 */
	private void loadingMoreControl() {
		if (cdbyHasData) {
			if (cdbyIsLoading) {
				loadingMore.showLoading();
			} else {
				loadingMore.showMore();
			}
		} else {
			loadingMore.setVisibility(View.GONE);
		}
	}

	/**
	 * 列表点击监听
	 */
	private class ListClickListener implements OnListClickListener {
		@Override
		public void onClick(PostDet pd) {
			// Cleared first so the panel holds only one PostDetail01 at a time.
			listDetailLayout.removeAllViews();
			PostDetail01 pd1 = new PostDetail01(Jrcdby.this);
			pd1.setOnBackListener(new OnBackListener() {
				@Override
				public void onBack() {
					ViewHideShow.slidePrevious(Jrcdby.this, listListLayout, listDetailLayout, 200);
					isDetail = false;
				}
			});
			pd1.setOnSlideListener(new OnSlideListener() {
				@Override
				public void onLeft() {
					// A left slide only clears the flag and does not run the slide-back animation.
					isDetail = false;
				}

				@Override
				public void onRight() {

				}
			});
			pd1.setContent(pd);
			listDetailLayout.addView(pd1);
			isDetail = true;
			// Slides the detail panel in over the list in 200 ms; onBack and the back key reverse
			// this.
			ViewHideShow.slideNext(Jrcdby.this, listDetailLayout, listListLayout, 200);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the panel is open, back slides the list back in and skips the default handling, so
		// the activity stays open.
		if (isDetail && keyCode == KeyEvent.KEYCODE_BACK) {
			ViewHideShow.slidePrevious(Jrcdby.this, listListLayout, listDetailLayout, 200);
			isDetail = false;
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
}
