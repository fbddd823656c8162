/*
 * Lets the user type or pick a coupon name and returns it to the starting activity as the
 * "keyword" extra with RESULT_OK. onCreate gathers suggestions from CouponFragment's four static
 * coupon arrays and feeds them to the autocomplete field. Choosing a suggestion and pressing the
 * keyboard's search action both end in search(). The toolbar back arrow finishes without setting a
 * result.
 */
package com.dornetix.footPoint.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.mission.CouponFragment;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class SearchCouponActivity extends BaseActivity {

    /**
     * 建議字：優惠券分頁（CouponFragment）已載入的優惠券名稱。
     */
    private List<String> suggestions = new ArrayList<String>();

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
                finish();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.search));

        // Each of the four arrays is read directly, so each must be non-null here. A coupon
        // without a "name" key gives optString's empty string, which is added at most once.
        for (JSONArray coupons : new JSONArray[] { CouponFragment.northCoupons, CouponFragment.centralCoupons,
                CouponFragment.southCoupons, CouponFragment.otherCoupons }) {
            for (int i = 0; i < coupons.length(); i++) {
                String name = coupons.optJSONObject(i).optString("name");
                // A name found in both the north and south arrays appears once, at its north
                // position.
                if (!suggestions.contains(name))
                    suggestions.add(name);
            }
        }
        // ArrayAdapter's filter matches by prefix, so typing the first characters of a name offers it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, suggestions);
        searchInput = (AutoCompleteTextView) findViewById(R.id.act_search);
        searchInput.setThreshold(1); // will start working from first character
        searchInput.setAdapter(adapter); // setting the adapter data into the AutoCompleteTextView
        // 選了建議字，或按鍵盤的搜尋，把關鍵字交回開啟這個畫面的主畫面
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads from the filtered list, so position matches the row the user
                // tapped.
                search(adapter.getItem(position));
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so their default handling continues.
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                search(searchInput.getText().toString().trim());
                return true;
            }
        });
    }

    /**
     * An empty keyword, including text that was only spaces before trim, is ignored and the screen
     * stays open.
     */
    private void search(String keyword) {
        if (keyword.length() == 0)
            return;
        setResult(RESULT_OK, new Intent().putExtra("keyword", keyword));
        finish();
    }
}
