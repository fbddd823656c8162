/*
 * Lets the user donate a gift under a name they type, or under a default name when the field is
 * left empty. The gift's id, points, name and info come from intent extras. The confirm image
 * opens a dialog, and its OK button posts the token, gift id and name as JSON. A successful
 * response opens DonateGiftChangedActivity for a result and marks this screen's result as OK. When
 * that screen returns OK, this one finishes too. An error response with a false status shows the
 * server's message in a dialog.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonateGiftActivity extends BaseActivity {
	/**
	 * This default holds only when the intent has no extras. If extras exist, it is replaced by
	 * the "gift_id" value, which can be null when that key is missing.
	 */
	private String giftId = "1";
	private String goldPoint;
	private String silverPoint;

	private Tracker tracker;

	private String giftName;
	private String giftInfo = "";

	private GestureFrameLayout gestureLayout;
	private EditText nameInput;
	private ImageView confirmImage;

    private static final String TAG = DonateGiftActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donate_gift);

        BeaconApplication application = (BeaconApplication)getApplication();
        tracker = application.getTracker();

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
		toolbarTitle.setText(getResources().getString(R.string.title_donate_gift));

		gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
		gestureLayout.attachActivity(this);

		nameInput = (EditText)findViewById(R.id.edit_input_name_donate_gift);
		nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

		confirmImage = (ImageView)findViewById(R.id.confirm_donate_gift);
		confirmImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showConfirmDialog();
			}
		});

		Bundle bundle = getIntent().getExtras();

		// Without extras, goldPoint, silverPoint and giftName stay null and giftInfo stays empty.
		// These values are later forwarded or shown in the confirm text.
		if (bundle != null) {
			giftId = bundle.getString("gift_id");
			goldPoint = bundle.getString("gold_point");
			silverPoint = bundle.getString("silver_point");
			giftName = bundle.getString("gift_name");
			giftInfo = bundle.getString("info");
		}

        tracker.setScreenName("Gift-Donate");
        // send the tracking hit
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void submitGift() {
        AppUtils.logError(TAG, "changeGift");

		AsyncHttpClient client = new AsyncHttpClient();

		// The request carries the access token, the gift id and donate_info. donate_info holds the
		// name object already serialised to a string, so a typed name of Team A is sent as
		// "{\"name\":\"Team A\"}" instead of as a nested object.
		JSONObject json = new JSONObject();
		try {
			json.put("user_access_token", AppPrefs.getUserAccessToken(this));
			json.put("gift_id", giftId);
			JSONObject jsonInfo = new JSONObject();
			jsonInfo.put("name", nameInput.getText().toString().trim());
			json.put("donate_info", jsonInfo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppUtils.logError(TAG, "json=" + json.toString());

		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        // The loading dialog is shown before the post, and each of the four response callbacks
        // dismisses it.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.showLoading("");

		client.post(this, AppPrefs.DONATE_GIFT_URL, entity,
				"application/json", new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode,
							Header[] headers, JSONObject responseObj) {
						AppUtils.logError(TAG, "response=" + responseObj.toString());
                        loadingDialog.dismissLoading("");
						try {
							// A false status is only logged. The dialog is already dismissed, so
							// the user stays on this screen with no message.
							boolean status = responseObj.getBoolean("status");
							if (status) {
								// getString and getJSONArray throw when a key is missing, so a
								// successful response lacking any of these fields ends in the
								// catch and does not navigate.
								String id = responseObj.getString("id");
								String name = responseObj.getString("name");
								String type = responseObj.getString("type");
								String info = responseObj.getString("info");
								String icon_url = responseObj.getString("icon_url");
								String content_url = responseObj.getString("content_url");
								String message = responseObj.getString("message");
								JSONArray arrSerialAlias = responseObj.getJSONArray("serial_alias");
								JSONArray arrSerial = responseObj.getJSONArray("serial");

								// The JSON arrays are copied element by element into String arrays
								// so they can be passed as Intent extras.
								String[] aliasArray = new String[arrSerialAlias.length()];
								for (int i = 0; i < arrSerialAlias.length(); i++) {
									String alias = arrSerialAlias.getString(i);
									aliasArray[i] = alias;
								}

								String[] serialArray = new String[arrSerial.length()];
								for (int i = 0; i < arrSerial.length(); i++) {
									String serial = arrSerial.getString(i);
									serialArray[i] = serial;
								}

								Intent intent = new Intent();
								intent.putExtra("name", name);
								intent.putExtra("gold_point", goldPoint);
								intent.putExtra("silver_point", silverPoint);
								intent.putExtra("content_url", content_url);
								intent.putExtra("arrSerialAlias", aliasArray);
								intent.putExtra("arrSerial", serialArray);
								intent.putExtra("message", message);
								intent.putExtra("info", giftInfo);
                                // An empty or whitespace-only name falls back to the
                                // donate_gift_name string, the same rule showConfirmDialog uses.
                                if ("".equals(nameInput.getText().toString().trim()))
                                    intent.putExtra("donate", getString(R.string.donate_gift_name));
                                else
                                    intent.putExtra("donate", nameInput.getText().toString().trim());

                                AppUtils.logError(TAG, "onResponse of play");

								intent.setClass(DonateGiftActivity.this, DonateGiftChangedActivity.class);
								startActivityForResult(intent, AppPrefs.REQUEST_CODE_DONATE_GIFT);

								// The result is set after the next screen starts, so the caller
								// sees RESULT_OK whenever this activity finishes later, whether
								// through onActivityResult or the back button.
								setResult(Activity.RESULT_OK, new Intent());
							} else {
								AppUtils.logError(TAG, "onResponse error");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							AppUtils.logError(TAG, "Exception = " + e.toString());
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, Throwable throwable,
							JSONObject errorResponseObj) {
                        AppUtils.logError(TAG, "errorResponse=" + errorResponseObj.toString());
						try {
							// The server's message is shown only when the error body has a false
							// status. A missing key is just printed, and the loading dialog is
							// dismissed either way.
							boolean status = errorResponseObj.getBoolean("status");
							if (!status) {
								String failReason = errorResponseObj.getString("message");

                                showMessageDialog(failReason);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
                        loadingDialog.dismissLoading("");
					}

					// A JSON array response, on success or failure, is only logged and never
					// changes the screen or the result.
					@Override
					public void onSuccess(int statusCode,
							Header[] headers, JSONArray timeline) {
                        AppUtils.logError(TAG, "timeline=" + timeline.toString());
                        loadingDialog.dismissLoading("");
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, Throwable throwable,
							JSONArray errorResponse) {
                        AppUtils.logError(TAG, "errorResponse2=" + errorResponse.toString());
                        loadingDialog.dismissLoading("");
					}});
	}

	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.title_change_donate_gift));

        String strMsg;
		// The name that will be submitted is previewed here with the same empty-name fallback.
		// giftName is appended as it is, even when it is null.
		if ("".equals(nameInput.getText().toString().trim()))
			strMsg = "將以「" + getString(R.string.donate_gift_name) + "」名義捐助" + giftName;
		else
			strMsg = "將以「" + nameInput.getText().toString().trim() + "」名義捐助" + giftName;
		builder.setMessage(strMsg);

		// The dialog can only be closed with its buttons. Only OK starts submitGift, and Cancel
		// just dismisses the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						submitGift();
					}

				});
		builder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {

					}

				});

		final AlertDialog show = builder.create();
		show.show();
	}

	private void showMessageDialog(final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);

		builder.setCancelable(false);
		builder.setNegativeButton(getResources().getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Only a message exactly equal to this string also opens
						// PersonalInformationActivity when OK is pressed. Any other message just
						// closes the dialog.
						if (message.equals("綁定手機後才能兌換禮物")) {
							Intent intent = new Intent(DonateGiftActivity.this, PersonalInformationActivity.class);
							startActivity(intent);
						}
					}

				});

		final AlertDialog show = builder.create();
		show.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishes only when the donate request comes back with RESULT_OK. Any other result leaves
		// this screen open.
		if (requestCode == AppPrefs.REQUEST_CODE_DONATE_GIFT &&
				resultCode == Activity.RESULT_OK) {
			finish();
		}
	}
}
