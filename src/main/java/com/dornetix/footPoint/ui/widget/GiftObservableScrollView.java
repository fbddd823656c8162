/*
 * Reports every vertical scroll position to one registered ScrollCallbacks and adds an edge event
 * on each change: top when scrollY is 0, otherwise bottom when the single child's bottom edge is
 * inside the visible area.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 禮物頁的捲動容器：每次捲動回報目前的 scrollY，捲到頂端或底端時另外通知。
 */
public class GiftObservableScrollView extends ScrollView {

    private ScrollCallbacks callbacks;

    public GiftObservableScrollView(Context context) {
        super(context);
    }

    public GiftObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GiftObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCallbacks(ScrollCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no callbacks registered, the scroll is still applied because super ran first;
        // nothing is reported.
        if (callbacks == null) {
            return;
        }
        callbacks.onScrollChanged(t);
        // 到頂：scrollY 為 0；到底：內容的底邊不超出可見範圍
        View content = getChildAt(0);
        if (t == 0) {
            callbacks.onScrollTop();
        } else if (content != null && content.getBottom() <= getHeight() + t) {
            callbacks.onScrollBottom();
        }
    }

    public interface ScrollCallbacks {
        void onScrollChanged(int scrollY);

        void onScrollTop();

        void onScrollBottom();
    }
}
