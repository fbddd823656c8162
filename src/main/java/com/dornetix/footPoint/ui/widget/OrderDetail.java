/*
 * Plain holder for one coupon: ids, vendor and coupon names, tip and info text, start and end
 * times kept as strings, a banner URL and a redeemable flag. Fields left unset keep Java defaults:
 * 0 for the ids, null for the strings and false for the flag.
 */
package com.dornetix.footPoint.ui.widget;

/**
 * 一張優惠券（清單的一列）。CouponFragment 寫入，地區與足跡清單的 adapter 讀出；
 * 地區篩選比對的是分類 id（categoryId）。
 */
public class OrderDetail {

	private long couponId;
	private long categoryId;
	private String vendorName;
	private String name;
	/**
	 * Like info below, it is written through a setter but no getter in this class returns it.
	 */
	private String tips;
	private String startTime;
	private String endTime;
	private String bannerUrl;
	private String info;
	/**
	 * Set through setRunnable and read back through isRedeemable.
	 */
	private boolean runnable;

	public long getCouponId() {
		return couponId;
	}

	public void setCouponId(long couponId) {
		this.couponId = couponId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setRunnable(boolean runnable) {
		this.runnable = runnable;
	}

	public boolean isRedeemable() {
		return runnable;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getVendorName() {
		return vendorName;
	}

	public String getName() {
		return name;
	}
}
