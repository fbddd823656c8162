package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dornetix.footPoint.R;

import java.util.ArrayList;

/**
 * 兌換紀錄列表：每列一個已兌換的禮物，依禮物種類顯示序號、密碼、期限、收件資料或捐贈名義。
 * 點數文字由呼叫端帶入（如 "-700"）。
 */
public class AchievementAdapter extends RecyclerView.Adapter<AchievementAdapter.ViewHolder> {

	/** 序號加密碼，有使用期限 */
	public static class DualSerialItem {
		String name, serial, password, expireDate, createTime, goldText, silverText, iconUrl;

		public DualSerialItem(String name, String serial, String password, String expireDate, String createTime,
				String goldText, String silverText, String iconUrl) {
			this.name = name;
			this.serial = serial;
			this.password = password;
			this.expireDate = expireDate;
			this.createTime = createTime;
			this.goldText = goldText;
			this.silverText = silverText;
			this.iconUrl = iconUrl;
		}
	}

	/** 單一序號；expireDate 為 "" 時沒有期限 */
	public static class SingleSerialItem {
		String name, serial, expireDate, createTime, goldText, silverText, iconUrl;

		public SingleSerialItem(String name, String serial, String expireDate, String createTime,
				String goldText, String silverText, String iconUrl) {
			this.name = name;
			this.serial = serial;
			this.expireDate = expireDate;
			this.createTime = createTime;
			this.goldText = goldText;
			this.silverText = silverText;
			this.iconUrl = iconUrl;
		}
	}

	/** 宅配商品：收件人、電話、地址，以及處理狀態或出貨序號 */
	public static class ShippingItem {
		String name, recipientName, recipientTel, recipientAddress, statusOrSerial, createTime, goldText, silverText, iconUrl;

		public ShippingItem(String name, String recipientName, String recipientTel, String recipientAddress,
				String statusOrSerial, String createTime, String goldText, String silverText, String iconUrl) {
			this.name = name;
			this.recipientName = recipientName;
			this.recipientTel = recipientTel;
			this.recipientAddress = recipientAddress;
			this.statusOrSerial = statusOrSerial;
			this.createTime = createTime;
			this.goldText = goldText;
			this.silverText = silverText;
			this.iconUrl = iconUrl;
		}
	}

	/** 以指定名義捐贈 */
	public static class NamedGiftItem {
		String name, donorName, serial, createTime, goldText, silverText, iconUrl;

		public NamedGiftItem(String name, String donorName, String serial, String createTime,
				String goldText, String silverText, String iconUrl) {
			this.name = name;
			this.donorName = donorName;
			this.serial = serial;
			this.createTime = createTime;
			this.goldText = goldText;
			this.silverText = silverText;
			this.iconUrl = iconUrl;
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView iconImage;
		public TextView nameText;
		public TextView dateText;
		public TextView goldText;
		public TextView silverText;
		public TextView detailText;

		public ViewHolder(View view) {
			super(view);
			iconImage = (ImageView) view.findViewById(R.id.iv_icon_item_gift_achievement);
			nameText = (TextView) view.findViewById(R.id.tv_name_item_gift_achievement);
			dateText = (TextView) view.findViewById(R.id.tv_date_item_gift_achievement);
			goldText = (TextView) view.findViewById(R.id.tv_gold_item_gift_achievement);
			silverText = (TextView) view.findViewById(R.id.tv_silver_item_gift_achievement);
			detailText = (TextView) view.findViewById(R.id.tv_detail_item_gift_achievement);
		}
	}

	Context context;
	private ArrayList<Object> items;
	private LayoutInflater inflater;

	public AchievementAdapter(Context context, ArrayList<Object> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public void addItem(DualSerialItem item) {
		add(item);
	}

	public void addItem(SingleSerialItem item) {
		add(item);
	}

	public void addItem(ShippingItem item) {
		add(item);
	}

	public void addItem(NamedGiftItem item) {
		add(item);
	}

	private void add(Object item) {
		this.items.add(item);
		notifyItemInserted(this.items.size() - 1);
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.item_gift_achievement, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Object item = this.items.get(position);
		String name, createTime, goldText, silverText, iconUrl, detail;
		if (item instanceof DualSerialItem) {
			DualSerialItem i = (DualSerialItem) item;
			name = i.name; createTime = i.createTime; goldText = i.goldText; silverText = i.silverText; iconUrl = i.iconUrl;
			detail = context.getString(R.string.gift_achievement_serial, i.serial) + "\n"
					+ context.getString(R.string.gift_achievement_password, i.password) + "\n"
					+ context.getString(R.string.gift_achievement_expire, i.expireDate);
		} else if (item instanceof SingleSerialItem) {
			SingleSerialItem i = (SingleSerialItem) item;
			name = i.name; createTime = i.createTime; goldText = i.goldText; silverText = i.silverText; iconUrl = i.iconUrl;
			detail = context.getString(R.string.gift_achievement_serial, i.serial);
			if (i.expireDate.length() > 0) {
				detail += "\n" + context.getString(R.string.gift_achievement_expire, i.expireDate);
			}
		} else if (item instanceof ShippingItem) {
			ShippingItem i = (ShippingItem) item;
			name = i.name; createTime = i.createTime; goldText = i.goldText; silverText = i.silverText; iconUrl = i.iconUrl;
			detail = context.getString(R.string.gift_achievement_recipient, i.recipientName, i.recipientTel) + "\n"
					+ context.getString(R.string.gift_achievement_address, i.recipientAddress) + "\n"
					+ context.getString(R.string.gift_achievement_shipping, i.statusOrSerial);
		} else {
			NamedGiftItem i = (NamedGiftItem) item;
			name = i.name; createTime = i.createTime; goldText = i.goldText; silverText = i.silverText; iconUrl = i.iconUrl;
			detail = context.getString(R.string.gift_achievement_donor, i.donorName) + "\n"
					+ context.getString(R.string.gift_achievement_serial, i.serial);
		}
		holder.nameText.setText(name);
		holder.dateText.setText(createTime);
		holder.goldText.setText(goldText);
		holder.silverText.setText(silverText);
		holder.detailText.setText(detail);
		ImageLoader.getInstance().displayImage(iconUrl, holder.iconImage);
	}
}
