/*
 * Hosts two fragments in a ViewPager under a sliding tab strip, reached from the side menu.
 * onCreate builds the toolbar and gesture layout, puts the two root fragments in a list, and wraps
 * that list in FragmentTitlePagerAdapter with the titles from R.array.message_item_list. The tab
 * strip is bound to the pager after the adapter is set, and page changes reach the listener
 * through the strip.
 */
package com.dornetix.footPoint.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.mission.NotificationRootFragment;
import com.dornetix.footPoint.ui.mission.SellRootFragment;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 左滑選單 訊息
 */
public class MessageActivity extends BaseActivity {

	private static final String TAG = MessageActivity.class.getSimpleName();

	private GestureFrameLayout gestureLayout;

	/**
	 * The order of this list sets the page order, so it has to match the order of the tab titles
	 * in the string array.
	 */
	private List<android.support.v4.app.Fragment> fragments = new ArrayList<android.support.v4.app.Fragment>();
	private SellRootFragment noticeFragment;
	private NotificationRootFragment messageFragment;

	private ViewPager pager;

	PagerSlidingTabStrip tabStrip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.v2_bt_return);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		toolbarTitle.setText(getResources().getString(R.string.message_title));

		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs_message);
		pager = (ViewPager) findViewById(R.id.pager_message);

		gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
		gestureLayout.setActivity(this);

		noticeFragment = new SellRootFragment();
		messageFragment  = new NotificationRootFragment();

		// NotificationRootFragment is added first, so it is page 0, the page opened by
		// setCurrentItem(0).
		fragments.add(messageFragment);
		fragments.add(noticeFragment);

		FragmentTitlePagerAdapter adapter = new FragmentTitlePagerAdapter(getSupportFragmentManager(), this, fragments,
				getResources().getStringArray(R.array.message_item_list));
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);
		// The strip reads its tabs from the pager's adapter, so it is bound only after setAdapter.
		tabStrip.setViewPager(pager);

		// The listener is set on the strip, not on the pager, because the strip takes the pager's
		// page-change callbacks for itself once it is bound.
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Logs how many entries the support fragment manager's back stack holds whenever a
				// page is selected.
				AppUtils.logError(TAG,"getFragmentManager().getBackStackEntryCount()="+getSupportFragmentManager().getBackStackEntryCount());
				pager.setCurrentItem(position);
			}

		});

	}
}
