/*
 * Groups one shop's ChildData items with the shop name and ID, a price string, an integer count
 * and a groupSelected flag that starts false. Nothing here keeps Count or Price in step with the
 * Data list. The caller sets them, and Data stays null until setData is called.
 */
package com.garrotro.expandlistview;

import java.util.List;

public class GroupData {
	private List<ChildData> Data;
	private String Price;
	private String Shop;
	private String ShopID;
	private int Count;
	private boolean groupSelected;

	public String getPrice() {
		return Price;
	}

	public void setPrice(String price) {
		Price = price;
	}

	public String getShop() {
		return Shop;
	}

	public void setShop(String shop) {
		Shop = shop;
	}

	public String getShopID() {
		return ShopID;
	}

	public void setShopID(String shopID) {
		ShopID = shopID;
	}

	public int getCount() {
		return Count;
	}

	public void setCount(int count) {
		Count = count;
	}

	public List<ChildData> getData() {
		return Data;
	}

	public void setData(List<ChildData> data) {
		Data = data;
	}

	/** 组是否选中 */
	public boolean isGroupSelected() {
		return groupSelected;
	}

	public void setGroupSelected(boolean groupSelected) {
		this.groupSelected = groupSelected;
	}

}
