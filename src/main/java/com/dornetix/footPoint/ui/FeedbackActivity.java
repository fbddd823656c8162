/*
 * Shows a feedback form, pre-fills name, e-mail and cellphone from the launching intent, validates
 * the entries when the send area is tapped, and submits them to AppPrefs.feedbackPlayUrl. onCreate
 * sets up the toolbar, the gesture layout and the analytics screen view. It then calls initViews
 * before setupSendButton, because the click handler reads the views that initViews assigns. The
 * entries go out as a form through OkHttp and as a JSON body through AsyncHttpClient. The OkHttp
 * reply closes the screen whatever its status, while the AsyncHttpClient reply closes it only when
 * status is true.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FeedbackActivity, simple feedback page
 */
public class FeedbackActivity extends BaseActivity {
    /**
     * Log tag passed to every AppUtils logging call in this class.
     */
    private final static String TAG = FeedbackActivity.class.getSimpleName();
    /**
     * Analytics tracker shared through BeaconApplication, used once in onCreate to record the
     * screen view.
     */
    private Tracker tracker;
    private EditText mailEdit;
    private EditText nameEdit;
    private EditText cellphoneEdit;
    private EditText questionEdit;
    private GestureFrameLayout gestureLayout;
    private RelativeLayout sendLayout;
    /**
     * Kept so the anonymous listeners can pass this activity as a Context to AppPrefs.getToken and
     * client.post.
     */
    private Activity activity;
    /**
     * These empty defaults are replaced in initViews by intent extras, and the comparisons there
     * need all four extras to be present.
     */
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String cellphone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // Obtain the shared Tracker instance.
        BeaconApplication application = (BeaconApplication) getApplication();
        // Must be assigned before the screen-view hit at the end of onCreate.
        tracker = application.getTracker();

