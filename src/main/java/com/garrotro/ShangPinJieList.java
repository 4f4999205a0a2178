/*
 * Product street: the site-wide product list of SearchResult, shown with its own layout.
 */
package com.garrotro;

/**
 * 商品街（用户中心进入）：全站商品列表，标题为 name，与商品搜索结果同一做法
 */
public class ShangPinJieList extends SearchResult {
	@Override
	protected int layout() {
		return R.layout.shangpinjie;
	}
}
