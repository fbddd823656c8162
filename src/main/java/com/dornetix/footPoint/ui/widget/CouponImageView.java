/*
 * ImageView whose height is always 0.3 times its width, applied when measuring and when reporting
 * size changes.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CouponImageView extends ImageView {

	public CouponImageView(Context context) {
		super(context);
	}

	public CouponImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CouponImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a width of 1080 gives 324; a width of 101 gives 30.3, truncated to 30.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		//高度是宽度的0.3倍
		double hei = 0.3*width;
		setMeasuredDimension(width, (int)hei);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		double hei = 0.3*w;
		// The h argument is replaced by one derived from w before the superclass sees it.
		super.onSizeChanged(w, (int) hei, oldw, oldh);
	}
}
