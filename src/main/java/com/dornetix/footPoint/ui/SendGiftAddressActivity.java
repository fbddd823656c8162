/*
 * Lets the user pick one of their saved shipping addresses and redeem a gift to it. onResume
 * fetches the address list into a list of maps, and showAddressList binds those maps to a
 * single-choice ListView and wires the confirm button. The button opens a confirmation dialog, and
 * its OK button posts the gift id and the chosen address. On success SendGiftChangedActivity
 * starts and RESULT_OK is set, while a server error message can lead to fetching user info and
 * opening PersonalInformationActivity under request code 999. Gift details arrive as intent extras
 * in onCreate and are read later by the dialog and the success handler; onActivityResult then
 * either refreshes stored user data or finishes this screen.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.AddressListAdapter;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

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
 * toolbar and toolbarTitle are assigned in onCreate without being declared here, so they are
 * fields inherited from BaseActivity.
 */
public class SendGiftAddressActivity extends BaseActivity {
    /**
     * Tag for the log calls in this class, except those in onActivityResult, which pass their own
     * fixed tag.
     */
    private final static String logTag = SendGiftAddressActivity.class.getSimpleName();

    /**
     * Same object as this; set in onCreate and handed to AddressListAdapter as its second
     * argument.
     */
    private Activity activity;
    private ScrollView scrollView;
    private ListView addressListView;
    /**
     * Its click listener is set only in showAddressList, so pressing it does nothing until at
     * least one address has loaded.
     */
    private Button confirmButton;

    /**
     * The default "1" survives only when the launching intent carries no extras; with extras it is
     * replaced by the "gift_id" value, and that value is sent as gift_id in submitGiftAddress.
     */
    private String giftId = "1";
    private String giftName;
    /**
     * Shown in the confirmation dialog next to the gold point value.
     */
    private String silverPoint;
    /**
     * Shown in the confirmation dialog and passed on as the "gold_point" extra to
     * SendGiftChangedActivity.
     */
    private String goldPoint;
    /**
     * Forwarded as the "info" extra on success; the success handler declares a local with the same
     * name, so it reaches this field through SendGiftAddressActivity.this.
     */
    private String giftInfo = "";

    private AddressListAdapter addressHelper;
    /**
     * Row that opens AddNewAddressActivity for adding another address.
     */
    private View addAddressView;

    private GestureFrameLayout gestureLayout;

    /**
     * Analytics tracker taken from the application; used once in onCreate to report the screen
     * view.
     */
    private Tracker tracker;


