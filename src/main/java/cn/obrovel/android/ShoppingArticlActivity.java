/*
 * Shows one shopping article: a header with title, description and time above a list with one row
 * per image of a ShoppingTheme, each row with a buy button when that image has a buy link.
 * onCreate runs init, which finds the views and registers the Weibo API, and then loadData, which
 * reads the favorite state, takes the theme either from the intent or from the favorites cache,
 * and sets the adapter. The favorite button toggles a JSON copy of the theme in CacheNew under
 * "articl" plus the id, and isFav picks the result code sent back on leaving. The share panel
 * hands URL, title, description and the first loaded bitmap to ShareUtil, and Weibo SSO results
 * are passed on to ShareUtil's handler.
 */
package cn.obrovel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.constant.utils.HersAgent;
import cn.obrovel.android.constant.utils.UnitUtil;
import cn.obrovel.android.constant.utils.ViewHideShow;
import cn.obrovel.android.constant.utils.WeiboUtil;
import cn.obrovel.android.entity.ShoppingTheme;
import cn.obrovel.android.util.CacheNew;
import cn.obrovel.android.util.Constant;
import cn.obrovel.android.util.MyImageAsyncTask;
import cn.obrovel.android.util.MyImageAsyncTaskCallback;
import cn.obrovel.android.util.ShareUtil;

