/*
 * Shows one shared item's head view (image, description, location, like count) above a paged list
 * of its comments, and lets the user post, reply to or delete comments. loadData reads the item
 * id, list position and image URL from the launching intent, then getCommentsFromServer fetches
 * pages of ten, appending to comments and advancing page; refresh clears the list, page and reply
 * target and fetches again. The adapter, scroll listener and item click listener all read the same
 * comments list and headerCount. Posts and deletes adjust commented, which the back button and
 * back key return as the result code along with the original position.
 */
package cn.obrovel.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.entity.PullHeadViewId;
import cn.obrovel.android.constant.utils.HersAgent;
import cn.obrovel.android.constant.view.ListDataRefreshView2;
import cn.obrovel.android.entity.Comment;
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

public class CommentActivity extends BaseActivity {

	private static final String POST_COMMENT_URL = "http://www.app-portal.example/mobile/sharecomment.php";

	private static final String GET_COMMENTS_URL = "http://www.app-portal.example/mobile/comments.php?";

	private ProgressDialog progressDialog;

	private ListDataRefreshView2 comment_listview;

	private ImageButton comment_back_btn, comment_sure_btn;

	private CommentOnClickListener clickListener;

	private CommentListAdapter adapter;

	private ImageView comment_iv;

	private TextView comment_content_tv, comment_city_tv, comment_like_tv, no_comment_tv;

	private LoadingMore loadingMoreView;

	private List<Comment> comments;

	private View headView;

	/**
	 * id is the item id sent with every fetch and post; simg is the URL of the head image.
	 */
	private String id, simg;

	/**
	 * headerCount is the number of extra adapter rows before the comments (the head view), page is
	 * the next page number to request, commented is the net number of posts minus deletes in this
	 * screen, and position is the caller's list position, -1 if absent.
	 */
	private int headerCount = 1, page = 1, commented = 0, position;

	/**
	 * Id of the comment being replied to, or null when the next post is a top-level comment.
	 */
	private String cid = null;

	private EditText editText;

	/** 输入键盘控制 */

