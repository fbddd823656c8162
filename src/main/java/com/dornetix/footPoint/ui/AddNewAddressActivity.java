/*
 * Collects receiver, phone, zip code and address text and posts them as a form to
 * AppPrefs.userNewAddressUrl with the stored access token, using OkHttp asynchronously. The reply
 * is parsed on OkHttp's worker thread. A true "status" closes the form, a false one shows a toast
 * on the UI thread, and network failures are only logged. The sendGift flag, read from the
 * starting intent's extras, decides whether ManagerAddressActivity is started before finishing.
 */
package com.dornetix.footPoint.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Form that posts a new address for the current user. On success it returns to
 * ManagerAddressActivity, or, opened with "sendgift", to the gift's address list.
 */
public class AddNewAddressActivity extends BaseActivity {
    private static final String tag = AddNewAddressActivity.class
            .getSimpleName();
    private Context context;
    private EditText receiverInput, phoneInput, zipCodeInput, addressInput;
    private ImageView submitButton;
    private GestureFrameLayout gestureLayout;
    /**
     * False unless the starting extras carry "sendgift" as true; it is read at click time, so it
     * is already set from onCreate before any submit happens.
     */
    private boolean sendGift;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_address);
        context = this;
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

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources()
                .getString(R.string.add_address));

        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.attachActivity(this);

        this.initInputs();
        this.setupSubmit();
        
        // getExtras returns null when the intent has no extras, hence the check; sendGift then
        // stays false.
        Bundle bArg = getIntent().getExtras();
		
        if (bArg != null) {
        	sendGift = bArg.getBoolean("sendgift", false);
        }
    }

    private void initInputs() {
        receiverInput = (EditText) findViewById(R.id.et_receiver_add_new_address);
        phoneInput = (EditText) findViewById(R.id.et_phone_number_add_new_address);
        zipCodeInput = (EditText) findViewById(R.id.et_zip_code_add_new_address);
        addressInput = (EditText) findViewById(R.id.et_address_add_new_address);
        submitButton = (ImageView)findViewById(R.id.iv_add_new_address);
    }

    private void setupSubmit() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OkHttpClient client = new OkHttpClient();

                String requestUrl = AppPrefs.userNewAddressUrl;
                
                // The toast appears only when all four fields are empty; if any one field has
                // text, the form is sent. Example: with only the receiver filled in, the post
                // carries empty address, phone and zip code values.
                if (receiverInput.getText().toString().equals("") &&
                		addressInput.getText().toString().equals("") &&
                		phoneInput.getText().toString().equals("") &&
                		zipCodeInput.getText().toString().equals("")) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.please_input_complete),
							Toast.LENGTH_SHORT).show();
				} else {
	                // The keys here are the names the server receives; "primary" is fixed at "0"
	                // for every submission.
	                FormBody formBody = new FormBody.Builder()
	                		.add("user_access_token", AppPrefs.getToken(context))
	                		.add("primary", "0")
	                		.add("name", receiverInput.getText().toString())
	                		.add("address", addressInput.getText().toString())
	                		.add("cellphone", phoneInput.getText().toString())
	                		.add("zipcode", zipCodeInput.getText().toString())
	                		.build();
	
	                Request request = new Request.Builder()
	                		.addHeader("Content-Type",
	                                "text/json; Charset=UTF-8").post(formBody)
	                		.url(requestUrl).build();
	
	                // enqueue returns at once; both callbacks below run on an OkHttp background
	                // thread, not on the UI thread.
	                client.newCall(request).enqueue(new okhttp3.Callback() {
	
	                    @Override
	                    public void onFailure(Call call, IOException e) {
	                        // A network failure is only logged; the user sees no message and the
	                        // form stays as typed.
	                        AppUtils.logError(tag, "onFailure IOException=" + e);
	                    }
	
	                    @Override
	                    public void onResponse(Call call, Response response) {
	
	                        try {
	                            String strBody = response.body().string();
	                            AppUtils.logDebug(tag, "response.body" + strBody);
	                            JSONObject bodyJson = new JSONObject(strBody);
	                            // Boolean.valueOf turns "true" in any letter case into true and
	                            // every other string, such as "1", into false; getString throws
	                            // when "status" is missing, which lands in the catch below.
	                            boolean status = Boolean.valueOf(bodyJson
	                                    .getString("status"));
	                            AppUtils.logError(tag, "status=" + status);
	                            
	                            if (status) {
	                            	// CLEAR_TOP brings an existing ManagerAddressActivity in the
	                            	// back stack to the front and removes the activities above it,
	                            	// so the list screen is not stacked twice.
	                            	Intent intentManager = new Intent(new Intent(AddNewAddressActivity.this, ManagerAddressActivity.class));
	                            	intentManager.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// When opened for a gift, no screen is started, and finish()
									// alone returns to the caller.
									if (!sendGift) startActivity(intentManager);
									finish();
									
	                            } else {
	                                // A Toast has to be shown from the UI thread, so it is posted
	                                // with runOnUiThread from this worker callback.
	                                runOnUiThread(new Runnable() {
	                                    public void run() {
	
	                                        Toast.makeText(
	                                                getApplicationContext(),
	                                                "check out your detail",
	                                                Toast.LENGTH_SHORT).show();
	                                        // A rejected submission keeps the form open with the
	                                        // typed input, to be corrected.
	                                    }
	                                });
	
	                            }
	
	                        } catch (Exception e) {
	                            // A body that is not valid JSON, or one missing "status", ends
	                            // here with only a stack trace and no message to the user.
	                            e.printStackTrace();
	                        }
	
	                    }
					});
				}
            }
        });
    }
}
