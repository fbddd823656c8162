package com.dornetix.footPoint.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dornetix.footPoint.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 收件地址清單：每列一筆地址（鍵 id、zipcode、name、address、cellphone、isPrimary）。
 */
public class AddressListAdapter extends BaseAdapter {

    private final Context context;
    private final Activity activity;
    private final List<Map<String, Object>> addresses = new ArrayList<Map<String, Object>>();

    public AddressListAdapter(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    // 在 UI 執行緒呼叫
    public void addItem(Map<String, Object> address) {
        addresses.add(address);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.item_manager_address, parent, false);
        }
        Map<String, Object> address = addresses.get(position);
        ((TextView) row.findViewById(R.id.tv_name_item_dialog_manager_address)).setText((String) address.get("name"));
        ((TextView) row.findViewById(R.id.tv_phone_item_dialog_manager_address)).setText((String) address.get("cellphone"));
        ((TextView) row.findViewById(R.id.tv_address_item_dialog_manager_address)).setText(
                address.get("zipcode") + " " + address.get("address"));
        return row;
    }
}
