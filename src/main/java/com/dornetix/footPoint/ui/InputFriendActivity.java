/*
 * Lets the user enter an affiliate code and send it to the server with their access token. The
 * confirm button trims the input and calls submitAffiliateCode only for non-empty text, and the
 * clear button empties the field. submitAffiliateCode posts the token and code as JSON and shows a
 * loading dialog that each response handler dismisses. A true status in a success response shows
 * the server message as a toast and closes the screen, and a false status in an error response
 * shows that message in a dialog.
 */
package com.dornetix.footPoint.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.ui.widget.LoadingDialog;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputFriendActivity extends BaseActivity  {
    private static final String TAG = InputFriendActivity.class.getSimpleName();

    private GestureFrameLayout gestureLayout;

    private EditText inputField;
    private ImageView clearButton;
    private ImageView confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_friend);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.friend_input_serial));

        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.attachActivity(this);

        inputField = (EditText)findViewById(R.id.edit_input_friend);
        clearButton = (ImageView)findViewById(R.id.iv_cross_input_friend);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputField.setText("");
            }
        });

        confirmButton = (ImageView)findViewById(R.id.confirm_input_friend);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = inputField.getText().toString().trim();
                // Input made only of whitespace trims to "" and sends nothing, with no message to
                // the user.
                if(!"".equals(input)) {
                    submitAffiliateCode(input);
                }
            }
        });
    }

    /**
     * Builds the JSON body, posts it and handles the four possible response shapes.
     */
    private void submitAffiliateCode(String code){
        final AsyncHttpClient myClient = new AsyncHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("user_access_token", AppPrefs.getToken(InputFriendActivity.this));
            json.put("affiliate_code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stays null if encoding fails; the post below is made with it regardless.
        StringEntity entity = null;
        try {
            AppUtils.logError(TAG, "json=" + json.toString());
            entity = new StringEntity(json.toString());
            entity.setContentType(new BasicHeader(
                    "Content-Type", "application/json"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //open a loading dialog
        final LoadingDialog dialog = new LoadingDialog(InputFriendActivity.this);
        dialog.show("");

        //post to server
        myClient.post(InputFriendActivity.this, AppPrefs.userBeenInvitedUrl, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                AppUtils.logError(TAG, "response=" + response.toString());
                dialog.dismiss("");
                try {
                    // A false status here, or a missing status key, shows nothing and leaves the
                    // screen open.
                    if (response.getBoolean("status")) {

                        String message = response.getString("message");
                        // Uses the application context so the toast remains visible after finish
                        // closes the activity.
                        Toast.makeText(getApplicationContext(),  message, Toast.LENGTH_SHORT).show();
                        InputFriendActivity.this.finish();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

                AppUtils.logError(TAG, "timeline=" + timeline.toString());
                dialog.dismiss("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // String concatenation prints a null errorResponse as "null", so this log line is
                // safe before the null check below.
                AppUtils.logError(TAG, "onFailure=" + errorResponse);

                dialog.dismiss("");


                try {
                    // Shown only for an object body whose status is false; a missing message key
                    // throws and is only printed.
                    if (errorResponse != null && !errorResponse.getBoolean("status")) {
                        String message = errorResponse.getString("message");
                        AppPrefs.showDialog(InputFriendActivity.this,"訊息", message, getString(R.string.dialog_ok), null, null, null);



                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Logs the array body and closes the dialog without telling the user.
                AppUtils.logError(TAG, "onFailure Arrary=" + errorResponse.toString());

                dialog.dismiss("");
            }
        });

    }
}
