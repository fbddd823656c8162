package com.dornetix.footPoint.ui.widget;

/**
 * AddressActivity 清單的一筆地址。notPrimary 為 true 表示不是預設地址（isPrimary 不是 "1"）。
 */
public class AddressItem {

	public final String name;
	public final String phone;
	public final String zipcode;
	public final String address;
	public final boolean notPrimary;

	public AddressItem(String name, String phone, String zipcode, String address, boolean notPrimary) {
		this.name = name;
		this.phone = phone;
		this.zipcode = zipcode;
		this.address = address;
		this.notPrimary = notPrimary;
	}
}
