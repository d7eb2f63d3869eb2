/*
 * Shows a shopping guide screen with two lists: themes, and single goods split into seven
 * categories. Both are loaded page by page as JSON from a server. State is shared through typeid:
 * slot typeid + 1 of lists holds that type's items, and the same slot of pages holds its last
 * fetched page, so themes use slot 0 and categories 0 to 6 use slots 1 to 7. Buttons set typeid
 * and call showThemeLists or showGoodLists, which swap the adapter and fetch only for an empty
 * slot. Pull-to-refresh and reaching the footer fetch through getListFromServer, whose callback
 * hands the JSON to dataMatch to replace or append items and notify the visible adapter.
 */
package cn.obrovel.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.entity.PullHeadViewId;
import cn.obrovel.android.constant.utils.HersAgent;
import cn.obrovel.android.constant.utils.UnitUtil;
import cn.obrovel.android.constant.utils.ViewHideShow;
import cn.obrovel.android.constant.view.ListDataRefreshView2;
import cn.obrovel.android.entity.ShoppingTheme;
import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.util.Constant;
import cn.obrovel.android.view.LoadingMore;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导购首页面
 */
public class ShoppingActivity extends BaseActivity {
	private String log_tag = "ShoppintActivity_";
	// 滑动菜单的View
	public static View slidingMenuView1;
	public static View slidingMenuView2;
	/**
	 * Both static views are set from outside through setView1 and setView2. setShowBottom and
	 * setHideBottom read them without a null check, so both must be set before the list is first
	 * swiped.
	 */
	public static void setView1(View _slidingMenuView1) {
		slidingMenuView1 = _slidingMenuView1;
	}
	public static void setView2(View _slidingMenuView2) {
		slidingMenuView2 = _slidingMenuView2;
	}

	private LinearLayout listView_linearLayout;
	private ListDataRefreshView2 listView;
	private ThemeShoppingListAdapter themeShoppingListAdapter;
	private LoadingMore loadingMoreView;
	
	private ImageView shopping_btn_theme;
	private ImageView shopping_btn_goods;
	private ImageView title;
	

	/**
	 * Sent as pagesize in every request and also used by dataMatch: a page with fewer than 10
	 * items hides the footer, which stops further automatic loading.
	 */
	private static final int pagesize = 10;
	private static final String SHOPURL = "http://www.app-portal.example/mobile/shop.php?";
	/**
	 * Category ids sent as typeid. Each id plus one is its slot in lists and pages, so TYPE_THEMES
	 * (-1) maps to slot 0 and TYPE_OTHERS (6) to slot 7.
	 */
	private static final int TYPE_ALL = 0;
	private static final int TYPE_CLOTHES = 1;
	private static final int TYPE_SHOSE = 2;
	private static final int TYPE_BAG = 3;
	private static final int TYPE_PEISHI = 4;
	private static final int TYPE_BEAUTY = 5;
	private static final int TYPE_OTHERS = 6;
	private static final int TYPE_THEMES = -1;
	/**
	 * Last chosen goods category. The goods button copies it back into typeid, so switching back
	 * from themes keeps the same filter.
	 */
	private int TYPE_SELECT=TYPE_ALL;
	
	
	private GoodListAdapter goodsListAdapter;
	private RelativeLayout.LayoutParams goods_iv_parames;
	private LinearLayout.LayoutParams theme_iamge_parames;
	private LinearLayout.LayoutParams theme_small_iamge_parames;

	/**
	 * Maps an image URL to the key of its pending ImageAsyncTask, so matchBitmap can cancel that
	 * load when a recycled ImageView is given a different URL.
	 */
	private Map<String, String> keymap;

	private ImageView classify_all_iv;
	private ImageView classify_clothes_iv;
	private ImageView classify_shoes_iv;
	private ImageView classify_bag_iv;
	private ImageView classify_peishi_iv;
	private ImageView classify_beauty_iv;
	private ImageView classify_others_iv;
	private MyOnClickListener myOnClickListener;

	/**
	 * One item list per slot, created in init. lists.set may swap in a new list, but the count
	 * stays 8.
	 */
	private List<List<ShoppingTheme>> lists;
	/**
	 * Holds the items of a refresh response until they replace a slot. The theme branch of
	 * dataMatch sets it back to null after notifying.
	 */
	private List<ShoppingTheme> tempList;

	private LinearLayout shopping_title_layout;
	private LinearLayout shopping_classify_layout;
	/**
	 * Set by a category click so that the next showGoodLists leaves the title bar's visibility
	 * alone. showGoodLists clears it again.
	 */
	private boolean isClassifyBtnPress = false;

	private ConnectivityManager manager;
	/**
	 * Last answer stored by getNetState. AutoLoadListener reads it instead of checking the network
	 * again.
	 */
	private boolean hasNet = false;
	/**
	 * Chooses replace (true) or append (false) in dataMatch. Only refresh sets it true and only
	 * the footer auto-load sets it false, so any other fetch reuses whichever mode was set last.
	 */
	private boolean isRefresh = false;
	private BroadcastReceiver mBroadReceiver;
	
