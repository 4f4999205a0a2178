/*
 * Tracks which GroupView and ChildView currently show each cart position, so tick changes can
 * reach their checkboxes without rebuilding the list. Its methods mirror DataHolder's but only
 * touch registered views.
 */
package com.garrotro.expandlistview;

import java.util.HashMap;
import java.util.Map;

/**
 * 记下各位置上显示的组/子视图，把勾选状态同步到它们的勾选框。
 */
public class ViewHolder {
	private Map<Integer, GroupView> groupViews = new HashMap<Integer, GroupView>();
	/**
	 * Keys have the form "2,3" for child 3 of group 2.
	 */
	private Map<String, ChildView> childViews = new HashMap<String, ChildView>();

	public void setGroupView(int groupPosition, GroupView view) {
		groupViews.put(groupPosition, view);
	}

	public void setChildView(int groupPosition, int childPosition, ChildView view) {
		// 复用的行换了位置时，去掉它原来的登记
		childViews.values().remove(view);
		childViews.put(groupPosition + "," + childPosition, view);
	}

	public void setGroupChecked(int groupPosition) {
		setGroup(groupPosition, true);
	}

	public void setGroupUnChecked(int groupPosition) {
		setGroup(groupPosition, false);
	}

	private void setGroup(int groupPosition, boolean checked) {
		GroupView g = groupViews.get(groupPosition);
		// A group whose header is not registered is skipped.
		if (g != null) {
			g.getSelectGroup().setChecked(checked);
		}
		for (Map.Entry<String, ChildView> e : childViews.entrySet()) {
			// The comma in the prefix keeps groups apart: "11,0" does not start with "1,", so
			// group 1 never touches group 11's children.
			if (e.getKey().startsWith(groupPosition + ",")) {
				e.getValue().getSelectChild().setChecked(checked);
			}
		}
	}

	public void setChildChecked(int groupPosition, int childPosition) {
		setChild(groupPosition, childPosition, true);
		boolean all = true;
		for (Map.Entry<String, ChildView> e : childViews.entrySet()) {
			if (e.getKey().startsWith(groupPosition + ",")) {
				// Only registered child views count, so the group box reflects the children on
				// screen rather than the cart data.
				all &= e.getValue().getSelectChild().isChecked();
			}
		}
		GroupView g = groupViews.get(groupPosition);
		if (g != null) {
			g.getSelectGroup().setChecked(all);
		}
	}

	public void setChildUnChecked(int groupPosition, int childPosition) {
		setChild(groupPosition, childPosition, false);
		GroupView g = groupViews.get(groupPosition);
		if (g != null) {
			g.getSelectGroup().setChecked(false);
		}
	}

	private void setChild(int groupPosition, int childPosition, boolean checked) {
		ChildView c = childViews.get(groupPosition + "," + childPosition);
		if (c != null) {
			c.getSelectChild().setChecked(checked);
		}
	}

	public void setAllGroupAndChildChecked() {
		for (Integer g : groupViews.keySet()) {
			setGroup(g, true);
		}
	}

	public void setAllGroupAndChildUnChecked() {
		for (Integer g : groupViews.keySet()) {
			setGroup(g, false);
		}
	}
}
