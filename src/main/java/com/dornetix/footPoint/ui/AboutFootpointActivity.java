/*
 * Shows one web page inside a WebView under a toolbar. It takes the page address from the "url"
 * extra and the toolbar text from the "title" extra, as AboutActivity supplies them. After
 * loading, it compares the address to AppPrefs.aboutUrl and AppPrefs.serviceUrl to pick the
 * analytics screen name; any other address sends no hit.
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

public class AboutFootpointActivity extends BaseActivity {
    private WebView webView;
    private GestureFrameLayout gestureLayout;
    
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_footpoint);
        
        tracker = ((BeaconApplication) getApplication()).getTracker();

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
        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.attachActivity(this);
        
        Intent intent = getIntent();
        // getStringExtra returns null when the key is absent, so the analytics step below checks
        // url for null before comparing it.
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        
        toolbarTitle.setText(title);

        webView = (WebView) findViewById(R.id.webview_about);
        // 启用支持javascript
        WebSettings settings = webView.getSettings();
        // Zoom is allowed both by pinch and by the built-in zoom controls.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        
        // With a WebViewClient attached, links tapped in the page load in this WebView instead of
        // being handed to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        
        if (url != null) {
        	// Example: when opened from the terms row, url equals AppPrefs.serviceUrl, so this
        	// test fails and the hit sent is "Menu-About Service Term".
        	if (url.equals(AppPrefs.aboutUrl)) {
        		tracker.setScreenName("Menu-About FootPoint");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
        	}else if (url.equals(AppPrefs.serviceUrl)) {
        		tracker.setScreenName("Menu-About Service Term");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
        	}
        }
    }
}
