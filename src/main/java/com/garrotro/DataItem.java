package com.garrotro;

/**
 * One supply / buy entry of the farm market lists (KindDataFragment).
 */
public class DataItem {
	public String imageUrl;
	public String title;
	public String releaseTime;
	public String validTime;
	public String address;

	public DataItem(String imageUrl, String title, String releaseTime,
			String validTime, String address) {
		this.imageUrl = imageUrl;
		this.title = title;
		this.releaseTime = releaseTime;
		this.validTime = validTime;
		this.address = address;
	}
}
