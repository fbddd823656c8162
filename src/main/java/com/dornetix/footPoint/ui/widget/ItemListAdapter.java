/*
 * Base adapter over a growable list that subclasses read directly as items; the item id is simply
 * the position.
 */
package com.dornetix.footPoint.ui.widget;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 以 addItem 一筆筆加入的清單；子類別只負責畫每一列。
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {

	protected final List<T> items = new ArrayList<T>();

	public void addItem(T item) {
		// Each add notifies observers at once, so adding n items one by one triggers n redraws.
		items.add(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