	/**
	 * Says which adapter is on screen. dataMatch, the scroll listener and the item click listener
	 * all branch on it.
	 */
	private int showNow = SHOWTHEME;// 0显示主题 1显示单品 
	public static final int SHOWTHEME = 0;
	public static final int SHOWGOODS=1;
	
	public int typeid = TYPE_THEMES;// 初始类型为主题
	
	
	/**
	 * Last page number requested for each slot. getListFromServer increments it before building
	 * the URL, so a fresh slot asks for page 1, and refresh resets it to 0 to start over.
	 */
	List<Integer>pages=new ArrayList<Integer>();
	
	/**
	 * Acts only when view2 is hidden and view1 is shown, so repeated move events don't restart the
	 * animation. view2 slides in from a 55 dp offset while view1 slides out by 28 dp.
	 */
	public void setShowBottom() {

		if (slidingMenuView2.getVisibility() == View.GONE&& slidingMenuView1.getVisibility() == View.VISIBLE) {
			ViewHideShow.showUpDown(getApplicationContext(), slidingMenuView2,UnitUtil.dpToPx(getApplicationContext(), 55), 0);
			ViewHideShow.hideUpDown(getApplicationContext(), slidingMenuView1,0, UnitUtil.dpToPx(getApplicationContext(), 28));
		}
	}

	/**
	 * Mirror of setShowBottom. It acts only in the opposite state, hiding view2 by 55 dp and
	 * bringing view1 back from 28 dp.
	 */
	public void setHideBottom() {
		if (slidingMenuView2.getVisibility() == View.VISIBLE&& slidingMenuView1.getVisibility() == View.GONE) {
			ViewHideShow.hideUpDown(getApplicationContext(), slidingMenuView2, 0,UnitUtil.dpToPx(getApplicationContext(), 55));
			ViewHideShow.showUpDown(getApplicationContext(), slidingMenuView1,UnitUtil.dpToPx(getApplicationContext(), 28), 0);
		}
	}

	/**
	 * 记录按下时的纵坐标
	 */
	private float oldY;

