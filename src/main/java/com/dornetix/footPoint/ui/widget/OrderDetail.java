package com.dornetix.footPoint.ui.widget;

/**
 * 一張優惠券（清單的一列）。CouponFragment 以優惠券的名稱寫入，
 * 地區與足跡清單的 adapter 以訂單的名稱讀出，兩組名稱讀同一個欄位：
 * 分類 id 即 createTime（地區篩選），圖片網址即 receiverName，可兌換即 isPaid，
 * 開始與結束日期即 status 與 shopName，店家名稱即 price／orderNo，優惠券名稱即 productName／receiverPhone。
 */
public class OrderDetail {

	private long couponId;
	private long categoryId;
	private String vendorName;
	private String name;
	private String tips;
	private String startTime;
	private String endTime;
	private String bannerUrl;
	private String info;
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

	// 以下為 adapter 讀取用的名稱

	public long getCreateTime() {
		return categoryId;
	}

	public String getReceiverName() {
		return bannerUrl;
	}

	public boolean isPaid() {
		return isRedeemable();
	}

	public String getStatus() {
		return startTime;
	}

	public String getShopName() {
		return endTime;
	}

	public String getPrice() {
		return vendorName;
	}

	public String getOrderNo() {
		return getPrice();
	}

	public String getProductName() {
		return name;
	}

	public String getReceiverPhone() {
		return getProductName();
	}
}
