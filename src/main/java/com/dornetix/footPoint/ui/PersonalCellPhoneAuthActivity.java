/*
 * Collects the verification code for a phone number and confirms it with the server. onCreate
 * reads the number from the "cellphone" extra, and the confirm button passes the typed code to
 * verifyAuthCode, which posts it with the user's token. On a true status the server's message is
 * shown, the verified flag and number are written into static fields of
 * PersonalInformationActivity, and this screen finishes. An error reply with a false status shows
 * the server's message instead.
 */
package com.dornetix.footPoint.ui;

import android.content.Intent;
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

public class PersonalCellPhoneAuthActivity extends BaseActivity {
	private static final String TAG = PersonalCellPhoneAuthActivity.class.getSimpleName();

	private GestureFrameLayout gestureLayout;

	private EditText authCodeInput;
	private ImageView clearButton;
	private ImageView confirmButton;

	/**
	 * The number handed over by the previous screen. It is not sent in the verification request;
	 * it is only written back after a successful check.
	 */
	private String cellphone;
	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_cellphone_auth);

		// 取得我們的 Tracker。
		tracker = ((BeaconApplication) getApplication()).getTracker();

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
		toolbarTitle.setText(getResources().getString(R.string.personal_cellphone_input_authcode));

		gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
		gestureLayout.setActivity(this);

		cellphone = getIntent().getStringExtra("cellphone");
		authCodeInput = (EditText) findViewById(R.id.edit_personal_cellphone_authcode);
		confirmButton = (ImageView) findViewById(R.id.confirm_personal_cellphone_auth_check);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is sent exactly as typed, with no empty or length check, so only the
				// server decides whether it is valid.
				verifyAuthCode(authCodeInput.getText().toString());
			}
		});

		clearButton = (ImageView) findViewById(R.id.iv_cross_personal_cellphone_auth);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authCodeInput.setText("");
			}
		});

		tracker.setScreenName("Menu-User Profile Phone Check");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Posts the token, the same fixed type "1" used by the code request, and the code to the
	 * validation endpoint.
	 */
	private void verifyAuthCode(String authCode) {
		AsyncHttpClient client = new AsyncHttpClient();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_access_token", AppPrefs.getToken(this));
			jsonObject.put("type", "1");
			jsonObject.put("authcode", authCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity entity = null;
		try {
			AppUtils.logError(TAG, "json keys=" + jsonObject.names());
			entity = new StringEntity(jsonObject.toString());
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));// 自行加入StringEntity時，要給入ContentType
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(this, AppPrefs.userValidUrl, entity, "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
				// If the response is JSONArray instead of expected
				// JSONObject
				AppUtils.logError(TAG, "timeline=" + timeline.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				AppUtils.logError(TAG, "response=" + response.toString());
				try {
					boolean status = response.getBoolean("status");
					AppUtils.logError(TAG, "status=" + status);
					if (status) {
						// getString throws if the reply has no "message". The catch only logs it,
						// and the static updates and finish below are then skipped.
						showToast(response.getString("message"));
						// go back to personal information updated cellphone number
						Intent intent = new Intent(PersonalCellPhoneAuthActivity.this, PersonalInformationActivity.class);
						intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);

						// The opening screen used startActivity rather than
						// startActivityForResult, so no activity result is delivered from here.
						// The verified state therefore travels back through these static fields.
						PersonalInformationActivity.cellphoneAuthenticated = true;
						PersonalInformationActivity.cellphoneNumber = cellphone;
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					org.json.JSONArray errorResponse) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				AppUtils.logError(TAG, "response=" + errorResponse);
				if (errorResponse == null) {
					return;
				}
				try {
					// Only an explicit false status shows the server's message. A true status, or
					// a missing field, ends in nothing beyond the log.
					boolean status = errorResponse.getBoolean("status");
					AppUtils.logError(TAG, "status=" + status);
					if (!status) {
						showToast(errorResponse.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
}
