/*
 * ImageView whose height is fixed at 1.05 times its width, applied both when measuring and in the
 * size-change callback.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GiftImageView extends ImageView {

	public GiftImageView(Context context) {
		super(context);
	}

	public GiftImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GiftImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a width of 400 gives 420; a width of 210 gives 220.5, truncated to 220.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		//高度和宽度是1.05
		double hei = 1.05*width;
		setMeasuredDimension(width, (int)hei);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		double hei = 1.05*w;
		// The reported height is recomputed from w, so the h passed in never reaches ImageView.
		super.onSizeChanged(w, (int) hei, oldw, oldh);
	}
}
