/*
 * Backs a list of coupon orders. Each OrderDetail row shows the vendor, name and start and end
 * times, greys out orders that are not redeemable, and loads a rounded banner through the
 * ImageLoader singleton. Two lists are kept: items is what the adapter reports and draws, and
 * allItems is the full set the category filter reads from. Both start as the same list object.
 * After a filter with a positive id they are separate lists, so add, remove and clear must take
 * care to update both. performFiltering reads allItems on the Filter's worker thread, and
 * publishResults swaps items on the UI thread.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dornetix.footPoint.R;

import java.util.ArrayList;
import java.util.List;

public class CouponAreaAdapter extends BaseAdapter implements Filterable {

	private static final String className = CouponAreaAdapter.class
			.getSimpleName();
	/**
	 * Displayed rows: getCount, getItemAt and getView read this list, and publishResults replaces
	 * it.
	 */
	private List<OrderDetail> items;
	/**
	 * Unfiltered source that performFiltering scans. It is the same object as items until a
	 * positive category filter is published.
	 */
	private List<OrderDetail> allItems;
	private LayoutInflater inflater;
	private Context context;
	private ImageLoader imageLoader;
	private CouponFilter filter;  

	/**
	 * The caller's list is held by reference, not copied, so changes the caller makes to it show
	 * up here. The ImageLoader singleton is given a hash-code disk-cache naming configuration each
	 * time an adapter is built.
	 */
	public CouponAreaAdapter(Context context, List<OrderDetail> items) {
		this.items = items;
		this.allItems = items;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator()).build();
		imageLoader.init(config);
	}

	/**
	 * Appends each order to the displayed list, and also to the full list when a filter has made
	 * them separate lists. Orders added while filtered are shown even if their category does not
	 * match, until the filter runs again.
	 */
	public void addItems(List<OrderDetail> items) {
		for (OrderDetail orderDetail : items) {
			this.items.add(orderDetail);
			// both fields may point to the same list
			if (this.allItems != this.items)
				this.allItems.add(orderDetail);
		}
		this.notifyDataSetChanged();
	}
	
	
	/**
	 * Removes from both lists. When they are the same object, the second removeAll finds nothing
	 * left to remove.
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
		// Replacing the reference drops any filtered view, and the last category filter is not
		// reapplied.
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

	@Override
	public long getItemId(int position) {

		// Ids are plain positions, so they change when filtering reorders or shortens the rows.
		return position;
	}

	/**
	 * Caches the row's child views, so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		TextView nameText;
		TextView areaText;
		TextView titleText;
		TextView startTimeText;
		TextView endTimeText;
		ImageView image;
		View greyOverlay;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		// convertView is a recycled row whose holder is reused. It still shows the old order until
		// every field below is rebound.
		if (view == null) {
			view = inflater.inflate(R.layout.item_coupon_area_list, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) view
					.findViewById(R.id.tv_name_coupon_area_list);
			holder.areaText = (TextView) view.findViewById(R.id.areaTV);
			holder.titleText = (TextView) view
					.findViewById(R.id.tv_title_coupon_area_list);
			holder.startTimeText = (TextView) view
					.findViewById(R.id.tv_start_time_coupon_area_list);
			holder.endTimeText = (TextView) view
					.findViewById(R.id.tv_end_time_coupon_area_list);
			holder.image = (ImageView) view
					.findViewById(R.id.image_item_coupon_list);
			holder.greyOverlay = view.findViewById(R.id.iv_transparent_grey_coupon_area);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		OrderDetail orderDetail = this.getItemAt(position);
		holder.nameText.setText(orderDetail.getVendorName());
		holder.areaText.setText(orderDetail.getVendorName());
		// Appending "" turns whatever getName returns into text. A null name shows as "null".
		holder.titleText.setText(orderDetail.getName() + "");
		holder.startTimeText.setText(orderDetail.getStartTime());
		holder.endTimeText.setText(orderDetail.getEndTime());
		// Both branches set visibility, because a recycled row keeps the overlay state of the
		// order it last showed.
		if (!orderDetail.isRedeemable())
			holder.greyOverlay.setVisibility(View.VISIBLE);
		else
			holder.greyOverlay.setVisibility(View.INVISIBLE);

		// Options are rebuilt on each bind. They cache in memory and on disk, round corners with
		// radius 20, and scale exactly to the view.
		com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showImageOnLoading((Drawable) null).showImageForEmptyUri(null)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).build();

		// The banner URL is the image key. The first callback fits the whole view, and
		// the bitmap callback switches to center crop and sets the bitmap.
		imageLoader.displayImage(orderDetail.getBannerUrl(), holder.image, options,
				new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						ImageView tmpImage = (ImageView) arg1;
						tmpImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
						tmpImage.setAdjustViewBounds(true);
					}

					@Override
					public void onLoadingFailed(String arg0, View arg1,
							com.nostra13.universalimageloader.core.assist.FailReason arg2) {
					}

					@Override
					public void onLoadingComplete(String arg0, View arg1,
							Bitmap arg2) {
						ImageView tmpImage = (ImageView) arg1;
						tmpImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						tmpImage.setAdjustViewBounds(false);
						tmpImage.setImageBitmap(arg2);

					}
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
					}
				});

		return view;
	}

	/**
	 * One filter instance is created lazily and reused for every call.
	 */
	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new CouponFilter();
		return filter;
	}

	private class CouponFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The constraint must be a decimal long. For example, "3" parses to 3, while a
			// non-numeric string throws NumberFormatException.
			long categoryId = Long.parseLong(constraint.toString());

			FilterResults results = new FilterResults();

			// Zero or a negative value shows everything. A positive value keeps only orders whose
			// category id equals it exactly.
			if (categoryId > 0l) {
				// A fresh list is built on each positive filter. For example, category ids [1, 3,
				// 3] filtered by "3" give two rows and count 2.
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
				// The full list itself is returned, so publishing "0" makes items and allItems the
				// same object again.
				results.values = allItems;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The result list becomes the displayed list, and observers are told to redraw.
			items = (ArrayList<OrderDetail>) results.values;  
			notifyDataSetChanged();
		}
	}

}
