/*
 * Lets the user change their phone number and starts its verification, in two server round trips.
 * The confirm button checks the number's format, then updateCellphone posts it to the user-update
 * endpoint while a loading dialog is shown. When the server reports success, the number becomes
 * this screen's result and requestAuthCode asks the check endpoint to start verification. When
 * that also succeeds, the auth-code screen opens with the number and this screen finishes. The
 * cellphone field carries the confirmed number from the click handler through to both network
 * callbacks.
 */
package com.dornetix.footPoint.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Selection;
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
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCellPhoneActivity extends BaseActivity {
	private static final String TAG = PersonalCellPhoneActivity.class.getSimpleName();

	private GestureFrameLayout gestureLayout;

	private EditText cellphoneInput;
	private ImageView clearButton;
	private ImageView confirmButton;

	/**
	 * Set from the input at each confirm click. requestAuthCode's success callback forwards it to
	 * the auth-code screen, so it must be assigned before updateCellphone starts the chain.
	 */
	private String cellphone;
	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_cellphone_number);

		// 取得我们的 Tracker。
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
		toolbarTitle.setText(getResources().getString(R.string.personal_cellphone_binding_cellphone));

		cellphoneInput = (EditText) findViewById(R.id.edit_cellphone);
		// Prefills the field with the number the caller passed in the "cellphone" extra. The
		// selection call then puts the cursor after the last character, so typing appends.
		cellphoneInput.setText(getIntent().getStringExtra("cellphone"));
		Selection.setSelection(cellphoneInput.getText(), cellphoneInput.length());

		confirmButton = (ImageView) findViewById(R.id.confirm_personal_cellphone);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cellphone = cellphoneInput.getText().toString();
				// Accept only ten-digit numbers starting with "09"
				if (cellphone.length() == 10 && cellphone.toString().subSequence(0, 2).equals("09")) {
					// For example, "0912345678" has ten characters and starts with "09", so it is
					// sent. "091234567" (nine characters) only shows the toast below.
					updateCellphone(cellphone);
				} else {
					showToast(getResources().getString(R.string.personal_cellpone_input_currect_cellphone_number));
				}
			}
		});

		clearButton = (ImageView) findViewById(R.id.iv_cross_personal_cellphone_number);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cellphoneInput.setText("");
			}
		});

		gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
		gestureLayout.setActivity(this);

		tracker.setScreenName("Menu-User Profile Edit Phone");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * A new dialog is created for every update request. It is dismissed in the JSONObject success
	 * callback and in both failure callbacks.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * Saves the number on the server under the user's stored token. Only a reply whose "status" is
	 * true leads on to requestAuthCode.
	 */
	private void updateCellphone(String cellphone) {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.showLoading("");

		AsyncHttpClient client = new AsyncHttpClient();
		JSONObject jsonObject = new JSONObject();
		try {
			JSONObject object = new JSONObject();

			jsonObject.put("user_access_token", AppPrefs.getToken(this));
			object.put("cellphone", cellphone);
			// update_data holds the inner object serialized to a string, not a nested object, so
			// the body looks like
			// {"user_access_token":"…","update_data":"{\"cellphone\":\"0912345678\"}"}.
			jsonObject.put("update_data", object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppUtils.logError(TAG, "json keys=" + jsonObject.names() + " " + AppPrefs.userUpdateInfoUrl);

		StringEntity entity = null;
		// The body is encoded with an explicit UTF-8 charset. The JSON content type is given both
		// on the entity and in the post call.
		entity = new StringEntity(jsonObject.toString(), "UTF-8");
		entity.setContentType(new BasicHeader("Content-Type", "application/json"));// 自行加入StringEntity时，要給入ContentType

		client.post(this, AppPrefs.userUpdateInfoUrl, entity, "application/json", new JsonHttpResponseHandler() {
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
					// The dialog is closed before parsing, so it also goes away when "status" is
					// missing or not a boolean and getBoolean throws into the catch.
					loadingDialog.dismissLoading("");
					boolean status = response.getBoolean("status");
					AppUtils.logError(TAG, "status=" + status);
					if (status) {
						showToast("儲存成功 \n 使用者資訊更新成功");
						// The saved number goes back to the profile (request code 10), verified or not.
						setResult(RESULT_OK, new Intent().putExtra("cellphone", cellphone));
						// The result is set before the code request, so the caller receives
						// RESULT_OK with the new number whenever this screen finishes. That
						// includes the case where the user backs out after the code request fails.
						requestAuthCode();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					org.json.JSONArray errorResponse) {
				loadingDialog.dismissLoading("");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				AppUtils.logError(TAG, "timeline=" + errorResponse);
				loadingDialog.dismissLoading("");
				// A failure that arrives without a JSON body leaves the dialog closed and shows no
				// message.
				if (errorResponse == null) {
					return;
				}
				try {
					String message = errorResponse.getString("message");
					showToast(message);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Asks the server to start verifying the saved number, sending the token and the fixed string
	 * type "1". Only a true status moves on to the auth-code screen; any other reply leaves this
	 * screen open.
	 */
	private void requestAuthCode() {
		AsyncHttpClient client = new AsyncHttpClient();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_access_token", AppPrefs.getToken(this));
			jsonObject.put("type","1");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity entity = null;
		try {
			AppUtils.logError(TAG, "json keys=" + jsonObject.names());
			// No charset is passed here, so the entity uses the library's default encoding, unlike
			// the UTF-8 body in updateCellphone.
			entity = new StringEntity(jsonObject.toString());
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));// 自行加入StringEntity時，要給入ContentType
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		client.post(this, AppPrefs.userCheckValidUrl, entity, "application/json", new JsonHttpResponseHandler() {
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
						Intent intent = new Intent(PersonalCellPhoneActivity.this, PersonalCellPhoneAuthActivity.class);
						intent.putExtra("cellphone", cellphone);
						startActivity(intent);
						// Finishing drops this screen from the back stack and delivers the result
						// set earlier to whatever started it.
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
				AppUtils.logError(TAG, "errorResponse=" + errorResponse);
				if (errorResponse == null) {
					return;
				}
				try {
					String message = errorResponse.getString("message");
					showToast(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The toast uses the application context, so it is not tied to this activity, which may finish
	 * right after showing it.
	 */
	private void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
}
