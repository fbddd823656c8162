/*
 * Submits an activation code that the user types. The confirm button passes the field's text to
 * submitAuthCode, which posts it as a form with the user's access token to the redeem endpoint.
 * The reply is parsed as JSON: a true status shows a "success" toast and closes the screen, any
 * other status shows the server's message, and a network failure is only logged. UI work goes
 * through runOnUiThread because OkHttp's callback does not run on the main thread.
 */
package com.dornetix.footPoint.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class OpenAuthenticationActivity extends BaseActivity {

    private static final String LOG_TAG = OpenAuthenticationActivity.class.getSimpleName();
    private GestureFrameLayout gestureLayout;

    private EditText authCodeEdit;
    private ImageView confirmButton;
    private Tracker analyticsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_authentication);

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
        toolbarTitle.setText(getResources().getString(R.string.info_cerification));

        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.setActivity(this);

        authCodeEdit = (EditText) findViewById(R.id.edit_auth_code);
        confirmButton = (ImageView) findViewById(R.id.iv_confirm_authcode_open_auth);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is sent exactly as typed, with no trimming or empty check.
                submitAuthCode(authCodeEdit.getText().toString());
            }
        });


        analyticsTracker.setScreenName("Menu-Activation");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder()
                .build());

    }

    private void submitAuthCode(String redeemCode) {

        String url = AppPrefs.redeemPlayUrl;
        OkHttpClient client = new OkHttpClient();


        // The fields are sent form-encoded as user_access_token and redeem_code.
        FormBody body = new FormBody.Builder()
                .add("user_access_token", AppPrefs.getToken(this))
                .add("redeem_code", redeemCode)
                .build();
        Request request = new Request.Builder()
                .addHeader("Content-Type", "text/json; Charset=UTF-8")
                .post(body)
                .url(url)
                .build();

        // enqueue returns at once, and the callback runs on an OkHttp worker thread, so it must
        // not touch views directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Network failures reach only the log. The user sees nothing and the screen stays
                // open.
                AppUtils.logError(LOG_TAG, "onFailure IOException=" + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // string() reads the whole body, and it can be called only once per response.
                    final String myResponse = response.body().string();
                    AppUtils.logDebug(LOG_TAG, "response.body" + myResponse);


                    JSONObject jo = new JSONObject(myResponse);
                    // Read before status is checked. A reply without "message" therefore throws
                    // into the catch below, and no toast appears even on success.
                    final String message = jo.getString("message").toString();

                    // getString turns a JSON boolean into "true" or "false", and Boolean.valueOf
                    // matches "true" ignoring case. So true, "true" and "TRUE" all count as
                    // success, while "1" or "yes" count as false.
                    boolean status = Boolean.valueOf(jo.getString("status"));
                    AppUtils.logError(LOG_TAG, "status=" + status);
                    if (status) {
                        // A success reply must also carry an integer id. Without it, getInt
                        // throws, the catch swallows the exception, and the screen neither shows a
                        // toast nor closes.
                        int id = jo.getInt("id");
                        String message1 = jo.getString("message").toString();


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "success",
                                        Toast.LENGTH_SHORT).show();

                                // The screen closes only on success, so a rejected code leaves the
                                // field open for another try.
                                finish();
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // message was captured as a final before the branch so that this
                                // Runnable can use it.
                                Toast.makeText(getApplicationContext(), message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } catch (Exception e) {
                    // Catches every exception, including a failed body read or a JSON error, and
                    // only prints it.
                    e.printStackTrace();
                }
            }
        });

    }

}