	InputMethodManager inputMethodManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_activity);
		init();
		loadData();
	}

	/**
	 * Looks up the views; the progress dialog built here is shared by posting and deleting, which
	 * change its title before showing it.
	 */
	private void init() {
		inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		comment_back_btn = (ImageButton) findViewById(R.id.comment_back_btn);
		comment_sure_btn = (ImageButton) findViewById(R.id.comment_sure_btn);
		headView = View.inflate(this, R.layout.comment_head_view, null);
		comment_iv = (ImageView) headView.findViewById(R.id.comment_iv);
		comment_content_tv = (TextView) headView.findViewById(R.id.comment_content_tv);
		comment_city_tv = (TextView) headView.findViewById(R.id.comment_city_tv);
		comment_like_tv = (TextView) headView.findViewById(R.id.comment_like_tv);
		no_comment_tv = (TextView) headView.findViewById(R.id.no_comment_tv);
		comment_listview = (ListDataRefreshView2) findViewById(R.id.comment_listview);
		editText = (EditText) findViewById(R.id.comment_et);

		progressDialog = new ProgressDialog(this);
	}

	/**
	 * Sets up pull-to-refresh, the footer and the listeners before reading the intent, so the
	 * first page request starts only after everything it updates exists.
	 */
	private void loadData() {
		comments = new ArrayList<Comment>();
		comment_listview.setCacheColorHint(Color.argb(0, 0, 0, 0));
		comment_listview.setDivider(getResources().getDrawable(R.drawable.divider_bg));
		comment_listview.initRefresh(this, new PullHeadViewId(R.drawable.pull_image, R.layout.pull_layout, R.id.pull_image, R.id.pull_pb,
				R.id.pull_text, R.id.pull_update_text));
		comment_listview.notHide();
		comment_listview.showCache();
		comment_listview.setOnRefreshListener(new ListDataRefreshView2.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh();
			}
		});
		loadingMoreView = new LoadingMore(this);
		loadingMoreView.setTextColor(0xff333333);
		loadingMoreView.setOnClickListener(null);
		// The footer starts in its loading state because the first page is requested at the end of
		// this method.
		loadingMoreView.showLoading();
		loadingMoreView.setOnClickListener(null);

		comment_listview.addFooterView(loadingMoreView);
		comment_listview.setOnScrollListener(new AutoLoadListener());

		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		position = intent.getIntExtra("position", -1);
		simg = intent.getStringExtra("simg");
		clickListener = new CommentOnClickListener();
		comment_back_btn.setOnClickListener(clickListener);
		comment_sure_btn.setOnClickListener(clickListener);
		adapter = new CommentListAdapter();
		comment_listview.setAdapter(adapter);
		comment_listview.setOnItemClickListener(new CommentListOnItemClickListener());
		matchImageView(simg);
		getCommentsFromServer(id);
	}

	/**
	 * Loads the bitmap asynchronously and sets it on the head image when done; each request gets a
	 * fresh random key.
	 */
	private void matchImageView(String url) {
		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {

			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				comment_iv.setImageBitmap(bitmap);
			}
		}, url, UUID.randomUUID().toString());
	}

	/**
	 * Clearing cid makes the next post a top-level comment. headerCount becomes 0 with an empty
	 * list, so the adapter reports zero rows until a response sets it back to 1.
	 */
	private void refresh() {
		cid = null;
		comments = null;
		comments = new ArrayList<Comment>();
		headerCount = 0;
		page = 1;
		getCommentsFromServer(id);
	}

	private void loadMoreComments() {
		loadingMoreView.showLoading();
		getCommentsFromServer(id);
	}

	/**
	 * Post-increment uses the current page and then advances it: with page 1 the URL asks for
	 * page=1 and page becomes 2, so the next call fetches page 2.
	 */
	private void getCommentsFromServer(String id) {
		String url = GET_COMMENTS_URL + "id=" + id + "&page=" + (page++) + "&pagesize=" + 10;
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {

			@Override
			public void jsonDataAsyncTaskFinish(String data, String key) {
				// A null or empty response shows a network-error toast and changes nothing, not
				// even the refresh state.
				if (data == null || "".equals(data)) {
					Toast.makeText(CommentActivity.this, "啊偶~网络出问题了~", Toast.LENGTH_SHORT).show();
				} else
					try {
						JSONObject obj = new JSONObject(data);
						// Head view texts are overwritten from every page's response, not only the
						// first.
						comment_content_tv.setText(obj.optString("description"));
						comment_city_tv.setText(obj.optString("province") + "," + obj.optString("city"));
						comment_like_tv.setText(obj.optString("votes") + "个人喜欢");
						JSONArray jarry = new JSONArray(obj.getString("list"));
						for (int i = 0; i < jarry.length(); i++) {
							Comment comment = new Comment((JSONObject) jarry.get(i));
							comments.add(comment);
						}
						// A page with fewer than 10 entries is taken as the last one; with exactly
						// 10 the footer invites another load, and the next request may return
						// nothing.
						if (jarry.length() < 10) {
							loadingMoreView.setText("没有更多内容了！");
						} else {
							loadingMoreView.setText("上拉加载更多");
							loadingMoreView.setVisibility(View.VISIBLE);
						}
						// With no comments at all the footer is hidden and the input box gets
						// focus with the keyboard shown, prompting a first comment.
						if (comments.size() > 0) {
							no_comment_tv.setVisibility(View.GONE);
							loadingMoreView.setVisibility(View.VISIBLE);
						} else {
							loadingMoreView.setVisibility(View.GONE);
							editText.requestFocus();
							// 显示软键盘
							inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_FORCED);
						}
						// Restores the head view row that refresh removed before the adapter is
						// notified.
						headerCount = 1;
						adapter.notifyDataSetChanged();
						comment_listview.onRefreshComplete();

					} catch (JSONException e) {
						Toast.makeText(CommentActivity.this, "什么情况？？，怎么没有数据啊？？？，反馈给下吧，亲~", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				// Runs on every response, including failures, so a visible footer leaves its
				// loading state.
				if (loadingMoreView.getVisibility() == View.VISIBLE) {
					loadingMoreView.showMore();
				}
			}
		}, url, null, UUID.randomUUID().toString());
	}

	/**
	 * position is an index into comments; the same index is removed only after the server reports
	 * status "0". A parse failure of the reply counts as a failed delete.
	 */
	private void deleteComment(final int position) {
		progressDialog.setTitle("正在删除...");
		progressDialog.show();
		String url = "http://www.app-portal.example/mobile/commentdel.php" + "?id=" + comments.get(position).getId();
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {

			@Override
			public void jsonDataAsyncTaskFinish(String data, String key) {
				progressDialog.cancel();
				try {
					JSONObject jsonObject = new JSONObject(data);
					String status = jsonObject.optString("status");
					if ("0".equals(status)) {
						Toast.makeText(CommentActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();

						commented--;
						// The index stays valid only if comments has not been replaced or
						// shortened while the request was in flight.
						comments.remove(position);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(CommentActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(CommentActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}, url, null, UUID.randomUUID().toString());
	}

	/**
	 * 发布评论前需要登陆，否则服务器会拒绝发布
	 **/
	protected Object mSynObj = new Object();

	/**
	 * cid, when not null, marks the post as a reply to that comment. Empty or whitespace-only text
	 * is rejected locally and no request is sent.
	 */
	private void postCommentToServer(final String cid) {
		synchronized (mSynObj) {
			progressDialog.setTitle("正在发布...");
			progressDialog.show();
			Map<String, String> params = new HashMap<String, String>();
			String comment_content = editText.getText().toString().trim();
			params.put("comment", comment_content);
			// Concatenating with "" turns a null id into the text "null" rather than failing.
			params.put("sid", id + "");
			if (cid != null) {
				params.put("cid", cid);
			}
			if (TextUtils.isEmpty(comment_content)) {
				progressDialog.cancel();
				Toast.makeText(this, "啊偶~你还木有填写评论内容奥~", Toast.LENGTH_SHORT).show();
			} else {
				JsonDataAsyncTask.getInstance().post(new JsonDataAsyncTaskCallback() {

					@Override
					public void jsonDataAsyncTaskFinish(String data, String key) {
						progressDialog.cancel();
						// A null or empty reply is treated as a network failure.
						if (TextUtils.isEmpty(data)) {
							Toast.makeText(CommentActivity.this, "啊偶~网络不给力，稍后再评吧~", Toast.LENGTH_SHORT).show();
						} else
							try {
								JSONObject obj = new JSONObject(data);
								String status = obj.getString("status");
								if ("0".equals(status)) {
									// After a successful post the input is cleared and the hint
									// reset, and refresh reloads from page 1, which also drops the
									// reply target.
									commented++;
									Toast.makeText(CommentActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
									inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_FORCED);
									editText.setText("");
									editText.setHint("写评论吧");
									refresh();
								} else {
									// A non-"0" status whose error is "nologin" asks the user to
									// log in; any other error gives a generic failure toast. A
									// JSON failure here only prints the stack trace.
									if ("nologin".equals(obj.getString("error"))) {
										Toast.makeText(CommentActivity.this, "没登陆吧亲，请登陆后再评论~", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(CommentActivity.this, "评论失败了，稍后再评论吧~", Toast.LENGTH_SHORT).show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
				}, POST_COMMENT_URL, params, UUID.randomUUID().toString());

			}
		}
	}

	/**
	 * Starts the next page load when scrolling stops at the end of the list, and only while the
	 * footer is visible.
	 */
	private class AutoLoadListener implements AbsListView.OnScrollListener {

		private int visibleLastIndex = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// With 10 comments and headerCount 1, getCount is 11 and lastIndex is 12; onScroll
			// yields 12 when firstVisibleItem + visibleItemCount is 14.
			int lastIndex = (adapter.getCount() - 1) + 2;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (visibleLastIndex == lastIndex)) {
				if (loadingMoreView.getVisibility() == View.VISIBLE) {
					loadingMoreView.showLoading();
					loadMoreComments();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
			// Passes the first visible position on to the refresh view on every scroll.
			comment_listview.setfirstVisiableItem(firstVisibleItem);
		}
	}

	/**
	 * The back button returns commented as the result code and the caller's position as an extra;
	 * the send button records the click through MobclickAgent and HersAgent and then posts, as a
	 * reply when cid is set.
	 */
	public class CommentOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.comment_back_btn:
				Intent intent = new Intent();
				intent.putExtra("position", position);
				setResult(commented, intent);
				finish();
				break;
			case R.id.comment_sure_btn:
				MobclickAgent.onEvent(CommentActivity.this, "to_comment_count");
				HersAgent.onEvent(CommentActivity.this, "3", "to_comment_count");
				postCommentToServer(cid);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Row 0 is the head view and row n shows comments[n - 1]; no item objects or ids are exposed.
	 */
	public class CommentListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return comments.size() + headerCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position == 0)
				view = headView;
			else {
				// A new row view is inflated on every call.
				view = View.inflate(CommentActivity.this, R.layout.comment_list_item, null);
				Comment comment = comments.get(position - 1);
				TextView username_tv = (TextView) view.findViewById(R.id.comment_list_username_tv);
				TextView updatetime_tv = (TextView) view.findViewById(R.id.comment_list_updatetime_tv);
				TextView username_tv2 = (TextView) view.findViewById(R.id.comment_list_username_tv2);
				TextView comment_tv = (TextView) view.findViewById(R.id.comment_list_comment_tv);
				username_tv.setText(comment.getUsername());
				username_tv.setTag(comment.getUid());
				username_tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String uid = (String) v.getTag();
						// Tapping a user name shows that user's uid in a toast.
						Toast.makeText(CommentActivity.this, "uid=" + uid, Toast.LENGTH_SHORT).show();
					}
				});
				updatetime_tv.setText(comment.getUpdatetime());
				// The reply label is hidden when the comment's cid is "0", empty or null;
				// otherwise it shows the replied-to name when one is present.
				if ("0".equals(comment.getCid()) || "".equals(comment.getCid()) || comment.getCid() == null) {
					username_tv2.setVisibility(View.GONE);
				} else {
					if (comment.getUsername2() != null) {
						username_tv2.setText("回复" + comment.getUsername2() + ":");
						username_tv2.setVisibility(View.VISIBLE);
					}
				}
				comment_tv.setText(comment.getComment());

			}
			return view;
		}
	}

	/**
	 * Position 2 is treated as the first comment and position 1 as the head view row, so a
	 * comment's index is position minus 2.
	 */
	public class CommentListOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			if (position >= 2) {
				// A comment owned by the logged-in user opens a delete confirmation instead of
				// starting a reply; any other comment becomes the reply target.
				if (Login.user != null && comments.get(position - 2).getUid().equals(Login.user.getUid())) {
					new AlertDialog.Builder(CommentActivity.this).setPositiveButton("删除", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							deleteComment(position - 2);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setMessage("是否删除该评论?").show();
					return;
				}
				cid = comments.get(position - 2).getId();
				editText.requestFocus();
				editText.setHint("回复" + comments.get(position - 2).getUsername() + ":");
				// 显示软键盘
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_FORCED);
			} else if (position == 1) {
				editText.setText("");
				editText.setHint("写评论吧");
				cid = null;
			}
		}

	}

	/**
	 * The back key returns the same result as the back button. False is returned for every key, so
	 * the event is never reported as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("position", position);
			setResult(commented, intent);
			finish();
			finish();
		}
		return false;
	}
}
