/*
 * GridView that, when its layout height is wrap_content, measures with an AT_MOST limit of
 * Integer.MAX_VALUE >> 2. The grid then takes the full height of its content rather than a fixed
 * window. Other heights pass the parent's spec through unchanged.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

public class GiftGridView extends GridView {

    public GiftGridView(Context context) {
        super(context);
    }

    public GiftGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GiftGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = heightMeasureSpec;
        // getLayoutParams must be non-null here, so the view must have layout params before it is
        // measured.
        if (getLayoutParams().height == FrameLayout.LayoutParams.WRAP_CONTENT) {
            // Shifting right by two keeps the size within the bits MeasureSpec reserves for size,
            // since the top two bits hold the mode.
            expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
