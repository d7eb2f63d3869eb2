/*
 * Shows popular city names from the hotcity string array and returns the tapped one to the caller.
 * Tapping a row puts the city name under "city" and its index under "p" into the Intent that
 * started this activity, then finishes with result code CHANGED (1). Leaving without a tap sets no
 * result, so the caller gets the default cancelled code 0, which is the same value as UNCHANGE.
 * Clicking the AutoCompleteTextView hides the list container.
 */
package cn.obrovel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import cn.obrovel.android.constant.utils.UnitUtil;

/**
 * 修改城市
 * 
 */
public class ChangeCityActivity extends Activity {
	// 未改变城市
	public static final int UNCHANGE = 0;
	// 已经改变城市
	public static final int CHANGED = 1;
	// 软键盘显示
	public static final int SOFTINPUT_SHOW = 1;
	// 软键盘隐藏
	public static final int SOFTINPUT_HIDE = 0;
	// 返回按钮
	private ImageButton changecity_back_btn;
	// 热门城市标题
	private ImageView hotcity_title;
	// 热门城市列表
	private ListView hotcity_lv;
	// 文本框
	private AutoCompleteTextView autoComplete_tv;
	// 热门城市列表layoutparames
	private LayoutParams hotcity_title_parames;
	/**
	 * Container of the hot-city list; it is hidden once the text box is clicked, and nothing here
	 * shows it again.
	 */
	private LinearLayout listLinearLayout;
	// 热门城市名
	private String[] strs;
	// intent
	private Intent intent;
	/**
	 * One instance serves both the back button and the text box, telling them apart by view id.
	 */
	private ChangCityOnClickListener onClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_city);
		init();
		loadData();
	}

	private void init() {
		listLinearLayout = (LinearLayout)this.findViewById(R.id.hotcity_list_linearlayout);
		autoComplete_tv = (AutoCompleteTextView) this
				.findViewById(R.id.autoComplete_tv);
		changecity_back_btn = (ImageButton) this
				.findViewById(R.id.changecity_back_btn);
		hotcity_lv = (ListView) this.findViewById(R.id.hotcity_list);
		// Must be loaded before loadData, because the adapter and the item listener index this
		// array by row position.
		strs = this.getResources().getStringArray(R.array.hotcity);
		// The starting Intent is kept and sent back as the result Intent, so any extras it already
		// carried are returned as well.
		intent = this.getIntent();
	}

	private void loadData() {
		onClickListener = new ChangCityOnClickListener();
		changecity_back_btn.setOnClickListener(onClickListener);
		autoComplete_tv.setOnClickListener(onClickListener);
		autoComplete_tv.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		hotcity_lv.setAdapter(new HotCityListAdapter());
		hotcity_lv.setOnItemClickListener(new HotCityOnItemClickListener());

	}
	// dp 转换 px
	private int getdp(int dp) {
		return UnitUtil.dpToPx(this, dp);
	}

	public class ChangCityOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Views with any other id are ignored.
			switch (v.getId()) {
			case R.id.changecity_back_btn:
				finish();
				break;
			case R.id.autoComplete_tv:
				listLinearLayout.setVisibility(View.GONE);
				break;
			}
		}
	}

	public class HotCityListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Rows are identified only by position into strs; getItem and getItemId below carry no
			// data.
			return strs.length;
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
			// A fresh row is inflated on each call rather than reusing convertView.
			View view = View.inflate(ChangeCityActivity.this,
					R.layout.hotcity_listitem, null);
			TextView tv = (TextView) view.findViewById(R.id.hotcity_listitem_tv);
			tv.setText(strs[position]);
			return view;
		}

	}

	public class HotCityOnItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// For example, tapping the third row returns p = 2 with city strs[2].
			intent.putExtra("city", strs[position]);
			intent.putExtra("p", position);
			ChangeCityActivity.this.setResult(CHANGED, intent);
			finish();
		}

	}
}
