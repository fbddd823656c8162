/*
 * Shows the user's redeemed gifts as a paged list and loads more pages from the server as the user
 * scrolls. onCreate sets up the toolbar, the header counters and the RecyclerView, and asks
 * loadGiftPage for the first page. It then attaches an empty adapter, which the response handler
 * later fills. Each loadGiftPage call raises pageCount, posts the access token and page number as
 * JSON, and on success turns each giftList entry into one of the adapter's row types, chosen by
 * the entry's numeric type. The scroll listener compares pageCount with the server-reported
 * pageTotal to decide whether another page remains, and giftCount adds up entries across pages for
 * the header.
 */
package com.dornetix.footPoint.ui;

import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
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
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.ui.widget.AchievementAdapter;
import com.dornetix.footPoint.ui.widget.GestureFrameLayout;
import com.dornetix.footPoint.ui.widget.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftAchievementActivity extends BaseActivity{
    private static final String TAG = GiftAchievementActivity.class.getSimpleName();

    // when set, a canned gift list replaces the server response
    private boolean mockMode;

    private GestureFrameLayout gestureLayout;
    private AchievementAdapter adapter;

    private TextView successGiftCountView;
    private TextView goldNumberView;
    private TextView silverNumberView;
    private TextView noGiftView;
    private RecyclerView recyclerView;

    /**
     * Number of pages requested so far. loadGiftPage raises it before building the request, so the
     * first request asks for page 1, and the value always names the page most recently requested.
     */
    private int pageCount = 0;
    /**
     * Starts at 1, so with pageCount at 1 after the first request no further page is requested
     * until a response replaces this with the server's total.
     */
    private int pageTotal = 1;
    /**
     * Running count of gift entries received over all pages, shown in the success count view. It
     * only ever grows while the activity lives.
     */
    int giftCount = 0;


    /**
     * Analytics tracker taken from the application object; it is used once, at the end of
     * onCreate, to send the screen view.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_achievement);

        // Replaces this thread's StrictMode policy with one that permits every operation, so disk
        // or network work on the main thread is neither flagged nor penalised.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        BeaconApplication application = (BeaconApplication) getApplication();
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
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.success_gift));

        successGiftCountView = (TextView)findViewById(R.id.tv_gift_success_gift_achievement);
        goldNumberView = (TextView)findViewById(R.id.tv_gold_number_gift_achievement);
        silverNumberView = (TextView)findViewById(R.id.tv_slivers_number_gift_achievement);
        noGiftView = (TextView)findViewById(R.id.tv_no_gift_achievement);


        gestureLayout = (GestureFrameLayout) findViewById(R.id.about_gesture_layout);
        gestureLayout.attachActivity(this);

        recyclerView = (RecyclerView) findViewById(R.id.rv_gift_achievement_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The response handler adds rows through adapter, which is assigned just below. This
        // relies on the asynchronous callback arriving after onCreate has finished.
        loadGiftPage();


        // createDataList returns an empty list, so the adapter starts with no rows and gains them
        // only through addItem calls in the response handler.
        adapter = new AchievementAdapter(this, createDataList());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {

                    case RecyclerView.SCROLL_STATE_IDLE: {
                        // scrolling has stopped: load the next page if there is one
                        AppUtils.logDebug(TAG,"pageCount" + pageCount + "   pageTotal" + pageTotal + "  "+ (pageTotal >= pageCount) );

                        // Example: the first response sets pageTotal to 3 while pageCount is 1, so
                        // each scroll that comes to rest loads the next page until pageCount
                        // reaches 3. pageCount rises as soon as a request starts, so an idle event
                        // during a pending request asks for the following page, not the same one
                        // again.
                        if(pageTotal > pageCount){
                            loadGiftPage();
                        }
                    }
                }
            }
        });



        // Send a screen view.
        tracker.setScreenName("Achievement-Gift");
        // Sent once per onCreate, so recreating the activity, for example on rotation, sends
        // another screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Requests the next page of gifts and appends its rows to the adapter. A loading dialog is
     * shown first, and each of the four response handlers dismisses it.
     */
    private void loadGiftPage(){
        final AsyncHttpClient myClient = new AsyncHttpClient();
        JSONObject json = new JSONObject();
        // Raised before the request is sent, so the body carries the new value. A page whose
        // request fails is not asked for again by the scroll listener, because pageCount has
        // already moved past it.
        pageCount++;
        try {
            json.put("user_access_token", AppPrefs.getToken(GiftAchievementActivity.this));
            json.put("page", pageCount);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stays null if the body cannot be encoded; the post below is made with it regardless.
        StringEntity entity = null;
        try {
            AppUtils.logError(TAG, "json=" + json.toString());
            entity = new StringEntity(json.toString());
            entity.setContentType(new BasicHeader(
                    "Content-Type", "application/json"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final LoadingDialog dialog = new LoadingDialog(GiftAchievementActivity.this);
        dialog.show("");

        // JsonHttpResponseHandler parses the body and calls the onSuccess or onFailure overload
        // that matches whether the JSON is an object or an array.
        myClient.post(GiftAchievementActivity.this, AppPrefs.userGiftListUrl, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // The canned page replaces the response object before any field is read, so
                // everything below treats it like server data. Its total of 1 sets pageTotal to 1,
                // so scrolling loads no further page.
                if (mockMode) {
                    String giftPage = "{\n" +
                            "\t\"total_goldpoint\": 3500,\n" +
                            "\t\"total_silverpoint\": 500,\n" +
                            "\t\"giftList\": [{\n" +
                            "\t\t\"id\": \"122\",\n" +
                            "\t\t\"name\": \"Line 點數 (60點)\",\n" +
                            "\t\t\"type\": \"1\",\n" +
                            "\t\t\"content_url\": \"https:\\/\\/api.example\\/upload\\/gift_620x650_039.png\",\n" +
                            "\t\t\"icon_url\": \"https:\\/\\/api.example\\/upload\\/gift_310x325_039.png\",\n" +
                            "\t\t\"state\": true,\n" +
                            "\t\t\"deleted\": \"0\",\n" +
                            "\t\t\"serial_alias\": [\"序號\", \"密碼\"],\n" +
                            "\t\t\"goldpoint\": 700,\n" +
                            "\t\t\"silverpoint\": 100,\n" +
                            "\t\t\"serial\": [\"SERIAL_PLACEHOLDER\", \"PASSWORD_PLACEHOLDER\"],\n" +
                            "\t\t\"create_time\": 1490253319,\n" +
                            "\t\t\"expire_time\": 1490972400,\n" +
                            "\t\t\"info\": \"https:\\/\\/api.example\\/attached_files\\/gift\\/html\\/info_122.html\"\n" +
                            "\t}, {\n" +
                            "\t\t\"id\": \"122\",\n" +
                            "\t\t\"name\": \"Line 點數 (60點)\",\n" +
                            "\t\t\"type\": \"1\",\n" +
                            "\t\t\"content_url\": \"https:\\/\\/api.example\\/upload\\/gift_620x650_039.png\",\n" +
                            "\t\t\"icon_url\": \"https:\\/\\/api.example\\/upload\\/gift_310x325_039.png\",\n" +
                            "\t\t\"state\": true,\n" +
                            "\t\t\"deleted\": \"0\",\n" +
                            "\t\t\"serial_alias\": [\"序號\", \"密碼\"],\n" +
                            "\t\t\"goldpoint\": 700,\n" +
                            "\t\t\"silverpoint\": 100,\n" +
                            "\t\t\"serial\": [\"SERIAL_PLACEHOLDER\", \"PASSWORD_PLACEHOLDER\"],\n" +
                            "\t\t\"create_time\": 1490252455,\n" +
                            "\t\t\"expire_time\": 1490972400,\n" +
                            "\t\t\"info\": \"https:\\/\\/api.example\\/attached_files\\/gift\\/html\\/info_122.html\"\n" +
                            "\t}, {\n" +
                            "\t\t\"id\": \"122\",\n" +
                            "\t\t\"name\": \"Line 點數 (60點)\",\n" +
                            "\t\t\"type\": \"1\",\n" +
                            "\t\t\"content_url\": \"https:\\/\\/api.example\\/upload\\/gift_620x650_039.png\",\n" +
                            "\t\t\"icon_url\": \"https:\\/\\/api.example\\/upload\\/gift_310x325_039.png\",\n" +
                            "\t\t\"state\": true,\n" +
                            "\t\t\"deleted\": \"0\",\n" +
                            "\t\t\"serial_alias\": [\"序號\", \"密碼\"],\n" +
                            "\t\t\"goldpoint\": 700,\n" +
                            "\t\t\"silverpoint\": 100,\n" +
                            "\t\t\"serial\": [\"SERIAL_PLACEHOLDER\", \"PASSWORD_PLACEHOLDER\"],\n" +
                            "\t\t\"create_time\": 1490252445,\n" +
                            "\t\t\"expire_time\": 1490972400,\n" +
                            "\t\t\"info\": \"https:\\/\\/api.example\\/attached_files\\/gift\\/html\\/info_122.html\"\n" +
                            "\t}, {\n" +
                            "\t\t\"id\": \"122\",\n" +
                            "\t\t\"name\": \"Line 點數 (60點)\",\n" +
                            "\t\t\"type\": \"1\",\n" +
                            "\t\t\"content_url\": \"https:\\/\\/api.example\\/upload\\/gift_620x650_039.png\",\n" +
                            "\t\t\"icon_url\": \"https:\\/\\/api.example\\/upload\\/gift_310x325_039.png\",\n" +
                            "\t\t\"state\": true,\n" +
                            "\t\t\"deleted\": \"0\",\n" +
                            "\t\t\"serial_alias\": [\"序號\", \"密碼\"],\n" +
                            "\t\t\"goldpoint\": 700,\n" +
                            "\t\t\"silverpoint\": 100,\n" +
                            "\t\t\"serial\": [\"SERIAL_PLACEHOLDER\", \"PASSWORD_PLACEHOLDER\"],\n" +
                            "\t\t\"create_time\": 1490251864,\n" +
                            "\t\t\"expire_time\": 1490972400,\n" +
                            "\t\t\"info\": \"https:\\/\\/api.example\\/attached_files\\/gift\\/html\\/info_122.html\"\n" +
                            "\t}, {\n" +
                            "\t\t\"id\": \"122\",\n" +
                            "\t\t\"name\": \"Line 點數 (60點)\",\n" +
                            "\t\t\"type\": \"1\",\n" +
                            "\t\t\"content_url\": \"https:\\/\\/api.example\\/upload\\/gift_620x650_039.png\",\n" +
                            "\t\t\"icon_url\": \"https:\\/\\/api.example\\/upload\\/gift_310x325_039.png\",\n" +
                            "\t\t\"state\": true,\n" +
                            "\t\t\"deleted\": \"0\",\n" +
                            "\t\t\"serial_alias\": [\"序號\", \"密碼\"],\n" +
                            "\t\t\"goldpoint\": 700,\n" +
                            "\t\t\"silverpoint\": 100,\n" +
                            "\t\t\"serial\": [\"SERIAL_PLACEHOLDER\", \"PASSWORD_PLACEHOLDER\"],\n" +
                            "\t\t\"create_time\": 1490251843,\n" +
                            "\t\t\"expire_time\": 1490972400,\n" +
                            "\t\t\"info\": \"https:\\/\\/api.example\\/attached_files\\/gift\\/html\\/info_122.html\"\n" +
                            "\t}],\n" +
                            "\t\"page\": 1,\n" +
                            "\t\"total\": 1,\n" +
                            "\t\"status\": true\n" +
                            "}";

                    try {
                        response = new JSONObject(giftPage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // The dialog is dismissed before parsing, so it closes even when parsing fails
                // below.
                AppUtils.logError(TAG, "response=" + response.toString());
                dialog.dismiss("");
                try {
                    // When status is false nothing more happens: no rows are added, the counters
                    // are unchanged and noGiftView keeps its current visibility.
                    if (response.getBoolean("status")) {
                        JSONArray giftList = response.getJSONArray("giftList");
                        // getString returns the text form of these numeric totals. They are the
                        // server's overall totals, shown as sent, not sums of this page's entries.
                        String totalGoldPoint = response.getString("total_goldpoint");
                        String totalSilverPoint = response.getString("total_silverpoint");
                        // Refreshed on every successful page, so the scroll check always uses the
                        // latest total reported by the server.
                        pageTotal = response.getInt("total");


                        // An empty list on any page, not just the first, makes noGiftView visible,
                        // while rows from earlier pages stay in the adapter.
                        if(giftList.length()>0) {

                            ArrayList<Object> dataList = new ArrayList<>();

                            // Example: two pages of 5 entries give a displayed count of 10.
                            giftCount += giftList.length();
                            successGiftCountView.setText(String.valueOf(giftCount));
                            int silverTotal = 0, goldTotal = 0;

                            // Every field is read with the strict getters, so a missing key or a
                            // wrong type throws JSONException and ends the whole page at that
                            // entry. Rows added before it stay in the adapter, but the gold,
                            // silver and noGiftView updates after the loop are skipped.
                            for(int i = 0; i < giftList.length(); i++) {
                                Object item;

                                String id = giftList.getJSONObject(i).getString("id");

                                String name = giftList.getJSONObject(i).getString("name");
                                // getInt also accepts a numeric string, as in the canned data,
                                // where type is sent as "1".
                                int type = giftList.getJSONObject(i).getInt("type");
                                String info = giftList.getJSONObject(i).getString("info");
                                String contenturl = giftList.getJSONObject(i).getString("content_url");
                                String iconUrl = giftList.getJSONObject(i).getString("icon_url");
                                boolean states = giftList.getJSONObject(i).getBoolean("state");

                                JSONArray serialAlias = giftList.getJSONObject(i).getJSONArray("serial_alias");
                                for (int k = 0; k < serialAlias.length(); k++)
                                {
                                    String alias = serialAlias.getString(k);
                                }
                                int goldpoint = giftList.getJSONObject(i).getInt("goldpoint");
                                AppUtils.logDebug(TAG, "GiftAchievementActivity gold:::" +goldpoint);
                                int silverpoint = giftList.getJSONObject(i).getInt("silverpoint");


                                JSONArray serialJson = giftList.getJSONObject(i).getJSONArray("serial");
                                // The array is sized by the response, with one empty serial when
                                // the response has none. For types 1 to 3, a length
                                // above 1 selects the two-serial row.
                                String serial [] = serialJson.length() > 0 ? new String[serialJson.length()] : new String[] {""};


                                for (int j = 0; j < serialJson.length(); j++)
                                {
                                    serial[j] = serialJson.getString(j);
                                }
                                // The seconds-or-milliseconds meaning is left to
                                // AppUtils.formatDate; here the int is only widened to long before
                                // the call.
                                String createTime = AppUtils.formatDate(new Integer(giftList.getJSONObject(i).getInt("create_time")).longValue());

                                // Types other than 1 to 6 create no row, but the entry has already
                                // been counted in giftCount.
                                if (type == 1 || type == 2 || type == 3)    // serials with expiration date
                                {
                                    String expiredate = AppUtils.formatDate(new Integer(giftList.getJSONObject(i).getInt("expire_time")).longValue());
                                    // Example: a serial array ["A","B"] gives length 2 and a
                                    // DualSerialItem. An empty array is padded to {""}, so length
                                    // 1 gives a SingleSerialItem with an empty serial.
                                    if (serial.length > 1) {
                                        // Points are shown as spent by prefixing a minus sign:
                                        // goldpoint 700 becomes "-700".
                                        item = new AchievementAdapter.DualSerialItem(name, serial[0], serial[1], expiredate, createTime, "-"+goldpoint, "-"+silverpoint, iconUrl);
                                        adapter.addItem((AchievementAdapter.DualSerialItem) item);
                                    } else {
                                        item = new AchievementAdapter.SingleSerialItem(name, serial[0], expiredate, createTime, "-"+goldpoint, "-"+silverpoint, iconUrl);
                                        adapter.addItem((AchievementAdapter.SingleSerialItem) item);
                                    }

                                } else if (type == 4) { //physical product shipping
                                    // Types 4 and 5 need a note object; if it or any of its read
                                    // fields is missing, the exception ends this page as described
                                    // above.
                                    JSONObject note = giftList.getJSONObject(i).getJSONObject("note");
                                    String recipientName = note.getString("name");
                                    String recipientTel = note.getString("tel");
                                    String recipientAddress = note.getString("address");
                                    int isShip = giftList.getJSONObject(i).getInt("isship");

                                    //no shipping serial number generated, still processing
                                    if (isShip == 0) {
                                        item = new AchievementAdapter.ShippingItem(name, recipientName, recipientTel, recipientAddress, getResources().getString(R.string.order_processing), createTime, "-"+goldpoint, "-"+silverpoint, iconUrl);
                                    } else {
                                        item = new AchievementAdapter.ShippingItem(name, recipientName, recipientTel, recipientAddress, serial[0], createTime, "-"+goldpoint, "-"+silverpoint, iconUrl);
                                    }

                                    adapter.addItem((AchievementAdapter.ShippingItem) item);
                                } else if (type == 5) { // named serial
                                    JSONObject note = giftList.getJSONObject(i).getJSONObject("note");
                                    String recipientName = note.getString("name");

                                    item = new AchievementAdapter.NamedGiftItem(name, recipientName, serial[0], createTime, "-"+goldpoint, "-"+silverpoint, iconUrl);
                                    adapter.addItem((AchievementAdapter.NamedGiftItem) item);
                                } else if (type == 6) { //single serial
                                    // Type 6 reuses the single-serial row with an empty expiry
                                    // date, because no expire_time is read for it.
                                    item = new AchievementAdapter.SingleSerialItem(name, serial[0], "", createTime, "-"+goldpoint, "-"+silverpoint, iconUrl);
                                    adapter.addItem((AchievementAdapter.SingleSerialItem) item);
                                }


                                silverTotal += silverpoint;
                                goldTotal += goldpoint;
                            }


                            // Set only when the page has entries, so an empty page leaves the
                            // previous totals on screen.
                            goldNumberView.setText(totalGoldPoint);
                            silverNumberView.setText(totalSilverPoint);

                            noGiftView.setVisibility(View.GONE);

                        }else{
                            //no data to load
                            noGiftView.setVisibility(View.VISIBLE);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

                // A top-level array body only logs and closes the dialog: it adds no rows and
                // leaves pageTotal unchanged.
                AppUtils.logError(TAG, "timeline=" + timeline.toString());
                dialog.dismiss("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // errorResponse is null when the failure body is not a JSON object, so both uses
                // are guarded.
                if (errorResponse != null) {
                    AppUtils.logError(TAG, "onFailure=" + errorResponse.toString());
                }
                dialog.dismiss("");

                if (errorResponse != null) {
                    try {
                        errorResponse.getBoolean("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Logs the array body and closes the dialog; nothing else changes, and the page
                // counter stays advanced.
                AppUtils.logError(TAG, "onFailure Arrary=" + errorResponse.toString());
                dialog.dismiss("");
            }
        });


    }

    /**
     * Returns a new empty list, used only as the adapter's initial data.
     */
    private ArrayList<Object> createDataList() {
        ArrayList<Object> items = new ArrayList<>();
        return items;
    }
}
