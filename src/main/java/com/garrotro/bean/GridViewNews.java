/*
 * Plain record of one category entry: code, name, keywords, category type and type name, and a
 * mobilepic string. Each has a getter and a setter that store the value unchanged. All six are
 * strings, so any numeric code or type must be parsed by the caller.
 */
package com.garrotro.bean;

public class GridViewNews {
	private String Code;
	private String Name;
	private String Keywords;
	private String CategoryTypeName;
	private String CategoryType;
	private String mobilepic;
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getKeywords() {
		return Keywords;
	}
	public void setKeywords(String keywords) {
		Keywords = keywords;
	}
	public String getCategoryTypeName() {
		return CategoryTypeName;
	}
	public void setCategoryTypeName(String categoryTypeName) {
		CategoryTypeName = categoryTypeName;
	}
	public String getCode() {
		return Code;
	}
	public void setCode(String code) {
		Code = code;
	}
	public String getCategoryType() {
		return CategoryType;
	}
	public void setCategoryType(String categoryType) {
		CategoryType = categoryType;
	}
	public String getMobilepic() {
		return mobilepic;
	}
	public void setMobilepic(String mobilepic) {
		this.mobilepic = mobilepic;
	}
	
	
}
