/*
 * Shows a pull-to-refresh list of user questions with editor replies, fetched as JSON ten per
 * page, plus a header button counting unread replies and an enlarged-image overlay whose views are
 * static fields of DressShareActivity. init builds the views and ends in loadData, which creates
 * the adapter, registers a receiver for notice_change broadcasts and sends the first request.
 * getQuestionsFromServer either replaces the list (pull refresh or refresh()) or appends the next
 * page (scroll to the footer), coordinated through the shared page and isRefresh fields. Tapping a
 * row image opens it large through showBitmap, whose save button writes the loaded bitmap as a
 * JPEG.
 */
package cn.obrovel.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.DressShareActivity;
import cn.obrovel.android.MessageList;
import cn.obrovel.android.R;
import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.entity.PullHeadViewId;
import cn.obrovel.android.constant.utils.HersAgent;
import cn.obrovel.android.constant.utils.UnitUtil;
import cn.obrovel.android.constant.utils.ViewHideShow;
import cn.obrovel.android.constant.view.ListDataRefreshView2;
import cn.obrovel.android.entity.Question;
import cn.obrovel.android.util.Constant;
import cn.obrovel.android.util.MyImageAsyncTask;
import cn.obrovel.android.util.MyImageAsyncTaskCallback;
import cn.obrovel.android.util.RoundNotice;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListView extends LinearLayout{
	
	/**
	 * Base of the list request; getQuestionsFromServer appends the page and pagesize parameters
	 * after the trailing question mark.
	 */
	private static final String QUESTIONS_URL = "http://www.app-portal.example/mobile/asklist.php?";
	/**
	 * Page number the next request will ask for, advanced after each request and reset to 1 by a
	 * refresh.
	 */
	private int page = 1;
	private List<Question> questions;
	private List<Question> tempQuestions;
	/**
	 * True while the pending response should replace the list rather than extend it; set by both
	 * refresh paths and cleared by the scroll loader.
	 */
	private boolean isRefresh = false;
	private QuestionListAdapter listAdapter;
	public ListDataRefreshView2   listView;
	/**
	 * Last large image that finished loading in the overlay; the save button writes this bitmap,
	 * and it is null while a new image is still loading.
	 */
	private Bitmap bitmap;
	private ProgressDialog dialog;
	private LoadingMore loadingMoreView;
	private View message_btn_view;
	private Button messageBtn;
	private Activity activity;
	MyOnClickListener onClickListener;
	
	public QuestionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuestionListView(Context context, Activity activity) {
		super(context);
		this.activity = activity;
		init();
	}
	
	/**
	 * Builds the view for instances inflated from XML, whose constructor leaves activity unset and
	 * skips init.
	 */
	public void setActivity(Activity activity, RelativeLayout bottom) {
		this.activity = activity;
		init();
	}

	private void init() {
		View view = View.inflate(getContext(), R.layout.question_list_view, null);
		listView=(ListDataRefreshView2)view.findViewById(R.id.question_list);
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		listView.initRefresh(getContext(),new PullHeadViewId(R.drawable.pull_image,R.layout.pull_layout,R.id.pull_image,R.id.pull_pb,R.id.pull_text,R.id.pull_update_text));
		listView.notHide();
		listView.showCache();
		listView.setMoreText("");
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		// A pull refresh restarts at page 1 and marks the response to replace the list, showing
		// the loading footer meanwhile.
		listView.setOnRefreshListener(new ListDataRefreshView2.OnRefreshListener() {
			public void onRefresh() {
				page = 1;
				isRefresh = true;
				loadingMoreView.showLoading();
				getQuestionsFromServer();
			}
		});
		onClickListener=new MyOnClickListener();
		// The reply header stays hidden until getMessage finds a positive reply count.
		message_btn_view=View.inflate(getContext(), R.layout.head_view_layout, null);
		message_btn_view.setVisibility(View.GONE);
		messageBtn=(Button) message_btn_view.findViewById(R.id.message_btn);
		messageBtn.setVisibility(View.GONE);
		messageBtn.setOnClickListener(onClickListener);
		DressShareActivity.question_iv_layout.setOnClickListener(onClickListener);
		
		loadingMoreView=new LoadingMore(getContext());
		loadingMoreView.setBackgroundColor(Color.WHITE);
		loadingMoreView.setTextColor(0xff333333);
		loadingMoreView.showLoading();
		// Header and footer rows are added before setAdapter, which older Android versions
		// require.
		listView.addFooterView(loadingMoreView);
		addView(view,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		listView.setOnScrollListener(new AutoLoadListener());
		loadData();
	}

	private void loadData() {
		// The list and adapter must exist before getMessage runs, since it calls
		// notifyDataSetChanged on the adapter.
		questions = new ArrayList<Question>();
		listAdapter = new QuestionListAdapter();
		getMessage();
		IntentFilter  intentFilter=new IntentFilter();
		intentFilter.addAction("notice_change");
		// Re-reads the reply count each time a notice_change broadcast arrives, so the header
		// button follows new notices.
		BroadcastReceiver mBroadReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("notice_change")){
					getMessage();
				}
				
			}
		};
		activity.registerReceiver(mBroadReceiver, intentFilter);
		listView.addHeaderView(message_btn_view);
		listView.setAdapter(listAdapter);
		getQuestionsFromServer();
	}
	
	private void getMessage() {
		// A count of zero or less leaves the header as it was; only a positive count shows it with
		// the number, e.g. 3 shows "3条小编回复".
		int msg=RoundNotice.reply;
		if(msg>0){
			messageBtn.setText(msg+"条小编回复");
			messageBtn.setVisibility(View.VISIBLE);
			message_btn_view.setVisibility(View.VISIBLE);
			listAdapter.notifyDataSetChanged();
		}
	}

	private void goToMessageList() {
		Intent i = new Intent(getContext(), MessageList.class);
		getContext().startActivity(i);
		// The header is hidden once the message list opens, until a later getMessage call shows it
		// again.
		messageBtn.setVisibility(View.GONE);
		message_btn_view.setVisibility(View.GONE);
	}
	
	static class ViewHolder {
		ImageView pic;
		TextView textq;
		TextView texta;
		View pic_layout;
	}

	/**
	 * Rows are looked up by position in questions only; getItem and getItemId return fixed values.
	 */
	public class QuestionListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return questions.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			Question question = questions.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getContext(), R.layout.question_list_item, null);
				holder.textq = (TextView) convertView.findViewById(R.id.lc_q);
				holder.texta = (TextView) convertView.findViewById(R.id.lc_a);
				holder.pic = (ImageView) convertView.findViewById(R.id.pic);
				holder.pic_layout=convertView.findViewById(R.id.pic_layout);
				convertView.setTag(holder);
			}
			else 
				holder = (ViewHolder) convertView.getTag();
			String pic;
			// On WiFi the full-size picture is shown; otherwise the small one. tag_1 keeps the
			// matching large-image URL, which the click listener opens in the overlay.
			if (Constant.NetState==Constant.WIFI) {
				pic=question.getPic();
				holder.pic.setTag(R.id.tag_1,question.getImage());
			} else {
				pic=question.getSpic();
				holder.pic.setTag(R.id.tag_1,question.getSimage());
			}
			if(pic==null||pic.equals(""))
				holder.pic_layout.setVisibility(View.GONE);
			else{
				holder.pic_layout.setVisibility(View.VISIBLE);
				matchBitmap(pic,holder.pic);
			}
			holder.pic.setOnClickListener(onClickListener);
			holder.textq.setText(question.getUsername()+" : "+question.getContent());
			// A recycled row drops the link of the question it showed before.
			convertView.setOnClickListener(null);
			if (question.getReply() == null || question.getReply().equals("")) 
				holder.texta.setVisibility(View.GONE);
			else {
				holder.texta.setVisibility(View.VISIBLE);
				String replay="小编: "+question.getReply();
				final String url;
				int urlStartIndex=replay.indexOf("http://");
				int urlEndIndex=-1;
				if(urlStartIndex>=0){
					urlEndIndex=replay.indexOf(".html", urlStartIndex);
					if(urlEndIndex>=0){
						url=replay.substring(urlStartIndex,urlEndIndex+5);
						convertView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(url);
								intent.setData(content_url);
								getContext().startActivity(intent);
							}
						});
					}
				}
				// The same range is underlined so the clickable link is visible; without a full
				// link the reply is plain text.
				SpannableStringBuilder ss = new SpannableStringBuilder(replay);
				if(urlStartIndex>=0&&urlEndIndex>=0)
				 ss.setSpan(new UnderlineSpan(), urlStartIndex, urlEndIndex+5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.texta.setText(ss);
			}
			return convertView;
		}
	}
	
	public class MyOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pic:
				// The URL comes from tag_1 set in getView, so it matches the network-dependent
				// image of that row.
				showBitmap(v.getTag(R.id.tag_1).toString(),DressShareActivity.question_iv);
				break;
			case R.id.message_btn:
				goToMessageList();
				break;
			case R.id.question_iv_layout:
				// Tapping the overlay hides it and brings back the lower sliding menu.
				ViewHideShow.hideCenter(getContext(), DressShareActivity.question_iv_layout);
				ViewHideShow.showUpDown(activity, DressShareActivity.slidingMenuView2, UnitUtil.dpToPx(activity, 55), 0);
			default:
				break;
			}
		}
	}
	
	private void showBitmap(final String url,final ImageView iamgView) {
		// Does nothing while Constant.isSildShow is set.
		if(Constant.isSildShow)
				return;
		Log.e(url, iamgView.getTag()+"--");
		// The large image is loaded only when it differs from the one already shown. The
		// placeholder is set first so the old picture doesn't linger, nor is it saved.
		if(iamgView.getTag()==null||!url.equals(iamgView.getTag().toString())){
			iamgView.setImageResource(R.drawable.dress_iv_bg);
			iamgView.setTag(url);
			bitmap=null;
			MyImageAsyncTask.getInstance().execute(new MyImageAsyncTaskCallback() {
						@Override
						public void imageAsyncTaskFinish(String url_,Bitmap bitmap_load, ImageView view) {
							// A finished load is applied only if the view still wants that URL, so
							// a slow earlier request cannot replace a newer image.
							if(url_.equals(view.getTag().toString())){
								iamgView.setImageBitmap(bitmap_load);
								bitmap=bitmap_load;
							}
						}
					}, url, iamgView, UUID.randomUUID().toString());
		}
		// Any visible sliding menu is hidden before the overlay appears.
		if(DressShareActivity.slidingMenuView1.getVisibility()==View.VISIBLE)
			ViewHideShow.hideUpDown(activity, DressShareActivity.slidingMenuView1, 0, UnitUtil.dpToPx(activity, 28));
		if(DressShareActivity.slidingMenuView2.getVisibility()==View.VISIBLE)
			ViewHideShow.hideUpDown(activity, DressShareActivity.slidingMenuView2, 0, UnitUtil.dpToPx(activity, 55));
		ViewHideShow.showCenter(getContext(), DressShareActivity.question_iv_layout);
		// The save button is rebound on each call, and its handler reads the bitmap field when
		// pressed, so it saves whichever image has finished loading by then.
		DressShareActivity.store_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving is counted in two analytics services, then done off the main thread with
				// a progress dialog around it.
				if(bitmap!=null){
					MobclickAgent.onEvent(getContext(), "article_picture_save_count");
					HersAgent.onEvent(getContext(),"3", "article_picture_save_count");
					new AsyncTask<Void, Void, Drawable>() {
						protected Drawable doInBackground(Void... params) {
							File downloadDir = new File(Constant.DOWNLOAD_DIR);
							if (!downloadDir.exists()) {
								downloadDir.mkdirs();
							}

							// A dash-free random UUID gives each saved JPEG a unique file name;
							// quality 100 keeps the bitmap at full JPEG quality.
							File imageFile = new File(downloadDir, UUID.randomUUID().toString()
												.replaceAll("-", "") + ".jpg");
							try {
								OutputStream os = new FileOutputStream(imageFile);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
								os.close();
								fileScan(imageFile.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}

						protected void onPostExecute(Drawable result) {
							super.onPostExecute(result);
							dialog.dismiss();
							Toast.makeText(getContext(), "图片保存成功", Toast.LENGTH_SHORT).show();
						}

						protected void onPreExecute() {
							super.onPreExecute();
							dialog = new ProgressDialog(getContext());
							dialog.setTitle("请稍等");
							dialog.setMessage("保存中...");
							dialog.show();
						}
					}.execute();
				}else
					Toast.makeText(getContext(), "图片未加载完成，请稍后保存", Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	/**
	 * Asks the media scanner to index the saved file so it is added to the device's media store.
	 */
	public void fileScan(String filePath) {
		Uri data = Uri.parse("file://" + filePath);
		getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
	}

	/**
	 * Starts a load only when the view's tag differs from the URL; a recycled row is blanked and
	 * retagged first so it never shows the previous row's picture.
	 */
	private void matchBitmap(String pic, final ImageView iv) {
		if (!pic.equals(iv.getTag())) {
			iv.setImageBitmap(null);
			iv.setTag(pic);
			MyImageAsyncTask.getInstance().execute(
				new MyImageAsyncTaskCallback() {
					@Override
					public void imageAsyncTaskFinish(String url,Bitmap bitmap, ImageView view) {
						// Only applies the bitmap if the view still carries this URL, which drops
						// responses for rows that have since been reused.
						if (view.getTag() == null|| url.equals(view.getTag().toString())) {
							view.setImageBitmap(bitmap);
						}
					}
				}, pic, iv, UUID.randomUUID().toString());
		}
	}

	private void getQuestionsFromServer() {
		// page++ is a post-increment, so the request uses the current page and then advances it.
		// After a refresh sets page to 1, the request asks for page=1 and page becomes 2 for the
		// next scroll load, unless the refresh keeps the old list (see below).
		final String url = QUESTIONS_URL + "page=" + page++ + "&pagesize=10";
		// The response handler parses the "list" array into Question objects and then updates the
		// footer, adapter and refresh header.
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {
			@Override
			public void jsonDataAsyncTaskFinish(String json, String key) {
				if (json != null) {
					JSONObject jo;
					try {
						jo = new JSONObject(json);
						String list_ = jo.getString("list");
						if (list_ != null) {

							JSONArray objs = new JSONArray(list_);
							Question question;
							// A refresh builds a fresh list until it meets an item whose content
							// equals the current first question. If nothing new arrives, page is
							// set past the kept items: with 23 questions, (23+9)/10+1 = 4, so the
							// next scroll load asks for page 4.
							if(isRefresh){
								tempQuestions=new ArrayList<Question>();
								for (int i = 0; i < objs.length(); i++) {
									question = new Question(
											objs.getJSONObject(i));
									// Only the first item is compared; a match there means the
									// server has nothing newer.
									if(i==0 && questions.size() > 0 && questions.get(0).getContent()
											.equals(question.getContent()))
										break;
									tempQuestions.add(question);
								}
								// The list is replaced only when the refresh brought at least one
								// new item. An empty result leaves the old questions in place, and
								// the next load at the end asks for the page after them.
								if(tempQuestions.size()>0)
									questions=tempQuestions;
								else
									page=(questions.size()+9)/10+1;
							}else {
								for (int i = 0; i < objs.length(); i++) {
									question = new Question(
											objs.getJSONObject(i));
									questions.add(question);
								}
							}
							// A page shorter than ten items is taken as the last page; hiding the
							// footer also stops AutoLoadListener from loading more.
							if(objs.length()<10)
								loadingMoreView.setVisibility(View.GONE);
							else
								loadingMoreView.setVisibility(View.VISIBLE);
							// The adapter is told to redraw only when the list actually changed.
							if (!isRefresh || tempQuestions.size()>0 )
								listAdapter.notifyDataSetChanged();
							// The pull header is closed half a second later rather than
							// immediately.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									listView.onRefreshComplete();
								}
							}, 500);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else 
					Toast.makeText(getContext(), "呜呜呜,貌似网络出问题了...", Toast.LENGTH_SHORT).show();
				// The visible footer switches from its loading state to its "more" state after
				// every response, including failed ones.
				if (loadingMoreView.getVisibility() == View.VISIBLE)
					loadingMoreView.showMore();
			}
		}, url, null, UUID.randomUUID().toString());
	}

	/**
	 * Loads the next page when scrolling stops with the last row in view and the footer still
	 * visible.
	 */
	private class AutoLoadListener implements AbsListView.OnScrollListener {
		private int visibleLastIndex = 0; //最后的可视项索引
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int itemsLastIndex = listAdapter.getCount()-1;    //数据集最后一项的索引
			// offset for the header and footer rows of the list
			int lastIndex = itemsLastIndex+3;
			// With 10 questions, lastIndex is 12, so loading starts when firstVisibleItem plus
			// visibleItemCount equals 14 at rest.
			if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
					&& visibleLastIndex == lastIndex && loadingMoreView.getVisibility()==View.VISIBLE){
				isRefresh = false;
				loadingMoreView.showLoading();
				getQuestionsFromServer();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Also forwards the first visible position to the list view on every scroll.
			visibleLastIndex = firstVisibleItem + visibleItemCount -2;
			listView.setfirstVisiableItem(firstVisibleItem);
		}
	}
	
	/**
	 * Same as a pull refresh, but without switching the footer to its loading state.
	 */
	public void refresh(){
		page = 1;
		isRefresh = true;
		getQuestionsFromServer();
	}
	
	/**
	 * Exactly one of the two sliding menus is visible after either of these calls.
	 */
	public void setShowBottom(){
		DressShareActivity.slidingMenuView1.setVisibility(View.GONE);
		DressShareActivity.slidingMenuView2.setVisibility(View.VISIBLE);
	}
	
	public void setHideBottom() {
		DressShareActivity.slidingMenuView2.setVisibility(View.GONE);
		DressShareActivity.slidingMenuView1.setVisibility(View.VISIBLE);
	}
}
