/*
 * Turns a rightward fling over the layout into finish() on the attached Activity. A
 * GestureDetector sees touch events both on their way down to child views, through
 * onInterceptTouchEvent, and when they reach this layout itself. Only a fling that passes the
 * distance and direction test makes the listener report the event handled. Until an Activity is
 * attached, every fling is ignored.
 */
package com.dornetix.footPoint.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 畫面的根版面：向右橫滑時結束所附的 Activity（滑動返回）。
 * 呼叫端以 setActivity、attachActivity 兩個名稱附上 Activity。
 */
public class GestureFrameLayout extends FrameLayout {

    private static final float MIN_DISTANCE_DP = 100f;
    private Activity activity;
    private final GestureDetector detector;

    public GestureFrameLayout(Context context) {
        this(context, null);
    }

    public GestureFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 100 dp converted to pixels; at density 2 the swipe must cover more than 200 px.
        final float minDistance = MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (activity == null || e1 == null || e2 == null) {
                    return false;
                }
                // Example with a 200 px threshold: dx 300 and dy 100 passes, since 300 > 200 and
                // 300 > 200; dy 160 fails, because 300 is not above 320.
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // 只接受明顯向右、且橫向大於縱向的滑動
                if (dx > minDistance && Math.abs(dx) > Math.abs(dy) * 2) {
                    activity.finish();
                    return true;
                }
                return false;
            }
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void attachActivity(Activity activity) {
        setActivity(activity);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When onFling accepts the swipe, the detector returns true and the layout intercepts, so
        // the child that was touched gets a cancel instead of the release.
        return detector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Claiming every event keeps the rest of a gesture that no child took coming here, so the
        // detector can see the whole swipe.
        return true;
    }
}
