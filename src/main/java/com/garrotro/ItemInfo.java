/*
 * Plain holder for an image URL, title, validTime and type, all public and set by the constructor.
 */
package com.garrotro;

public class ItemInfo {
	public ItemInfo(String imageUrl, String title, String vTime,String type) {
		super();
		this.imageUrl = imageUrl;
		this.title = title;
		this.validTime = vTime;
		this.type = type;
	}
	public String imageUrl;
	public String title;
	public String validTime;
	public String type;
}
