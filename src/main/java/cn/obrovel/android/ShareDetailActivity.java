/*
 * Shows one shared post, fetched by the "id" intent extra, and lets the user like or unlike it,
 * open its comments, delete it when it is their own, and share it to social apps with a weather
 * line. onCreate runs init to bind views and one shared click listener, then loadData starts the
 * detail request, whose callback fills the views and stores the fields that later actions read:
 * uid, votes, voted, imageUrl, simg, city and province. Requests run through JsonDataAsyncTask
 * callbacks that show and hide a progress dialog guarded by isLoadShow. Liking updates the counter
 * locally and plays a fading "+1"/"-1" animation driven by handler.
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
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.constant.utils.UnitUtil;
import cn.obrovel.android.constant.utils.ViewHideShow;
import cn.obrovel.android.listener.OnLoginCompleteListener;
import cn.obrovel.android.util.Constant;
import cn.obrovel.android.util.ShareUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDetailActivity extends BaseActivity {

	private final String TAG = "ShareDetailActivity";

	/**
	 * The share id is appended directly after "id=" by deleteFromServer.
	 */
	public static final String DELETE_URL = "http://www.app-portal.example/mobile/sharedel.php?id=";
	/**
	 * getShareDetailFromServer adds "?id=" and the share id to this address.
	 */
	public static final String SHAREDETAILS_URL = "http://www.app-portal.example/mobile/share.php";
	/**
	 * Like count shown in like_tv, set from the server's "votes" and then moved by one on each
	 * successful like or unlike; an unlike never takes it below 0.
	 */
	private int votes = 0;
	/**
	 * Stays -1 until the detail reply is parsed, then holds the "total" from the nested "comments"
	 * object.
	 */
	private int comments = -1;
	Map<String, String> prasier = new HashMap<String, String>();
	private Context context;
	/** 显示图片 **/
	private ImageView iv;
	/** 上一个页面传过来的id **/
	String id;
	/** 该分享用户的uid **/
	private String uid;

	/** 显示的数据 **/
	private TextView time_tv, content_tv, username_tv, city_tv;
	/** 显示该用户的点赞数量 **/
	private TextView like_tv;
	/** 返回 删除 按钮 **/
	private ImageButton back_btn, delete_btn;
	private RelativeLayout praiseButton;
	/** 分享按钮 **/
	private Button shareButton;
	/** 点赞或者取消的状态 **/
	static int voted = -1;
	private String city = "", province = "";
	String weather = "";
	private String imageUrl;
	private ProgressDialog dialog;
	/**
	 * Keeps loadShow from stacking a second dialog and keeps loadHide from dismissing a dialog
	 * that was never shown.
	 */
	private boolean isLoadShow;
	/** 是否为自己的分享（"1"为是） **/
	private String my;
	private LinearLayout.LayoutParams detail_iamge_parames;
	/**
	 * Created in loadData; changeFew and ChangeFewThread post the animation frames to it.
	 */
	private Handler handler;
	/*** 喜欢个数变化 */
	private int fewCount;
	/** 点赞得分时 -1 */
	private TextView changeFew;
	/**
	 * Top margin of the floating "+1"/"-1" label in dp; it starts at 15 and drops by 1 per
	 * animation frame.
	 */
	private int changeFewTop;
	/**
	 * Key of the newest animation; a frame whose key no longer matches stops, so a second tap ends
	 * the first animation.
	 */
	private static String changeFewKey;
	/**
	 * Alpha of the label, 0xff at start and lowered by 34 per frame down to 0.
	 */
	private int changeFewAlpha;
	/**
	 * RGB part of the label colour without alpha; alpha is added each time the colour is set.
	 */
	private int changeFewColor;
	/** 评论布局 **/
	private View comment_view;
	private TextView comment_tv;

	private TextView praiser_01, praiser_02, praiser_03, praiser_04,
			praiser_05;
	/**
	 * Link passed to every share method, whichever app is chosen.
	 */
	private String shareUrl = "http://www.closet.example";
	/**
	 * Thumbnail passed to CommentActivity; it must be non-empty before the comment screen opens.
	 */
	private String simg;

	/**
	 * init must run before loadData because loadData reads the id that init takes from the intent.
	 * The launching intent must carry an "id" extra, since loadData calls id.equals.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_detail_activity);
		context = ShareDetailActivity.this;
		init();
		loadData();
	}

	MyOnClickListener onClickListener;
	private ImageView shareQuan, shareWeixin, shareWeibo;
	private Button shareCancel;
	private ImageView shareQq;
	private LinearLayout shareBg;
	private Bitmap shareBitmap;

	/** 初始化控件 **/
	private void init() {
		// Image height keeps a 640:620 ratio to the screen width, e.g. a 1080 px screen gives 1080
		// * 620 / 640 = 1046 px.
		detail_iamge_parames = new LinearLayout.LayoutParams(
				UnitUtil.getScreenWidth(this),
				getHeight(640, 620, UnitUtil.getScreenWidth(this)));
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		// The "uid" extra ends up in my and is only compared with "1"; the owner's real uid comes
		// later from the detail reply.
		my = intent.getStringExtra("uid");
		iv = (ImageView) findViewById(R.id.share_detail_iv);
		iv.setLayoutParams(detail_iamge_parames);
		back_btn = (ImageButton) findViewById(R.id.sharedetail_btn_back);
		delete_btn = (ImageButton) findViewById(R.id.sharedetail_delete_btn);
		username_tv = (TextView) findViewById(R.id.sharedetail_username_tv);
		time_tv = (TextView) findViewById(R.id.sharedetail_time_tv);
		content_tv = (TextView) findViewById(R.id.share_detail_content_tv);
		city_tv = (TextView) findViewById(R.id.detail_city_tv);
		like_tv = (TextView) findViewById(R.id.detail_like_tv);
		comment_tv = (TextView) findViewById(R.id.detail_comment_tv);
		changeFew = (TextView) findViewById(R.id.detail_add_delete_tv);
		praiseButton = (RelativeLayout) findViewById(R.id.detail_praise_button);
		comment_view = findViewById(R.id.detail_comment_layout);

		praiser_01 = (TextView) findViewById(R.id.praiser_name_01);
		praiser_02 = (TextView) findViewById(R.id.praiser_name_02);
		praiser_03 = (TextView) findViewById(R.id.praiser_name_03);
		praiser_04 = (TextView) findViewById(R.id.praiser_name_04);
		praiser_05 = (TextView) findViewById(R.id.praiser_name_05);

		// Only a caller that passes "1" gets the delete button.
		if ("1".equals(my)) {
			delete_btn.setVisibility(View.VISIBLE);
		} else {
			delete_btn.setVisibility(View.GONE);
		}
		shareButton = (Button) findViewById(R.id.detail_share_button);
		onClickListener = new MyOnClickListener();
		praiseButton.setOnClickListener(onClickListener);
		delete_btn.setOnClickListener(onClickListener);
		comment_view.setOnClickListener(onClickListener);
		back_btn.setOnClickListener(onClickListener);
		username_tv.setOnClickListener(onClickListener);
		shareButton.setOnClickListener(onClickListener);

		praiser_01.setOnClickListener(onClickListener);
		praiser_02.setOnClickListener(onClickListener);
		praiser_03.setOnClickListener(onClickListener);
		praiser_04.setOnClickListener(onClickListener);
	}

	/** 加载数据 **/
	private void loadData() {
		// An empty id starts no request, but handler is still created so changeFew can post to it.
		if(!id.equals("")){
			getShareDetailFromServer(this.id);
		}
		handler = new Handler();
	}

	/**
	 * Asks for confirmation; only the "删除" button calls deleteFromServer, and "取消" just closes the
	 * dialog.
	 */
	private void delete() {
		new AlertDialog.Builder(this)
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// 删除确定...
						deleteFromServer();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 删除取消...

					}
				}).setMessage("是否删除该分享？").show();
	}

	/** 在服务器上删除该分享 **/
	private void deleteFromServer() {
		// Status "0" means deleted; any other status shows a failure toast, and a reply that is
		// not JSON shows the network toast. loadHide runs in every case, even after finish.
		loadShow();
		String url = DELETE_URL + id;
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {

			@Override
			public void jsonDataAsyncTaskFinish(String content, String key) {
				try {
					JSONObject obj = new JSONObject(content);
					String status = obj.optString("status");
					if ("0".equals(status)) {
						Toast.makeText(ShareDetailActivity.this,
								"删除成功！", Toast.LENGTH_SHORT).show();
						// Result code 1 is the same code onActivityResult here treats as a cue to
						// reload.
						ShareDetailActivity.this.setResult(1);
						finish();
					} else {
						Toast.makeText(ShareDetailActivity.this,
								"删除失败了...", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(ShareDetailActivity.this,
							"啊偶~网络出问题了~", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				loadHide();
			}
		}, url, null, UUID.randomUUID().toString());
	}

	/** 清空设置 **/
	private void clean() {
		// Nulling iv makes a late image callback skip setImageBitmap. Setting id to "" blocks
		// showCommentView, and voted is reset because it is static.
		iv = null;
		username_tv.setText("");
		content_tv.setText("");
		city_tv.setText("");
		time_tv.setText("");
		simg = null;
		voted = -1;
		id = "";
	}

	/** 加载新的评论页面 **/
	private void showCommentView() {
		Intent intent = new Intent(this, CommentActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("simg", simg);
		// onActivityResult does not check this request code 4; it reloads on any result code 1.
		startActivityForResult(intent, 4);
	}

	/** 从服务器中获取该分享的详细 */
	private void getShareDetailFromServer(String id) {
		loadShow();
		String url = SHAREDETAILS_URL + "?id=" + id;
		Log.e(TAG + "_url_354", url);
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {

			@Override
			public void jsonDataAsyncTaskFinish(String content, String key) {
				try {
					JSONObject obj = new JSONObject(content);
					// Status "0" fills the screen, "1" shows a not-found toast, and any other
					// status changes nothing. A missing "voted" or "comments" field throws
					// JSONException, which shows the network toast and leaves the fields set
					// before it in place.
					if ("0".equals(obj.optString("status"))) {
						username_tv.setText(obj.optString("username"));
						String description = obj.optString("description");
						if (description != null && !"".equals(description)) {
							content_tv.setVisibility(View.VISIBLE);
							content_tv.setText(description);
						} else {
							content_tv.setVisibility(View.GONE);
						}
						city = obj.optString("city");
						city_tv.setText(city);
						province = obj.optString("province");
						time_tv.setText(obj.optString("time"));
						uid = obj.optString("uid");
						// voted is static, so one value is shared by every instance of this
						// screen. The server's value is stored before the button is styled from it,
						// and voteOrunvote reads it too.
						voted = obj.getInt("voted");
						if (voted == 0) {
							praiseButton.setBackgroundResource(R.drawable.detail_praise_button01);
							like_tv.setTextColor(Color.rgb(138, 138, 138));
						} else if (voted == 1) {
							praiseButton.setBackgroundResource(R.drawable.detail_praise_button02);
							like_tv.setTextColor(Color.rgb(238, 114, 104));
						}

						// Zero votes shows the "赞" label instead of a count.
						if (obj.optInt("votes") != 0) {
							like_tv.setText(obj.optString("votes") + "");
							votes = obj.optInt("votes");
						} else {
							like_tv.setText("赞");
							votes = 0;
						}
						// On Wi-Fi the full image "pic" and thumbnail "simg" are used; otherwise
						// the smaller "spic" and "ssimg" are used.
						if (Constant.NetState == Constant.WIFI) {
							imageUrl = obj.optString("pic");
						} else {
							imageUrl = obj.optString("spic");
						}

						// The image loads on its own; until this callback runs, shareBitmap is
						// null and the share methods receive null.
						ImageAsyncTask.getInstance().execute(
								new ImageAsyncTaskCallback() {

									@Override
									public void imageAsyncTaskFinish(String key,
											Bitmap bitmap) {
										if (iv != null)
											iv.setImageBitmap(bitmap);
										shareBitmap = bitmap;
									}
								}, imageUrl, UUID.randomUUID().toString());
						// "comments" is read as a string and parsed again as JSON; only its
						// "total" is used, and 0 or less shows the "评论" label.
						comments = new JSONObject(obj.getString("comments"))
								.getInt("total");
						if (comments > 0) {
							comment_tv.setText(comments + "");
						} else {
							comment_tv.setText("评论");
						}
						if (Constant.NetState == Constant.WIFI) {
							simg = obj.optString("simg");
						} else {
							simg = obj.optString("ssimg");
						}
					} else if ("1".equals(obj.getString("status"))) {
						Toast.makeText(ShareDetailActivity.this,
								"木有找到该分享的信息~", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(ShareDetailActivity.this,
							"啊偶~网络出问题了~", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				loadHide();
			}
		}, url, null, UUID.randomUUID().toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while the progress dialog is showing only hides the dialog. Otherwise the screen
		// finishes, clears its fields and reports RESULT_CANCELED. The method never calls super
		// and returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isLoadShow) {
				loadHide();
			} else {
				finish();
				clean();
				setResult(RESULT_CANCELED);
			}
		}
		return false;
	}

	/**
	 * While a dialog is showing, a second call is ignored, so the first message stays.
	 */
	public void loadShow() {
		if (!isLoadShow) {
			dialog = ProgressDialog.show(this, "", "加载中", true);
			isLoadShow = true;
		}
	}

	public void loadShow(String message) {
		if (!isLoadShow) {
			dialog = ProgressDialog.show(this, "", message, true);
			isLoadShow = true;
		}
	}

	public void loadHide() {
		if (isLoadShow) {
			isLoadShow = false;
			dialog.dismiss();
		}
	}

	/**
	 * One instance serves every clickable view, including the share panel buttons bound later in
	 * showShareView, and it dispatches on the view id.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.detail_praise_button:
				// With no logged-in user, the like is deferred: a listener that calls voteOrunvote
				// is stored on Login before the login screen opens.
				if (Login.user == null) {
					Login.onLoginCompleteListener = new OnLoginCompleteListener() {

						@Override
						public void onComplete() {
							voteOrunvote();
						}
					};
					Intent i = new Intent(ShareDetailActivity.this, Login.class);
					startActivity(i);
				} else {
					voteOrunvote();
				}

				break;
			case R.id.sharedetail_username_tv:
				// uid is null until the detail reply arrives. This screen finishes after opening
				// SiFu.
				Intent intent = new Intent(ShareDetailActivity.this, SiFu.class);
				intent.putExtra("uid", uid);
				intent.putExtra("username", username_tv.getText().toString()
						.trim());
				startActivity(intent);
				ShareDetailActivity.this.finish();
				break;
			case R.id.detail_comment_layout:
				if (Login.user == null) {
					Login.onLoginCompleteListener = new OnLoginCompleteListener() {

						@Override
						public void onComplete() {
							// The comment screen opens only when both simg and id are non-empty,
							// that is after the detail has loaded and before clean has run.
							if (!(TextUtils.isEmpty(simg) || id.equals("")))
								showCommentView();
						}
					};
					Intent i = new Intent(ShareDetailActivity.this, Login.class);
					startActivity(i);
				} else {
					if (!(TextUtils.isEmpty(simg) || id.equals("")))
						showCommentView();
				}
				break;
			case R.id.detail_share_button:
				showShareView();
				break;

			case R.id.sharedetail_btn_back:
				setResult(RESULT_CANCELED);
				finish();
				clean();
				break;
			case R.id.sharedetail_delete_btn:
				delete();
				break;
			case R.id.share_detail_qq:
			case R.id.share_detail_weibo:
			case R.id.share_detail_weixin:
			case R.id.share_detail_quan:
				share(v.getId());
				// 分享后继续向下执行，关闭分享面板
			case R.id.share_detail_cancel:
				ViewHideShow.hideCenter(getApplicationContext(), shareBg);
				break;
			default:
				break;
			}
		}
	}

	/*** 点赞 & 取消点赞 */
	private void voteOrunvote() {
		// The action sent is the opposite of voted: 0 sends 1 (like) and 1 sends 0 (unlike). A
		// voted of -1 also sends 0, but on success neither branch below matches, so nothing
		// changes locally.
		int st = 0;// 点赞/取消点赞标识
		if (ShareDetailActivity.voted == 0) {
			st = 1;
		} else if (1 == ShareDetailActivity.voted) {
			st = 0;
		}
		String url = "http://www.app-portal.example/mobile/vote.php?id=" + id + "&action=" + st;
		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {

			@Override
			public void jsonDataAsyncTaskFinish(String content, String key) {

				try {
					// The dialog is shown only once the reply has arrived and is hidden again at
					// the end of this callback.
					loadShow();
					JSONObject obj = new JSONObject(content);
					// Local state flips only on status "0". For example, with votes 3 and voted 1,
					// the label plays "-1", voted becomes 0 and "2" is shown; from 1 the count
					// drops to 0 and "赞" is shown.
					if ("0".equals(obj.getString("status"))) {
						if (ShareDetailActivity.voted == 1) {
							changeFew(-1);
							praiseButton.setBackgroundResource(R.drawable.detail_praise_button01);
							like_tv.setTextColor(Color.rgb(138, 138, 138));
							ShareDetailActivity.voted = 0;
							if (votes >= 1)
								votes -= 1;

							if (votes == 0) {
								like_tv.setText("赞");
							} else {
								like_tv.setText(votes + "");
							}
						} else if (ShareDetailActivity.voted == 0) {
							changeFew(+1);
							praiseButton.setBackgroundResource(R.drawable.detail_praise_button02);
							like_tv.setTextColor(Color.rgb(238, 114, 104));
							ShareDetailActivity.voted = 1;
							votes += 1;
							like_tv.setText(votes + "");
						}
					} else {
						// A failed reply without an "error" field throws, and that exception is
						// only printed.
						if ("nologin".equals(obj.getString("error"))) {
							Toast.makeText(ShareDetailActivity.this,
									"你还没有登录请先登录!", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadHide();
			}
		}, url, null, UUID.randomUUID().toString());

	}

	/*** 得失分变化 */
	public void changeFew(int few) {
		// The label reads "+1" in pink for a gain or "-1" in grey for a loss. Its first fade frame
		// runs 300 ms after the call.
		String changeText = few + "";
		changeFewColor = 0x8A9DA7;// 失分颜色
		if (few > 0) {
			changeText = "+" + few;
			changeFewColor = 0xC4478B;// 得分颜色
		}
		changeFewAlpha = 0xff;
		changeFew.setText(changeText);
		// Alpha times 0x1000000 shifts it into the top byte. 255 * 0x1000000 exceeds the int range
		// and wraps to 0xFF000000, so adding 0xC4478B gives the ARGB value 0xFFC4478B.
		changeFew.setTextColor(changeFewAlpha * 0x1000000 + changeFewColor);
		changeFewTop = 15;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = UnitUtil.dpToPx(ShareDetailActivity.this,
				changeFewTop);
		changeFew.setLayoutParams(params);
		changeFew.setGravity(Gravity.CENTER);
		// A new key makes any frame still queued from an earlier tap stop at its key check.
		changeFewKey = UUID.randomUUID().toString();
		handler.postDelayed(new ChangeFewThread(changeFewKey), 300);
		fewCount += few;
	}

	/** 改变changeFew的线程 */
	private class ChangeFewThread implements Runnable {
		private String key;

		public ChangeFewThread(String key) {
			this.key = key;
		}

		@Override
		public void run() {
			// Frames run every 50 ms while alpha is above 0. Alpha goes 255, 221, ... 17, then is
			// clamped to 0, which takes 8 frames; in that time the margin falls from 15 to 7 dp.
			// The next run sees alpha 0 and posts nothing more.
			if (changeFewKey.equals(this.key) && changeFewAlpha > 0) {
				changeFewAlpha -= 34;
				if (changeFewAlpha < 0) {
					changeFewAlpha = 0;
				}
				changeFew.setTextColor(changeFewAlpha * 0x1000000
						+ changeFewColor);
				changeFewTop -= 1;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = UnitUtil.dpToPx(ShareDetailActivity.this,
						changeFewTop);
				changeFew.setGravity(Gravity.CENTER);
				changeFew.setLayoutParams(params);
				handler.postDelayed(this, 50);
			}

		}

	}

	/** 显示分享面板 */
	private void showShareView() {
		// Panel views are looked up and bound once; after that a non-null shareBg means the
		// listeners are already attached.
		if (shareBg == null) {
			shareBg = (LinearLayout) findViewById(R.id.dress_share_bg);
			shareQq = (ImageView) findViewById(R.id.share_detail_qq);
			shareQuan = (ImageView) findViewById(R.id.share_detail_quan);
			shareWeixin = (ImageView) findViewById(R.id.share_detail_weixin);
			shareWeibo = (ImageView) findViewById(R.id.share_detail_weibo);
			shareCancel = (Button) findViewById(R.id.share_detail_cancel);
			// 分享弹框的点击事件
			shareQq.setOnClickListener(onClickListener);
			shareQuan.setOnClickListener(onClickListener);
			shareWeixin.setOnClickListener(onClickListener);
			shareWeibo.setOnClickListener(onClickListener);
			shareCancel.setOnClickListener(onClickListener);
			// 空白区域不可穿透
			shareBg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		}
		shareBg.setVisibility(View.VISIBLE);
		ViewHideShow.showCenter(getApplicationContext(), shareBg);
	}

	/**
	 * The parameter id is the clicked icon's view id and hides the share-id field. Weather is
	 * fetched only while weather is still ""; after a successful fetch it is cached and later
	 * shares skip the request.
	 */
	private void share(int id) {
		Log.e("--------------------", weather+"---");
		if("".equals(weather)) {
			try {
				// UTF-8 is a charset every Java platform must support, so the catch below only
				// matters in theory; if it did run, nothing would be shared.
				String url = "http://www.app-portal.example/mobile/weather.php?province="
						+ URLEncoder.encode(province, "UTF-8") + "&city="
						+ URLEncoder.encode(city, "UTF-8");
				Log.e(TAG + "_626", url);
				JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {

					@Override
					public void jsonDataAsyncTaskFinish(String content, String key) {
						Log.e(TAG + "_632", content);
						JSONObject obj;
						try {
							obj = new JSONObject(content);
							if ("0".equals(obj.getString("status"))) {
								Time t = new Time();
								t.setToNow();
								int hour = t.hour;
								JSONObject weatherObj = new JSONObject(obj.getString("weather"));
								// Hours 6 through 17 use the day conditions and other hours use
								// the night ones. For example, hour 5 takes the night branch. Both
								// branches show the night temperature, then "--", then the day
								// temperature.
								if (hour > 5 && hour < 18) {
									weather = "天气:" + weatherObj.getString("dconditions")+"\t"+
											weatherObj.getString("ntemperature") + "--"+
											weatherObj.getString("dtemperature") + "°C";
								} else {
									weather = "天气:" + weatherObj.getString("nconditions")+"\t"+
											weatherObj.getString("ntemperature") + "--"+
											weatherObj.getString("dtemperature") + "°C";
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The share runs even when the weather status is not "0" or the reply
						// is not JSON, just without the weather text.
						switch (id) {
						case R.id.share_detail_qq:
							ShareUtil.shareOnQQ(context, shareBitmap, shareUrl,
									imageUrl, "【" + city+weather+"】今天这样穿哟~",
									"我在穿搭志分享每日私服哦~更多穿搭>>");
							break;
						case R.id.share_detail_weibo:
							ShareUtil.shareOnWeiBo2(context, shareUrl,
									shareBitmap,
									"【" + city+weather+"】今天这样穿,",
									"我在穿搭志分享每日私服哦~更多穿搭>>");
							break;
						case R.id.share_detail_weixin:
							ShareUtil.shareOnWeiXin(context, shareUrl,
									shareBitmap,
									"【" + city+weather+"】今天这样穿哟~",
									"我在穿搭志分享每日私服哦~更多穿搭>>");
							break;
						case R.id.share_detail_quan:
							ShareUtil.shareOnWeiXinQuan(context, shareUrl,
									shareBitmap,
									"【" + city+weather+"】今天这样穿哟~",
									"我在穿搭志分享每日私服哦~更多穿搭>>");
							break;
						}
					}
				}, url, null, UUID.randomUUID().toString());

			} catch (UnsupportedEncodingException e) {
				Log.e("---ShareDetail_share()---", "608");
				e.printStackTrace();
			}
		}else{
			switch (id) {
			case R.id.share_detail_qq:
				ShareUtil.shareOnQQ(context, shareBitmap, shareUrl,
						imageUrl, "【" + city+weather+"】今天这样穿哟~",
						"我在穿搭志分享每日私服哦~更多穿搭>>");
				break;
			case R.id.share_detail_weibo:
				ShareUtil.shareOnWeiBo2(context, shareUrl,
						shareBitmap, "【" + city+weather+"】今天这样穿,",
						"我在穿搭志分享每日私服哦~更多穿搭>>");
				break;
			case R.id.share_detail_weixin:
				ShareUtil.shareOnWeiXin(context, shareUrl,
						shareBitmap, "【" + city+weather+"】今天这样穿哟~",
						"我在穿搭志分享每日私服哦~更多穿搭>>");
				break;
			case R.id.share_detail_quan:
				ShareUtil.shareOnWeiXinQuan(context, shareUrl,
						shareBitmap, "【" + city+weather+"】今天这样穿哟~",
						"我在穿搭志分享每日私服哦~更多穿搭>>");
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen returning result code 1 makes the details, counts included, reload from
		// the server, whatever the request code.
		if (resultCode == 1) {
			getShareDetailFromServer(id);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*** 获取高度 */
	private int getHeight(int width, int defaultHeight, int screenWidth) {
		// Multiplying before dividing keeps integer precision, e.g. 720 * 620 / 640 = 697 (697.5
		// truncated).
		return screenWidth * defaultHeight / width;
	}

}
