/*
 * Opens the URL passed in the intent inside a WebView, under a toolbar whose back icon finishes
 * the screen and whose centred text comes from the "title" extra. JavaScript and pinch zoom with
 * built-in controls are on, and a plain WebViewClient keeps link navigation inside the view. When
 * the URL equals the FAQ or teaching URL held in AppPrefs, a named screen view is sent to the
 * analytics tracker.
 */
package com.dornetix.footPoint.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.util.AppPrefs;

public class WebViewActivity extends BaseActivity {
    private WebView webView;

    private GestureFrameLayout gestureLayout;

    private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // Obtain the shared Tracker instance.
        BeaconApplication application = (BeaconApplication) getApplication();
        tracker = application.getTracker();

        Intent info = getIntent();
        String strUrl = info.getStringExtra("url");


        // toolbar and toolbarTitle are fields inherited from BaseActivity. The toolbar's own title
        // is blanked so only the TextView shows one.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(info.getStringExtra("title"));


        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        // The gesture layout is given this activity.
        gestureLayout.setActivity(this);

        webView = (WebView) findViewById(R.id.wv_webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);

        // With a plain client set, links open inside this view instead of being handed to an
        // external browser.
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl(strUrl);


        //Google analytics
        if (strUrl != null) {
            //faq
            if (strUrl.equals(AppPrefs.faqUrl)) {

                tracker.setScreenName("Menu-FAQ");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
            //teach
            else if (strUrl.equals(AppPrefs.teachUrl)) {

                tracker.setScreenName("Menu-Teach");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
	}
}
