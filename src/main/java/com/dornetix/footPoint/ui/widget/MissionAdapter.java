/*
 * Binds each map in the inherited list to an item_mission row with four text fields. The four
 * TextViews are found once per inflated row and kept in a ViewHolder stored as the view's tag, so
 * recycled rows skip the lookups.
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
 * 完成任務列表：每列為任務名稱（info）、日期（date）與獲得的金幣、銀幣（gold、silver，如 "+5"）。
 */
public class MissionAdapter extends ItemListAdapter<Map<String, Object>> {

	Context context;
	private LayoutInflater inflater;

	public MissionAdapter(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Cached child views of one row; it stays in the row's tag for as long as the row is recycled.
	 */
	public static class ViewHolder {
		public TextView infoText;
		public TextView dateText;
		public TextView goldText;
		public TextView silverText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.item_mission, parent, false);
			holder = new ViewHolder();
			holder.infoText = (TextView) view.findViewById(R.id.tv_info_item_mission);
			holder.dateText = (TextView) view.findViewById(R.id.tv_date_item_mission);
			holder.goldText = (TextView) view.findViewById(R.id.tv_gold_item_mission);
			holder.silverText = (TextView) view.findViewById(R.id.tv_silver_item_mission);
			view.setTag(holder);
		} else {
			// A recycled view was built by the branch above, so its tag holds a ViewHolder.
			holder = (ViewHolder) view.getTag();
		}

		Map<String, Object> item = this.items.get(position);
		// Each value is cast to String, so the map must hold Strings, or null, which shows empty
		// text, under these keys; any other type throws ClassCastException.
		holder.infoText.setText((String) item.get("info"));
		holder.dateText.setText((String) item.get("date"));
		holder.goldText.setText((String) item.get("gold"));
		holder.silverText.setText((String) item.get("silver"));
		return view;
	}
}
