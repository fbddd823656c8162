/*
 * Shows a web page inside the app, taking its address and the toolbar title from the launching
 * intent's "url" and "title" extras. onCreate sets up a toolbar whose back icon closes the screen
 * and hands this activity to the gesture layout. It then configures a WebView with zoom and
 * JavaScript and loads the address.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;

public class FriendExplainActivity extends BaseActivity {
    private final static String TAG = FriendExplainActivity.class.getSimpleName();
    private Activity activity;
    private GestureFrameLayout gestureLayout;
    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_explain);

        activity = this;
        // Toolbar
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
        // This resource title is replaced a few lines below by the intent's "title" extra.
        toolbarTitle.setText(getResources().getString(R.string.about));

        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.setActivity(this);

        Intent intent = getIntent();
        String data = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        toolbarTitle.setText(title);

        webView=(WebView)findViewById(R.id.wv_webview_friend_explain);
        //設定WebView屬性，能夠執行Javascript腳本
        WebSettings webSettings = webView.getSettings();
        // Zoom support plus the built-in controls lets the user pinch and zoom the page.
        webSettings.setSupportZoom(true);         //支持缩放
        webSettings.setBuiltInZoomControls(true); //启用内置缩放装置

        webSettings.setJavaScriptEnabled(true);

        // Giving the WebView a plain WebViewClient keeps navigation to followed links inside this
        // WebView instead of handing them to an external browser.
        webView.setWebViewClient(new WebViewClient()); //在應用程式裡顯示網站
        webView.loadUrl(data); //連結網址
    }

}
