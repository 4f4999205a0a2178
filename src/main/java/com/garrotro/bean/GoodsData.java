/*
 * Plain record of one goods entry: name, shop price, original image and Guid. All four are kept as
 * strings, and the setters store them unchanged with no parsing or checks.
 */
package com.garrotro.bean;

public class GoodsData {
	private String Name;
	private String ShopPrice;
	private String OriginalImage;
	private String Guid;
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getShopPrice() {
		return ShopPrice;
	}
	public void setShopPrice(String shopPrice) {
		ShopPrice = shopPrice;
	}
	public String getOriginalImage() {
		return OriginalImage;
	}
	public void setOriginalImage(String originalImage) {
		OriginalImage = originalImage;
	}
	public String getGuid() {
		return Guid;
	}
	public void setGuid(String guid) {
		Guid = guid;
	}
	 
}
