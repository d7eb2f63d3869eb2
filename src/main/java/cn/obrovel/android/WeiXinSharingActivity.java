/*
 * Shows a pull-to-refresh list of posts fetched page by page as JSON, two posts per row, with a
 * today card as header and a load-more footer. init resets paging and the request key, then starts
 * loadData and loadToday. loadData asks for the next page or, offline, falls back to the cached
 * first page; dataHandler appends the results to the list the adapter reads and updates the
 * footer. Tapping a post fills a second panel with its detail and slides it in, and the back key
 * or the detail's back listener slides the list back. The ask button opens ReleaseAsk and, on
 * return, AskList.
 */
package cn.obrovel.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.entity.PullHeadViewId;
import cn.obrovel.android.constant.utils.UnitUtil;
import cn.obrovel.android.constant.utils.ViewHideShow;
import cn.obrovel.android.constant.view.ListDataRefreshView2;
import cn.obrovel.android.entity.Ask;
import cn.obrovel.android.entity.Post;
import cn.obrovel.android.entity.PostDet;
import cn.obrovel.android.listener.OnBackListener;
import cn.obrovel.android.listener.OnListClickListener;
import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.view.ListForetypeToday2;
import cn.obrovel.android.view.ListPostSmall;
import cn.obrovel.android.view.LoadingMore;
import cn.obrovel.android.view.PostDetail01;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeiXinSharingActivity extends BaseActivity {
	/**
	 * Raw screen coordinates of the touch that began a gesture, taken on ACTION_DOWN only while
	 * isDown is false.
	 */
	private float downX;
	private float downY;
	private boolean isDown = false;
	/**
	 * Y of the latest ACTION_DOWN in the list's own coordinates, unlike downX and downY.
	 */
	private int move_startY;

	/**
	 * The two panels that ViewHideShow slides between: the list panel, and the detail panel that
	 * ListClickListener fills.
	 */
	private LinearLayout listDetailLayout, listListLayout;
	private ListDataRefreshView2 list;
	private BaseAdapter baseAdapter;

	private LoadingMore loadingMore;
	/** Today's outfit card, the list's header: today's pair, and the way to Jrcdby. */
	private ListForetypeToday2 todayCard;

	private final int pageSize = 10;
	/**
	 * Last page requested; loadData raises it before building the URL, so the first request after
	 * init asks for page 1, and offline it lowers it again.
	 */
	private int jrdpPage = 0;
	private boolean jrdpIsLoading = false;
	/**
	 * Turns false once a page comes back short or without a list, or the data came from the cache;
	 * loadingMoreControl then hides the footer.
	 */
	private boolean jrdpHasData = true;
	/**
	 * One key per load of the list from page 1 (init makes a new one); dataHandler accepts a
	 * response only when the returned key equals this key.
	 */
	private String jrdpKey = UUID.randomUUID().toString();
	/**
	 * After init this is the same list object as ideaList, so posts that dataHandler appends reach
	 * the adapter on the next notifyDataSetChanged.
	 */
	private List<Post> currentList = new ArrayList<Post>();

	private List<Post> ideaList = new ArrayList<Post>();
	/**
	 * Asks returned from ReleaseAsk, newest first.
	 */
	private List<Ask> cdslList = new ArrayList<Ask>();

	/**
	 * True while the detail panel is showing; onKeyDown uses it to turn the back key into a slide
	 * back to the list.
	 */
	private boolean isDetail = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weixinsharing);
		ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View V) {
				finish();
			}
		});
		// The ask button: the ask sent there comes back in onActivityResult under request code 1.
		findViewById(R.id.list_style).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(WeiXinSharingActivity.this, ReleaseAsk.class), 1);
			}
		});

		listDetailLayout = (LinearLayout) findViewById(R.id.list_detail_layout);
		listListLayout = (LinearLayout) findViewById(R.id.list_list_layout);

		list = (ListDataRefreshView2) findViewById(R.id.list_list);

		list.initRefresh(WeiXinSharingActivity.this, new PullHeadViewId(
				R.drawable.pull_image, R.layout.pull_layout, R.id.pull_image,
				R.id.pull_pb, R.id.pull_text, R.id.pull_update_text));
		list.notHide();
		list.showCache();

		// 更多
		list.setMoreText("");

		// 背景
		list.setCacheColorHint(Color.argb(0, 0, 0, 0));
		// 下拉刷新
		list.setOnRefreshListener(new ListDataRefreshView2.OnRefreshListener() {
			public void onRefresh() {
				// 请求业务数据，刷新信息
				init();
				// 刷新完成后操作list
				list.onRefreshComplete();
			}
		});

		baseAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// Two posts per row, rounding up: 5 posts give two full rows plus a row holding
				// one post, so 3.
				return currentList.size() % 2 == 0 ? currentList.size() / 2
						: currentList.size() / 2 + 1;
			}

			@Override
			public Object getItem(int position) {
				// The row's posts as a list of one or two; with 5 posts, row 2 holds only post 4.
				List<Object> postList = new ArrayList<Object>();
				if (position * 2 < currentList.size()) {
					postList.add(currentList.get(position * 2));
				}

				if (position * 2 + 1 < currentList.size()) {
					postList.add(currentList.get(position * 2 + 1));
				}
				return postList;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				try {
					// A new row view is built on every call rather than reusing convertView; an
					// OutOfMemoryError is caught and recycleMemory asks the VM for a collection.
					convertView = new ListPostSmall(WeiXinSharingActivity.this);

					if (position * 2 < currentList.size()) {
						((ListPostSmall) convertView).setContent1(currentList
								.get(position * 2));
					}

					if (position * 2 + 1 < currentList.size()) {
						((ListPostSmall) convertView).setContent2(currentList
								.get(position * 2 + 1));
					}

					((ListPostSmall) convertView)
							.setOnListClickListener(new ListClickListener());

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					Log.d("memory", "out");
					recycleMemory();
				}

				return convertView;
			}
		};

		// Footer below the rows; a tap on it asks for the next page.
		loadingMore = new LoadingMore(this);
		loadingMore.setTextColor(0xff333333);
		loadingMore.setText("点击加载更多");
		loadingMore.setOnMoreClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadData();
			}
		});

		todayCard = new ListForetypeToday2(this);
		// Header and footer go in before setAdapter, which older Android versions require.
		list.addHeaderView(todayCard);
		list.addFooterView(loadingMore);

		list.setAdapter(baseAdapter);
		// Every event is passed on to the list's own onTouchEvent and its result returned, so
		// pull-to-refresh and scrolling keep working; the listener itself only records
		// coordinates.
		list.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					move_startY = (int) event.getY();
					if (!isDown) {
						isDown = true;
						downX = event.getRawX();
						downY = event.getRawY();
					}
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					int moveY = (int) event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					isDown = false;
					if (downX - event.getRawX() < UnitUtil.dpToPx(
							WeiXinSharingActivity.this, -30)) {
						// 是否垂直方向
						if (downY - event.getRawY() > UnitUtil.dpToPx(
								WeiXinSharingActivity.this, -50)) {
							int moveY = (int) event.getRawY();
							int addHeight = UnitUtil.dpToPx(
									WeiXinSharingActivity.this, 50);

						}
					}
				} else {
					isDown = false;
					if (downX - event.getRawX() < UnitUtil.dpToPx(
							WeiXinSharingActivity.this, -30)) {
						// 是否垂直方向
						if (downY - event.getRawY() > UnitUtil.dpToPx(
								WeiXinSharingActivity.this, -50)) {
							int moveY = (int) event.getRawY();
							int addHeight = UnitUtil.dpToPx(
									WeiXinSharingActivity.this, 50);

						}
					}
				}
				return list.onTouchEvent(event);
			}
		});

		// First load, the same reset that pull-to-refresh runs.
		init();
	}

	/**
	 * Clears the detail panel so it holds a single PostDetail01, fills it with the tapped post,
	 * sets isDetail and slides it over the list; its back listener runs the reverse slide with the
	 * same 200 that onKeyDown uses.
	 */
	private class ListClickListener implements OnListClickListener {
		public void onClick(PostDet content) {
			WeiXinSharingActivity.this.listDetailLayout.removeAllViews();

			PostDetail01 pd1 = new PostDetail01(WeiXinSharingActivity.this);
			pd1.setOnBackListener(new OnBackListener() {
				public void onBack() {
					ViewHideShow.slidePrevious(WeiXinSharingActivity.this,
							listListLayout, listDetailLayout, 200);
					isDetail = false;
				}
			});
			pd1.setContent(content);
			WeiXinSharingActivity.this.listDetailLayout.addView(pd1);

			isDetail = true;

			ViewHideShow.slideNext(WeiXinSharingActivity.this,
					listDetailLayout, listListLayout, 200);
		}
	}

	private void recycleMemory() {
		System.gc();
	}

	protected void onDestroy() {
		Log.e("Cdlg--", "onDestroy");
		// The today card is released before the activity's own teardown in super.onDestroy.
		todayCard.release();
		System.gc();
		super.onDestroy();
	}

	private void init() {
		// 初始化业务数据列表
		currentList = new ArrayList<Post>();

		ideaList = new ArrayList<Post>();
		currentList = ideaList;
		// A page of the list before this refresh is not added to the new list, and the new list
		// may have more pages again.
		jrdpKey = UUID.randomUUID().toString();
		jrdpHasData = true;
		jrdpPage = 0;
		// loadData and loadToday only start requests, so loadingMoreControl below shows the
		// loading state while a request is pending, or hides the footer when the offline cache was
		// used.
		loadData();
		loadToday();

		// 滚动到顶，消息更新显示在列表开头
		if (!list.isStackFromBottom()) {
			list.setStackFromBottom(true);
		}
		list.setStackFromBottom(false);
		loadingMoreControl();
	}

	/** Today's pair from example.php page 1, the first two posts of its today, as Jrcdby's today row shows them. */
	private void loadToday() {
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {
			public void jsonDataAsyncTaskFinish(String json, String key) {
				try {
					// getJSONArray throws when there is no today array; that and any other parse
					// failure is only printed and leaves the card as it was.
					JSONArray today = new JSONObject(json).getJSONArray("today");
					todayCard.setContent1(new Post(today.optJSONObject(0)));
					todayCard.setContent2(new Post(today.optJSONObject(1)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "http://www.app-portal.example/mobile/example.php?page=1&pagesize=20", null, UUID.randomUUID().toString());
	}

	public void loadData() {
		// Read before the request so the callback carries the key of the load that started it; an
		// init in between makes that key stale.
		String myKey = jrdpKey;
		jrdpIsLoading = true;
		jrdpPage++;
		String url = "http://www.app-portal.example/mobile/inspirations.php?page="
				+ jrdpPage + "&pagesize=" + pageSize;
		// No ConnectivityManager, or no available active network, counts as offline.
		boolean hasNetwork = false;
		ConnectivityManager conn = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			NetworkInfo network = conn.getActiveNetworkInfo();
			if (network != null && network.isAvailable()) {
				hasNetwork = true;
			}
		}

		if (!hasNetwork) {
			Toast.makeText(this, "请设置网络.", Toast.LENGTH_LONG).show();
			// No callback will run here to clear this flag.
			jrdpIsLoading = true;
			// The cache holds the first page, so a later page adds nothing from it; no request was
			// made, so the next load asks for this page again.
			if (jrdpPage == 1) {
				dataHandler(CacheNew.getJrdp(), myKey, false);
			}
			jrdpPage--;
		} else {
			JsonDataAsyncTask.getInstance().get(
					new JsonDataAsyncTaskCallback() {
						public void jsonDataAsyncTaskFinish(String json,
								String key) {
							// The flag is cleared before dataHandler so that its
							// loadingMoreControl shows the more button instead of the loading
							// state.
							jrdpIsLoading = false;
							dataHandler(json, key, true);
						}
					}, url, null, myKey);
		}
	}

	private void dataHandler(String json, String key, boolean fromNet) {
		Log.e("微信分享--content--", json + "");
		try {
			// A response with a stale key adds nothing, but the footer and adapter are still
			// refreshed below.
			if (jrdpKey.equals(key)) {
				JSONArray listsArray = new JSONObject(json).optJSONArray("list");
				if (listsArray != null) {
					// 数据少于一页
					if (listsArray.length() < pageSize) {
						jrdpHasData = false;
					}
					for (int i = 0; i < listsArray.length(); i++) {
						ideaList.add(new Post(listsArray.optJSONObject(i)));
					}
				} else {
					// 没有获得数据
					jrdpHasData = false;
				}
				// Cached data never leads to more pages, since loadData reads the cache only for
				// page 1.
				if (!fromNet) {
					jrdpHasData = false;
				}
				currentList = ideaList;
			}

			loadingMoreControl();
			baseAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadingMoreControl() {
		// More pages with a request pending shows the loading state, more pages with none pending
		// shows the more button, and no more pages hides the footer.
		if (jrdpHasData) {
			if (jrdpIsLoading) {
				loadingMore.showLoading();
			} else {
				loadingMore.showMore();
			}
		} else {
			loadingMore.setVisibility(LoadingMore.GONE);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the detail panel the back key only slides back to the list; returning without calling
		// super keeps the activity open.
		if (isDetail && keyCode == KeyEvent.KEYCODE_BACK) {
			ViewHideShow.slidePrevious(this, listListLayout, listDetailLayout,
					200);
			isDetail = false;
		} else {
			System.gc();
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the ask button; the text is read from ReleaseAsk's static
		// field rather than the result Intent, and a blank text does nothing.
		if (requestCode == 1 && ReleaseAsk.ac != null
				&& !"".equals(ReleaseAsk.ac.trim())) {
			Ask a = new Ask();
			a.setContent(ReleaseAsk.ac);
			// First four plus last four characters of Main.phoneKey, so "abcdefghij" gives
			// "abcdghij"; a key shorter than four characters throws.
			a.setUsername(Main.phoneKey.substring(0, 4)
					+ Main.phoneKey
							.substring(Main.phoneKey.length() - 4));
			cdslList.add(0, a);
			baseAdapter.notifyDataSetChanged();
			Intent i = new Intent(this, AskList.class);
			startActivity(i);
		}
	}

	/**
	 * Runs the callback only when the list comes to rest at its last item twice in a row at the
	 * same screen position, so a single stop at the bottom never loads by itself.
	 */
	private class AutoLoadListener implements AbsListView.OnScrollListener {
		private SiFu.AutoLoadCallBack mCallback;

		public AutoLoadListener(SiFu.AutoLoadCallBack callback) {
			mCallback = callback;
		}

		private int lastVisiblePosition = 0;
		private int lastVisiblePositionY = 0;

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// 当不滚动时
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // 是当屏幕停止滚动时

				// 判断滚动到底部
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// The last child's on-screen y tells two stops apart; a first stop records
					// position and y and returns before the reset below.
					View v = view
							.getChildAt(view.getChildCount() - 1);
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					int y = location[1];

					Log.e("x" + location[0], "y" + location[1]);

					if (view.getLastVisiblePosition() != lastVisiblePosition
							&& lastVisiblePositionY != y) // 第一次拖至底部
					{
						lastVisiblePosition = view
								.getLastVisiblePosition();
						lastVisiblePositionY = y;
						return;
					} else if (view.getLastVisiblePosition() == lastVisiblePosition
							&& lastVisiblePositionY == y) // 第二次拖至底部
					{
						// Any other stop at the bottom, including one where only the position or
						// only the y matches, falls through to the reset, so the next stop counts
						// as a first one again.
						mCallback.execute();
					}
				}
				lastVisiblePosition = 0;
				lastVisiblePositionY = 0;
				break;
			}

		}

		// 拖动屏幕时一直调用
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			list.setfirstVisiableItem(firstVisibleItem);
		}

	}
}
