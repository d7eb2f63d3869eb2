package cn.obrovel.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obrovel.android.util.Constant;
import cn.obrovel.android.util.RoundNotice;

/**
 * The main screen: the bottom tabs, and the screen of the chosen tab embedded above them. The
 * badge on the tabs shows RoundNotice's count of new notices.
 */
public class MainActivity extends ActivityGroup {

	public static Activity activity;
	/** The bottom bar, which the embedded screens hide while a big picture is shown. */
	public static RelativeLayout view;
	public static BroadcastReceiver mBroadReceiver;

	private LinearLayout body;
	private View countLayout;
	private TextView countText;
	private ImageView[] tabIcons;
	private int[][] tabImages = { { R.drawable.idea, R.drawable.idea02 }, { R.drawable.shopping, R.drawable.shopping02 },
			{ R.drawable.advice, R.drawable.advice02 }, { R.drawable.user_image, R.drawable.user_image02 } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main1);
		activity = this;
		// Tracked with the app's screens, so that Setting's exit closes the main screen too.
		BaseActivity.getActivityMap().put(toString(), this);
		view = (RelativeLayout) findViewById(R.id.bottom_bar);
		body = (LinearLayout) findViewById(R.id.sliding_body);
		countLayout = findViewById(R.id.bottom_messasge_count_layout);
		countText = (TextView) findViewById(R.id.bottom_messasge_count);
		tabIcons = new ImageView[] { (ImageView) findViewById(R.id.idea_iv), (ImageView) findViewById(R.id.shop_iv),
				(ImageView) findViewById(R.id.advice_iv), (ImageView) findViewById(R.id.user_image_iv) };

		findViewById(R.id.idea).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(0, WeiXinSharingActivity.class);
			}
		});
		findViewById(R.id.favButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, Favorite.class));
			}
		});
		// While their lists scroll, the shopping and outfit tabs swap the bottom bar (view 2) for a
		// thin bar in its place (view 1) and back.
		ShoppingActivity.setView1(findViewById(R.id.sliding_tab));
		ShoppingActivity.setView2(view);
		DressShareActivity.setView1(findViewById(R.id.sliding_tab));
		DressShareActivity.setView2(view);
		findViewById(R.id.shopping).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(1, ShoppingActivity.class);
			}
		});
		findViewById(R.id.advice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(2, DressShareActivity.class);
			}
		});
		findViewById(R.id.user_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(3, Setting.class);
			}
		});

		mBroadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showCount();
			}
		};
		// Any NOTICE_CHANGE broadcast redraws the badge from RoundNotice.total. The call right
		// after shows the count already there.
		registerReceiver(mBroadReceiver, new IntentFilter(Constant.NOTICE_CHANGE));
		showCount();
		// The screen opens on the last tab (Setting), not the first.
		show(3, Setting.class);
	}

	/** Shows the screen of tab index in the body, keeping each tab's screen alive once started. */
	private void show(int index, Class<? extends Activity> screen) {
		// The class name is the id the local manager keeps the screen under, so each tab has one
		// screen.
		View decor = getLocalActivityManager().startActivity(screen.getName(), new Intent(this, screen)).getDecorView();
		// Only one tab's view is in the body at a time.
		body.removeAllViews();
		body.addView(decor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		for (int i = 0; i < tabIcons.length; i++) {
			// Row i of tabImages belongs to tabIcons[i]: column 1 for the chosen tab, column 0 for
			// the rest. For example, show(2, ...) lights only advice_iv.
			tabIcons[i].setImageResource(tabImages[i][i == index ? 1 : 0]);
		}
	}

	private void showCount() {
		// The badge hides at zero or below, but its text is set either way.
		countLayout.setVisibility(RoundNotice.total > 0 ? View.VISIBLE : View.GONE);
		countText.setText(String.valueOf(RoundNotice.total));
	}

	/**
	 * Back goes to the screen shown in the body, which handles it itself (Setting's second Back
	 * exits the app); the main screen never closes on it.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && current != null) {
			// Both down and up events go to the embedded screen, and they are consumed here even
			// if that screen ignores them.
			current.dispatchKeyEvent(event);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBroadReceiver != null) {
			// Cleared after unregistering so the static field no longer holds the receiver.
			unregisterReceiver(mBroadReceiver);
			mBroadReceiver = null;
		}
		// Removed under the same toString() key it was put in with.
		BaseActivity.getActivityMap().remove(toString());
		activity = null;
	}
}
