/*
 * Loads the address from the "info" extra into an InfoWebView and closes with a slide-down
 * animation after a long downward fling made while the page is scrolled to the top. Touches reach
 * the gesture detector through both dispatchTouchEvent and the container's touch listener. A
 * scroll callback computes whether the page bottom is in view.
 */
package com.dornetix.footPoint.ui;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.InfoWebView;
import com.dornetix.footPoint.util.AppUtils;

public class CommonGiftInfoActivity extends BaseActivity {
	// A long downward swipe closes the page when the web view is scrolled to the top
	class GiftInfoFlingListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			float x = e2.getX() - e1.getX();
			// Positive y means the finger moved up; a downward fling gives a negative y.
			float y = e1.getY() - e2.getY();

			if (Math.abs(x) < SWIPE_MAX_OFF_PATH && Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY && Math.abs(y) >= SWIPE_MIN_DISTANCE) {
				// Upward flings are consumed but do nothing.
				if(y > 0){
					
				}
				else{
					// Closing only at scroll position 0 keeps a downward fling made lower in the
					// page from dismissing it.
					if(webView.getScrollY() == 0){
						finish();
						overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
					}
				}
				return true;
			}
			
			return false;
		}		

		private static final int SWIPE_MAX_OFF_PATH = 100;
		private static final int SWIPE_MIN_DISTANCE = 600;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	}
	
	private InfoWebView webView;
	private GestureDetector gestureDetector = null;
	
	private final static String TAG = CommonGiftInfoActivity.class.getSimpleName();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_common_gift_info);
		
		webView = (InfoWebView)findViewById(R.id.wv_common_gift_info);
		gestureDetector = new GestureDetector(this, new GiftInfoFlingListener());
		
		containerView = findViewById(R.id.relativeLayout_common_gift_info);
		containerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	gestureDetector.onTouchEvent(event);
                return true;
            }
        });		
		
		String info = "";
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Becomes null if the extras lack "info"; "" remains only when there are no extras at
			// all.
			info = bundle.getString("info");
		}
		
		AppUtils.logError(CommonGiftInfoActivity.class.getSimpleName(), "info=" + info);
		
		webView.setOnScrollChangedCallback(new InfoWebView.OnScrollChangedCallback() {
            public void onScrollChanged2(final int l, final int t) {
                int contentHeight2 = webView.getContentHeight();
                float density = webView.getScale();
                // Content height is scaled to view pixels: 1000 × 1.5 = 1500, so with an 800-pixel
                // view the bottom is reached at scrollY 700.
                int webViewContentHeight = (int) Math.floor(contentHeight2 *  density);
                int webViewHeight = webView.getHeight();
                if ((webViewContentHeight - webView.getScrollY()) == webViewHeight){
                    
                }
            }
        });
		webView.loadUrl(info);
	}

	View containerView;
	
	@Override
	 public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		// Every event gets normal dispatch first; the detector's verdict is what gets returned.
		return gestureDetector.onTouchEvent(event);
	}
}
