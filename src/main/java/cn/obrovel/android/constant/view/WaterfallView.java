/*
 * Lays out item views in a fixed number of equal-width columns, each new item going under
 * whichever column is currently shortest, inside a scroll view topped by a hidden pull-down
 * header. addAdapter positions items absolutely, records each one's top Y and then runs the scroll
 * check; delete and the public init rebuild the layout from scratch. A touch listener on the
 * scroll view either drives the pull-down header and its refresh listener or passes the event to
 * the scroll view, and on release polls the scroll position every 200 ms until it stops. Once
 * still, items overlapping the screen are loaded, previously shown items more than a screen away
 * are unloaded, and the load listener is asked for more when the tallest column's bottom comes
 * into view.
 */
package cn.obrovel.android.constant.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.obrovel.android.constant.listener.OnDropDownChangeListener;
import cn.obrovel.android.constant.listener.OnDropDownRefreshListener;
import cn.obrovel.android.constant.listener.OnLoadListener;
import cn.obrovel.android.constant.utils.UnitUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaterfallView extends LinearLayout {

	private ScrollView scroll;
	private AbsoluteLayout listLayout;
	private LinearLayout loading;
	private LinearLayout dropDownLayout;
	/**
	 * Last sampled scroll offset; Listener compares it with the live offset to tell when scrolling
	 * has settled, and it becomes the top of the visible window.
	 */
	private int scrollUpY = 0;
	/**
	 * Every added item in insertion order; since each item goes to the shortest column, whose
	 * height never decreases, their Y values never decrease along the list, which the binary
	 * search relies on.
	 */
	private List<WaterfallSingle> waterfallSingles = new ArrayList<WaterfallSingle>();
	/**
	 * Items currently loaded; rebuilt on each visibility pass so items that drift too far away can
	 * be unloaded.
	 */
	private List<WaterfallSingle> showWaterfallSingles = new ArrayList<WaterfallSingle>();
	/**
	 * Column maps keyed by the 1-based column number as a string: XMap holds each column's left
	 * edge, YMap the Y at which that column's next item will be placed.
	 */
	private Map<String, Integer> XMap = new HashMap<String, Integer>();
	private Map<String, Integer> YMap = new HashMap<String, Integer>();
	private int cols;// 列数
	private int margin;// 间隔
	/**
	 * Negative header height in px (-100dp); used both as the header's hidden top margin and,
	 * negated, as its height.
	 */
	private int dropDownMarginTop;
	/**
	 * Raw screen Y recorded when a pull gesture is armed; pull distance is measured from here.
	 */
	private float lastY;

	/**
	 * Posts Listener polls on the looper of the thread that built this view.
	 */
	private Handler handler = new Handler();

	// 监听器
	private OnLoadListener onLoadListener;
	private OnDropDownRefreshListener onDropDownRefreshListener;
	private OnDropDownChangeListener onDropDownChangeListener;

	/**
	 * Defaults to two columns with a 5dp gap.
	 */
	public WaterfallView(Context context) {
		super(context);
		init(2,5);
	}

	public WaterfallView(Context context, int cols, int margindp) {
		super(context);
		init(cols,margindp);
	}

	/**
	 * 重置
	 */
	public void init() {
		// Starts in the loading state so no load request fires before the next addAdapter supplies
		// items.
		hasData = true;
		isLoading = true;
		waterfallSingles = new ArrayList<WaterfallSingle>();
		listLayout.removeAllViews();
		loading.setVisibility(View.VISIBLE);
		XMap = new HashMap<String, Integer>();
		YMap = new HashMap<String, Integer>();
		// Column width in px is the screen width minus cols+1 gaps, split evenly; e.g. 1080px
		// wide, two columns, 15px gap gives (1080-45)/2 = 517.
		int width = (UnitUtil.getScreenWidth(getContext()) - (cols + 1)
				* margin)
				/ cols;
		XMap.put("1", margin);
		YMap.put("1", 0);
		// Each column starts one width plus one gap to the right of the previous one: with the
		// numbers above, column 1 at 15 and column 2 at 15+517+15 = 547.
		for (int i = 1; i < cols; i++) {
			XMap.put((i + 1) + "", XMap.get(i + "") + width + margin);
			YMap.put((i + 1) + "", 0);
		}
	}

	/**
	 * Cleared only by noData; while false no more load requests are made and the loading footer
	 * stays hidden.
	 */
	private boolean hasData = true;
	private void init(int cols, int margindp) {
		this.cols = cols;
		// The header is 100dp tall and sits with a -100dp top margin, so it is fully hidden above
		// the scroll view until pulled.
		dropDownMarginTop = -UnitUtil.dpToPx(getContext(),100);
		scroll = new ScrollView(getContext());
		scroll.setFadingEdgeLength(0);
		scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		scroll.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// The returned flag is the scroll view's own result when the event is
						// passed on, and false while the header is being dragged.
						boolean flag = false;
						if (onDropDownRefreshListener != null) {
							// 能否下拉刷新
							if (isDropDown) {
								// 有下拉行为
								if (event.getRawY() > lastY) {
									// 进行下拉操作
									// 松开手处理
									if (event.getAction() == MotionEvent.ACTION_UP) {
										// Pull distance since the gesture was armed; the header
										// margin is capped at 50dp so it cannot be dragged further
										// than 50dp below fully visible.
										int ddmt = (int)(event.getRawY() - lastY);
										final int mt = dropDownMarginTop + ddmt > UnitUtil.dpToPx(getContext(),50)?UnitUtil
												.dpToPx(getContext(),50):dropDownMarginTop + ddmt;
										// Only a pull of more than 50dp triggers a refresh;
										// shorter pulls just slide the header back.
										if(event.getRawY() - lastY > UnitUtil.dpToPx(getContext(),50)) {
											// 回弹刷新处理
											new Handler().postDelayed(new Runnable() {
												private int count = 1;
												// The header slides back 35dp every 10 ms; e.g.
												// released at a margin of 20dp it steps to -15, -50
												// and -85dp, then the next step reaches -120dp, at
												// or beyond the -100dp resting margin, so the
												// refresh runs and the margin is set exactly to
												// rest.
												private int steep = UnitUtil.dpToPx(getContext(), 35);
												
												@Override
												public void run() {
													if(mt - steep*count > dropDownMarginTop) {
														LinearLayout.LayoutParams ddparams = new LinearLayout.LayoutParams(
																LinearLayout.LayoutParams.MATCH_PARENT,
																-dropDownMarginTop);
														ddparams.topMargin = mt - steep*count;
														dropDownLayout.setLayoutParams(ddparams);
														count ++ ;
														new Handler().postDelayed(this, 10);
													} else {
														// 交给刷新监听器处理
														onDropDownRefreshListener.onRefresh();
														LinearLayout.LayoutParams ddparams = new LinearLayout.LayoutParams(
																LinearLayout.LayoutParams.MATCH_PARENT,
																-dropDownMarginTop);
														ddparams.topMargin = dropDownMarginTop;
														dropDownLayout.setLayoutParams(ddparams);
														if(onDropDownChangeListener != null) {
															onDropDownChangeListener.onToUp();
														}
													}
												}
											},0);
										} else {
											// 回到原位处理
											new Handler().postDelayed(new Runnable() {
												private int count = 1;
												private int steep = UnitUtil.dpToPx(getContext(), 35);
												
												@Override
												public void run() {
													if(mt - steep*count > dropDownMarginTop) {
														LinearLayout.LayoutParams ddparams = new LinearLayout.LayoutParams(
																LinearLayout.LayoutParams.MATCH_PARENT,
																-dropDownMarginTop);
														ddparams.topMargin = mt - steep*count;
														dropDownLayout.setLayoutParams(ddparams);
														count ++ ;
														new Handler().postDelayed(this, 10);
													} else {
														LinearLayout.LayoutParams ddparams = new LinearLayout.LayoutParams(
																LinearLayout.LayoutParams.MATCH_PARENT,
																-dropDownMarginTop);
														ddparams.topMargin = dropDownMarginTop;
														dropDownLayout.setLayoutParams(ddparams);
														if(onDropDownChangeListener != null) {
															onDropDownChangeListener.onToUp();
														}
													}
												}
											},0);
										}
										// Every release ends the pull gesture, so the next touch
										// must find the scroll view at the top again to re-arm it.
										isDropDown = false;
									} else {
										// 检查下拉距离
										if(onDropDownChangeListener != null) {
											// canRefresh makes onToDown and onToUp fire once per
											// crossing of the 50dp threshold instead of on every
											// move event.
											if(event.getRawY() - lastY > UnitUtil.dpToPx(getContext(),50)) {
												// 进入可刷新区域
												if(!canRefresh) {
													canRefresh = true;
													onDropDownChangeListener.onToDown();
												}
											} else {
												// 脱离可刷新区域
												if(canRefresh) {
													canRefresh = false;
													onDropDownChangeListener.onToUp();
												}
											}
										}
										// 滑动下拉布局
										int ddmt = (int)(event.getRawY() - lastY);
										LinearLayout.LayoutParams ddparams = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.MATCH_PARENT,
												-dropDownMarginTop);
										// Margin starts at the hidden -100dp and follows the
										// finger; a 60px pull moves it to -100dp plus 60px, capped
										// at 50dp.
										ddparams.topMargin = dropDownMarginTop + ddmt>UnitUtil.dpToPx(getContext(),50)?UnitUtil.dpToPx(getContext(),50):dropDownMarginTop + ddmt;
										dropDownLayout.setLayoutParams(ddparams);
										// 滚动位置处理
										scroll.scrollTo(0, 0);
									}
								} else {
									// 向上滑动
									isDropDown = false;
									// 消除下拉布局
									LinearLayout.LayoutParams ddparams = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											-dropDownMarginTop);
									// Moving above the starting point cancels the pull, hides the
									// header and lets the scroll view handle the event normally.
									ddparams.topMargin = dropDownMarginTop;
									dropDownLayout.setLayoutParams(ddparams);
									// 执行handler
									if (event.getAction() == MotionEvent.ACTION_UP) {
										// On release, record the offset and start polling until
										// any fling has stopped.
										scrollUpY = scroll.getScrollY();
										handler.postDelayed(new Listener(), 200);
									}
									// 执行自身滚动
									flag = scroll.onTouchEvent(event);
								}
							} else {
								// 无下拉行为
								if (scroll.getScrollY() == 0) {
									// 准备下拉
									isDropDown = true;
									// At the top of the scroll view the first touch only arms the
									// pull gesture; the event is not passed to the scroll view.
									lastY = event.getRawY();
									scroll.scrollTo(0, 0);
								} else {
									// 无下拉行为且无准备下拉
									// 执行handler
									if (event.getAction() == MotionEvent.ACTION_UP) {
										scrollUpY = scroll.getScrollY();
										handler.postDelayed(new Listener(), 200);
									}
									// 消除下拉布局
									LinearLayout.LayoutParams ddparams = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											-dropDownMarginTop);
									ddparams.topMargin = dropDownMarginTop;
									dropDownLayout.setLayoutParams(ddparams);
									// 执行滑动
									flag = scroll.onTouchEvent(event);
								}
							}
						} else {
							// 执行handler
							if (event.getAction() == MotionEvent.ACTION_UP) {
								scrollUpY = scroll.getScrollY();
								handler.postDelayed(new Listener(), 200);
							}
							// 不能执行下拉刷新
							flag = scroll.onTouchEvent(event);
						}
						// Returning false while dragging the header leaves the scroll view
						// unscrolled, which the scrollTo(0, 0) calls above also enforce.
						return flag;
					}
				});
		setOrientation(LinearLayout.VERTICAL);
		dropDownLayout = new LinearLayout(this.getContext());
		LinearLayout.LayoutParams ddparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				-dropDownMarginTop);
		// Header height equals the negated margin, so it starts exactly one full height above the
		// visible area.
		ddparams.topMargin = dropDownMarginTop;
		dropDownLayout.setLayoutParams(ddparams);
		dropDownLayout.setGravity(Gravity.BOTTOM);
		addView(dropDownLayout);
		LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 lets the scroll view take all space the header does not.
		sparams.weight = 1;
		scroll.setLayoutParams(sparams);
		addView(scroll);
		LinearLayout contentLayout = new LinearLayout(this.getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(contentLayout);
		listLayout = new AbsoluteLayout(this.getContext());
		contentLayout.addView(listLayout);
		loading = new LinearLayout(this.getContext());
		contentLayout.addView(loading);
		XMap = new HashMap<String, Integer>();
		YMap = new HashMap<String, Integer>();
		// margin must be in px before the column positions are computed here and reused by the
		// public init.
		margin = UnitUtil.dpToPx(getContext(), margindp);
		int width = (UnitUtil.getScreenWidth(getContext()) - (cols + 1)
				* margin)
				/ cols;
		XMap.put("1", margin);
		YMap.put("1", 0);
		for (int i = 1; i < cols; i++) {
			XMap.put((i + 1) + "", XMap.get(i + "") + width + margin);
			YMap.put((i + 1) + "", 0);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);
	}

	// 判断是否处理加载的线程
	private class Listener implements Runnable {

		@Override
		public void run() {
			// A scroll offset unchanged across 200 ms is treated as settled; otherwise the new
			// offset is saved and polled again.
			if (scrollUpY == scroll.getScrollY()) {
				waterfallControl();
			} else {
				scrollUpY = scroll.getScrollY();
				handler.postDelayed(this, 200);
			}

		}

	}

	Handler waterfallControlHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The message's what field carries the scroll offset, so the visibility pass runs
			// later on this handler's looper using the value captured when the message was sent.
			waterfallControl(msg.what);
		}
	};

	// 根据滚动位置加载可见项、释放远离屏幕的项
	private void waterfallControl(int scrollUpY) {
		// Visible window is one screen height starting at the given offset; the search starts at
		// the middle index of the whole list.
		synchronized (this) {
			if (waterfallSingles.size() <= 0)
				;
			else {
				int top = scrollUpY;
				int bottom = top + UnitUtil.getScreenHeight(getContext());
				int index = (waterfallSingles.size() - 1)/2;
				searchCurrentWaterfallSingle(0, waterfallSingles.size() - 1, index, top, bottom);
			}
		}
	}

	// 二分查找一个可见项，再向前后扩展加载可见项
	private void searchCurrentWaterfallSingle(int minIndex, int maxIndex, int currentIndex, int top, int bottom) {
		// The range is empty once every probe missed: no item is in view.
		if (minIndex > maxIndex) {
			return;
		}
		// An item counts as visible when its bottom is at or below top and its top is at or above
		// bottom, so items touching either edge are included.
		float y = waterfallSingles.get(currentIndex).getY();
		if (y + waterfallSingles.get(currentIndex).getWaterfallHeight() >= top && waterfallSingles.get(currentIndex).getY() <= bottom) {
			// Local list of items for this pass; visible ones are taken out of the field's list so
			// the cleanup loop below only sees items not visible now.
			List<WaterfallSingle> showWaterfallSingles = new ArrayList<WaterfallSingle>();
			int count = 1;
			for (int i = currentIndex; i >= 0; i--) {
				float y1 = waterfallSingles.get(i).getY();
				if (y1 + waterfallSingles.get(i).getWaterfallHeight() >= top && waterfallSingles.get(i).getY() <= bottom) {
					waterfallSingles.get(i).load();
					this.showWaterfallSingles.remove(waterfallSingles.get(i));
					showWaterfallSingles.add(waterfallSingles.get(i));
					count = 1;
				} else {
					// A miss bumps count, a hit resets it to 1, and the scan stops on the cols-th
					// consecutive miss; e.g. with two columns, two misses in a row end the scan.
					if (count >= cols) {
						break;
					}
					count++;
				}
			}
			// Going forward, as backward, up to cols misses in a row are allowed before stopping.
			count = 1;
			for (int i = currentIndex + 1; i < waterfallSingles.size(); i++) {
				float y1 = waterfallSingles.get(i).getY();
				if (y1 + waterfallSingles.get(i).getWaterfallHeight() >= top && waterfallSingles.get(i).getY() <= bottom) {
					waterfallSingles.get(i).load();
					this.showWaterfallSingles.remove(waterfallSingles.get(i));
					showWaterfallSingles.add(waterfallSingles.get(i));
					count = 1;
				} else {
					if (count >= cols) {
						break;
					}
					count++;
				}
			}
			// Items no longer visible stay loaded while within one screen height above or below
			// the window, and are unloaded beyond that.
			for(WaterfallSingle single : this.showWaterfallSingles) {
				if(single.getY() + single.getWaterfallHeight() >= top - UnitUtil.getScreenHeight(getContext()) &&
						single.getY() <= UnitUtil.getScreenHeight(getContext()) + bottom) {
					showWaterfallSingles.add(single);
				} else {
					single.unload();
				}
			}
			this.showWaterfallSingles = showWaterfallSingles;
		} else {
			float y1 = waterfallSingles.get(currentIndex).getY();
			// If the probed item ends below top, the search continues in the lower half. Otherwise
			// it continues in the upper half, rounding the midpoint up so the index always moves. The
			// probed index leaves the range, so the range shrinks until it is empty.
			if(y1 + waterfallSingles.get(currentIndex).getWaterfallHeight() >= top) {
				searchCurrentWaterfallSingle(minIndex, currentIndex - 1, (minIndex + currentIndex)/2, top,bottom);
			} else {
				// Rounding up keeps the probe inside the range; e.g. min 4 and max 5 probe index
				// 5.
				searchCurrentWaterfallSingle(currentIndex + 1, maxIndex, (maxIndex + currentIndex)%2 == 0?(maxIndex + currentIndex)/2:(maxIndex + currentIndex)/2 + 1, top,bottom);
			}
		}
	}

	/**
	 * True from a load request until addAdapter delivers items, so repeated scroll checks cannot
	 * request the same page twice.
	 */
	private boolean isLoading = true;
	/**
	 * True while the current pull is past the refresh threshold.
	 */
	private boolean canRefresh = false;
	/**
	 * True once a touch at scroll offset 0 has armed a pull gesture.
	 */
	private boolean isDropDown = false;
	/**
	 * 判断是否加载数据
	 */
	private void waterfallControl() {
		// Item loading and unloading is queued as a message, then the load check runs right away.
		Message msg = new Message();
		msg.what = scrollUpY;
		waterfallControlHandler.sendMessage(msg);
		
		if (hasData) {
			// 寻找最大坐标点
			int yindex = 1;
			// Finds the tallest column; ties keep the lower column number.
			for (int j = 2; j <= cols; j++) {
				if (YMap.get("" + j) > YMap.get("" + yindex)) {
					yindex = j;
				}
			}
			int maxBottom = YMap.get("" + yindex);
			// More data is requested only once the tallest column's bottom is within the screen at
			// the current offset and no request is pending.
			if (maxBottom <= scrollUpY + UnitUtil.getScreenHeight(getContext())
					&& !isLoading) {
				// 开始加载
				isLoading = true;
				if (onLoadListener != null) {
					onLoadListener.load();
				}
			}
		} else {
			loading.setVisibility(View.GONE);
		}
	}

	/**
	 * 删除 waterfallSingle
	 * 
	 * @param wsid
	 */
	public void delete(String wsid) {
		// Remaining items are re-added in their old order, so they can pack into different columns
		// than before.
		scrollUpY = scroll.getScrollY();
		List<WaterfallSingle> waterfallSingles = new ArrayList<WaterfallSingle>();
		for (WaterfallSingle waterfallSingle : this.waterfallSingles) {
			if (!wsid.equals(waterfallSingle.getWsid())) {
				waterfallSingles.add(waterfallSingle);
			}
		}
		// Resets maps and flags and removes all item views before the survivors are laid out
		// again.
		this.init();
		addAdapter(waterfallSingles);
		scroll.smoothScrollTo(0, scrollUpY);
		// Polls once right away so visibility is recomputed even if the smooth scroll is still
		// moving.
		handler.postDelayed(new Listener(), 0);
	}

	/**
	 * 添加 waterfallSingle
	 * 
	 * @param waterfallSingles
	 */
	public void addAdapter(List<WaterfallSingle> waterfallSingles) {
		for (WaterfallSingle waterfallSingle : waterfallSingles) {
			// Picks the shortest column; on ties the lower column number wins.
			int yindex = 1;
			for (int j = 2; j <= cols; j++) {
				if (YMap.get("" + j) < YMap.get("" + yindex)) {
					yindex = j;
				}
			}
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
					0, 0, 0, 0);
			// Item goes at that column's left edge, directly below the column's last item, at the
			// item's own declared size.
			params.y = YMap.get("" + yindex);
			params.x = XMap.get("" + yindex);
			params.height = waterfallSingle.getWaterfallHeight();
			params.width = waterfallSingle.getWaterfallWidth();
			waterfallSingle.setY(YMap.get("" + yindex));
			waterfallSingle.setLayoutParams(params);
			listLayout.addView(waterfallSingle);
			// The column grows by the item height plus one gap, so the next item in it starts
			// below that gap.
			YMap.put(
					"" + yindex,
					YMap.get("" + yindex) + waterfallSingle.getWaterfallHeight()
							+ margin);
		}
		// Items are appended after layout, keeping the list in placement order.
		this.waterfallSingles.addAll(waterfallSingles);
		isLoading = false;
		// Runs the visibility pass and load check immediately, so a page that does not fill the
		// screen triggers the next request.
		waterfallControl();
	}

	/**
	 * 添加加载视图
	 * 
	 * @param loading
	 */
	public void addLoading(LinearLayout loading) {
		// Adds the given view to the footer that init shows and noData hides.
		this.loading.addView(loading);
	}

	// 设置下拉刷新操作监听器
	public void setOnDropDownRefreshListener(
			OnDropDownRefreshListener onDropDownRefreshListener,View dropDownView) {
		// Each call adds another view to the header; pull handling is active only once a refresh
		// listener is set.
		dropDownLayout.addView(dropDownView);
		this.onDropDownRefreshListener = onDropDownRefreshListener;
	}

	// 设置下拉刷新变化监听器
	public void setOnDropDownChangeListener(
			OnDropDownChangeListener onDropDownChangeListener) {
		this.onDropDownChangeListener = onDropDownChangeListener;
	}

	// 设置加载操作监听器
	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * 告知无数据
	 */
	public void noData() {
		// Also stops waterfallControl from making further load requests until init resets hasData.
		hasData = false;
		loading.setVisibility(View.GONE);
	}

}
