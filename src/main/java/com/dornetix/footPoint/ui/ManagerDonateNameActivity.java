/*
 * Shows a list of donor names with a back-navigation toolbar. The adapter is filled synchronously
 * by loadDonateNames with ten generated entries before it is attached to the ListView, so no
 * network or background work is involved.
 */
package com.dornetix.footPoint.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.DonateNameListAdapter;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * 個人選單 管理捐款名錄
 */
public class ManagerDonateNameActivity extends BaseActivity {

	private static final String TAG = ManagerDonateNameActivity.class.getSimpleName();

	private GestureFrameLayout gestureLayout;

	private ListView donateList;

	private DonateNameListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager_donate_name);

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
		toolbarTitle.setText(getResources().getString(R.string.donate_name_manager));

		gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
		gestureLayout.setActivity(this);

		donateList = (ListView) findViewById(R.id.lv_manager_donate_name_list);
		adapter = new DonateNameListAdapter(this);

		loadDonateNames();

		donateList.setAdapter(adapter);

	}

	/**
	 * Adds ten fixed rows, indices 0 to 9, so the list is full before setAdapter. Each row is a
	 * map whose "donate_name" is a fixed text followed by the index and whose "check" is the same
	 * index as a string; for i = 3 that gives "check" = "3".
	 */
	private void loadDonateNames() {
		for (int i = 0; i < 10; i++) {
			Map<String, String> donateName = new HashMap<String, String>();
			donateName.put("donate_name", "帥哥人" + String.valueOf(i));
			donateName.put("check", String.valueOf(i));
			adapter.addItem(donateName);
		}
	}
}
