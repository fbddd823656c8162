/*
 * Spinner adapter over Note items. The closed spinner always shows one fixed coupon label in a
 * settable colour, whatever is selected. The drop-down lists each note's text and highlights the
 * row whose position getView was last asked for. getView writes selectedPosition and
 * getDropDownView reads it.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dornetix.footPoint.R;

import java.util.List;

public class CouponSpinnerAdapter extends ArrayAdapter {
	
	private List<Note> items;
	private Context context ;
	private int selectedPosition;
	/**
	 * Defaults to white in the constructor, and setTextColor can change it.
	 */
	private int textColor;
	
	public CouponSpinnerAdapter(Context context, int resource ,
			List<Note> objects) {
		super(context, resource, objects);
		this.context = context;
		this.items = objects;
		this.textColor = Color.WHITE;
		
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	public Note getItemAt(int position) {
		return this.items.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		return this.getItemAt(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is made on every call and convertView is ignored. The label does not
		// depend on position.
		TextView txt = new TextView(context);
		txt.setText(context.getString(R.string.common_coupon));
		txt.setTextColor(this.textColor);
		txt.setGravity(Gravity.CENTER);
		// Records the position for getDropDownView, then notifies observers so open lists redraw
		// with the new highlight.
		selectedPosition = position;
		notifyDataSetChanged();
		return txt;
	}
	
	
	/**
	 * Only views created after this call get the colour. Views already returned keep theirs.
	 */
	public void setTextColor(int color){
		textColor = color;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView txt = new TextView(context);
		txt.setTextColor(context.getResources().getColor(R.color.grey_600));
		txt.setGravity(Gravity.CENTER);
        txt.setText(items.get(position).getText());
        // Padding is in pixels: 8 above and 8 below.
        txt.setPadding(0, 8, 0, 8);
        // The stored position gets a grey background, and every other row is white.
        if ( position == selectedPosition )
        {
            txt.setBackgroundColor(context.getResources().getColor(R.color.grey_400));
        }
        else
        {
            txt.setBackgroundColor(Color.WHITE);
        }
        return txt;
	}
	
}
