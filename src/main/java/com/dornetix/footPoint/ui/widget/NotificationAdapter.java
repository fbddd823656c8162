/*
 * Binds each message map to an item_notification row with a title, a formatted start date and an
 * unread dot. The row's ViewHolder also carries the bound message's id and content, refreshed on
 * every bind. A click handler reading the tag therefore sees the message now shown in that row,
 * not the one first bound to the recycled view.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppUtils;

import java.util.Map;

/**
 * 訊息列表：每列一則訊息（id、title、content、start_time、read），未讀時顯示小圓點。
 * 每列的 tag 是 ViewHolder，點選時由它取得 id 與 content。
 */
public class NotificationAdapter extends ItemListAdapter<Map<String, Object>> {

	Context context;
	private LayoutInflater inflater;

	public NotificationAdapter(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static class ViewHolder {
		public TextView titleText;
		public TextView dateText;
		/**
		 * A plain View; only its visibility is changed.
		 */
		public View unreadDot;
		public String id;
		public String content;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.item_notification, parent, false);
			holder = new ViewHolder();
			holder.titleText = (TextView) view.findViewById(R.id.tv_title_item_notification);
			holder.dateText = (TextView) view.findViewById(R.id.tv_date_item_notification);
			holder.unreadDot = view.findViewById(R.id.v_unread_item_notification);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Only a Boolean TRUE under read counts as read; a missing key or the string "true" leaves
		// the dot visible.
		Map<String, Object> item = this.items.get(position);
		// Overwritten on every bind; otherwise a recycled row would keep the previous message's id
		// and content.
		holder.id = (String) item.get("id");
		holder.content = (String) item.get("content");
		holder.titleText.setText((String) item.get("title"));
		// start_time must be an Integer: any other type fails the cast, and a missing value fails
		// on longValue.
		holder.dateText.setText(AppUtils.formatDate(((Integer) item.get("start_time")).longValue()));
		// 未讀才顯示圓點
		holder.unreadDot.setVisibility(Boolean.TRUE.equals(item.get("read")) ? View.INVISIBLE : View.VISIBLE);
		return view;
	}
}
