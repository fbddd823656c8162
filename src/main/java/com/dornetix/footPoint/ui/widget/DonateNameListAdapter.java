package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 捐贈名義清單：每列顯示一個名義（鍵 donate_name，check 為其序號）。
 */
public class DonateNameListAdapter extends BaseAdapter {

    private final Context context;
    private final List<Map<String, String>> names = new ArrayList<Map<String, String>>();

    public DonateNameListAdapter(Context context) {
        this.context = context;
    }

    public void addItem(Map<String, String> donateName) {
        names.add(donateName);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        row.setText(names.get(position).get("donate_name"));
        return row;
    }
}
