/*
 * Shows one notification. The "content" extra is loaded as a URL into a WebView. In parallel, the
 * "id" extra is posted as JSON together with the user's access token to the news endpoint. The
 * page load and the post run independently. The post's reply is only logged and parsed, and
 * nothing on screen depends on it. notificationId must be filled from the extras before
 * loadNotificationContent builds its body.
 */
package com.dornetix.footPoint.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationContentActivity extends BaseActivity {

    private static final String LOG_TAG = NotificationContentActivity.class.getSimpleName();
    private GestureFrameLayout gestureLayout;

    private WebView contentWebView;
    /**
     * True from a page's start until its finish, set by the WebViewClient below.
     */
    private boolean isLoading = false;

    /**
     * Both keep their initial values when the intent has no extras at all. Bundle.getString
     * returns null for a key that is missing.
     */
    String notificationId = "";
    String contentUrl = "";

    private Tracker analyticsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_content);

        analyticsTracker = ((BeaconApplication) getApplication()).getTracker();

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
        toolbarTitle.setText(getResources().getString(R.string.message_title));


        contentWebView = (WebView) findViewById(R.id.wv_notification_content);

        // With a WebViewClient set, links that are followed load inside this WebView instead of
        // going to a browser.
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                isLoading = false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!isLoading) {
                    isLoading = true;
                }
            }
        });

        Bundle data = getIntent().getExtras();
        if (data != null) {
            contentUrl = data.getString("content");
            notificationId = data.getString("id");
        }


        // Starts before the request is posted, and the page never waits for that request.
        contentWebView.loadUrl(contentUrl);

        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.setActivity(this);

        // Called only after the extras are read, because the body uses notificationId.
        loadNotificationContent();

        analyticsTracker.setScreenName("News-Content");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder()
                .build());

    }

    private void loadNotificationContent() {

        final AsyncHttpClient client = new AsyncHttpClient();
        JSONObject jsonParams = new JSONObject();

        try {
            // The body becomes {"user_access_token": ..., "id": ...}. A null token or id leaves
            // that key out of the JSON.
            jsonParams.put("user_access_token", AppPrefs.getToken(this));
            jsonParams.put("id", notificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;

        try {
            // The request body carries the access token, so only the id is logged
            AppUtils.logError(LOG_TAG, "json id=" + notificationId);
            entity = new StringEntity(jsonParams.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // The reply arrives later on one of the handler overloads. Each overload logs what it
        // received, and the object variants also read status.
        client.post(this, AppPrefs.newsPlayUrl, entity, "application/json",
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        AppUtils.logError(LOG_TAG, "timeline=" + response.toString());
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        AppUtils.logError(LOG_TAG, "response=" + response.toString());

                        try {

                            boolean status = response.getBoolean("status");

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        AppUtils.logError(LOG_TAG, "onFailure=" + errorResponse);
                        try {
                            // The null check keeps getBoolean off a null errorResponse, and status
                            // is false in that case.
                            boolean status = errorResponse != null && errorResponse.getBoolean("status");

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        AppUtils.logError(LOG_TAG, "onFailure Arrary=" + errorResponse.toString());
                    }
                });
    }
}
