/*
 * Holds one released item's six text fields, imageUrl, title, releaseTime, validTime, tel and
 * state, set by the constructor and read directly.
 */
package com.garrotro;

public class ReleaseItem {
	public String imageUrl;
	public String title;
	public String releaseTime;
	public String validTime;
	public String tel;
	public String state;

	public ReleaseItem(String imageUrl, String title, String releaseTime,
			String validTime, String tel, String state) {
		super();
		this.imageUrl = imageUrl;
		this.title = title;
		this.releaseTime = releaseTime;
		this.validTime = validTime;
		this.tel = tel;
		this.state = state;
	}
}
