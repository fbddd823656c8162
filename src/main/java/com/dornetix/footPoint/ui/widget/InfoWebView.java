/*
 * WebView that reports every change of its scroll position to at most one listener.
 * onScrollChanged first lets WebView handle the change, then passes only the new horizontal and
 * vertical offsets to the registered OnScrollChangedCallback. The listener is held in one field
 * that the setter replaces, and setting null stops the reports.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class InfoWebView extends WebView{
    /**
     * Single listener; setting a new one replaces the old.
     */
    private OnScrollChangedCallback mOnScrollChangedCallback;

    public InfoWebView(final Context context) {
        super(context);
    }

    public InfoWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The null check lets the view scroll with no listener registered.
        if(mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScrollChanged2(l, t);
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    /**
     * Impliment in the activity/fragment/view that you want to listen to the webview
     */
    public static interface OnScrollChangedCallback {
        /**
         * Receives the new scroll x in l and scroll y in t; the old offsets are not passed on.
         */
        public void onScrollChanged2(int l, int t);
    }
}