import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboDownloadListener;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.AccessTokenKeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingArticlActivity extends Activity {
	private ImageView back_btn, storeButton,share_btn; // 头部返回按钮、收藏按钮、分享按钮
	/**
	 * Targets inside the share panel; their click handlers are set in share(), not in init.
	 */
	private ImageView shareQq,shareQuan,shareWeixin,shareWeibo;
	private Button shareCancel;
	/**
	 * Container of the share panel, shown and hidden through ViewHideShow.
	 */
	private LinearLayout shareBg;
	private TextView articl_title_tv, mian_content,time_tv; // 标题，内容，时间
	private View articl_headView;
	/**
	 * Inflated image rows, kept so that each row is built and its image requested only once; index
	 * i holds the row for adapter position i.
	 */
	private List<View> views;
	/**
	 * Filled by share() and read by the share handlers and by AuthDialogListener.
	 */
	String title, desription, url, imageUrl,share_time;
	Context context;

	private IWeiboAPI weiboAPI;

	String accessToken;
	String expires_in;
	private Weibo mWeibo;
	private Oauth2AccessToken mAccessToken;
	private SsoHandler mSsoHandler;

	private LinearLayout.LayoutParams articl_iamge_parames;
	/**
	 * isFirst stays true until the first image finishes loading; isFav mirrors whether the article
	 * is stored in the favorites cache.
	 */
	private boolean isFirst = true, isFav;
	/**
	 * Thumbnail handed to the share targets; it stays null until an image has loaded.
	 */
	private Bitmap bitmap;
	private MyOnClickListener myOnClickListener;
	private ShoppingTheme shoppingTheme;
	/**
	 * Id from the intent: a plain article id, or one already prefixed with "articl" when the
	 * screen is opened from favorites.
	 */
	String contentId;
	private ListView articl_listView;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_articl);
		// init must come first, since loadData sets listeners and text on the views that init
		// looks up.
		init();
		loadData();
	}

	private void init() {
		views = new ArrayList<View>();
		back_btn = (ImageView) findViewById(R.id.articl_btn_back);
		storeButton = (ImageView) findViewById(R.id.articl_btn_store);
		share_btn = (ImageView) findViewById(R.id.articl_btn_share);
		shareBg=(LinearLayout) findViewById(R.id.pd01_share_bg);
		shareQq=(ImageView) findViewById(R.id.pd01_share_qq);
		shareQuan=(ImageView) findViewById(R.id.pd01_share_quan);
		shareWeixin=(ImageView) findViewById(R.id.pd01_share_weixin);
		shareWeibo=(ImageView) findViewById(R.id.pd01_share_weibo);
		shareCancel=(Button) findViewById(R.id.pd01_share_cancel);
		
		articl_headView = View.inflate(this, R.layout.articl_head_layout, null);// 加载顶部内容
		articl_title_tv = (TextView) articl_headView.findViewById(R.id.articl_title_tv);
		time_tv=(TextView) articl_headView.findViewById(R.id.articl_time_tv);
		
		mian_content = (TextView) articl_headView.findViewById(R.id.articl_main_content);
		articl_listView = (ListView) findViewById(R.id.articl_listView);
		// The header is not selectable, and the adapter still sees image positions starting from
		// 0.
		articl_listView.addHeaderView(articl_headView, null, false);
		
		// 微博
		mWeibo = Weibo.getInstance(WeiboUtil.WEIBO_APP_KEY, WeiboUtil.CALLBACK_URL, SCOPE);
		// The download listener only reports a cancelled Weibo client download with a toast.
		weiboAPI = WeiboSDK.createWeiboAPI(this,WeiboUtil.WEIBO_APP_KEY);
		weiboAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
			@Override
			public void onCancel() {
				Toast.makeText(ShoppingArticlActivity.this, "取消下载", Toast.LENGTH_SHORT).show();
			}
		});
		weiboAPI.registerApp();
	}

	private void loadData() {
		myOnClickListener = new MyOnClickListener();
		back_btn.setOnClickListener(myOnClickListener);
		storeButton.setOnClickListener(myOnClickListener);
		share_btn.setOnClickListener(myOnClickListener);
		Intent intent = getIntent();
		contentId = intent.getStringExtra("contentId");
		// Read before the article is loaded, so the favorite icon reflects the cache. Favourites
		// are saved under "articl" + id; the id may or may not carry that prefix already.
		isFav = CacheNew.isFav(contentId.startsWith("articl") ? contentId : "articl" + contentId);
		if (isFav) {
			storeButton.setImageResource(R.drawable.detail_fav_02);
		} else {
			storeButton.setImageResource(R.drawable.shoucang);
		}
		// 获取服务器或收藏集合的商品集合信息
		// 如果在收藏界面中跳来的则走本地数据
		if (contentId.startsWith("articl")) {
			try {
				// Opened from favorites: the theme is rebuilt from the JSON that storeArticl saved
				// under this same key.
				shoppingTheme = new ShoppingTheme(new JSONObject(CacheNew.getFav(contentId)), -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Otherwise the caller passes the whole theme as a serializable extra.
			shoppingTheme = (ShoppingTheme) intent.getSerializableExtra("ShoppingTheme");
		}
		mian_content.setText(shoppingTheme.getDesription());
		articl_title_tv.setText(shoppingTheme.getTitle());
		time_tv.setText(shoppingTheme.getTime());
		// convertView is ignored; rows come from the views list instead. A new row is appended at
		// the end of the list, so views.get(position) finds the right row when rows are first
		// requested in order 0, 1, 2 and so on.
		articl_listView.setAdapter(new BaseAdapter() {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View item = null;
				// With two rows cached, position 2 inflates a new row and stores it at index 2,
				// while position 1 returns the cached row.
				if (position >= views.size()) {
					item = View.inflate(ShoppingArticlActivity.this, R.layout.article_page, null);
					ImageView articl_iv = (ImageView) item.findViewById(R.id.articl_iv);
					ImageView buy_btn = (ImageView) item.findViewById(R.id.buy_btn);
					// 有购买链接就显示
					if (shoppingTheme.getImages().get(position).get("buyurl") != null
							&& !"".equals(shoppingTheme.getImages().get(position).get("buyurl"))) {
						buy_btn.setVisibility(View.VISIBLE);
						// The row index travels on the tag, and the click handler reads it back to
						// find that image's buy link.
						buy_btn.setTag(position);
						buy_btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Both analytics services count the click before the buy page
								// opens.
								MobclickAgent.onEvent(ShoppingArticlActivity.this, "buy_address_count");		
								HersAgent.onEvent(ShoppingArticlActivity.this, "3", "buy_address_count");
								gotoBuyWebView(shoppingTheme.getTitle(), shoppingTheme.getImages()
										.get(Integer.parseInt(v.getTag().toString())).get("buyurl"));
							}
						});
					}
					String url;
					// Constant.NetState == Constant.WIFI selects the "image" URL, and any other state selects
					// "simage".
					if (Constant.NetState == Constant.WIFI) {
						url = shoppingTheme.getImages().get(position).get("image");
					} else {
						url = shoppingTheme.getImages().get(position).get("simage");
					}
					matchBitmap(url, articl_iv);
					views.add(item);
				} else {
					item = views.get(position);
				}
				return item;
			}

			// Rows carry no item objects or ids; the list uses only getView and getCount.
			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// One row per image map in the theme.
				return shoppingTheme.getImages().size();
			}
		});

	}

	// 加载图片并按屏幕宽度缩放显示
	private void matchBitmap(final String pic, final ImageView iv) {
		// After a successful load the view's tag holds its URL, so asking again for the same URL
		// on that view starts no new load; a freshly inflated view has no tag and always loads.
		if (!pic.equals(iv.getTag())) {
			// A new random string is passed as the last argument on every request.
			MyImageAsyncTask.getInstance().execute(new MyImageAsyncTaskCallback() {
				@Override
				public void imageAsyncTaskFinish(String url, Bitmap bitmap, ImageView imageView) {
					// A picture that could not be loaded leaves its view empty.
					if (bitmap == null) {
						return;
					}
					// Whichever image finishes first, not necessarily the one at position 0,
					// becomes the share thumbnail.
					if (isFirst) {
						isFirst = false;
						ShoppingArticlActivity.this.bitmap = bitmap;
					}
					imageView.setImageBitmap(bitmap);
					// Recording the URL here is what lets matchBitmap skip a repeat request.
					imageView.setTag(url);
					// 获取图片本身的宽高
					int h = bitmap.getHeight();
					int w = bitmap.getWidth();
					// Width is the screen width minus 30dp and height keeps the aspect ratio: a
					// 1080px screen at density 3 gives 1080 - 90 = 990px, and a 500x750 image gets
					// 990 * 750 / 500 = 1485px.
					articl_iamge_parames = new LinearLayout.LayoutParams(UnitUtil.getScreenWidth(ShoppingArticlActivity.this) - UnitUtil.dpToPx(ShoppingArticlActivity.this, 30),  getHeight(w, h, UnitUtil.getScreenWidth(ShoppingArticlActivity.this) - UnitUtil.dpToPx(ShoppingArticlActivity.this, 30)));
					articl_iamge_parames.gravity = Gravity.CENTER;
					// Margins are 10dp on the left, top and right and 11dp at the bottom.
					articl_iamge_parames.setMargins(UnitUtil.dpToPx(ShoppingArticlActivity.this, 10), UnitUtil.dpToPx(ShoppingArticlActivity.this, 10), UnitUtil.dpToPx(ShoppingArticlActivity.this, 10), UnitUtil.dpToPx(ShoppingArticlActivity.this, 11));
					imageView.setLayoutParams(articl_iamge_parames);
				}
			}, pic, iv, UUID.randomUUID().toString());
		}
	}

	// 打开商品购买链接，没有链接时给出提示
	private void gotoBuyWebView(String title, String url) {
		if (url == null || "".equals(url)) {
			Toast.makeText(ShoppingArticlActivity.this, "暂时还没有该商品的购买链接", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(ShoppingArticlActivity.this, WebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		startActivity(intent);
	}

	/**
	 * Runs each time the share button is pressed: it copies the current theme fields into the
	 * shared fields and sets the panel handlers again. A target used before any image has loaded
	 * receives a null bitmap.
	 */
	private void share() {
		url = shoppingTheme.getUrl();// 分享路径
		imageUrl = shoppingTheme.getSbimg();// 分享的小图片路径
		title = shoppingTheme.getTitle();
		desription=shoppingTheme.getDesription();
		context=ShoppingArticlActivity.this;
		// 拦截分享面板背景的点击
		shareBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						
			}
		});
		
		shareQq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareUtil.shareOnQQ(context,bitmap,url,imageUrl,title,desription);
				// Every target hands off to ShareUtil first and then hides the panel.
				ViewHideShow.hideCenter(getApplicationContext(),shareBg);
			}
		});
		shareWeixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareUtil.shareOnWeiXin(context, url,bitmap,title,desription);
				ViewHideShow.hideCenter(getApplicationContext(),shareBg);
			}
		});
		shareQuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareUtil.shareOnWeiXinQuan(context, url,bitmap,title,desription);
				ViewHideShow.hideCenter(getApplicationContext(),shareBg);
			}
		});
		shareWeibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareUtil.shareOnWeiBo2(context, url,bitmap,title,desription);
				ViewHideShow.hideCenter(getApplicationContext(),shareBg);
			}
		});

		shareCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHideShow.hideCenter(getApplicationContext(),shareBg);
			}
		});
	}

	/**
	 * Permission scope passed to Weibo.getInstance in init.
	 */
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog";

	/**
	 * On a valid token it caches the account as JSON, keeps the token through AccessTokenKeeper
	 * and opens Share with flag "0", the title and description joined together, and the URL.
	 * Errors and cancels only show a toast.
	 */
	public class AuthDialogListener implements WeiboAuthListener {
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			// This local expires_in hides the field of the same name.
			String expires_in = values.getString("expires_in");

			mAccessToken = new Oauth2AccessToken(token, expires_in);
			// An invalid session is dropped with no message and nothing stored.
			if (mAccessToken.isSessionValid()) {
				JSONObject cachjson = new JSONObject();
				try {
					cachjson.put("screen_name", values.getString("userName"));
					cachjson.put("expires_in", expires_in);
					cachjson.put("access_token", token);
					// Binding time is kept in whole seconds since the epoch.
					cachjson.put("binging_time", String.valueOf(System.currentTimeMillis() / 1000));
					CacheNew.cacheWeibo(cachjson.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Toast.makeText(ShoppingArticlActivity.this, "认证成功", Toast.LENGTH_SHORT).show();
				AccessTokenKeeper.keepAccessToken(getApplicationContext(), mAccessToken);

				Intent intent = new Intent(ShoppingArticlActivity.this, Share.class);
				intent.putExtra("flag", "0");
				intent.putExtra("title", title + desription);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		}

		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
		}

		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One listener serves the back, favorite and share buttons and dispatches on view id.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.articl_btn_back:
				// The panel is hidden before the result code is set and the screen closes.
				shareBg.setVisibility(View.GONE);
				// Result 0 means the article is still a favorite and 1 means it is not, so a
				// favorites list opening this screen can drop an entry that was removed. storeArticl
				// sets the same result, for the back key.
				if(isFav){
					setResult(0);
				}else{
					setResult(1);
				}
				finish();
				break;
			case R.id.articl_btn_store:
				storeArticl();
				break;
			case R.id.articl_btn_share:
				// The panel is shown first, and share() then binds its targets to the current
				// article.
				ViewHideShow.showCenter(getApplicationContext(),shareBg);
				share();
				break;
			}
		}
	}

	/**
	 * Toggles the favorite. Adding stores the same fields that loadData later reads back through
	 * ShoppingTheme when the screen is opened from favorites. Removing deletes the entry under the
	 * key normalized as in loadData. Each branch updates the icon, isFav and the result code
	 * together.
	 */
	private void storeArticl() {
		if (!isFav) {
			try {
				JSONObject jsonObject = new JSONObject();
				// The stored id carries the prefix, so reopening from favorites takes the
				// cached-data branch in loadData.
				jsonObject.put("contentid", "articl" + shoppingTheme.getContentid());
				jsonObject.put("title", shoppingTheme.getTitle());
				// Both img_url and sbimg get the small share image.
				jsonObject.put("img_url", shoppingTheme.getSbimg());
				jsonObject.put("sbimg", shoppingTheme.getSbimg());
				jsonObject.put("time", shoppingTheme.getTime());
				jsonObject.put("description", shoppingTheme.getDesription());
				JSONArray jsonArray = new JSONArray();
				for (Map<String, String> imageMap : shoppingTheme.getImages()) {
					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("image", imageMap.get("image"));
					jsonObject2.put("simage", imageMap.get("simage"));
					jsonObject2.put("buyurl", imageMap.get("buyurl"));
					jsonArray.put(jsonObject2);
				}
				jsonObject.put("images", jsonArray);
				CacheNew.cacheFav("articl" + shoppingTheme.getContentid(), jsonObject.toString());
				isFav = true;
				// Same code as the back button uses for "still a favorite", so leaving with the
				// back key reports correctly.
				setResult(0);
				storeButton.setImageResource(R.drawable.detail_fav_02);
				Toast.makeText(ShoppingArticlActivity.this, "收藏文章成功", Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				Toast.makeText(ShoppingArticlActivity.this, "收藏文章失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

		} else {
			// The id from the intent may already carry the prefix, so it is added only when
			// missing.
			if (contentId.startsWith("articl")) {
				CacheNew.deleteFav(contentId);
			} else {
				CacheNew.deleteFav("articl" + contentId);
			}
			isFav = false;
			setResult(1);
			storeButton.setImageResource(R.drawable.shoucang);
			Toast.makeText(ShoppingArticlActivity.this, "取消文章收藏", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Weibo SSO returns here, and the result goes to the static handler kept in ShareUtil. Any
	 * exception is logged so that the super call still runs.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("[------SSO 授权回调----]", "SSO 授权回调");
		try {
			// 返回微博的回调，授权回调
			if (ShareUtil.mSsoHandler != null) {
				ShareUtil.mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			Log.e("[Exception]", e.toString());
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 根据原图的宽高 和 新的宽度求被缩放后的高度
	private int getHeight(int oWidth, int oHeight, int newWidth) {
		// Integer math keeps the aspect ratio and drops any fraction, for example 990 * 750 / 500
		// = 1485.
		return newWidth * oHeight / oWidth;
	}

}
