package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornetix.footPoint.R;

import java.util.List;

/**
 * AddressActivity 的地址清單（RecyclerView）。直接使用呼叫端傳入的 List，clearItems 清空的也是它。
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {

	private final LayoutInflater inflater;
	private final List<AddressItem> items;

	public AddressAdapter(Context context, List<AddressItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public void clearItems() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.item_dialog_manager_address, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AddressItem item = items.get(position);
		holder.name.setText(item.name);
		holder.address.setText(item.zipcode.length() > 0 ? item.zipcode + " " + item.address : item.address);
		holder.phone.setText(item.phone);
		holder.primary.setVisibility(item.notPrimary ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView name;
		final TextView address;
		final TextView phone;
		final View primary;

		ViewHolder(View view) {
			super(view);
			name = (TextView) view.findViewById(R.id.tv_name_item_dialog_manager_address);
			address = (TextView) view.findViewById(R.id.tv_address_item_dialog_manager_address);
			phone = (TextView) view.findViewById(R.id.tv_phone_item_dialog_manager_address);
			primary = view.findViewById(R.id.tv_default_item_dialog_manager_address);
		}
	}
}
