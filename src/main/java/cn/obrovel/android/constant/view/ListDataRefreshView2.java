package cn.obrovel.android.constant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obrovel.android.constant.entity.PullHeadViewId;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListDataView with a pull-down refresh header. initRefresh adds that header, the only header
 * this view adds, so the first adapter item sits at list position 1. Pulling down while the first
 * item is in view opens the header; released past its height it calls onRefresh, and
 * onRefreshComplete closes it again. The view follows the first visible item with its own scroll
 * listener, which also replaces ListDataView's auto loading (that one needs an adapter set through
 * setOnCreateViewListener); callers that set their own scroll listener report the item through
 * setfirstVisiableItem.
 */
public class ListDataRefreshView2 extends ListDataView {

	public static interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * DONE: header hidden; PULL: shown less than its height; RELEASE: pulled to its height or
	 * more; REFRESHING: shown fully until onRefreshComplete.
	 */
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private View header;
	private ImageView arrow;
	private View progressBar;
	private TextView text;
	private TextView updateText;
	private int headerHeight;
	private int state = DONE;
	/**
	 * -1 while no pull is tracked; otherwise the y where the pull started.
	 */
	private float startY = -1;
	private int firstVisibleItem;
	private OnRefreshListener onRefreshListener;

	public ListDataRefreshView2(Context context) {
		super(context);
		followFirstVisibleItem();
	}

	public ListDataRefreshView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		followFirstVisibleItem();
	}

	private void followFirstVisibleItem() {
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				setfirstVisiableItem(firstVisibleItem);
			}
		});
	}

	public void initRefresh(Context context, PullHeadViewId pullHeadViewId) {
		header = LayoutInflater.from(context).inflate(pullHeadViewId.getHeadLayoutId(), null);
		arrow = (ImageView) header.findViewById(pullHeadViewId.getImageViewId());
		arrow.setImageResource(pullHeadViewId.getImageId());
		progressBar = header.findViewById(pullHeadViewId.getProgressBarId());
		text = (TextView) header.findViewById(pullHeadViewId.getTextId());
		updateText = (TextView) header.findViewById(pullHeadViewId.getUpdateTextId());
		// Spec 0 is UNSPECIFIED, so this is the header's natural height, used to hide it with a
		// negative top padding.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		setState(DONE);
		// Not selectable. On older Android releases a header can only be added before an adapter
		// is set.
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setfirstVisiableItem(int firstVisibleItem) {
		this.firstVisibleItem = firstVisibleItem;
	}

	public void onRefreshComplete() {
		// Does nothing, not even stamp the time, unless a pull or a refresh is showing.
		if (header != null && state != DONE) {
			updateText.setText("最近更新: " + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
			setState(DONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before initRefresh the list behaves plainly; while refreshing, touches only scroll.
		if (header != null && state != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull can start only while the header row, position 0, is in view.
				startY = firstVisibleItem == 0 ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// Starts tracking when a scroll brings position 0 into view in the middle of a
				// gesture.
				if (startY < 0 && firstVisibleItem == 0) {
					startY = event.getY();
				}
				if (startY >= 0) {
					// The header follows half the finger's way down.
					int offset = (int) (event.getY() - startY) / 2;
					if (offset > 0) {
						setState(offset >= headerHeight ? RELEASE : PULL);
						// With headerHeight 80, a finger 120 px down gives offset 60, padding -20
						// and PULL; 160 px gives offset 80, padding 0 and RELEASE; farther pulls
						// leave a gap above the header.
						header.setPadding(0, offset - headerHeight, 0, 0);
					} else if (state != DONE) {
						setState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			// A cancel counts as a release, so a gesture cancelled past the header's height still
			// refreshes.
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				if (state == RELEASE) {
					setState(REFRESHING);
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				} else if (state == PULL) {
					setState(DONE);
				}
				break;
			}
		}
		// Always passed on, so the list keeps scrolling under a pull.
		return super.onTouchEvent(event);
	}

	/**
	 * Needs initRefresh first; every caller checks header.
	 */
	private void setState(int state) {
		this.state = state;
		arrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == DONE) {
			text.setText("下拉刷新");
			header.setPadding(0, -headerHeight, 0, 0);
		} else if (state == PULL) {
			text.setText("下拉刷新");
		} else if (state == RELEASE) {
			text.setText("松开刷新");
		} else {
			text.setText("正在刷新...");
			header.setPadding(0, 0, 0, 0);
		}
	}
}
