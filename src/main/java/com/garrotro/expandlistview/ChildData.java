/*
 * Holds one child item's data: identifiers, product name and image, stock and specification
 * strings, buy quantity, market and buy prices, an activity value, creation time and shop. It also
 * carries a childSelected flag that starts false and is changed only through its setter. Stock
 * values and the creation time are kept as strings. Quantity and the activity value are ints, and
 * the prices are doubles.
 */
package com.garrotro.expandlistview;

public class ChildData {
	private String Guid;
	private String MemLoginID;
	private String ProductGuid;
	private String OriginalImge;
	private String Name;
	private String RepertoryNumber;
	private String RepertoryCount;
	private String SpecificationValue;
	private String SpecificationName;
	private String Attributes;
	private String ExtensionAttriutes;
	/**
	 * Quantity as an int, defaulting to 0 until set.
	 */
	private int BuyNumber;
	private double MarketPrice;
	private double BuyPrice;
	/**
	 * Kept as an int rather than a boolean, so callers compare it against a number.
	 */
	private int IsJoinActivity;
	private String CreateTime;
	private String ShopID;
	private String ShopName;
	/**
	 * Selection state of this child, starting unselected. It is independent of
	 * GroupData.groupSelected, so any syncing between the two is up to the caller.
	 */
	private boolean childSelected = false;

	public boolean isChildSelected() {
		return childSelected;
	}

	public void setChildSelected(boolean childSelected) {
		this.childSelected = childSelected;
	}

	public String getGuid() {
		return Guid;
	}

	public void setGuid(String guid) {
		Guid = guid;
	}

	public String getMemLoginID() {
		return MemLoginID;
	}

	public void setMemLoginID(String memLoginID) {
		MemLoginID = memLoginID;
	}

	public String getProductGuid() {
		return ProductGuid;
	}

	public void setProductGuid(String productGuid) {
		ProductGuid = productGuid;
	}

	public String getOriginalImge() {
		return OriginalImge;
	}

	public void setOriginalImge(String originalImge) {
		OriginalImge = originalImge;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getRepertoryNumber() {
		return RepertoryNumber;
	}

	public void setRepertoryNumber(String repertoryNumber) {
		RepertoryNumber = repertoryNumber;
	}

	public String getAttributes() {
		return Attributes;
	}

	public void setAttributes(String attributes) {
		Attributes = attributes;
	}

	public String getExtensionAttriutes() {
		return ExtensionAttriutes;
	}

	public void setExtensionAttriutes(String extensionAttriutes) {
		ExtensionAttriutes = extensionAttriutes;
	}

	public int getBuyNumber() {
		return BuyNumber;
	}

	public void setBuyNumber(int buyNumber) {
		BuyNumber = buyNumber;
	}

	public double getMarketPrice() {
		return MarketPrice;
	}

	/**
	 * Takes an int although the field is a double, so only whole amounts can be set: 12 is stored
	 * and returned as 12.0.
	 */
	public void setMarketPrice(int marketPrice) {
		MarketPrice = marketPrice;
	}

	public double getBuyPrice() {
		return BuyPrice;
	}

	/**
	 * Like setMarketPrice, this accepts only whole numbers, which are widened to double when
	 * stored.
	 */
	public void setBuyPrice(int buyPrice) {
		BuyPrice = buyPrice;
	}

	public int getIsJoinActivity() {
		return IsJoinActivity;
	}

	public void setIsJoinActivity(int isJoinActivity) {
		IsJoinActivity = isJoinActivity;
	}

	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}

	public String getShopID() {
		return ShopID;
	}

	public void setShopID(String shopID) {
		ShopID = shopID;
	}

	public String getShopName() {
		return ShopName;
	}

	public void setShopName(String shopName) {
		ShopName = shopName;
	}

	public String getSpecificationName() {
		return SpecificationName;
	}

	public void setSpecificationName(String specificationName) {
		SpecificationName = specificationName;
	}

	public String getSpecificationValue() {
		return SpecificationValue;
	}

	public void setSpecificationValue(String specificationValue) {
		SpecificationValue = specificationValue;
	}

	public String getRepertoryCount() {
		return RepertoryCount;
	}

	public void setRepertoryCount(String repertoryCount) {
		RepertoryCount = repertoryCount;
	}

}