    /**
     * Sets up the views and listeners, reads the gift extras and reports the screen view.
     * Addresses are not loaded here but in onResume, which runs after onCreate and again each time
     * the activity comes back to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_gift_address);

        // Obtain the shared Tracker instance.
        BeaconApplication application = (BeaconApplication) getApplication();
        tracker = application.getTracker();

        activity = this;

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        // The navigation icon closes the screen without calling setResult.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.title_send_gift_address));

        // Set GestureFrameLayout action
        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        // The layout is given this activity through setActivity.
        gestureLayout.setActivity(this);

        scrollView = (ScrollView) findViewById(R.id.sv_send_gift_address);
        addressListView = (ListView) findViewById(R.id.lv_send_gift_address);

        addressHelper = new AddressListAdapter(this, activity);

        addAddressView = findViewById(R.id.rl_add_send_gift_address);

        addAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launched with the "sendgift" flag set to true; when the user returns, onResume
                // reloads the list, so a newly added address appears.
                Intent intent = new Intent(new Intent(SendGiftAddressActivity.this, AddNewAddressActivity.class));
                intent.putExtra("sendgift", true);
                SendGiftAddressActivity.this.startActivity(intent);
            }
        });

        confirmButton = (Button) findViewById(R.id.btnShow);

        Bundle extras = getIntent().getExtras();

        // Without extras, giftName, goldPoint and silverPoint stay null, and string concatenation
        // in showConfirmDialog then prints the text "null" for them.
        if (extras != null) {
            // Bundle.getString returns null for a missing key, so an intent that has extras but no
            // "gift_id" replaces the default "1" with null.
            giftId = extras.getString("gift_id");
            goldPoint = extras.getString("gold_point");
            silverPoint = extras.getString("silver_point");
            giftName = extras.getString("gift_name");
            giftInfo = extras.getString("info");
        }
        // Report the screen view to analytics
        tracker.setScreenName("Gift-Order");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reloading on every resume keeps the list current after a return from AddNewAddressActivity
     * or any other screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadAddresses();
    }

    /**
     * Posts {"user_access_token": token} as JSON to userGetAddressUrl. When the status is true and
     * the addresses array is non-empty, the parsed rows go to showAddressList. A false status, an
     * empty array or a parse error leaves the list and the confirm button as they were.
     */
    private void loadAddresses() {
        AsyncHttpClient httpClient = new AsyncHttpClient();

        JSONObject json = new JSONObject();
        try {
            json.put("user_access_token", AppPrefs.getToken(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stays null if building the entity throws, in which case the request is posted without a
        // body.
        StringEntity entity = null;

        try {
            entity = new StringEntity(json.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The dialog is captured by the handler below, so each callback can close the same
        // instance.
        final LoadingDialog dialog = new LoadingDialog(this);
        // The loading dialog is dismissed in each of the five callbacks below.
        dialog.showLoading("");

        // The post runs asynchronously; the response handler is created on the main thread and
        // delivers its callbacks there, so they can touch views and dialogs directly.
        httpClient.post(
                SendGiftAddressActivity.this,
                AppPrefs.userGetAddressUrl,
                entity,
                "application/json",
                new JsonHttpResponseHandler() {

                    // Called when the response body parses as a JSON object.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                        AppUtils.logError(logTag, "response=" + response.toString());

                        dialog.dismissLoading("");

                        try {
                            // org.json getBoolean accepts a JSON boolean or the strings
                            // "true"/"false"; a missing key throws and is only logged.
                            Boolean status = response.getBoolean("status");

                            if (status) {
                                // get address
                                ArrayList<HashMap<String, Object>> addresses = new ArrayList<HashMap<String, Object>>();
                                // Every element must carry id, isPrimary, name, address and
                                // cellphone. One missing key throws JSONException for the whole
                                // loop, so none of the rows are shown.
                                JSONArray arrData = response.getJSONArray("addresses");

                                if (arrData.length() > 0) {
                                    for (int i = 0; i < arrData.length(); i++) {
                                        String id = arrData.getJSONObject(i).getString("id");
                                        String isPrimary = arrData.getJSONObject(i).getString("isPrimary");
                                        String name = arrData.getJSONObject(i).getString("name");
                                        String address = arrData.getJSONObject(i).getString("address");
                                        String phone = arrData.getJSONObject(i).getString("cellphone");
                                        // Each row becomes a map keyed id, name, address and
                                        // phone; cellphone is stored under "phone" to match the
                                        // adapter's from-keys, and "checked" is added later by
                                        // showAddressList.
                                        HashMap<String, Object> map = new HashMap<>();
                                        map.put("id", id);
                                        map.put("name", name);
                                        map.put("address", address);
                                        map.put("phone", phone);
                                        addresses.add(map);
                                    }

                                    // Called only for a non-empty list, which showAddressList
                                    // relies on when it preselects index 0.
                                    showAddressList(addresses);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Called when the body is a JSON array rather than an object; it is only
                    // logged and the list stays as it was.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONArray timeline) {
                        AppUtils.logError(logTag, "timeline=" + timeline.toString());
                        dialog.dismissLoading("");
                    }


                    // Called for an HTTP error or failure whose body parsed as a JSON object;
                    // error can be null when there was no body, hence the check before reading it.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject error) {
                        AppUtils.logError(logTag, "onFailure=" + error);
                        dialog.dismissLoading("");
                        try {
                            if (error != null) {
                                error.getBoolean("status");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Called for a failure whose body is a JSON array; the dialog is closed and
                    // the body is logged.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray errorResponse) {
                        AppUtils.logError(logTag, "onFailure Arrary=" + errorResponse.toString());
                        dialog.dismissLoading("");
                    }

                    // A body that is not JSON, such as an HTML error page.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                        AppUtils.logError(logTag, "onFailure String=" + responseString);
                        dialog.dismissLoading("");
                    }


                }

        );

    }

    /**
     * Keeps the selection in each map's "checked" entry rather than in the ListView's own checked
     * state, rebinding the radio buttons from those values. Each call replaces the adapter and
     * both listeners, so repeated loads from onResume do not stack listeners. At the end the list
     * is resized to its full content height, so the rows scroll with the surrounding ScrollView.
     * The list must be non-empty.
     */
    private void showAddressList(final ArrayList<HashMap<String, Object>> addresses) {

        addressListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // The "checked" key is bound to the RadioButton; SimpleAdapter applies a Boolean value to
        // a Checkable view by setting its checked state, so each radio mirrors its map.
        SimpleAdapter adapter = new SimpleAdapter(this, addresses, R.layout.item_send_gift_address,
                new String[]{"name", "address", "phone", "checked"},
                new int[]{R.id.tv_name_item_dialog_manager_address, R.id.tv_address_item_dialog_manager_address,
                        R.id.tv_phone_item_dialog_manager_address, R.id.rb_Choice});

        final SimpleAdapter adapter2 = adapter;

        // Makes every bound view visible and returns false, so SimpleAdapter's default binding
        // still runs afterwards.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                view.setVisibility(View.VISIBLE);

                return false;
            }
        });

        // Preselects the first address. For example, with three rows the maps read checked = true,
        // absent, absent until the first click.
        addresses.get(0).put("checked", true);

        addressListView.setAdapter(adapter);

        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                // The radio in the clicked row shows whether that row is already the selected one.
                RadioButton radioButton = (RadioButton) itemClicked.findViewById(R.id.rb_Choice);

                // Only action when radio button changing status
                if (!radioButton.isChecked()) {
                    // Clears every row and then sets the clicked one, so exactly one map holds
                    // true. Clicking row 2 of 3 leaves false, true, false, and
                    // notifyDataSetChanged rebinds the radios from those values. Clicking the row
                    // that is already selected does nothing.
                    for (HashMap<String, Object> address : addresses) {
                        address.put("checked", false);
                    }
                    addresses.get(position).put("checked", true);
                    adapter2.notifyDataSetChanged();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String name = "";
                String address = "";
                String phone = "";

                // Takes the first map whose "checked" is true; rows that were never touched have
                // no key, and the null check skips them before the cast.
                for (int i = 0; i < addresses.size(); i++) {
                    HashMap<String, Object> map = addresses.get(i);
                    if (map.get("checked") != null) {
                        Boolean check = (Boolean) map.get("checked");

                        if (check) {
                            name = (String) map.get("name");
                            address = (String) map.get("address");
                            phone = (String) map.get("phone");
                            break;
                        }
                    }
                }

                // Values come from JSON getString and are never null, so only empty strings fail
                // here. If no row is checked, all three stay "" and the fixed toast text is shown
                // instead of the dialog.
                if (!"".equals(name) && !"".equals(phone) && !"".equals(address)) {
                    showConfirmDialog(name, phone, address);
                } else {
                    Toast.makeText(SendGiftAddressActivity.this, "請確定您的名字、電話號碼與地址皆妥善填寫", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Lets the ScrollView content keep its natural height instead of being stretched to fill
        // the viewport.
        scrollView.setFillViewport(false);

        // Must follow setAdapter, because the helper reads the adapter from the list and returns
        // early without one.
        setListViewHeightToContent(addressListView);
    }

    /**
     * Posts the token, gift id and shipping details as JSON to giftPlayUrl. On a true status it
     * starts SendGiftChangedActivity under REQUEST_CODE_FINISH_PREVIOUS and sets RESULT_OK for
     * whichever screen started this one. A false status returned as an HTTP failure with a JSON
     * body is shown to the user through showMessageDialog.
     */
    private void submitGiftAddress(final String name, final String phone, final String address) {
        AsyncHttpClient httpClient = new AsyncHttpClient();

        JSONObject json = new JSONObject();
        try {
            json.put("user_access_token", AppPrefs.getToken(this));
            json.put("gift_id", giftId);
            JSONObject shipInfo = new JSONObject();
            shipInfo.put("name", name);
            shipInfo.put("tel", phone);
            shipInfo.put("address", address);
            // ship_info is sent as a string that holds JSON, not as a nested object, e.g.
            // "ship_info":"{\"name\":\"...\",\"tel\":\"...\",\"address\":\"...\"}".
            json.put("ship_info", shipInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Encodes the body as UTF-8 so non-ASCII names and addresses pass through. This
        // constructor declares no checked exception, so unlike loadAddresses it needs no try
        // block.
        StringEntity entity = new StringEntity(json.toString(), "UTF-8");

        entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.showLoading("");

        httpClient.post(
                SendGiftAddressActivity.this,
                AppPrefs.giftPlayUrl,
                entity,
                "application/json",
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                        AppUtils.logError(logTag, "response=" + response.toString());

                        dialog.dismissLoading("");

                        try {
                            // Every key read below must be present; any missing key throws
                            // JSONException, which skips the navigation and the setResult call,
                            // leaving the user on this screen.
                            Boolean status = response.getBoolean("status");

                            if (status) {
                                String id = response.getString("id");
                                String giftName = response.getString("name");
                                String giftType = response.getString("type");
                                String giftInfo = response.getString("info");
                                String icon_url = response.getString("icon_url");
                                String contentUrl = response.getString("content_url");
                                String message = response.getString("message");
                                JSONArray arrSerialAlias = response.getJSONArray("serial_alias");
                                JSONArray arrSerial = response.getJSONArray("serial");
                                // The JSON arrays are copied into String[] because an Intent extra
                                // carries a plain string array.
                                String[] aliasArray = new String[arrSerialAlias.length()];
                                for (int i = 0; i < arrSerialAlias.length(); i++) {
                                    aliasArray[i] = arrSerialAlias.getString(i);
                                }

                                String[] arrSerials = new String[arrSerial.length()];
                                for (int i = 0; i < arrSerial.length(); i++) {
                                    arrSerials[i] = arrSerial.getString(i);
                                }

                                Intent intent = new Intent();
                                intent.putExtra("name", giftName);
                                intent.putExtra("gold_point", goldPoint);
                                intent.putExtra("content_url", contentUrl);
                                intent.putExtra("arrSerialAlias", aliasArray);
                                intent.putExtra("arrSerial", arrSerials);
                                intent.putExtra("message", message);
                                // Uses the field read from the launching extras, not the "info"
                                // local parsed from this response.
                                intent.putExtra("info", SendGiftAddressActivity.this.giftInfo);
                                // The chosen shipping details are passed on under the keys
                                // receive, phone and address.
                                intent.putExtra("receive", name);
                                intent.putExtra("phone", phone);
                                intent.putExtra("address", address);

                                intent.setClass(SendGiftAddressActivity.this, SendGiftChangedActivity.class);
                                // When the next screen returns RESULT_OK under this request code,
                                // onActivityResult finishes this activity as well.
                                startActivityForResult(intent, AppPrefs.REQUEST_CODE_FINISH_PREVIOUS);

                                // send result to previous activity
                                setResult(Activity.RESULT_OK, new Intent());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A JSON array body on success is only logged; nothing moves forward.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONArray timeline) {
                        AppUtils.logError(logTag, "timeline=" + timeline.toString());
                        dialog.dismissLoading("");
                    }


                    // Called for an HTTP error whose body parsed as a JSON object. When that body
                    // has a false status, its message is shown, and showMessageDialog may go on to
                    // openPersonalInfo. A null body or a missing key just closes the loading
                    // dialog.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                        AppUtils.logError(logTag, "errorResponse=" + errorResponse);
                        try {
                            if (errorResponse != null) {
                                Boolean status = errorResponse.getBoolean("status");
                                if (!status) {
                                    String message = errorResponse.getString("message");
                                    showMessageDialog(message);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dialog.dismissLoading("");
                    }

                    // A JSON array error body is logged and the loading dialog closed.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray errorResponse) {
                        AppUtils.logError(logTag, "errorResponse2=" + errorResponse.toString());
                        dialog.dismissLoading("");
                    }


                }

        );

    }

    /**
     * Builds an HTML message from the gold and silver point values, the gift name and the chosen
     * name, phone and address; Html.fromHtml renders its br and font tags. OK calls
     * submitGiftAddress with the same three values, and Cancel only closes the dialog.
     * setCancelable(false) means the back key or an outside tap cannot dismiss it, so one of the
     * two buttons must be pressed.
     */
    private void showConfirmDialog(final String name, final String phone, final String address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String styleText = "";
        // Fixed wording is set in one font color and the point values in a second color;
        // confirm2_brand_name is appended after both the gold and the silver value.
        styleText += "<br><font color=#000000>" + getResources().getString(R.string.confirm1_brand_name) + "</font>";
        styleText += " <font color=#cc0029>" + goldPoint + getResources().getString(R.string.confirm2_brand_name) +
                "</font>";
        styleText += " <font color=#000000>" + getResources().getString(R.string.confirm3_brand_name) + "</font>";
        styleText += " <font color=#cc0029>" + silverPoint + getResources().getString(R.string.confirm2_brand_name) +
                "</font>";
        styleText += " <font color=#000000>" + getResources().getString(R.string.confirm4_brand_name) +
                getResources().getString(R.string.confirm5_brand_name) + giftName + "</font></font>";
        styleText += " <font color=#000000>" + getResources().getString(R.string.confirm_text_send_gift) + "<br><br>";
        // The shipping details follow on separate lines, each after its own label string.
        styleText += getResources().getString(R.string.name_send_gift) + name + "<br>";
        styleText += getResources().getString(R.string.phone_send_gift) + phone + "<br>";
        styleText += getResources().getString(R.string.address_send_gift) + address;

        builder.setTitle(getResources().getString(R.string.confirm_change_send_gift));
        builder.setMessage(Html.fromHtml(styleText));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitGiftAddress(name, phone, address);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Show Dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a server message with a single OK button and cannot be dismissed any other way.
     */
    private void showMessageDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setNegativeButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only an exact match with this fixed text leads to openPersonalInfo; any other
                // message just closes the dialog.
                if (message.equals("綁定手機後才能兌換禮物")) {
                    openPersonalInfo();
                }
            }
        });

        // Show Dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fetches the user's profile with an OkHttp form post and opens PersonalInformationActivity
     * under request code 999, with profile fields as extras. OkHttp runs onResponse on a worker
     * thread, not the main thread; the callback only starts an activity and touches no views.
     */
    private void openPersonalInfo() {
        String serverUrl = AppPrefs.userInfoUrl;

        OkHttpClient client = new OkHttpClient();

        FormBody body = new FormBody.Builder()
                .add("user_access_token", AppPrefs.getToken(this))
                .build();
        Request request = new Request.Builder().addHeader("Content-Type", "text/json; Charset=UTF-8")
                .post(body).url(serverUrl).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                AppUtils.logDebug(logTag, "response.body" + responseString);
                try {
                    JSONObject json = new JSONObject(responseString);
                    // status is read as text and converted: Boolean.valueOf gives true only for
                    // "true" in any case, so "1" or "yes" counts as false. A JSON boolean true
                    // reads back as "true".
                    Boolean blnStatus = Boolean.valueOf(json.getString("status"));

                    AppUtils.logError(logTag, "status=" + blnStatus);
                    if (blnStatus) {
                        String info = json.getString("info");
                        AppUtils.logError(logTag, "user info" + info);

                        // The info text must itself parse as a JSON object; otherwise
                        // JSONException reaches the outer catch and no screen opens.
                        info = new JSONObject(json.getString("info")).toString();

                        Intent intent = new Intent(SendGiftAddressActivity.this, PersonalInformationActivity.class);

                        if (info != null && !info.equals("")) {
                            // All fields are read before any putExtra, so one missing field leaves
                            // the intent with no profile extras at all, yet the screen still
                            // opens.
                            try {
                                JSONObject userInfo = new JSONObject(info);
                                String nickName = userInfo.getString("nick_name");
                                String cellphone = userInfo.getString("cellphone");
                                // birthday is read as an int and passed to AppUtils.formatDate as
                                // a long.
                                Integer intBirthDay = new Integer(userInfo.getInt("birthday"));
                                String gender = userInfo.getString("gender");
                                String email = userInfo.getString("email");

                                intent.putExtra("nick_name", nickName);
                                intent.putExtra("birthday", AppUtils.formatDate((long) intBirthDay));
                                intent.putExtra("gender", gender);
                                intent.putExtra("email", email);
                                intent.putExtra("cellphone", cellphone);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Request code 999 is matched in onActivityResult, which refreshes stored
                        // user data when this screen returns RESULT_OK.
                        SendGiftAddressActivity.this.startActivityForResult(intent, 999);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged; the message dialog is already closed, and the
                // user sees nothing more.
                AppUtils.logError(logTag, "onFailure IOException=" + e);
            }
        });
    }


    /**
     * Gives a ListView an explicit height equal to all its rows plus the dividers between them, so
     * every row is laid out inside an enclosing ScrollView. Returns early with no adapter.
     * Example: three rows measured at 120 px with a 2 px divider give 360 + 2 * (3 - 1) = 364 px.
     */
    public static void setListViewHeightToContent(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // The list's current width with UNSPECIFIED mode, kept for the rows' layout params. Rows
        // are measured at exactly the width the list gives them, so long text wraps as shown, and
        // without a height limit.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        // One row view is passed back in as convertView on each pass, so only its measured height
        // is kept per row.
        for (int i = 0; i < listAdapter.getCount(); i++) {

            view = listAdapter.getView(i, view, listView);
            // SimpleAdapter reuses the view it is given, so the layout params set on the first row
            // stay on the rows measured after it.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.UNSPECIFIED);

            // Get view height
            totalHeight += view.getMeasuredHeight();
        }
        
        // Set ListView height
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count - 1 of them.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // Schedules a layout pass so the new height takes effect.
        listView.requestLayout();
    }

    /**
     * Refreshes user info and cellphone status when a started activity returns successfully,
     * or finishes this activity when asked to.
     *
     * @param requestCode request code by startActivityForResult(int)
     * @param resultCode result by setResult(int)
     * @param data intent with data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logError("onActivityResult", "onActivityResult");
        // Handle activities here which will be started for result from this activity
        if (requestCode == 999) {

            // Both refreshes are sent at once and do not depend on each other's results.
            if (resultCode == Activity.RESULT_OK) {
                // Activity reopened
                AppUtils.logError("onActivityResult", "SendGiftAddressActivity");
                // Refresh information
                refreshUserInfo();
                // Refresh cellphone authenticated status
                refreshCellphoneStatus();
            }
        } else if (requestCode == AppPrefs.REQUEST_CODE_FINISH_PREVIOUS) {
            // Matches the request made in submitGiftAddress; when SendGiftChangedActivity reports
            // RESULT_OK, this screen closes too, and the RESULT_OK set earlier reaches the screen
            // that started this one.
            if (resultCode == Activity.RESULT_OK) {
                AppUtils.logError("onActivityResult", "FINISH_PREVIOUS_ACTIVITY");
                this.finish();
            }
        }

    }

    /**
     * Fetches the user's profile with an OkHttp form post and, on a true status, stores many of
     * its fields in AppPrefs as strings. The callback runs on an OkHttp worker thread and touches
     * preferences only. Each key read below must be present; a missing key throws, skipping every
     * save that follows it.
     */
    private void refreshUserInfo() {
        String serverUrl = AppPrefs.userInfoUrl;

        OkHttpClient client = new OkHttpClient();

        FormBody body = new FormBody.Builder()
                .add("user_access_token", AppPrefs.getToken(this))
                .build();
        Request request = new Request.Builder().addHeader("Content-Type", "text/json; Charset=UTF-8")
                .post(body).url(serverUrl).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                AppUtils.logDebug(logTag, "response.body" + responseString);
                try {
                    JSONObject json = new JSONObject(responseString);
                    // Same text-to-Boolean rule as in openPersonalInfo: only "true", in any case,
                    // counts as success.
                    Boolean blnStatus = Boolean.valueOf(json.getString("status"));

                    AppUtils.logError(logTag, "status=" + blnStatus);
                    if (blnStatus) {
                        String info = json.getString("info");
                        AppUtils.logError(logTag, "user info" + info);

                        JSONObject userInfo = new JSONObject(json.getString("info"));

                        AppUtils.logError(logTag, "info=" + userInfo.toString());

                        // Written before any field is read, so it is stored even when a later key
                        // is missing and the other saves are skipped.
                        AppPrefs.setPermission(SendGiftAddressActivity.this, AppPrefs.oneValue);

                        String id = userInfo.getString("id");
                        String cellphone = userInfo.getString("cellphone");
                        Boolean cellphone_valided = userInfo.getBoolean("cellphone_valided");
                        String email = userInfo.getString("email");
                        Boolean email_valided = userInfo.getBoolean("email_valided");
                        Boolean hasSetPwd = userInfo.getBoolean("hasSetPwd");
                        String nick_name = userInfo.getString("nick_name");
                        String first_name = userInfo.getString("first_name");
                        String middle_name = userInfo.getString("middle_name");
                        String last_name = userInfo.getString("last_name");
                        Integer intBirthDay = new Integer(userInfo.getInt("birthday"));
                        String gender = userInfo.getString("gender");
                        String from_u_id = userInfo.getString("from_u_id");
                        Integer intReg_time = new Integer(userInfo.getInt("reg_time"));
                        Integer intLast_login = new Integer(userInfo.getInt("last_login"));
                        String last_ip = userInfo.getString("last_ip");
                        String affiliate_code = userInfo.getString("affiliate_code");
                        int regoldpoint = userInfo.getInt("goldpoint");
                        int regsilverpoint = userInfo.getInt("silverpoint");
                        int expireGoldpoint = userInfo.getInt("expire_goldpoint");
                        int expireSilverpoint = userInfo.getInt("expire_silverpoint");
                        int donateGoldpoint = userInfo.getInt("donated_goldpoint");
                        int donateSilverpoint = userInfo.getInt("donated_silverpoint");
                        String fb_id = userInfo.getString("fb_id");
                        int intMission_count = userInfo.getInt("mission_count");
                        int intMission_stars = userInfo.getInt("mission_stars");
                        int intGift_count = userInfo.getInt("gift_count");
                        int intGift_stars = userInfo.getInt("gift_stars");
                        int intInvited_count = userInfo.getInt("invited_count");
                        int intInvited_stars = userInfo.getInt("invited_stars");
                        Boolean isOur = userInfo.getBoolean("isour");

                        // reg_time is read as an int and formatted to the date text stored by
                        // setCreated.
                        String sRegTime = AppUtils.formatDate((long) intReg_time);

                        //Setting
                        AppPrefs.setUserId(SendGiftAddressActivity.this, id);
                        AppPrefs.setAffiliateCode(SendGiftAddressActivity.this, affiliate_code);
                        // Counts are stored as decimal strings, e.g. a goldpoint of 1500 becomes
                        // "1500".
                        AppPrefs.setGoldPoint(SendGiftAddressActivity.this,
                                String.format("%d", regoldpoint));
                        AppPrefs.setSilverPoint(SendGiftAddressActivity.this,
                                String.format("%d", regsilverpoint));
                        AppPrefs.setExpireGoldPoint(SendGiftAddressActivity.this,
                                String.format("%d", expireGoldpoint));
                        AppPrefs.setExpireSilverPoint(SendGiftAddressActivity.this,
                                String.format("%d", expireSilverpoint));
                        AppPrefs.setDonatedGoldPoint(SendGiftAddressActivity.this,
                                String.format("%d", donateGoldpoint));
                        AppPrefs.setDonatedSilverPoint(SendGiftAddressActivity.this,
                                String.format("%d", donateSilverpoint));
                        AppPrefs.setMissionCount(SendGiftAddressActivity.this,
                                String.format("%d", intMission_count));
                        AppPrefs.setMissionStar(SendGiftAddressActivity.this,
                                String.format("%d", intMission_stars));
                        AppPrefs.setGiftCount(SendGiftAddressActivity.this,
                                String.format("%d", intGift_count));
                        AppPrefs.setGiftStar(SendGiftAddressActivity.this,
                                String.format("%d", intGift_stars));
                        AppPrefs.setInvitedCount(SendGiftAddressActivity.this,
                                String.format("%d", intInvited_count));
                        AppPrefs.setInvitedStar(SendGiftAddressActivity.this,
                                String.format("%d", intInvited_stars));
                        AppPrefs.setCreated(SendGiftAddressActivity.this, sRegTime);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                AppUtils.logError(logTag, "onFailure IOException=" + e);
            }
        });

    }

    /**
     * Posts the token as JSON to userInfoUrl and, on a true status, copies info.cellphone_valided
     * into the static PersonalInformationActivity.cellphoneAuthenticated. No loading dialog is
     * shown, and failures are ignored.
     */
    private void refreshCellphoneStatus() {
        AsyncHttpClient httpClient = new AsyncHttpClient();

        JSONObject json = new JSONObject();
        try {
            json.put("user_access_token", AppPrefs.getToken(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stays null if building the entity throws, and the post then goes out without a body.
        StringEntity entity = null;

        try {
            entity = new StringEntity(json.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httpClient.post(
                SendGiftAddressActivity.this,
                AppPrefs.userInfoUrl,
                entity,
                "application/json",
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                        AppUtils.logError(logTag, "response=" + response.toString());

                        try {
                            Boolean status = response.getBoolean("status");
                            AppUtils.logError(logTag, "status=" + status);
                            if (status) {
                                // Here info must be a nested JSON object; if it is not,
                                // getJSONObject throws, and the flag keeps its previous value.
                                JSONObject info = response.getJSONObject("info");
                                Boolean cellphoneValided = info.getBoolean("cellphone_valided");
                                // A static field, so the value is shared with every
                                // PersonalInformationActivity instance; it is written on the main
                                // thread, where this handler delivers its callbacks.
                                PersonalInformationActivity.cellphoneAuthenticated = cellphoneValided;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONArray timeline) {
                        AppUtils.logError(logTag,"timeline=" + timeline.toString());
                    }


                    // Error bodies are ignored here, so the flag keeps whatever value it had
                    // before.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject error) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray errorResponse) {
                    }


                }

        );

    }

}
