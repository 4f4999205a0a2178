/*
 * Wraps a scrolling content view between a header label and a footer label. The header is hidden
 * above by a negative top margin; the footer is added at the end. startPull, used by both the
 * intercept and touch handlers, moves from IDLE to PULL_DOWN or PULL_UP once a drag passes the
 * touch slop, a listener exists, and the content cannot scroll further that way. While pulling,
 * the header margin moves, shifting the whole layout. Releasing past the threshold enters
 * REFRESHING and calls the listener; otherwise reset restores IDLE. The caller must call a
 * Complete method to leave REFRESHING.
 */
package com.garrotro.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的容器：内容到顶时下拉、到底时上拉，拉过头部高度松手即回调监听
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * startPull only starts a pull from IDLE, so REFRESHING blocks new pulls until reset.
	 */
	private static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2, REFRESHING = 3;
	private TextView header, footer;
	private int headerHeight, touchSlop, state = IDLE;
	private float lastY;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Header and footer are 50dp tall, and this height is also the distance a pull must
		// travel.
		headerHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = label(context, "下拉刷新");
		footer = label(context, "上拉加载更多");
	}

	private TextView label(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setText(text);
		return tv;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// A margin of minus one header height hides the header above. Adding it at index 0 makes
		// the XML content child 1, the one contentCanScroll checks.
		lp.topMargin = -headerHeight;
		addView(header, 0, lp);
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerListener = listener;
	}

	/** 内容控件（头部之后的第一个子控件）能否沿 direction 继续滚动 */
	private boolean contentCanScroll(int direction) {
		// With two or fewer children there is no content, so this returns false and content never
		// blocks a pull.
		View content = getChildCount() > 2 ? getChildAt(1) : null;
		return content != null && content.canScrollVertically(direction);
	}

	/** 内容到顶时下拉、到底时上拉，开始拖动 */
	private boolean startPull(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = e.getRawY();
		} else if (e.getAction() == MotionEvent.ACTION_MOVE && state == IDLE) {
			float dy = e.getRawY() - lastY;
			if (dy > touchSlop && headerListener != null && !contentCanScroll(-1)) {
				state = PULL_DOWN;
			} else if (dy < -touchSlop && footerListener != null && !contentCanScroll(1)) {
				state = PULL_UP;
			}
		}
		// True from onInterceptTouchEvent takes the gesture from the content once a pull has
		// started.
		return state == PULL_DOWN || state == PULL_UP;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return startPull(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!startPull(e)) {
			// Outside a pull the event is consumed except while refreshing; consuming DOWN keeps
			// the following MOVE events coming here, so a pull can still start.
			return state != REFRESHING;
		}
		int margin = ((LayoutParams) header.getLayoutParams()).topMargin;
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			float dy = e.getRawY() - lastY;
			lastY = e.getRawY();
			// Halving the drag adds resistance: a 100px drag moves the margin 50px.
			margin += (int) (dy / 2);
			// A down pull cannot push the header above its hidden position, and an up pull cannot
			// pull it back below it.
			margin = state == PULL_DOWN ? Math.max(margin, -headerHeight) : Math.min(margin, -headerHeight);
			setMargin(margin);
			if (state == PULL_DOWN) {
				header.setText(margin >= 0 ? "松开后刷新" : "下拉刷新");
			} else {
				// The footer is ready once the margin is one further header height above rest,
				// e.g. -100px with a 50px header.
				footer.setText(margin <= -2 * headerHeight ? "松开后加载" : "上拉加载更多");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A header refresh needs the header fully shown (margin 0) and stays pinned there
			// until onHeaderRefreshComplete.
			if (state == PULL_DOWN && margin >= 0) {
				state = REFRESHING;
				setMargin(0);
				header.setText("正在刷新...");
				headerListener.onHeaderRefresh(this);
			} else if (state == PULL_UP && margin <= -2 * headerHeight) {
				state = REFRESHING;
				setMargin(-2 * headerHeight);
				footer.setText("正在加载...");
				footerListener.onFooterRefresh(this);
			} else {
				reset();
			}
			break;
		}
		return true;
	}

	private void setMargin(int margin) {
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.topMargin = margin;
		header.setLayoutParams(lp);
	}

	private void reset() {
		state = IDLE;
		setMargin(-headerHeight);
		header.setText("下拉刷新");
		footer.setText("上拉加载更多");
	}

	public void onHeaderRefreshComplete() {
		reset();
	}

	public void onFooterRefreshComplete() {
		reset();
	}
}
