/*
 * Shows the About menu: the app's version plus rows that open either an in-app web page or the
 * store listing. Tapping the about or terms row fills the shared aboutIntent with a "title" and a
 * "url" extra and starts AboutFootpointActivity, which reads those two extras back. Tapping the
 * score row instead views AppPrefs.marketUrl and closes this screen. A screen-view hit named
 * "Menu-About" is sent once per onCreate through the application's tracker.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppVersion;

public class AboutActivity extends BaseActivity {
    private static final String tag = AboutActivity.class.getSimpleName();
    /**
     * Built once in initViews and reused by the about and terms listeners, so each click sets both
     * extras; putExtra overwrites the previous click's values under the same keys.
     */
    private Intent aboutIntent;
    private Activity activity;

    private TextView versionText;
    private RelativeLayout footpointAboutLayout, termsOfServiceLayout,
            scoreLayout, facebookFansLayout;
    private GestureFrameLayout gestureLayout;
    
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        tracker = ((BeaconApplication) getApplication()).getTracker();

        activity = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("");
        // Blanking the toolbar's own title before it becomes the action bar leaves the custom
        // toolbarTitle view as the only visible title.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() is overridden in BaseActivity to play the slide-out animation.
                finish();
            }
        });

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.about));
        
        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.attachActivity(this);

        // initViews must run before bindListeners, which dereferences the views and the intent it
        // creates; reversing the two calls throws NullPointerException.
        initViews();
        bindListeners();
        
        tracker.setScreenName("Menu-About");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initViews() {
        aboutIntent = new Intent();
        aboutIntent.setClass(activity, AboutFootpointActivity.class);

        versionText = (TextView) findViewById(R.id.tv_version_about);
        versionText.setText(AppVersion.getVersionName(this));

        footpointAboutLayout = (RelativeLayout) findViewById(R.id.rl_about_footpoint_about);
        termsOfServiceLayout = (RelativeLayout) findViewById(R.id.rl_trems_of_service_about);
        scoreLayout = (RelativeLayout) findViewById(R.id.rl_score_about);
        facebookFansLayout = (RelativeLayout) findViewById(R.id.rl_facebook_fans_about);
    }

    private void bindListeners() {
        versionText.setText(AppVersion.getVersionName(this));
        footpointAboutLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                aboutIntent.putExtra(
                        "title",
                        getResources().getString(
                                R.string.about_footpoint)
                                .toString());
                // The "url" value also selects which analytics screen name AboutFootpointActivity
                // reports.
                aboutIntent.putExtra("url", AppPrefs.aboutUrl);
                startActivity(aboutIntent);
            }
        });

        termsOfServiceLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                aboutIntent.putExtra(
                        "title",
                        getResources().getString(R.string.terms_of_service)
                                .toString());
                aboutIntent.putExtra("url", AppPrefs.serviceUrl);
                startActivity(aboutIntent);
            }
        });
        scoreLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                String Url = AppPrefs.marketUrl;

                // Replaces the reused intent with an ACTION_VIEW for the market link, letting the
                // system choose an app that can open it; finish() then closes the About screen.
                aboutIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Url));
                startActivity(aboutIntent);
                finish();
            }
        });
    }

}
