/*
 * Lists the saved favourite posts from CacheNew and lets the user open one, delete one by long
 * press, or delete all through the delete icon. The adapter reads the postList field on every call
 * rather than keeping its own copy, so replacing or editing postList and then calling
 * notifyDataSetChanged is enough to redraw. Tapping a row picks a detail screen by the post's
 * content ID prefix and starts it for a result. A result code of 1 from that screen reloads the
 * list from the cache.
 */
package cn.obrovel.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import cn.obrovel.android.entity.Post;
import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.view.FavItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏
 */
public class Favorite extends BaseActivity {

	private ListView list;
	private BaseAdapter baseAdapter;
	/**
	 * Replaced wholesale on load, delete-all and reload; each time the adapter picks up the new
	 * list because it reads this field directly.
	 */
	private List<Post> postList = new ArrayList<Post>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorite);

		ImageView back = (ImageView) findViewById(R.id.fav_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		list = (ListView) findViewById(R.id.fav_list);
		baseAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return postList.size();
			}

			@Override
			public Object getItem(int position) {
				return postList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new FavItem is built for every row, and convertView is not reused.
				FavItem view = new FavItem(Favorite.this);
				view.setContent(postList.get(position));
				return view;
			}
		};
		list.setAdapter(baseAdapter);

		// Filled after setAdapter, so the notify call is what shows the cached favourites.
		postList = CacheNew.favList();
		baseAdapter.notifyDataSetChanged();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				// IDs starting with "articl" open ShoppingArticlActivity with only the ID under
				// "contentId"; all others open PostDetail with ID, title, time and image under
				// "content_" keys.
				if (postList.get(position).getContentid().startsWith("articl")) {
					intent = new Intent(Favorite.this, ShoppingArticlActivity.class);
					intent.putExtra("contentId", postList.get(position).getContentid());
				} else {
					intent = new Intent(Favorite.this, PostDetail.class);
					intent.putExtra("content_id", postList.get(position).getContentid());
					intent.putExtra("content_title", postList.get(position).getTitle());
					intent.putExtra("content_time", postList.get(position).getTime());
					intent.putExtra("content_image", postList.get(position).getImg_url());
				}
				// Request code 0 is not checked on return; only the result code matters.
				startActivityForResult(intent, 0);
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Not cancelable, so the dialog closes only through its two buttons.
				new AlertDialog.Builder(Favorite.this).setTitle("删除收藏？").setCancelable(false).setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// The cache entry is removed by ID first, and then the row at the same
						// position, so the cache and the list stay in step.
						CacheNew.deleteFav(postList.get(position).getContentid());
						postList.remove(position);
						baseAdapter.notifyDataSetChanged();

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				// The long press is consumed, so no item click follows it.
				return true;
			}
		});

		ImageView deleteIv = (ImageView) findViewById(R.id.fav_delete);
		deleteIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(Favorite.this).setTitle("是否删除全部收藏？").setCancelable(false).setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// The no-argument deleteFav clears every favourite in the cache, and the
						// list is swapped for an empty one to match.
						CacheNew.deleteFav();
						postList = new ArrayList<Post>();
						baseAdapter.notifyDataSetChanged();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 1 means the favourites may have changed, so the list is reread; any other
		// code leaves it as is.
		if (resultCode == 1) {
			postList = CacheNew.favList();
			baseAdapter.notifyDataSetChanged();
		}
	}
}
