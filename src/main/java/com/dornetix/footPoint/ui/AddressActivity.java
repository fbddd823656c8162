/*
 * Lists the user's saved addresses in a RecyclerView and reloads them from the server each time
 * the screen resumes. loadAddresses posts a JSON body holding the access token to
 * AppPrefs.userGetAddressUrl with the loopj async client, shows a LoadingDialog, and dismisses it
 * in each of the four response handlers. A JSON-object reply with a true "status" and a non-empty
 * "addresses" array becomes AddressItem rows appended to the shared addresses list. A new
 * AddressAdapter is then set on the list.
 */
package com.dornetix.footPoint.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.AddressAdapter;
import com.dornetix.footPoint.ui.widget.AddressItem;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends BaseActivity {
    private static final String tag = AddressActivity.class.getSimpleName();
    private GestureFrameLayout gestureLayout;
    private RecyclerView addressList;
    private AddressAdapter adapter;
    /**
     * Created once in onCreate and appended to on every successful load; each adapter is built
     * over this same list.
     */
    private List<AddressItem> addresses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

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
        toolbarTitle.setText(getResources().getString(R.string.personal_manager_address));

        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.attachActivity(this);
        addressList = (RecyclerView) findViewById(R.id.rv_address_list_list);
        addresses = new ArrayList<>();
        // setHasFixedSize(true) tells the RecyclerView that adapter changes will not change its
        // own size, so it can skip remeasuring itself.
        addressList.setHasFixedSize(true);
        addressList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // adapter stays null until the first load that finds addresses; onResume runs after
        // onCreate as well as on each return, so loading here also covers the first display.
        if (adapter != null) {
            adapter.clearItems();
        }

        loadAddresses();
    }

    private void loadAddresses() {

        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
        JSONObject json = new JSONObject();

        try {

            json.put("user_access_token", AppPrefs.getToken(this));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON text is sent as a UTF-8 body tagged application/json, the same content type
        // passed again to post.
        StringEntity entity = new StringEntity(json.toString(), "UTF-8");

        entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
        final LoadingDialog dialog = new LoadingDialog(this);
        // The dialog is shown before the request, and every success and failure handler dismisses
        // it, so it closes whichever way the reply comes back.
        dialog.show("");

        client.post(AddressActivity.this, AppPrefs.userGetAddressUrl, entity,
                "application/json", new JsonHttpResponseHandler() {

                    // The loopj handler calls this overload when the body parses as a JSON object,
                    // and calls the JSONArray overload below when it parses as an array.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {

                        AppUtils.logError(tag, "response=" + response.toString());
                        dialog.dismiss("");

                        try {

                            // getBoolean accepts a JSON boolean or the strings "true" and "false";
                            // a missing key or any other value throws and skips the rest of the
                            // parse.
                            boolean status = response.getBoolean("status");

                            if (status) {

                                JSONArray arrary = response
                                        .getJSONArray("addresses");

                                // With status false or an empty array, no adapter is set, so the
                                // list keeps whatever adapter it had from an earlier load.
                                if (arrary.length() > 0) {

                                    List<AddressItem> items = new ArrayList<>();

                                    for (int i = 0; i < arrary.length(); i++) {

                                        // Every field is read with getString, so a missing key
                                        // throws JSONException, ends the loop and skips
                                        // setAdapter; items already added stay in addresses.
                                        String addressId = arrary
                                                .getJSONObject(i)
                                                .getString("id");
                                        String isDefault = arrary
                                                .getJSONObject(i).getString(
                                                        "isPrimary");
                                        String addressee = arrary
                                                .getJSONObject(i)
                                                .getString("name");
                                        String address = arrary
                                                .getJSONObject(i).getString(
                                                        "address");
                                        String phone = arrary.getJSONObject(i)
                                                .getString("cellphone");
                                        
                                        // the item's flag is the inverse of "isPrimary"
                                        boolean notPrimary = true;
																				
                                        // Example: an "isPrimary" of "1" gives notPrimary false,
                                        // while "0" or any other string gives true.
                                        if ("1".equals(isDefault)) {
                                        	notPrimary = false;
										}else {
											notPrimary = true;
										}
										
										
                                        // The third constructor argument is always an empty string
                                        // here.
                                        AddressItem item = new AddressItem(
                                                addressee, phone, "",
                                                address, notPrimary);
                                        addresses.add(item);
                                    }

                                    // A fresh adapter is built on each successful load instead of
                                    // notifying the old one.
                                    adapter = new AddressAdapter(AddressActivity.this,
                                            addresses);
                                    addressList.setAdapter(adapter);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONArray response) {

                        AppUtils.logError(tag, "timeline=" + response.toString());
                        dialog.dismiss("");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject content) {
                        // The failure handlers only log and close the dialog; nothing is shown to
                        // the user, and the list stays as it was.
                        AppUtils.logError(tag,
                                "onFailure=" + content.toString());
                        dialog.dismiss("");
                        try {

                            boolean status = content.getBoolean("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONArray errorResponse) {

                        AppUtils.logError(tag,
                                "onFailure Arrary=" + errorResponse.toString());
                        dialog.dismiss("");

                    }

                });
    }
}
