package com.dornetix.footPoint.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.EditAddressActivity;

import java.util.Map;

/**
 * 管理收貨人地址的清單：每列顯示收件人、地址、電話，預設地址（isPrimary 為 "1"）加上標示。
 * 點一列開啟 EditAddressActivity 編輯那筆地址（帶 id、name、address、cellphone、zipcode）。
 */
public class AddressListAdapter extends ItemListAdapter<Map<String, Object>> {

	private final Context context;
	private final Activity activity;
	private final LayoutInflater inflater;

	public AddressListAdapter(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_dialog_manager_address, parent, false);
		}
		final Map<String, Object> address = items.get(position);
		((TextView) convertView.findViewById(R.id.tv_name_item_dialog_manager_address)).setText(text(address, "name"));
		((TextView) convertView.findViewById(R.id.tv_address_item_dialog_manager_address)).setText(
				text(address, "zipcode") + " " + text(address, "address"));
		((TextView) convertView.findViewById(R.id.tv_phone_item_dialog_manager_address)).setText(text(address, "cellphone"));
		convertView.findViewById(R.id.tv_default_item_dialog_manager_address)
				.setVisibility("1".equals(text(address, "isPrimary")) ? View.VISIBLE : View.GONE);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, EditAddressActivity.class);
				intent.putExtra("id", text(address, "id"));
				intent.putExtra("name", text(address, "name"));
				intent.putExtra("address", text(address, "address"));
				intent.putExtra("cellphone", text(address, "cellphone"));
				intent.putExtra("zipcode", text(address, "zipcode"));
				activity.startActivity(intent);
			}
		});
		return convertView;
	}

	private static String text(Map<String, Object> address, String key) {
		Object value = address.get(key);
		return value == null ? "" : value.toString();
	}
}
