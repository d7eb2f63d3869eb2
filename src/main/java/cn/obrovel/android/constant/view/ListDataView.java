/*
 * Paged list view that fetches JSON pages from a URL, hands each answer to a handler that fills
 * the list, and shows a footer with a spinner or a tap-to-load row. setOnCreateViewListener builds
 * the adapter that turns each list entry into a row. setOnDataHandlerListener stores the url,
 * params and page key, clears the list and requests page 1. Both must run before the user scrolls
 * or taps the footer, because those paths use the adapter and the params map. A refresh replaces
 * the list object, and each pending answer checks that reference, so answers for a replaced list
 * are dropped.
 */
package cn.obrovel.android.constant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.inter.HavaSelect;
import cn.obrovel.android.constant.listener.OnCreateViewListener;
import cn.obrovel.android.constant.listener.OnDataHandlerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class ListDataView extends ListView {
	/**
	 * Backing store for the adapter; refresh methods assign a new list here instead of clearing
	 * it, which is what the request callbacks compare against.
	 */
	private List<Object> list = new ArrayList<Object>();;
	private BaseAdapter baseAdapter;
	private LoadingMoreView loadingMore;
	private OnCreateViewListener onCreateViewListener;
	private OnDataHandlerListener onDataHandlerListener;
	private String pageKey;
	private Map<String, String> params;
	private String url;
	/**
	 * With isAituan true and listStyle other than STYLE_LARGE, the adapter counts two entries per
	 * row.
	 */
	private boolean isAituan = false;
	private int STYLE_LARGE = 1;
	private int listStyle = STYLE_LARGE;
	/**
	 * Next page number to request; loadData sends it and then increments it, so it is 2 while the
	 * first page of a fresh list is in flight.
	 */
	protected int page = 1;
	/**
	 * True by default, so the footer disappears after the last page; notHide turns this off so the
	 * footer stays as a no-data or inert "more" row.
	 */
	private boolean isHide=true;
	private boolean isNoDate=false;
	/**
	 * The list a page is being loaded for, and the list whose last page came: scrolling to the
	 * footer loads neither again.
	 */
	private List<Object> loadingList;
	private List<Object> endList;
	public void setNoDate(boolean isNoDate){
		this.isNoDate=isNoDate;
	}

	public ListDataView(Context context) {
		super(context);
		init();
	}

	public ListDataView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		loadingMore = new LoadingMoreView(getContext());
		loadingMore.setOnMoreClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		this.addFooterView(loadingMore);
		// A fully transparent cache colour hint, so rows are not drawn over a solid colour while
		// scrolling.
		this.setCacheColorHint(0x00ffffff);
		this.setOnScrollListener(new AutoLoadListener());
	}

	public void setAutoLoadListener() {
		this.setOnScrollListener(new AutoLoadListener());
	}

	public AutoLoadListener getAutoLoadListener() {
		return new AutoLoadListener();
	}

	/**
	 * Starts loadData when scrolling stops with the footer as the last visible row and no load is
	 * pending or finished for the current list.
	 */
	private class AutoLoadListener implements AbsListView.OnScrollListener {

		private int visibleLastIndex = 0; // 最后一个可视项的下一个位置

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int itemsLastIndex = baseAdapter.getCount() - 1; // 数据集最后一项的索引
			int lastIndex = itemsLastIndex + 2; // 底部loadMoreView项的下一个位置
			// Example: 10 entries give an adapter count of 10, so the footer is at position 10 and
			// lastIndex is 11; with firstVisibleItem 5 and 6 rows visible, visibleLastIndex is 11
			// and a load starts.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& visibleLastIndex == lastIndex && list != loadingList && list != endList) {
				loadData();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleLastIndex = firstVisibleItem + visibleItemCount;
		}
	}

	/**
	 * Leaves the footer with a listener that does nothing, so tapping "more" only swaps to the
	 * loading row.
	 */
	private void disClick() {
		loadingMore.setOnMoreClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void enClick() {
		loadingMore.setOnMoreClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}
		});
	}

	/**
	 * Indexes outside the list are ignored, so no exception and no redraw.
	 */
	public void delete(int index) {
		if (index >= 0 && index < list.size()) {
			list.remove(index);
			baseAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The adapter is not notified here, so old rows stay until the next notify, and answers still
	 * pending for the old list are dropped.
	 */
	public void initData() {
		list = new ArrayList<Object>();
		loadingMore.showLoading();
	}

	public Object getItem(int index) {
		if (index >= 0 && index < list.size()) {
			return list.get(index);
		}
		return null;
	}

	public List<Object> getObjList() {
		return list;
	}
	public void resetObjList(){
		list=new ArrayList<Object>();
	}

	public void setAiTuan(boolean value, int listStyle) {
		this.isAituan = value;
		this.listStyle = listStyle;
	}
	public void setnotifyDataSetChanged(){
		baseAdapter.notifyDataSetChanged();
	}

	public void setOnCreateViewListener(
			OnCreateViewListener onCreateViewListener) {
		this.onCreateViewListener = onCreateViewListener;
		// A new adapter is built on each call; it reads the fields directly, so later list
		// replacements show up without rebuilding it.
		baseAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// Example: 5 entries in the paired style give 5/2+1 = 3 rows; with STYLE_LARGE or
				// isAituan false the count is 5.
				return isAituan ? (listStyle == STYLE_LARGE ? list.size()
						: (list.size() % 2 == 0 ? list.size() / 2 : list.size()
								/ 2 + 1)) : list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// convertView is not reused; the listener builds a new row for every position.
				View view=onCreateViewListener.onCreate(list.get(position),
						position);
			    if(view instanceof HavaSelect){
			    	((HavaSelect)view).setViewIndex(position);
			    }
				return view;
			}
		};
		this.setAdapter(baseAdapter);
	}

	public void setOnDataHandlerListener(String url,
			Map<String, String> params, String pageKey,
			OnDataHandlerListener onDataHandlerListener) {
		this.url = url;
		this.params = params;
		this.pageKey = pageKey;
		this.onDataHandlerListener = onDataHandlerListener;
		// Reset before loadData so the first request carries page 1.
		page = 1;
		list = new ArrayList<Object>();
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
		loadData();
	}
	public void showCache(){
		loadingMore.showCache();
	}
	public void setOnDataHandlerListener2(
			OnDataHandlerListener onDataHandlerListener) {
		this.onDataHandlerListener = onDataHandlerListener;
		page = 1;
		list = new ArrayList<Object>();
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
		// No request is made; the handler gets the new empty list and an empty content string
		// once.
		onDataHandlerListener.onDataHandler(list,"");
	}
	
	public void notHide(){
		isHide=false;
	}

	/**
	 * The request goes out with the current page and page is incremented at once, before the
	 * callback runs. A second call before the first returns therefore asks for the next page. An
	 * answer that comes after a refresh replaced the list is dropped.
	 */
	protected void loadData() {
		loadingMore.showLoading();
		// The caller's params map is changed in place: pageKey is overwritten with the page on
		// every call.
		params.put(pageKey, page + "");
		final List<Object> pageList = loadingList = list;
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {
			@Override
			public void jsonDataAsyncTaskFinish(String content, String key) {
				if (pageList != list) {
					return;
				}
				loadingList = null;
				// The handler appends the parsed entries to the list and returns whether more
				// pages exist.
				boolean hasMore = onDataHandlerListener.onDataHandler(list, content);
				if (!hasMore) {
					endList = list;
					// Last page: with isHide the footer goes away; otherwise NoData hides it;
					// otherwise the "more" row shows, but taps do nothing because the stored
					// listener is null.
					if(isHide==true){
						loadingMore.setVisibility(View.GONE);//隐藏
					}else if(isNoDate==true){
						loadingMore.NoData();
					}else{
						disClick();
						loadingMore.setOnMoreClickListener(null);
						loadingMore.showMore();
					}
				}
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			}
		}, url, params, UUID.randomUUID().toString());
		page++;
	}

	/**
	 * Variant that shows the spinner only for page 1 and hides the footer while later pages load;
	 * it does not set loadingList or endList, so the scroll listener can still start loadData.
	 */
	protected void loadDataNotLoading() {
		if (page == 1) {
			loadingMore.showLoading();
		} else {
			loadingMore.setVisibility(View.GONE);
		}
		params.put(pageKey, page + "");
		final List<Object> pageList = list;
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {
			@Override
			public void jsonDataAsyncTaskFinish(String content, String key) {
				if (pageList != list) {
					return;
				}
				boolean hasMore = onDataHandlerListener.onDataHandler(list, content);
				if (!hasMore) {
					loadingMore.setVisibility(View.GONE);
				} else {
					loadingMore.showMore();
				}
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			}
		}, url, params, UUID.randomUUID().toString());
		page++;
	}
	public void setFooterBg(int color){
		loadingMore.setBackgroundColor(color);
	}

	public void notifyDataSetChanged() {
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
	}
	

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * Full refresh: new empty list, redraw, then request page 1.
	 */
	public void delete() {
		page = 1;
		this.list = new ArrayList<Object>();
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
		loadData();
	}

	/**
	 * Removes from the highest index down so lower indexes keep their positions; index is an int,
	 * so list.remove drops by position. Example: {1, 3} removes 3, then 1. The passed set ends up
	 * empty.
	 */
	public void delete(TreeSet<Integer> indexSet) {
		while (indexSet.size() != 0) {
			int index = indexSet.last();
			indexSet.remove(index);
			this.list.remove(index);
		}
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
	}

	public void add(Object obj) {
		this.list.add(obj);
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}
	}
	
	public void toBottom(){
		// Scrolls to the last data entry, not to the footer.
		if (this.list.size()>0)this.setSelection(this.list.size()-1);
	}

	public void setMoreLayoutBg(int resid) {
		loadingMore.setMoreLayoutBg(resid);
	}

	public void addLoading(View view) {
		loadingMore.addLoading(view);
	}

	public void setMoreText(String text) {
		loadingMore.setMoreText(text);
	}
}