	/**
	 * Registers the receiver, then builds the views and loads the theme list. onDestroy
	 * unregisters the same receiver, so the two calls must stay paired.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shopping_activity);


		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("notice_change");
		mBroadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("notice_change")) {
				}
			}
		};
		ShoppingActivity.this.registerReceiver(mBroadReceiver, intentFilter);

		init();
		loadData();
	}

	/**
	 * Builds the row image sizes, finds the views, wires the listeners and creates the
	 * pull-to-refresh list. It must run before loadData, which uses listView, loadingMoreView and
	 * lists.
	 */
	@SuppressWarnings("deprecation")
	private void init() {

		keymap = new HashMap<String, String>();
		// Width is the screen less 30 dp, and height keeps a 560:350 ratio. On a 1080 px screen
		// where 30 dp is 90 px, a width of 990 gives 990 * 350 / 560 = 618 after integer division.
		theme_iamge_parames = new LinearLayout.LayoutParams(UnitUtil.getScreenWidth(this) - UnitUtil.dpToPx(getApplicationContext(), 30), getHeight(560, 350,UnitUtil.getScreenWidth(this) - UnitUtil.dpToPx(getApplicationContext(), 30)));
		theme_iamge_parames.gravity = Gravity.CENTER;
		theme_iamge_parames.topMargin = getdp(9);
		theme_iamge_parames.bottomMargin = getdp(5);

		// Four small images share the screen less 60 dp. On a 1080 px screen where 60 dp is 180
		// px, each is 900 / 4 = 225 px wide and 225 * 90 / 124 = 163 px high.
		theme_small_iamge_parames = new LinearLayout.LayoutParams((UnitUtil.getScreenWidth(this) - UnitUtil.dpToPx(getApplicationContext(), 60)) / 4,getHeight(124, 90,(UnitUtil.getScreenWidth(this) - UnitUtil.dpToPx(getApplicationContext(), 60)) / 4));
		theme_small_iamge_parames.gravity = Gravity.CENTER;
		theme_small_iamge_parames.setMargins(getdp(5), getdp(5), getdp(5),getdp(7));

		// The goods image keeps a 496:565 ratio, so it is taller than wide: a width of 990 gives
		// 990 * 565 / 496 = 1127.
		goods_iv_parames = new RelativeLayout.LayoutParams(UnitUtil.getScreenWidth(this) - UnitUtil.dpToPx(getApplicationContext(), 30),getHeight(496, 565, UnitUtil.getScreenWidth(this) - getdp(30)));
		goods_iv_parames.leftMargin = getdp(9);
		goods_iv_parames.topMargin = getdp(10);

		myOnClickListener = new MyOnClickListener();

		shopping_title_layout = (LinearLayout) findViewById(R.id.shopping_title_layout);

		shopping_btn_theme = (ImageView) findViewById(R.id.shopping_btn_theme);
		shopping_btn_goods = (ImageView) findViewById(R.id.shopping_btn_goods);

		title = (ImageView) findViewById(R.id.title_iv);
		shopping_classify_layout = (LinearLayout) findViewById(R.id.shopping_classify_layout);

		listView_linearLayout = (LinearLayout) findViewById(R.id.listView_linearLayout);

		classify_all_iv = (ImageView) findViewById(R.id.classify_all);
		classify_clothes_iv = (ImageView) findViewById(R.id.classify_clothes);
		classify_shoes_iv = (ImageView) findViewById(R.id.classify_shoes);
		classify_bag_iv = (ImageView) findViewById(R.id.classify_bag);
		classify_peishi_iv = (ImageView) findViewById(R.id.classify_peishi);
		classify_beauty_iv = (ImageView) findViewById(R.id.classify_beauty);
		classify_others_iv = (ImageView) findViewById(R.id.classify_others);

		classify_all_iv.setOnClickListener(myOnClickListener);
		classify_clothes_iv.setOnClickListener(myOnClickListener);
		classify_shoes_iv.setOnClickListener(myOnClickListener);
		classify_bag_iv.setOnClickListener(myOnClickListener);
		classify_beauty_iv.setOnClickListener(myOnClickListener);
		classify_others_iv.setOnClickListener(myOnClickListener);
		classify_peishi_iv.setOnClickListener(myOnClickListener);
		shopping_btn_goods.setOnClickListener(myOnClickListener);
		shopping_btn_theme.setOnClickListener(myOnClickListener);

		// listview 创建
		loadingMoreView = new LoadingMore(this.getApplicationContext());
		loadingMoreView.setTextColor(0xff333333);
		loadingMoreView.setOnClickListener(null);
		// Tapping the title leaves stackFromBottom false whatever it was before. The brief switch
		// to true makes the list request a new layout.
		title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(!listView.isStackFromBottom()){
					listView.setStackFromBottom(true);
				}
				listView.setStackFromBottom(false);
			}
		});
		manager = (ConnectivityManager) this.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Created in code rather than found in the layout, then placed inside
		// listView_linearLayout below.
		listView=new ListDataRefreshView2(getApplicationContext());
		listView.initRefresh(this, new PullHeadViewId(R.drawable.pull_image, R.layout.pull_layout, R.id.pull_image, R.id.pull_pb, R.id.pull_text, R.id.pull_update_text));
		listView.notHide();
		listView.showCache();
		listView.setMoreText("");
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		listView.setDivider(getApplicationContext().getResources().getDrawable(R.drawable.divider_bg));
		listView.setFadingEdgeLength(0);
		lists = new ArrayList<List<ShoppingTheme>>();
		// One list and one page counter per slot: slot 0 for themes, slots 1 to 7 for categories 0
		// to 6.
		for (int i1 = 0; i1 < 8; i1++) {
			List<ShoppingTheme> l = new ArrayList<ShoppingTheme>();
			lists.add(l);
			pages.add(0);
			
		}
	
		// The footer is attached before any adapter is set. Its visibility is what dataMatch uses
		// to record whether another page may exist.
		listView.addFooterView(loadingMoreView);
		listView_linearLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		listView.setOnItemClickListener(new MyOnListViewItemClickListener());
		listView.setOnTouchListener(new MyOnTouchEvent());
		// Shows the footer in its loading state, then refresh resets and refetches the current
		// slot.
		listView.setOnRefreshListener(new ListDataRefreshView2.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadingMoreView.setVisibility(View.VISIBLE);
				loadingMoreView.showLoading();
				refresh();
			}
		});

		listView.setOnScrollListener(new AutoLoadListener());
	}

	/**
	 * Only when online: marks the next response as a refresh and resets the slot's page, so
	 * getListFromServer asks for page 1 again. When offline nothing is fetched.
	 */
	private void refresh(){
		if(getNetState()){
			isRefresh = true;
			pages.set(typeid+1, 0);
			getListFromServer();
		}
	}
	/**
	 * Returns true only when the manager exists and reports an available active network, storing
	 * the same answer in hasNet. If manager is null, hasNet keeps its old value.
	 */
	private boolean getNetState() {
		if (manager != null) {
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			if (networkinfo == null || !networkinfo.isAvailable()) {
				hasNet = false;
			} else {
				hasNet = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * getNetState runs first to set hasNet, which the scroll listener checks. The theme slot
	 * starts empty, so showThemeLists also fetches it.
	 */
	private void loadData() {
		getNetState();
		showThemeLists();
	}

	/**
	 * Offline, it parses the text from CacheNew.getShopping for the current typeid and hides the
	 * footer, without advancing the page counter. Online, it advances the slot's page and requests
	 * it asynchronously.
	 */
	private void getListFromServer() {
		loadingMoreView.showLoading();
		if (!getNetState()) {
			Toast.makeText(this, "网络出问题了,请设置.", Toast.LENGTH_LONG).show();
			String content = CacheNew.getShopping();
			if (content != null && !"".equals(content.trim())) {
				dataMatch(content, typeid);
			} else {
				Toast.makeText(this, "没有本地数据", Toast.LENGTH_LONG).show();
			}

			loadingMoreView.setVisibility(View.GONE);
		} else {
			// The increment comes before the URL is built. With pages at 0, typeid 2 and pagesize
			// 10, the query ends in typeid=2&page=1&pagesize=10.
			pages.set(typeid+1, pages.get(typeid+1)+1);
			String url = SHOPURL + "typeid=" + (typeid) + "&page=" + pages.get(typeid+1)  + "&pagesize="+pagesize;
			Log.e("------------url---------------", url);
			// A final copy is needed by the anonymous callback. It fixes the slot at request time.
			final int type = typeid;

			// A new random key is passed for each request, and the callback ignores the key it
			// gets back.
			JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {
				@Override
				public void jsonDataAsyncTaskFinish(String content, String key) {
					dataMatch(content, type);
				}
			}, url, null, UUID.randomUUID().toString());
		}
	}

	/**
	 * 解析列表数据并刷新当前列表
	 * typeid is the type the list was asked for, which the user may have left since; its slot takes
	 * the items.
	 */
	private void dataMatch(String content, int typeid) {
		// Expects status 0 and a list field holding a JSON array. Any other status only shows a
		// failure toast, and a parse error is printed and passed over. Either way, the footer is
		// still switched to its "more" state below if it is visible.
		try {
			JSONObject obj = new JSONObject(content);
			if (obj.optInt("status") == 0) {
				JSONArray objs = new JSONArray(obj.optString("list"));
				// Refresh path: rebuilds the slot from this page. If the first new item has the
				// same id and contentid as the slot's first item, the loop stops at once, tempList
				// stays empty and the old items are kept.
				if (isRefresh) {
					tempList = new ArrayList<ShoppingTheme>();
					for (int i1 = 0; i1 < objs.length(); i1++) {
						JSONObject job = (JSONObject) objs.get(i1);
						ShoppingTheme shoppingTheme = new ShoppingTheme(job,typeid);
						// 第一条与现有数据相同说明没有新内容
						// Themes all carry id -1, so their contentid tells them apart.
						if(i1==0&&lists.get(typeid+1).size()>0){
							if(lists.get(typeid+1).get(0).getId()==shoppingTheme.getId()&&lists.get(typeid+1).get(0).getContentid()==shoppingTheme.getContentid()){
								break;
							}
						}
						tempList.add(shoppingTheme);
					}
					// Replaces only when something new came. A refresh whose first item matches
					// keeps, say, 30 loaded items, while a differing first item replaces all 30
					// with this single page.
					if (tempList.size() > 0) {
						lists.get(typeid+1).clear();
						lists.set(typeid+1, tempList);
					}
				} else {
					// Append path, used whenever isRefresh is false, as for footer loads and for
					// fetches made before any refresh.
					for (int i1 = 0; i1 < objs.length(); i1++) {
						JSONObject job = (JSONObject) objs.get(i1);
						ShoppingTheme shoppingTheme = new ShoppingTheme(job,typeid);
						lists.get(typeid+1).add(shoppingTheme);
					}
				}
				// A short page means there is no more. For example, 7 items on a 10-item page hide
				// the footer, and the scroll listener only loads while the footer is visible.
				if (objs.length() < pagesize) {
					loadingMoreView.setVisibility(View.GONE);
				} else {
					loadingMoreView.setVisibility(View.VISIBLE);
				}
				// Only the adapter named by showNow is notified. A refresh that found nothing new
				// notifies neither.
				if (isRefresh) {
					if (tempList.size() > 0) {
						if (showNow == SHOWTHEME) {
							themeShoppingListAdapter.notifyDataSetChanged();
							tempList=null;
						} else if (showNow == SHOWGOODS) {
							goodsListAdapter.notifyDataSetChanged();
						}
					}
				} else {
					if (showNow == SHOWTHEME) {
						themeShoppingListAdapter.notifyDataSetChanged();
						tempList=null;
					} else if (showNow == SHOWGOODS) {
						goodsListAdapter.notifyDataSetChanged();
					}

				}
				
				// The pull header is closed 500 ms after the list update, through a Handler bound
				// to the calling thread's looper.
				final Handler handler = new Handler(); 
				Runnable runnable = new Runnable(){  
					@Override
					public void run() {  
						listView.onRefreshComplete();
					}};  
				handler.postDelayed(runnable,500);   
			} else {
				Toast.makeText(getApplicationContext(), "获取列表失败", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after success and failure alike, moving a visible footer from showLoading back to
		// its "more" state.
		if (loadingMoreView.getVisibility() == View.VISIBLE) {
			loadingMoreView.showMore();
		}
	}

	/**
	 * dp
	 */
	private int getdp(int dp) {
		return UnitUtil.dpToPx(getApplicationContext(), dp);
	}

	/**
	 * Scales an image of size with by height to the given width, keeping its ratio. The
	 * multiplication comes first, so 990 * 350 / 560 is 618; dividing first would lose the
	 * fraction.
	 */
	private int getHeight(int with, int height, int width) {
		return width * height / with;
	}

	/**
	 * 显示主题
	 */
	private void showThemeLists() {
		// The adapter is created once and reused. Returning to themes fetches only when slot 0 is
		// empty, so pages loaded earlier stay.
		if(themeShoppingListAdapter==null){
			themeShoppingListAdapter = new ThemeShoppingListAdapter();
		}
		typeid = TYPE_THEMES;
		shopping_classify_layout.setVisibility(View.GONE);
		shopping_btn_theme.setVisibility(View.VISIBLE);
		shopping_btn_goods.setImageResource(R.drawable.goods_btn_back);
		shopping_btn_theme.setImageResource(R.drawable.theme_btn_back_selected);
		title.setImageResource(R.drawable.shopping_theme);
		listView_linearLayout.setVisibility(View.VISIBLE);
		loadingMoreView.showMore();
		listView.setAdapter(themeShoppingListAdapter);
		if (lists.get(typeid+1).size() <= 0) {
			getListFromServer();
		}
		
	}

	/**
	 * Does nothing when the view is already tagged with this URL. Otherwise it records a new task
	 * key, cancels the view's previous pending load, clears the old picture, tags the view and
	 * starts the load. pic must not be null, since equals is called on it.
	 */
	private void matchBitmap(final String pic, final ImageView iv) {
		if (!pic.equals(iv.getTag())) {
			final String uuid = UUID.randomUUID().toString();
			keymap.put(pic, uuid);
			if (keymap.containsKey(iv.getTag())) {
				ImageAsyncTask.getInstance().cancel(keymap.get(iv.getTag()));
				keymap.remove(iv.getTag());
			}
			iv.setVisibility(View.VISIBLE);

			iv.setImageBitmap(null);
			iv.setTag(pic);

			ImageAsyncTask.getInstance().execute(
					new ImageAsyncTaskCallback() {
						@Override
						public void imageAsyncTaskFinish(String key,
								Bitmap bitmap) {
							// The row may have been reused for another URL while loading. The
							// bitmap is applied only if the tag still names this URL, or if the
							// tag was cleared.
							if (iv.getTag() != null) {
								if (pic.equals(iv.getTag().toString())) {
									iv.setImageBitmap(bitmap);
								}
							} else {
								iv.setImageBitmap(bitmap);
							}
						}
					}, pic, uuid);
		}
	}

	/**
	 * 显示文章
	 */
	private void showArticle(int position) {
		// 跳转到文章页面
		ShoppingTheme shoppingTheme = lists.get(typeid+1).get(position-1);
		// position counts one leading row ahead of the data, so position 1 is item 0 of the slot.
		// The article gets the contentid as a string extra plus the whole ShoppingTheme as a
		// serializable.
		String contentId = shoppingTheme.getContentid()+"";
		Intent intent = new Intent(this,ShoppingArticlActivity.class);
		intent.putExtra("contentId", contentId);
		Bundle bundle=new Bundle();
		bundle.putSerializable("ShoppingTheme", shoppingTheme);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 显示单品
	 */
	private void showGoodLists() {
		 // Unlike showThemeLists, it doesn't set typeid; callers set it first. The title bar is
		 // forced visible only when the goods button, not a category, led here, and a fetch
		 // happens only for an empty slot.
		 if(goodsListAdapter==null){
			 
			 goodsListAdapter = new GoodListAdapter();
			}
		listView.setAdapter(goodsListAdapter);

		shopping_btn_theme.setVisibility(View.VISIBLE);
		shopping_btn_goods.setImageResource(R.drawable.goods_btn_back_selected);
		shopping_btn_theme.setImageResource(R.drawable.theme_btn_back);
		title.setImageResource(R.drawable.title_goods);
		listView_linearLayout.setVisibility(View.VISIBLE);
		shopping_classify_layout.setVisibility(View.VISIBLE);
		if (!isClassifyBtnPress) {
			shopping_title_layout.setVisibility(View.VISIBLE);
		}
		loadingMoreView.showMore();
		isClassifyBtnPress = false;
		if (lists.get(typeid+1).size() <= 0) {
			getListFromServer();
		}
	}

	/**
	 * 商品单品的列表适配器
	 */
	public class GoodListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads the slot of the current typeid, so setting typeid changes what the adapter
			// reports even before it is notified.
			return lists.get(typeid+1).size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int p, View convertView, 
				ViewGroup arg2) {
			// Rows are reused through the GoodHolder kept in the tag. Every field is rewritten
			// below, and the content text is hidden for an empty description so a reused row shows
			// none from an earlier item.
			GoodHolder goodHolder;
			if (convertView == null) {
				convertView = View.inflate(ShoppingActivity.this,
						R.layout.shopping_list_item_2, null);
				goodHolder = new GoodHolder();

				goodHolder.goods_list_imageView = (ImageView) convertView
						.findViewById(R.id.goods_list_imageView);
				goodHolder.goods_list_imageView
						.setLayoutParams(goods_iv_parames);

				goodHolder.goods_list_price = (TextView) convertView
						.findViewById(R.id.goods_list_price);
				goodHolder.goods_list_content = (TextView) convertView
						.findViewById(R.id.goods_list_content);
				convertView.setTag(goodHolder);
			} else {
				goodHolder = (GoodHolder) convertView.getTag();
			}
			goodHolder.goods_list_price.setText("￥"
					+ lists.get(typeid+1).get(p).getPrice() + "");
			if (TextUtils.isEmpty(lists.get(typeid+1).get(p)
					.getDesription())) {
				goodHolder.goods_list_content.setVisibility(View.GONE);
			} else {
				goodHolder.goods_list_content.setText(lists.get(typeid+1)
						.get(p).getDesription());
				goodHolder.goods_list_content.setVisibility(View.VISIBLE);
			}
			String url = "";
			// NetState WIFI selects the full thumbnail, and any other state selects the small one.
			// The themes adapter applies the same rule to its big image.
			if(Constant.NetState==Constant.WIFI){
				url = lists.get(typeid+1).get(p).getThumb();
			}else{
				url = lists.get(typeid+1).get(p).getSthumb();
			}
			if (!url.equals(goodHolder.goods_list_imageView.getTag())) {
				matchBitmap(url, goodHolder.goods_list_imageView);
			}
			return convertView;
		}
	}

	/**
	 * View holder kept as the row's tag, so getView finds the child views only once per row.
	 */
	static class GoodHolder {
		ImageView goods_list_imageView;
		TextView goods_list_price;
		TextView goods_list_content;
	}

	/**
	 * 重置分类按钮为未选中
	 */
	private void classifyUnselected() {
		// Callers then set the pressed button's selected drawable, so after a category click only
		// that button is highlighted.
		classify_all_iv.setImageResource(R.drawable.classify_all);
		classify_clothes_iv.setImageResource(R.drawable.classify_clothes);
		classify_shoes_iv.setImageResource(R.drawable.classify_shoes);
		classify_bag_iv.setImageResource(R.drawable.classify_bag);

		classify_beauty_iv.setImageResource(R.drawable.classify_beauty);
		classify_others_iv.setImageResource(R.drawable.classify_others);
		classify_peishi_iv.setImageResource(R.drawable.classify_peishi);
	}

	/**
	 * 进入购买的网页
	 */
	private void gotoBuyWebView(String title, String url) {
		// A null or empty buy URL only shows a toast. Otherwise WebActivity is opened with url and
		// title extras.
		if (url == null || "".equals(url)) {
			Toast.makeText(this, "暂时还没有该商品的购买链接", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(ShoppingActivity.this, WebActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			startActivity(intent);
		}
	}

	/**
	 * Per-row view holder for the theme list: a title, a description, one big image and up to four
	 * small images.
	 */
	static class ThemeHolder {
		TextView tv_title;
		TextView tv_content;
		ImageView big_iv;
		ImageView small_iv_1;
		ImageView small_iv_2;
		ImageView small_iv_3;
		ImageView small_iv_4;
	}

	/**
	 * listview 的Adapter
	 */
	public class ThemeShoppingListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return lists.get(typeid+1).size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int p, View convertView, 
				ViewGroup arg2) {
			// Small slots beyond the item's image count are made INVISIBLE rather than GONE, so
			// the row keeps its layout. For example, two small images fill slots 1 and 2 and hide
			// 3 and 4. matchBitmap makes a slot visible again when a reused row gives it a new
			// URL.
			ThemeHolder themeHolder;
			if (convertView == null) {
				convertView = View.inflate(ShoppingActivity.this,
						R.layout.shopping_list_item_1, null);
				themeHolder = new ThemeHolder();
				themeHolder.tv_title = (TextView) convertView
						.findViewById(R.id.theme_list_title);
				themeHolder.tv_content = (TextView) convertView
						.findViewById(R.id.theme_list_content);
				themeHolder.big_iv = (ImageView) convertView
						.findViewById(R.id.shopping_list_imageView);
				themeHolder.big_iv.setLayoutParams(theme_iamge_parames);

				themeHolder.small_iv_1 = (ImageView) convertView
						.findViewById(R.id.shopping_list_imageView_small_1);
				themeHolder.small_iv_2 = (ImageView) convertView
						.findViewById(R.id.shopping_list_imageView_small_2);
				themeHolder.small_iv_3 = (ImageView) convertView
						.findViewById(R.id.shopping_list_imageView_small_3);
				themeHolder.small_iv_4 = (ImageView) convertView
						.findViewById(R.id.shopping_list_imageView_small_4);
				themeHolder.small_iv_1.setLayoutParams(theme_small_iamge_parames);
				themeHolder.small_iv_2.setLayoutParams(theme_small_iamge_parames);
				themeHolder.small_iv_3.setLayoutParams(theme_small_iamge_parames);
				themeHolder.small_iv_4.setLayoutParams(theme_small_iamge_parames);
				convertView.setTag(themeHolder);
			} else {
				themeHolder = (ThemeHolder) convertView.getTag();
			}

			themeHolder.tv_title.setText(lists.get(typeid+1).get(p)
					.getTitle());
			themeHolder.tv_content.setText(lists.get(typeid+1).get(p)
					.getDesription());
			String url = "";
			if(Constant.NetState==Constant.WIFI){
				url= lists.get(typeid+1).get(p).getBimg();
			}else{
				url=lists.get(typeid+1).get(p).getSbimg();
			}
			matchBitmap(url, themeHolder.big_iv);
			if (lists.get(typeid+1).get(p).getSimgs().size() > 0) {
				String url_1 = 	lists.get(typeid+1).get(p).getSimgs().get(0);
				matchBitmap(url_1, themeHolder.small_iv_1);
			} else {
				themeHolder.small_iv_1.setVisibility(View.INVISIBLE);
			}
			if (lists.get(typeid+1).get(p).getSimgs().size() > 1) {
				String url_2 = 	lists.get(typeid+1).get(p).getSimgs().get(1);
				matchBitmap(url_2, themeHolder.small_iv_2);
			} else {
				themeHolder.small_iv_2.setVisibility(View.INVISIBLE);
			}
			if (lists.get(typeid+1).get(p).getSimgs().size() > 2) {
				String url_3 = 	lists.get(typeid+1).get(p).getSimgs().get(2);
				matchBitmap(url_3, themeHolder.small_iv_3);
			} else {
				themeHolder.small_iv_3.setVisibility(View.INVISIBLE);
			}
			if (lists.get(typeid+1).get(p).getSimgs().size() > 3) {
				String url_4 = 	lists.get(typeid+1).get(p).getSimgs().get(3);
				matchBitmap(url_4, themeHolder.small_iv_4);
			} else {
				themeHolder.small_iv_4.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate before the activity is torn down.
		unregisterReceiver(mBroadReceiver);
		super.onDestroy();
	}

	/**
	 * 点击事件
	 */
	public class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Clicks are ignored while Constant.isSildShow is true.
			if (!Constant.isSildShow) {
				
			
			switch (view.getId()) {
			case R.id.shopping_btn_goods:
				MobclickAgent.onEvent(ShoppingActivity.this, "switch_single_count");
				HersAgent.onEvent(ShoppingActivity.this,"3","switch_single_count");
				// showNow changes before showGoodLists, since an offline fetch runs dataMatch at
				// once and that uses showNow to pick the adapter to notify.
				showNow = SHOWGOODS;
				shopping_title_layout.setBackgroundResource(R.drawable.top);
				typeid = TYPE_SELECT;
				showGoodLists();
				break;
			case R.id.shopping_btn_theme:
				MobclickAgent.onEvent(ShoppingActivity.this,"switch_theme_count");
				HersAgent.onEvent(ShoppingActivity.this,"3","switch_theme_count");
				showNow = SHOWTHEME;
				typeid = TYPE_THEMES;
				shopping_title_layout.setBackgroundResource(R.drawable.shopping_top);
				showThemeLists();
				break;
			// Each category case sets typeid and TYPE_SELECT, marks the press, and highlights only
			// its own button before showing that slot. showNow is left as is, because
			// showThemeLists hides the category bar, so it is only reachable in goods mode.
			case R.id.classify_all:
				MobclickAgent.onEvent(ShoppingActivity.this, "single_filter_count");
				HersAgent.onEvent(ShoppingActivity.this,"3","single_filter_count");
				typeid = TYPE_ALL;
				TYPE_SELECT=TYPE_ALL;
				isClassifyBtnPress = true;
				classifyUnselected();
				classify_all_iv.setImageResource(R.drawable.classify_all_selected);
				showGoodLists();
				break;
			case R.id.classify_clothes:
				MobclickAgent.onEvent(ShoppingActivity.this, "single_filter_count");
				HersAgent.onEvent(ShoppingActivity.this,"3","single_filter_count");
				typeid = TYPE_CLOTHES;
				isClassifyBtnPress = true;
				TYPE_SELECT=TYPE_CLOTHES;
				classifyUnselected();
				classify_clothes_iv.setImageResource(R.drawable.classify_clothes_selected);
				showGoodLists();
				break;
			case R.id.classify_shoes:
				MobclickAgent.onEvent(ShoppingActivity.this, "single_filter_count");
				HersAgent.onEvent(ShoppingActivity.this,"3","single_filter_count");
				typeid = TYPE_SHOSE;
				isClassifyBtnPress = true;
				TYPE_SELECT=TYPE_SHOSE;
				classifyUnselected();
				classify_shoes_iv.setImageResource(R.drawable.classify_shoes_selected);
				showGoodLists();
				break;
			case R.id.classify_bag:

				MobclickAgent.onEvent(ShoppingActivity.this, "single_filter_count");
				HersAgent.onEvent(ShoppingActivity.this,"3","single_filter_count");
				typeid = TYPE_BAG;
				isClassifyBtnPress = true;
				TYPE_SELECT=TYPE_BAG;
				classifyUnselected();
				showGoodLists();
				classify_bag_iv.setImageResource(R.drawable.classify_bag_selected);
				break;
			case R.id.classify_peishi:

				MobclickAgent.onEvent(ShoppingActivity.this, "single_filter_count");
				HersAgent.onEvent(ShoppingActivity.this,"3","single_filter_count");
				typeid = TYPE_PEISHI;
				isClassifyBtnPress = true;
				TYPE_SELECT=TYPE_PEISHI;
				classifyUnselected();
				classify_peishi_iv.setImageResource(R.drawable.classify_peishi_selected);
				showGoodLists();
				break;
			case R.id.classify_beauty:
				MobclickAgent.onEvent(ShoppingActivity.this, "single_filter_count");
				HersAgent.onEvent(ShoppingActivity.this,"3","single_filter_count");
				typeid = TYPE_BEAUTY;
				isClassifyBtnPress = true;
				TYPE_SELECT=TYPE_BEAUTY;
				classifyUnselected();
				classify_beauty_iv.setImageResource(R.drawable.classify_beauty_selected);
				showGoodLists();
				break;
			case R.id.classify_others:
				MobclickAgent.onEvent(ShoppingActivity.this, "single_filter_count");
				HersAgent.onEvent(ShoppingActivity.this,"3","single_filter_count");
				typeid = TYPE_OTHERS;
				isClassifyBtnPress = true;
				TYPE_SELECT=TYPE_OTHERS;
				classifyUnselected();
				classify_others_iv.setImageResource(R.drawable.classify_others_selected);
				showGoodLists();
				break;

			default:
				break;
			}
			}
		}
	}

	/**
	 * 列表的点击事件
	 */
	public class MyOnListViewItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// Ignored while isSildShow is set. position runs one ahead of the slot index, so
			// position <= size admits rows 1 to size and skips the footer row at size + 1.
			if (!Constant.isSildShow) {
			if (showNow == SHOWTHEME) {

				if (position <= lists.get(typeid+1).size()) {
					MobclickAgent.onEvent(ShoppingActivity.this, "theme_detail_count");
					HersAgent.onEvent(ShoppingActivity.this, "3","theme_detail_count");
					showArticle(position);
				}

			} else if (showNow == SHOWGOODS) {
				if (position <= lists.get(typeid+1).size()) {
					MobclickAgent.onEvent(ShoppingActivity.this, "single_detail_count");
					HersAgent.onEvent(ShoppingActivity.this,"3","single_detail_count");
					// 传给webview
					lists.get(typeid+1).get(position - 1);
					gotoBuyWebView(lists.get(typeid+1).get(position - 1).getTitle(), lists.get(typeid+1).get(position - 1).getBuyurl());
				}
			}
		}
		}
	}

	/**
	 * Compares each move with the press point using a 30 px threshold. A downward drag of more
	 * than 30 px brings the goods bars back from -44 dp and shows the bottom menu, and an upward
	 * drag hides them. The goods bars change only in goods mode.
	 */
	public class MyOnTouchEvent implements View.OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				oldY = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (event.getY() - oldY > 30) {
					if (showNow == SHOWGOODS
							&& shopping_title_layout.getVisibility() == View.GONE) {
						ViewHideShow.showUpDown(getApplicationContext(),
								shopping_title_layout,
								UnitUtil.dpToPx(getApplicationContext(), -44),
								0);
						ViewHideShow.showUpDown(getApplicationContext(),
								shopping_classify_layout,
								UnitUtil.dpToPx(getApplicationContext(), -44),
								0);
					}
					setShowBottom();

				} else if (oldY - event.getY() > 30) {
					if (shopping_title_layout.getVisibility() == View.VISIBLE) {
						if (showNow == SHOWGOODS) {
							ViewHideShow
									.hideUpDown(
											getApplicationContext(),
											shopping_title_layout,
											0,
											UnitUtil.dpToPx(
													getApplicationContext(),
													-44));
							ViewHideShow
									.showUpDown(
											getApplicationContext(),
											shopping_classify_layout,
											0,
											UnitUtil.dpToPx(
													getApplicationContext(),
													-44));
						}

						setHideBottom();
					}
				}
			}
			// Returns false so the list still receives the touch and scrolls normally.
			return false;
		}

	}

	/**
	 * Loads the next page when scrolling stops with the last row in view, the footer visible and
	 * hasNet true.
	 */
	private class AutoLoadListener implements AbsListView.OnScrollListener {
		private int visibleLastIndex = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int itemsLastIndex = 0;
			if (showNow == SHOWGOODS) {
				itemsLastIndex = goodsListAdapter.getCount() - 1;
			} else if (showNow == SHOWTHEME) {
				itemsLastIndex = themeShoppingListAdapter.getCount() - 1;
			}
			// With 10 items, lastIndex is 11. onScroll stores first + visible - 2, so loading
			// starts when firstVisibleItem + visibleItemCount equals 13.
			int lastIndex = itemsLastIndex + 1 + 1;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& visibleLastIndex == lastIndex && hasNet) {
				if (loadingMoreView.getVisibility() == View.VISIBLE) {
					// Puts dataMatch in append mode for the coming response. The footer stays in
					// its loading state until dataMatch shows "more" or hides it.
					isRefresh = false;
					loadingMoreView.showLoading();
					getListFromServer();
				}
			}

		}

		@Override
		public void onScroll(AbsListView arg0, int firstVisibleItem,
				int visibleItemCount, int arg3) {
			this.visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
			// Also hands the first visible row to listView on every scroll.
			listView.setfirstVisiableItem(firstVisibleItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, closes any open pull header and puts the footer back in its "more" state.
		// Returning false reports the key as not consumed by this method.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			listView.onRefreshComplete();
			loadingMoreView.showMore();

		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
}
