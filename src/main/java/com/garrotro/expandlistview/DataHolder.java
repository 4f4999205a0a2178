/*
 * Holds the cart's shop groups and records ticks in each GroupData and ChildData selected flag.
 * Group operations set the group flag and every item in that group. Item operations set the item
 * and then bring the group flag in line. getCheckedDataList builds a fresh per-shop summary of the
 * ticked items.
 */
package com.garrotro.expandlistview;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物车数据和勾选状态（记在 GroupData/ChildData 的 selected 标志里）。
 */
public class DataHolder {
	private ArrayList<GroupData> contentData = new ArrayList<GroupData>();

	public void setContentData(ArrayList<GroupData> data) {
		// A null list becomes an empty one, so the counts return 0 instead of failing.
		contentData = data == null ? new ArrayList<GroupData>() : data;
	}

	public Object getGroupData(int groupPosition) {
		return contentData.get(groupPosition);
	}

	public int getGroupCount() {
		return contentData.size();
	}

	public Object getChildData(int groupPosition, int childPosition) {
		return contentData.get(groupPosition).getData().get(childPosition);
	}

	public int getChildCount(int groupPosition) {
		return contentData.get(groupPosition).getData().size();
	}

	public boolean isGroupSelected(int groupPosition) {
		return contentData.get(groupPosition).isGroupSelected();
	}

	public boolean isChildSelected(int groupPosition, int childPosition) {
		return ((ChildData) getChildData(groupPosition, childPosition)).isChildSelected();
	}

	/** 每个店铺一项，其 getData() 只含选中的商品 */
	public List<GroupData> getCheckedDataList() {
		List<GroupData> list = new ArrayList<GroupData>();
		for (GroupData g : contentData) {
			// The new GroupData copies only the shop name and id; the ChildData items added to it
			// are the same objects, not copies.
			GroupData c = new GroupData();
			c.setShop(g.getShop());
			c.setShopID(g.getShopID());
			List<ChildData> data = new ArrayList<ChildData>();
			for (ChildData d : g.getData()) {
				if (d.isChildSelected()) {
					data.add(d);
				}
			}
			c.setData(data);
			// A shop with nothing ticked still appears, with an empty list and a count of 0.
			c.setCount(data.size());
			list.add(c);
		}
		return list;
	}

	public void setGroupChecked(int groupPosition) {
		setGroup(groupPosition, true);
	}

	public void setGroupUnChecked(int groupPosition) {
		setGroup(groupPosition, false);
	}

	private void setGroup(int groupPosition, boolean checked) {
		GroupData g = contentData.get(groupPosition);
		g.setGroupSelected(checked);
		for (ChildData d : g.getData()) {
			d.setChildSelected(checked);
		}
	}

	public void setChildChecked(int groupPosition, int childPosition) {
		((ChildData) getChildData(groupPosition, childPosition)).setChildSelected(true);
		// The group flag becomes true only when every item is ticked: in a shop of 3 items with 2
		// ticked, ticking the third sets it.
		boolean all = true;
		for (ChildData d : contentData.get(groupPosition).getData()) {
			all &= d.isChildSelected();
		}
		contentData.get(groupPosition).setGroupSelected(all);
	}

	public void setChildUnChecked(int groupPosition, int childPosition) {
		((ChildData) getChildData(groupPosition, childPosition)).setChildSelected(false);
		// A single unticked item is enough to clear the group flag.
		contentData.get(groupPosition).setGroupSelected(false);
	}

	public void setAllGroupAndChildChecked() {
		for (int i = 0; i < contentData.size(); i++) {
			setGroup(i, true);
		}
	}

	public void setAllGroupAndChildUnChecked() {
		for (int i = 0; i < contentData.size(); i++) {
			setGroup(i, false);
		}
	}
}
