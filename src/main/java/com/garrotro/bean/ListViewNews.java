/*
 * Plain data holder for one second-level category, filled through its setters; only the name and
 * the GridViewNews child list have getters.
 */
package com.garrotro.bean;

import java.util.List;

/**
 * 二级分类：编码、链接、图片、名称和它的子分类
 */
public class ListViewNews {
	private String Code;
	private String Url;
	private String mobilepic;
	private String Name;
	private List<GridViewNews> list;
	public void setCode(String code) {
		Code = code;
	}
	public void setUrl(String url) {
		Url = url;
	}
	public void setMobilepic(String mobilepic) {
		this.mobilepic = mobilepic;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public List<GridViewNews> getList() {
		return list;
	}
	public void setList(List<GridViewNews> list) {
		this.list = list;
	}
}
