package com.dornetix.footPoint.ui.widget;

/**
 * 優惠券的地區（下拉選單的一項）：id 與 OrderDetail 的分類 id 對應，text 是顯示的名稱。
 */
public class Note {

	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getText() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
