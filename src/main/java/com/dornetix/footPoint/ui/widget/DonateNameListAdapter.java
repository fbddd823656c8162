/*
 * Binds each map in the inherited list to a row inflated from item_manager_donate_name, showing
 * its donate_name and a check mark.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornetix.footPoint.R;

import java.util.Map;

/**
 * 捐款名錄清單：每列顯示 donate_name，check 為 "1" 的那列打勾。
 */
public class DonateNameListAdapter extends ItemListAdapter<Map<String, String>> {

	private final LayoutInflater inflater;

	public DonateNameListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; with no holder, both child views are looked up
		// again on every bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_manager_donate_name, parent, false);
		}
		Map<String, String> donateName = items.get(position);
		((TextView) convertView.findViewById(R.id.tv_name_item_manager_donate_name)).setText(donateName.get("donate_name"));
		// INVISIBLE rather than GONE keeps the mark's space, so names stay aligned; a null check
		// value, or any value other than "1", hides the mark.
		convertView.findViewById(R.id.iv_check_item_manager_donate_name)
				.setVisibility("1".equals(donateName.get("check")) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
