/*
 * ImageView that forces its height to 1.04 times its width, in both measurement and the
 * size-change callback.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ChannelImageView extends ImageView {

	public ChannelImageView(Context context) {
		super(context);
	}

	public ChannelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChannelImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a width of 500 gives a measured height of 520; a width of 333 gives 346.32,
		// truncated to 346 by the cast.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		//高度是宽度的1.04倍
        double hei = 1.04*width;
		setMeasuredDimension(width, (int)hei);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		double hei = 1.04*w;
		// The height passed to ImageView is recomputed from w, and the h received is ignored.
		super.onSizeChanged(w, (int) hei, oldw, oldh);
	}
}