        activity = this;
        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        // Both titles are cleared before setSupportActionBar, so the default action bar title does
        // not show beside the custom TextView.
        toolbarTitle.setText("");
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);
        // The navigation icon acts as a back button and simply closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.info_feedback));

        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        // The gesture layout is handed this activity.
        gestureLayout.setActivity(this);

        // initViews must run first, because setupSendButton's handler dereferences the EditText
        // fields and sendLayout that it assigns.
        initViews();

        setupSendButton();
        // The screen name is set before send so the screen-view hit is tagged with it.
        tracker.setScreenName("Menu-Feedback");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.edit_name_feedback);
        mailEdit = (EditText) findViewById(R.id.edit_mail_feedback);
        cellphoneEdit = (EditText) findViewById(R.id.edit_cellphone_feedback);
        questionEdit = (EditText) findViewById(R.id.edit_question_feedback);
        sendLayout = (RelativeLayout) findViewById(R.id.rl_send_feedback);
        questionEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parent views from intercepting touches on the question box, so it keeps
                // its own scrolling; returning false still lets the EditText handle the event
                // normally.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        Intent intent = getIntent();
        email = intent.getStringExtra("email");
        lastName = intent.getStringExtra("last_name");
        firstName = intent.getStringExtra("first_name");
        cellphone = intent.getStringExtra("cellphone");
        // The name is pre-filled only when both parts are non-empty, joined last name first with
        // no separator, e.g. "Lin" and "Mei" give "LinMei".
        if(!lastName.equals("") && !firstName.equals(""))
            nameEdit.setText(lastName+firstName);
        if(!email.equals(""))
            mailEdit.setText(email);
        if(!cellphone.equals(""))
            cellphoneEdit.setText(cellphone);
    }

    private void setupSendButton() {
        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mailText = mailEdit.getText().toString();
                String cellphoneText = cellphoneEdit.getText().toString();

                // Checks run in order and only the first failing one shows its toast; the request
                // is built only when all pass.
                if(nameEdit.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.feedback_please_input_name),Toast.LENGTH_SHORT).show();
                }else if(mailText.length()==0){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.feedback_input_currect_format),Toast.LENGTH_SHORT).show();
                }else if(!Linkify.addLinks(mailEdit.getText(),Linkify.EMAIL_ADDRESSES)){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.feedback_input_currect_format),Toast.LENGTH_SHORT).show();
                }else if(cellphoneText.length()!=10 ||!cellphoneText.subSequence(0,2).equals("09")){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.personal_cellpone_input_currect_cellphone_number),Toast.LENGTH_SHORT).show();
                }else if(questionEdit.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.feedback_please_input_content),Toast.LENGTH_SHORT).show();
                }else{
                    String url = AppPrefs.feedbackPlayUrl;
                    OkHttpClient httpClient = new OkHttpClient();
                    // Form fields carry the stored access token and the current text of the four
                    // inputs.
                    FormBody body = new FormBody.Builder()
                            .add("user_access_token", AppPrefs.getToken(activity))
                            .add("name", nameEdit.getText().toString())
                            .add("email", mailEdit.getText().toString())
                            .add("cellphone", cellphoneEdit.getText().toString())
                            .add("content", questionEdit.getText().toString())
                            .build();

                    Request request = new Request.Builder()
                            .addHeader("Content-Type", "text/json; Charset=UTF-8")
                            .post(body)
                            .url(url)
                            .build();


                    // enqueue returns at once; the callbacks run on an OkHttp background thread,
                    // so UI work below is posted with runOnUiThread. A network failure is only
                    // logged and shows no toast.
                    httpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            AppUtils.logError(TAG, "onFailure IOException=" + e);
                        }

                        @Override
                        public void onResponse(Call call, final Response response) {
                            try {
                                // Reads the whole response body as one string before parsing it as
                                // a JSON object.
                                String jsonData = response.body().string();
                                AppUtils.logDebug(TAG, "response.body" + jsonData);
                                JSONObject json = new JSONObject(jsonData);
                                // Status is read as a string and then parsed, so "true" in any
                                // letter case gives true and any other value gives false; a
                                // missing key throws and lands in the catch below.
                                boolean status = Boolean.valueOf(json.getString("status"));
                                AppUtils.logError(TAG, "status=" + status);
                                if (status) {
                                    AppUtils.logError(TAG, "message:" + json.getString("message"));

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "success", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });

                                } else {
                                    // On a false status the screen still closes, after a hint
                                    // toast.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "check out your detail", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    // Sends the same fields as a JSON body to the same URL with AsyncHttpClient.
                    AsyncHttpClient client = new AsyncHttpClient();
                    JSONObject param = new JSONObject();
                    try {
                        param.put("user_access_token", AppPrefs.getToken(activity));
                        param.put("name", nameEdit.getText().toString());
                        param.put("email", mailEdit.getText().toString());
                        param.put("cellphone", cellphoneEdit.getText().toString());
                        param.put("content", questionEdit.getText().toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Stays null if building the entity fails, and is then passed to post as it
                    // is.
                    StringEntity entity = null;

                    try {
                        // Log the request without the access token
                        JSONObject logParam = new JSONObject(param.toString());
                        logParam.remove("user_access_token");
                        AppUtils.logError(TAG, "json=" + logParam.toString());
                        entity = new StringEntity(param.toString(), "UTF-8");

                        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Handler callbacks are delivered on the thread that issued the request, here
                    // the UI thread, so Toast and finish are called directly.
                    client.post(activity, AppPrefs.feedbackPlayUrl, entity, "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            AppUtils.logError(TAG, "response=" + response.toString());
                            try {
                                // getBoolean accepts a JSON boolean or a "true"/"false" string;
                                // any other value throws JSONException, which is caught, and no
                                // toast is shown.
                                boolean status = response.getBoolean("status");
                                AppUtils.logError(TAG, "status=" + status);

                                if (status) {
                                    Toast.makeText(getApplicationContext(), "success", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            AppUtils.logError(TAG, "timeline=" + response.toString());
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            AppUtils.logError(TAG, "onFailure=" + errorResponse);

                            try {
                                // The hint toast needs a JSON error body whose status is false;
                                // with no error body nothing is shown.
                                if (errorResponse != null && !errorResponse.getBoolean("status")) {
                                    Toast.makeText(getApplicationContext(), "check out your detail", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            AppUtils.logError(TAG, "onFailure Arrary=" + errorResponse.toString());
                        }
                    });

                }

            }
        });
    }

}
