/*
 * Shows a paged grid of shared images for one user, fetched as JSON pages and appended as the grid
 * is scrolled to its end. onCreate sets up the grid, adapter and scroll listener, then loads the
 * first page. Each load bumps the shared page counter, and the async callback hands the response
 * to dataHandler, which appends to the shared list and refreshes the adapter. Returning from a
 * detail screen with result code 1 swaps in a fresh list and reloads from page 1.
 */
package cn.obrovel.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.utils.UnitUtil;
import cn.obrovel.android.entity.SiFuEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiFu extends BaseActivity {
	public interface AutoLoadCallBack {
		void execute();
	}
	/**
	 * Fires the callback when scrolling stops with the grid's last item in view. It remembers that
	 * item's position and on-screen y, so stopping again at the same spot asks for nothing more.
	 */
	private class AutoLoadListener implements AbsListView.OnScrollListener {

		/**
		 * Zero means no bottom item is recorded. Both fields are reset whenever scrolling stops
		 * away from the bottom.
		 */
		private int lastVisiblePosition = 0;
		private int lastVisiblePositionY = 0;

		private AutoLoadCallBack mCallback;

		public AutoLoadListener(AutoLoadCallBack callback) {
			mCallback = callback;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// getCount() - 1 is the index of the last adapter item, so this holds only when
				// the very last loaded cell is on screen.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					View v = view.getChildAt(view.getChildCount() - 1);
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					int y = location[1];
					// Load the next page only once per newly reached bottom item
					if (view.getLastVisiblePosition() != lastVisiblePosition || lastVisiblePositionY != y) {
						if (isHasData)
							mCallback.execute();
						lastVisiblePosition = view.getLastVisiblePosition();
						lastVisiblePositionY = y;
						return;
					} else if (view.getLastVisiblePosition() == lastVisiblePosition) {
						// Still at the bottom already reached: its page is asked for once.
						return;
					}
				}
				lastVisiblePosition = 0;
				lastVisiblePositionY = 0;
			}
		}
	}

	private List<SiFuEntity> list = new ArrayList<SiFuEntity>();
	private ProgressDialog dialog;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The new list makes pageList == list false in any pending load callback, so a page
		// already in flight is dropped instead of being mixed into the new list.
		if (resultCode == 1) {
			page = 0;
			list = new ArrayList<SiFuEntity>();
			loadData();
			baseAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	LinearLayout.LayoutParams params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sifu);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SiFu.this.finish();

			}
		});
		dialog = new ProgressDialog(this);
		dialog.setTitle("");
		dialog.setMessage("加载中..");
		dialog.show();
		// Fits three images per row after 40 dp of spacing, with height at 115% of width. For
		// example, width 1080 with 40 dp = 120 px gives (1080 - 120) / 3 = 320 and a height of
		// 368.
		int width = UnitUtil.getScreenWidth(this);
		int imageW = (width - UnitUtil.dpToPx(this, 40)) / 3;
		int imageH = (imageW * 115) / 100;
		params = new LinearLayout.LayoutParams(imageW, imageH);

		user_name = (TextView) findViewById(R.id.user_name);
		gridview = (GridView) findViewById(R.id.gridview);

		gridview.setOnScrollListener(new AutoLoadListener(new AutoLoadCallBack() {
			@Override
			public void execute() {
				loadData();
			}
		}));
		gridview.setOnItemClickListener(new MyOnItemClickListener());
		baseAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return list.size();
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
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(SiFu.this).inflate(R.layout.sifu_item, null);
					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.image);
					holder.icon.setLayoutParams(params);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				final String simg = list.get(position).getSimg();
				holder.icon.setTag(simg);
				final ViewHolder cachedHolder = holder;
				ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
					@Override
					public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
						// Only set the image if the recycled view still shows this item
						if (bitmap != null) {
							if (simg.equals(cachedHolder.icon.getTag().toString())) {
								cachedHolder.icon.setImageBitmap(bitmap);
							}

						}
					};
				}, list.get(position).getSimg(), UUID.randomUUID().toString());

				return convertView;

			}

		};

		gridview.setAdapter(baseAdapter);

		Intent intent = getIntent();

		String uid = intent.getStringExtra("uid");
		String username = intent.getStringExtra("username");
		if (username != null) {
			user_name.setText(username + "的穿搭分享");
		}
		// The order matters here: a logged-in user first sets "1", and any uid from the intent
		// other than null, "", "0" or "1" then overrides it.
		if (Login.user != null) {
			my = "1";
		}
		Log.e("=======uid=========", uid + "");

		if (uid != null && !"".equals(uid) && !uid.equals("0") && !uid.equals("1")) {
			my = uid;
		}

		loadData();
	}

	static class ViewHolder {
		ImageView icon;
	}

	/**
	 * Opens the detail screen for the tapped item and passes the current my value. It starts it
	 * for a result, so a result code of 1 coming back triggers the reload in onActivityResult.
	 */
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(SiFu.this, ShareDetailActivity.class);
			Log.e("id" + list.get(position).getId(), "uid--" + my);
			intent.putExtra("id", list.get(position).getId());
			intent.putExtra("uid", my);
			startActivityForResult(intent, 0);
		}

	}

	/**
	 * Sent as the my query parameter and forwarded to the detail screen. "0" stays when there is
	 * no login and no usable uid.
	 */
	private String my = "0";

	/**
	 * Increments page before the request, so the first call asks for page 1. A failed response
	 * undoes the increment in dataHandler.
	 */
	public void loadData() {
		page++;
		String url = "http://www.app-portal.example/mobile/sharelist.php?province=&city=&page=" + page + "&pagesize=" + pageSize
				+ "&my=" + my;
		// Keeps a reference to the list in use when the request is made. The callback compares it
		// by identity to the current list.
		final List<SiFuEntity> pageList = list;
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {
			@Override
			public void jsonDataAsyncTaskFinish(String json, String key) {
				// A page asked for before the list was reloaded is dropped.
				if (pageList == list)
					dataHandler(json, key);
			}
		}, url, null, UUID.randomUUID().toString());
	}

	private int page = 0;
	private final int pageSize = 21;
	/**
	 * Cleared when a page brings back fewer than pageSize items. While false, the scroll listener
	 * stops asking for more pages.
	 */
	private boolean isHasData = true;
	private TextView user_name;
	private GridView gridview;
	private BaseAdapter baseAdapter;

	private void dataHandler(String json, String key) {
		try {
			// A null response leaves the progress dialog showing and the list unchanged, but the
			// adapter is still notified. A failed page (null or not JSON) is asked for again by the
			// next load.
			if (json != null) {
				dialog.dismiss();
				JSONObject object = new JSONObject(json);
				JSONArray jsonArray = object.optJSONArray("list");
				// A short or missing array marks the last page. With pageSize 21, a page of 15
				// items stops paging, while a full 21 keeps it going.
				if (jsonArray == null || jsonArray.length() < pageSize) {
					isHasData = false;
				} else {
					isHasData = true;
				}
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						list.add(new SiFuEntity(jsonArray.optJSONObject(i)));
					}
				}
			} else {
				// Undoing the increment means the next loadData asks for the same page again.
				page--;
			}
			baseAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			// A parse failure also rolls back the page. Any items already added before the failure
			// stay in the list.
			page--;
			e.printStackTrace();
		}
	}

}
