/*
 * Settings screen that only wires up its layout. The gesture frame layout gets a reference to this
 * activity, and the toolbar back button finishes it.
 */
package com.dornetix.footPoint.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;

public class SettingActivity extends BaseActivity implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    private GestureFrameLayout gestureLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        gestureLayout = (GestureFrameLayout) findViewById(R.id.news_content_gesture_layout);
        // The gesture layout receives this activity so it can act on it when it recognises a
        // gesture.
        gestureLayout.setActivity(this);

        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // SharedPreferences.getString throws ClassCastException if the changed key holds a
        // non-String value; for a missing key it returns "".
        String value = sharedPreferences.getString(key, "");
    }
}
