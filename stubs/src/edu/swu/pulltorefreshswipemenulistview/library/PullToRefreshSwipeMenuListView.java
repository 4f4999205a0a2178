/*
 * Unlike the library, which moves the refresh header and the swipe menu with the finger, this stub
 * acts only when the finger lifts. A sideways move past the touch slop opens or closes that row's
 * menu at once. A vertical move of more than four slops calls onRefresh or onLoadMore.
 */
package edu.swu.pulltorefreshswipemenulistview.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.interfaces.IXListViewListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenu;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenuItem;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.OnMenuItemClickListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.OnSwipeListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.SwipeMenuCreator;

/**
 * Stand-in for PullToRefreshSwipeMenuListView of the PullToRefreshSwipeMenuListView library (served by
 * no registry): a ListView with one header (the refresh time), whose rows open the swipe menu the
 * SwipeMenuCreator builds when swiped left; a menu click is reported with the adapter position
 * (item clicks count the header). Pull down / up call the listener when enabled.
 */
public class PullToRefreshSwipeMenuListView extends ListView {
	private final TextView header;
	private SwipeMenuCreator creator;
	private OnMenuItemClickListener menuListener;
	private OnSwipeListener swipeListener;
	private IXListViewListener xListener;
	private boolean pullRefresh = true, pullLoad = true;
	private float downX, downY;
	private int touchPos = -1, openPos = -1;
	private final int slop;
	private String time = "";
	private BaseAdapter wrapper;

	public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		LinearLayout box = new LinearLayout(context);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		box.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addHeaderView(box, null, false);
	}

	public void setMenuCreator(SwipeMenuCreator c) {
		creator = c;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
		menuListener = l;
	}

	public void setOnSwipeListener(OnSwipeListener l) {
		swipeListener = l;
	}

	public void setXListViewListener(IXListViewListener l) {
		xListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefresh = enable;
		header.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
	}

	public void setRefreshTime(String time) {
		this.time = time;
		header.setText("最近更新:" + time);
	}

	/**
	 * The header stays visible here and only its text is reset, whereas the library shrinks the
	 * pulled header back out of view.
	 */
	public void stopRefresh() {
		header.setText("最近更新:" + time);
	}

	/**
	 * This does nothing here, because this stub has no load-more footer; the library resets its
	 * footer after loading.
	 */
	public void stopLoadMore() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			touchPos = pointToPosition((int) downX, (int) downY) - getHeaderViewsCount();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX, dy = ev.getY() - downY;
			if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) && touchPos >= 0
					&& touchPos < getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
				if (swipeListener != null) swipeListener.onSwipeStart(touchPos);
				openPos = dx < 0 ? touchPos : -1;
				wrapper.notifyDataSetChanged();
				if (swipeListener != null) swipeListener.onSwipeEnd(touchPos);
				return true;
			}
			if (xListener != null && dy > 4 * slop && pullRefresh && getFirstVisiblePosition() == 0) {
				header.setText("正在刷新...");
				xListener.onRefresh();
			} else if (xListener != null && dy < -4 * slop && pullLoad && getLastVisiblePosition() == getCount() - 1) {
				xListener.onLoadMore();
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		wrapper = new BaseAdapter() {
			public int getCount() {
				return adapter.getCount();
			}

			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			public View getView(final int position, View convertView, ViewGroup parent) {
				LinearLayout row = (LinearLayout) convertView;
				View old = null;
				if (row == null) {
					row = new LinearLayout(getContext());
				} else {
					old = row.getChildAt(0);
					row.removeAllViews();
				}
				row.addView(adapter.getView(position, old, row), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				if (position == openPos && creator != null) {
					final SwipeMenu menu = new SwipeMenu(getContext());
					creator.create(menu);
					for (int i = 0; i < menu.getMenuItems().size(); i++) {
						SwipeMenuItem item = menu.getMenuItems().get(i);
						TextView button = new TextView(getContext());
						button.setText(item.title);
						button.setTextSize(item.titleSize);
						button.setTextColor(item.titleColor);
						button.setBackground(item.background);
						button.setGravity(Gravity.CENTER);
						final int index = i;
						button.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								openPos = -1;
								if (menuListener != null) menuListener.onMenuItemClick(position, menu, index);
								notifyDataSetChanged();
							}
						});
						row.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
					}
				}
				return row;
			}
		};
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				wrapper.notifyDataSetChanged();
			}
		});
		super.setAdapter(wrapper);
	}
}
