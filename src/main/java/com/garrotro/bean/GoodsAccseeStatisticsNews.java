/*
 * Wraps a list of GoodsData records held in the Data property.
 */
package com.garrotro.bean;

import java.util.List;

public class GoodsAccseeStatisticsNews {
	private List<GoodsData> Data;

	public List<GoodsData> getData() {
		return Data;
	}

	public void setData(List<GoodsData> data) {
		Data = data;
	}
	
	
}
