package com.dornetix.footPoint.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;

public class SearchCouponActivity extends BaseActivity {

    /**
     * A fixed list, so suggestions never depend on coupon data.
     */
    private String[] suggestions = {"apple", "application", "appal", "appalachia", "apposite"};

    private ArrayAdapter<String> adapter;
    private AutoCompleteTextView searchInput;

    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_coupon);
        BeaconApplication footPointApp = (BeaconApplication) getApplication();
        tracker = footPointApp.getTracker();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("");
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting a result.
                finish();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.search));

        // ArrayAdapter's filter matches by prefix, so typing "appa" offers "appal" and
        // "appalachia".
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, suggestions);
        searchInput = (AutoCompleteTextView) findViewById(R.id.act_search);
        searchInput.setThreshold(1); // will start working from first character
        searchInput.setAdapter(adapter); // setting the adapter data into the AutoCompleteTextView
    }
}
