/*
 * Keeps a full list and a displayed list of OrderDetail. Rows show the vendor name, the order
 * name, and labelled receipt and expiry times, with no images. performFiltering builds a new
 * displayed list from the full list by category id, and publishResults swaps it in. addItems
 * appends only to the displayed list, which, before any positive filter is published, is the same
 * object as the full list.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dornetix.footPoint.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Text-only list of order details, filtered by exact category id like CouponAreaAdapter.
 */
public class CouponFootPointAdapter extends BaseAdapter implements Filterable {

	private static final String className = CouponAreaAdapter.class
			.getSimpleName();
	private List<OrderDetail> items;
	private List<OrderDetail> allItems;
	private LayoutInflater inflater;
	private Context context;
	private CouponFilter filter;  

	/**
	 * Both list fields take the caller's list by reference, so the adapter and caller share one
	 * list until a filter splits them.
	 */
	public CouponFootPointAdapter(Context context, List<OrderDetail> items) {
		this.items = items;
		this.allItems = items;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Only the displayed list is touched. The full list gets these orders only while the two
	 * fields refer to one list.
	 */
	public void addItems(List<OrderDetail> items) {
		for (OrderDetail orderDetail : items) {
			this.items.add(orderDetail);
		}
		this.notifyDataSetChanged();
	}
	
	
	/**
	 * Removes from both lists. When they are one object, the second call finds nothing left.
	 */
	public void removeItems(List<OrderDetail> items) {
		this.items.removeAll(items);
		this.allItems.removeAll(items);
		this.notifyDataSetChanged();
	}

	public void clear() {
		this.items.clear();
		this.allItems.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * 換成新的清單：顯示的與完整的清單都指向它。
	 */
	public void setItems(List<OrderDetail> items) {
		// Any previous filter result is discarded, and the new list is shown unfiltered.
		this.items = items;
		this.allItems = items;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	public OrderDetail getItemAt(int position) {
		return this.items.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		return this.getItemAt(position);
	}

	/**
	 * Ids are positions, so they shift whenever the displayed list changes.
	 */
	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Holds the four text views, so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView nameText;
		TextView areaText;
		TextView startTimeText;
		TextView endTimeText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.item_coupon_footpoint_list, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) view.findViewById(R.id.nameTV);
			holder.areaText = (TextView) view.findViewById(R.id.areaTV);
			holder.startTimeText = (TextView) view.findViewById(R.id.tv_start_time_coupon_footpoint_list);
			holder.endTimeText = (TextView) view.findViewById(R.id.tv_end_time_coupon_footpoint_list);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		OrderDetail orderDetail = this.getItemAt(position);
		holder.nameText.setText(orderDetail.getVendorName());
		// The area text view is filled with the order name.
		holder.areaText.setText(orderDetail.getName());
		// Literal labels, "receipt time" and "valid until", are prepended to the raw time strings.
		holder.startTimeText.setText("領取時間：" + orderDetail.getStartTime() + "");
		holder.endTimeText.setText("使用期限：" + orderDetail.getEndTime());

		return view;
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new CouponFilter();
		return filter;
	}

	private class CouponFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Throws NumberFormatException for a non-numeric constraint. "0" or a negative number
			// restores the full list.
			long categoryId = Long.parseLong(constraint.toString());

			FilterResults results = new FilterResults();

			// Zero or below restores every order. A positive value keeps only exact category id
			// matches.
			if (categoryId > 0l) {
				// For example, category ids [2, 5, 2] filtered by "2" keep the first and third
				// orders, count 2.
				ArrayList<OrderDetail> filterList = new ArrayList<OrderDetail>();
				for (int i = 0; i < allItems.size(); i++) {
					if (allItems.get(i).getCategoryId() == categoryId) {
						filterList.add(allItems.get(i));
					}
				}
				results.count = filterList.size();
				results.values = filterList;
			} else {
				results.count = allItems.size();
				// The full list object itself is published, so afterwards items and allItems are
				// identical again.
				results.values = allItems;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Swaps the displayed list on the UI thread and redraws.
			items = (ArrayList<OrderDetail>) results.values;  
			notifyDataSetChanged();
		}
	}

}
