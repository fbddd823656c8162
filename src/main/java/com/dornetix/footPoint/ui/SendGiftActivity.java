/*
 * Collects a recipient's name, phone and address for a gift, asks the user to confirm a summary
 * that includes the gift's gold and silver point costs, and then posts the request as JSON. Gift
 * details arrive as intent extras in onCreate and are kept in fields, so the confirm dialog and
 * the success handler can reuse them. The confirm button opens the dialog only when all three
 * trimmed inputs are non-empty, and the dialog's OK button calls submitGift. A successful reply
 * starts SendGiftChangedActivity for a result, and when that activity returns RESULT_OK with the
 * shared request code, this activity finishes too.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendGiftActivity extends BaseActivity {

    private static final String TAG = SendGiftActivity.class.getSimpleName();

    private ImageView confirmButton;

    private EditText nameInput, phoneInput, addressInput;

    /**
     * giftId keeps "1" only until onCreate reads extras; if extras exist but lack "gift_id",
     * getString returns null and replaces this default.
     */
    private String giftId = "1";

    /**
     * Only giftInfo starts as an empty string; goldPoint, silverPoint and giftName start null, and
     * the extras block can also set any of them to null when a key is absent, which string
     * concatenation in the dialog would show as "null".
     */
    private String goldPoint, silverPoint, giftName, giftInfo = "";

    private GestureFrameLayout gestureLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_gift);
        // toolbar and toolbarTitle are not declared in this class, so they are fields inherited
        // from BaseActivity.
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        // The built-in title is blanked; the visible screen title is set on toolbarTitle below.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.title_send_gift));
        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.setActivity(this);
        nameInput = (EditText) findViewById(R.id.edit_input_name_send_gift);
        phoneInput = (EditText) findViewById(R.id.edit_input_phone_send_gift);
        addressInput = (EditText) findViewById(R.id.edit_input_address_send_gift);
        confirmButton = (ImageView) findViewById(R.id.confirm_send_gift);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameInput.getText().toString().trim();
                String phone = phoneInput.getText().toString().trim();
                String address = addressInput.getText().toString().trim();
                // A field holding only spaces trims to "" and fails this check, so the click does
                // nothing and shows no message.
                if (!"".equals(name) && !"".equals(phone) && !"".equals(address)) {
                    showConfirmDialog();
                }
            }
        });
        // The listeners above only run after onCreate returns, so the dialog and request always
        // see the values read here.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            giftId = extras.getString("gift_id");
            goldPoint = extras.getString("gold_point");
            silverPoint = extras.getString("silver_point");
            giftName = extras.getString("gift_name");
            giftInfo = extras.getString("info");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to REQUEST_CODE_FINISH_PREVIOUS closes this screen; any other
        // result leaves the form open.
        if (requestCode == AppPrefs.REQUEST_CODE_FINISH_PREVIOUS && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    // Request body as text without the access token, for logging.
    private static String withoutToken(JSONObject json) {
        try {
            // Copying through a toString round trip means removing the token leaves the real
            // request body untouched; if parsing fails the log gets an empty string.
            JSONObject copy = new JSONObject(json.toString());
            copy.remove("user_access_token");
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private void submitGift() {
        final AsyncHttpClient client = new AsyncHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("user_access_token", AppPrefs.getToken(SendGiftActivity.this));
            json.put("gift_id", giftId);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", nameInput.getText().toString().trim());
            jsonObject.put("tel", phoneInput.getText().toString().trim());
            jsonObject.put("address", addressInput.getText().toString().trim());
            // ship_info is sent as a JSON string nested inside the body, not as an object, e.g.
            // "ship_info":"{\"name\":\"...\",\"tel\":\"...\",\"address\":\"...\"}".
            json.put("ship_info", jsonObject.toString());
        } catch (JSONException e) {
            // A JSONException here is only printed; the request is still sent with whatever fields
            // were put before the failure.
            e.printStackTrace();
        }
        AppUtils.logError(TAG, "json=" + withoutToken(json));
        final StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        final LoadingDialog loadingDialog = new LoadingDialog(SendGiftActivity.this);
        // Each of the four response handlers below dismisses this loading dialog.
        loadingDialog.show("");
        client.post(SendGiftActivity.this, AppPrefs.giftPlayUrl, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONArray response) {
                AppUtils.logError(TAG, "timeline=" + response.toString());
                loadingDialog.dismiss("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());
                loadingDialog.dismiss("");
                try {
                    // A reply with status false only dismisses the loading dialog, with no message
                    // to the user; a missing key throws and is only printed.
                    if (response.getBoolean("status")) {
                        // These calls discard their values but still throw if a key is missing, so
                        // a reply lacking id, type, info or icon_url skips navigation entirely.
                        response.getString("id");
                        String name = response.getString("name");
                        response.getString("type");
                        response.getString("info");
                        response.getString("icon_url");
                        String content_url = response.getString("content_url");
                        String message = response.getString("message");
                        JSONArray serial_alias = response.getJSONArray("serial_alias");
                        JSONArray serial = response.getJSONArray("serial");
                        // Both JSON arrays are copied element by element into String arrays so
                        // they can travel as intent extras; an empty JSON array gives a
                        // zero-length array.
                        String[] arrSerialAlias = new String[serial_alias.length()];
                        for (int i = 0; i < serial_alias.length(); i++) {
                            arrSerialAlias[i] = serial_alias.getString(i);
                        }
                        String[] arrSerial = new String[serial.length()];
                        for (int i = 0; i < serial.length(); i++) {
                            arrSerial[i] = serial.getString(i);
                        }
                        Intent intent = new Intent();
                        intent.putExtra("name", name);
                        intent.putExtra("gold_point", goldPoint);
                        intent.putExtra("silver_point", silverPoint);
                        intent.putExtra("content_url", content_url);
                        intent.putExtra("arrSerialAlias", arrSerialAlias);
                        intent.putExtra("arrSerial", arrSerial);
                        intent.putExtra("message", message);
                        intent.putExtra("info", giftInfo);
                        // Recipient fields are read again from the inputs at reply time rather
                        // than taken from the body that was sent.
                        intent.putExtra("receive", nameInput.getText().toString().trim());
                        intent.putExtra("phone", phoneInput.getText().toString().trim());
                        intent.putExtra("address", addressInput.getText().toString().trim());
                        intent.setClass(SendGiftActivity.this, SendGiftChangedActivity.class);
                        startActivityForResult(intent, AppPrefs.REQUEST_CODE_FINISH_PREVIOUS);
                        // RESULT_OK is set for this activity's own caller as soon as the gift
                        // succeeds, whatever the next screen later returns.
                        setResult(Activity.RESULT_OK, new Intent());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONArray errorResponse) {
                AppUtils.logError(TAG, "errorResponse2=" + errorResponse.toString());
                loadingDialog.dismiss("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // String concatenation prints a null body as "null" here without throwing.
                AppUtils.logError(TAG, "errorResponse=" + errorResponse);
                try {
                    // A dialog appears only when the error body reports status false; other error
                    // bodies, or none, only log.
                    if (errorResponse != null && !errorResponse.getBoolean("status")) {
                        String message = errorResponse.getString("message");
                        showMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Dismissal comes after the message dialog is shown, and also runs after a
                // JSONException.
                loadingDialog.dismiss("");
            }

        });
    }

    private void showConfirmDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SendGiftActivity.this);
        // The summary is HTML rendered by Html.fromHtml, with labels in one font colour and point
        // amounts in another; for example, with goldPoint "100" the second coloured segment reads
        // "100" followed by the confirm2_brand_name text.
        String content = "<br>" + "<font color=#cc0029>" + getResources().getString(R.string.confirm1_brand_name)
                + "</font> " + "<font color=#ffcc00>" + goldPoint + getResources().getString(R.string.confirm2_brand_name) + "</font>" +
                "\u0020" + "<font color=#cc0029>" + getResources().getString(R.string.confirm3_brand_name) + "</font>" + "\u0020" +
                "<font color=#ffcc00>" + silverPoint + getResources().getString(R.string.confirm2_brand_name) + "</font>" +
                "\u0020" + "<font color=#cc0029>" + getResources().getString(R.string.confirm4_brand_name) +
                getResources().getString(R.string.confirm5_brand_name) + giftName + "</font>" + "</font> " +
                "<font color=#cc0029>" + getResources().getString(R.string.confirm_text_send_gift) + "<br>" +
                "<br>" + getResources().getString(R.string.name_send_gift) + nameInput.getText().toString().trim() + "<br>" +
                getResources().getString(R.string.phone_send_gift) + phoneInput.getText().toString().trim() + "<br>" +
                getResources().getString(R.string.address_send_gift) + addressInput.getText().toString().trim();
        builder.setTitle(getResources().getString(R.string.confirm_change_send_gift));
        builder.setMessage(Html.fromHtml(content));
        // Because the dialog is not cancelable, it closes only through OK or Cancel; Cancel's
        // empty handler just lets it dismiss.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // submitGift reads the inputs again, so the request carries whatever the fields
                // hold when OK is pressed.
                submitGift();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    private void showMessage(final String message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SendGiftActivity.this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a server message equal to this fixed text makes OK open
                // PersonalInformationActivity; any other message just closes the dialog.
                if (message.equals("\u7d81\u5b9a\u624b\u6a5f\u5f8c\u624d\u80fd\u514c\u63db\u79ae\u7269")) {
                    Intent intent = new Intent(SendGiftActivity.this, PersonalInformationActivity.class);
                    SendGiftActivity.this.startActivity(intent);
                }
            }
        });
        builder.create().show();
    }

}
