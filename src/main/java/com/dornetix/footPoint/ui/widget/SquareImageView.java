/*
 * ImageView whose measured height always equals its own measured width.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 正方形的圖片：高度永遠等於寬度，不理會高度的規格。
 * 店家格的橫幅（iv_mission_channel）與任務格的類型圖示（iv_channel_list_type）使用。
 */
public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width follows the parent's spec as usual; given 300 px it measures 300 x 300,
		// whatever height the layout asked for.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		//高度等於寬度
		setMeasuredDimension(width, width);
	}
}
