/*
 * Shows one mission's details and reports when it is completed. onCreate fills the views from the
 * launch extras, including a countdown to when the mission opens. loadMissionDetail then posts the
 * mission id to the info endpoint, refreshes the same views and stores the quiz flags, mission
 * type, beacon data and barcode that later steps read. When onActivityResult receives a scan whose
 * content equals the stored barcode, reportMissionScan posts a signed report, appends any rewards
 * to a mission log in preferences and opens StarActivity. The menu's action view marks unread news
 * and opens a popup built from that log, while the details button or an upward fling opens
 * CommonGiftInfoActivity with the stored info text.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.entity.StringEntity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.ui.widget.PopupListAdapter;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandNameOpenActivity extends BaseActivity {

    private static final String TAG = BrandNameOpenActivity.class.getSimpleName();

    // Private Instances Field
    private ImageView contentImage;
    private TextView distanceText;
    private ImageView moreDetailsButton;
    private TextView goldText;
    private TextView silverText;
    private TextView discoverText;
    private TextView gotoText;
    private TextView executeText;
    private TextView moreText;
    private TextView openDateText;
    private View moreLayout;
    private ListView popupListView;
    private GridView gridView = null;
    private MenuItem menuItem;
    private String pendingText = "";
    /**
     * Replaced in onCreate by the "mission_id" extra when extras exist. It is sent in both the
     * info request and the scan report, and passed on to StarActivity.
     */
    String missionId = "1";

    /**
     * Filled from the mission info response. Until that request succeeds it still holds its
     * initial value, so a details screen opened earlier receives that value.
     */
    private String info = "";

    ImageLoader imageLoader;

    /**
     * Set only for runnable missions of type "1": the whole beacon_message object as a JSON
     * string, with its major and minor parsed into beaconMajor and beaconMinor.
     */
    private String beaconMessage = "";
    /**
     * Set to 1 when the runnable mission carries a quiz, else 0. Together with qandaType it
     * decides whether reportMissionScan adds an answer field.
     */
    private int qandaFlag = 0;
    /**
     * The quiz type parsed from qanda.type, and 0 when the mission has no quiz.
     */
    private int qandaType = 0;
    /**
     * Set from the response only for runnable type "2" missions. onActivityResult reports the
     * mission only when the scanned content equals it.
     */
    String barcode = "";
    /**
     * Mirrors the type of the last runnable mission response.
     */
    String missionType = "1";

    // Tracker
    private Tracker tracker;

    private int beaconMajor = 0;
    private int beaconMinor = 0;

    View rootLayout;
    /**
     * Built in onCreate with FlingListener, and fed both from dispatchTouchEvent and from the root
     * layout's touch listener.
     */
    private GestureDetector gestureDetector = null;
    /**
     * Screen position of the menu's more button. It is recorded in onWindowFocusChanged and used
     * as the popup anchor in showMorePopup.
     */
    Point moreButtonLocation;

    Messenger messenger = null;

    /**
     * Wires the toolbar, image loader and views, shows the launch extras at once, then starts the
     * network refresh. The extras only give a first view; loadMissionDetail later overwrites the
     * name, goto text and points.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_name_open);

        // Obtain the shared Tracker instance.
        BeaconApplication application = (BeaconApplication) getApplication();
        tracker = application.getTracker();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");

        setupToolbar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        // Image Loader
        imageLoader = ImageLoader.getInstance();
        // Configures the shared ImageLoader singleton, naming disk cache files by a hash of the
        // image URL, before any image is requested through it below.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).diskCacheFileNameGenerator(
                new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator()).build();
        imageLoader.init(config);

        contentImage = (ImageView) findViewById(R.id.content_image_brand_name);
        distanceText = (TextView) findViewById(R.id.tv_distance_brand_name);
        moreDetailsButton = (ImageView) findViewById(R.id.moredetails_brand_name);
        // Opens the gift details with whatever info holds at tap time, so a tap before
        // loadMissionDetail succeeds passes the initial value.
        moreDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent();
                i.putExtra("info", info);
                i.setClass(BrandNameOpenActivity.this, CommonGiftInfoActivity.class);
                startActivity(i);
            }
        });

        goldText = (TextView) findViewById(R.id.tv_gold_brand_name);
        silverText = (TextView) findViewById(R.id.tv_silver_brand_name);
        discoverText = (TextView) findViewById(R.id.tv_discover_brand_name);
        gotoText = (TextView) findViewById(R.id.tv_goto_brand_name);
        executeText = (TextView) findViewById(R.id.tv_execute_brand_name);
        moreText = (TextView) findViewById(R.id.tv_more_brand_name);
        openDateText = (TextView) findViewById(R.id.tv_open_date_brand_name);

        moreLayout = findViewById(R.id.ll_more_brand_name);

        // Without extras the views keep their layout defaults, and the request below uses the
        // default missionId "1".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            missionId = extras.getString("mission_id");
            String icon_url = extras.getString("icon_url");
            String name = extras.getString("name");
            String gotoString = extras.getString("goto");
            int goldpoint = extras.getInt("goldpoint");
            int silverpoint = extras.getInt("silverpoint");
            int openDate = extras.getInt("opendate");
            int runnableDate = extras.getInt("runnabledate");

            long runnableTime = extras.getLong("runnable_time");
            long openTime = extras.getLong("open_time");
            // The hour and minute counts until open_time are the last fallback for the countdown
            // text. remainDay, a fractional day count until runnable_time, picks the short-range
            // branch below.
            long openHour = AppUtils.hoursFromNow(openTime);
            long openMin= AppUtils.minutesFromNowAtLeastOne(openTime);
            float remainDay = AppUtils.daysFromNowFloat(runnableTime);

            AppUtils.loadBackground(imageLoader, icon_url, contentImage);


            discoverText.setText(name);
            gotoText.setText(gotoString);
            goldText.setText("" + goldpoint);
            silverText.setText("" + silverpoint);

            // With less than a day left until a set runnable_time, the text shows hours, or
            // minutes when the hour count is 0.
            if (remainDay < 1 && runnableTime != 0) {
                if (AppUtils.hoursFromNow(runnableTime) != 0) {
                    openDateText.setText("還有 " + AppUtils.hoursFromNow(runnableTime) + " 小時開啟");
                } else {
                    openDateText.setText("還有 " + AppUtils.minutesFromNowAtLeastOne(runnableTime) + " 分鐘開啟");

                }
            } else {

                // Otherwise whole-day counts win in this order: runnabledate, then opendate, then
                // hours and minutes until open_time. For example, runnabledate 0 and opendate 3
                // give the three-day text. When every count is 0 the text stays as the layout set
                // it.
                if (runnableDate > 0) {
                    openDateText.setText("還有 " + runnableDate + " 天開啟");

                } else if (openDate > 0) {
                    openDateText.setText("還有 " + openDate + " 天開啟");
                } else {

                    if (openHour > 0) {
                        openDateText.setText("還有 " + openHour + " 小時開啟");
                    } else if (openMin > 0) {
                        openDateText.setText("還有 " + openMin + " 分鐘開啟");
                    }
                }
            }

            // The toolbar title repeats the goto text from the extras.
            toolbarTitle.setText(gotoString);

        }
        // Runs whether or not extras were present.
        loadMissionDetail();

        gestureDetector = new GestureDetector(this, new FlingListener());
        rootLayout = findViewById(R.id.relativeLayout_brand_name);
        // Returning true consumes every touch on the root layout after the detector has seen it.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });


        // Reports one Analytics screen view for each creation of this activity.
        tracker.setScreenName("Mission-Mission Detail");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the barcode scanner's result. parseActivityResult returns null for request codes
     * that are not the scanner's, so other results do nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppUtils.logError(TAG, "onActivityResult");

        com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String scanContent = scanResult.getContents();
            String scanFormat = scanResult.getFormatName();

            AppUtils.logError(TAG, "scanContent = " + scanContent);
            AppUtils.logError(TAG, "scanFormat = " + scanFormat);

            // Reports only when the scanned content equals the barcode stored by loadMissionDetail
            // for a runnable type "2" mission. Any other content is logged and ignored.
            if (barcode.equals(scanContent)) {
                reportMissionScan();
                AppUtils.logError(TAG, "scan mission success");
            }
        }
    }

    /**
     * Lets the views handle the event first, then feeds the same event to the fling detector. It
     * returns the detector's verdict instead of the views'.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);

        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * Captures the more button's on-screen position as the popup anchor. It reads menuItem's
     * action view, so it relies on onCreateOptionsMenu having stored menuItem and on
     * updateMoreMenuIcon having given it an action view.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        int[] location = new int[2];
        ImageButton imageButton = (ImageButton)menuItem.getActionView().findViewById(R.id.ib_menu_item_more);
        imageButton.getLocationOnScreen(location);
        moreButtonLocation = new Point();
        moreButtonLocation.x = location[0];
        moreButtonLocation.y = location[1];
    }

    /*
     * Inflate the news menu and show the more icon according to the notification read flag.
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news, menu);

        // Kept so that updateMoreMenuIcon and onWindowFocusChanged can swap and read its action
        // view later.
        menuItem = menu.findItem(R.id.action_news);

        // The flag is stored as a string. Any stored value other than "false", such as the "true"
        // written by reportMissionScan, shows the unread icon. A missing flag is initialised to
        // "false" and shows the plain icon.
        String notiRead = AppPrefs.getNotificationReadFlag(this);
        boolean isNewNotification = false;
        if (notiRead != null) {

            if (!notiRead.equals("false")) {

                isNewNotification = true;
            }
        } else {
            AppPrefs.setNotificationReadFlag(this, String.valueOf(false));
        }

        updateMoreMenuIcon(isNewNotification);

        return true;
    }

    /**
     * Opens the settings screen for the news action.
     *
     * @param item the selected menu item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        AppUtils.logError(TAG, "id=" + id);
        AppUtils.logError(TAG, "R.id.action_news=" + R.id.action_news);

        if (id == R.id.action_news) {
            AppUtils.logDebug(TAG, "action_news");
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the token and missionId as JSON to the mission info URL behind a loading dialog, then
     * copies the returned mission into the views and fields. The request is asynchronous, so
     * fields such as info and barcode keep their earlier values until onSuccess runs.
     */
    private void loadMissionDetail() {

        AsyncHttpClient client = new AsyncHttpClient();

        JSONObject json = new JSONObject();
        // A JSONException here is only printed; the request is still sent with whatever keys were
        // added.
        try {

            json.put("user_access_token", AppPrefs.getToken(this));
            json.put("mission_id", missionId);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        StringEntity entity = null;

        try {

            entity = new StringEntity(json.toString());
            entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Each of the four callbacks below hides this dialog, whether the reply succeeds or fails
        // and whichever JSON shape it has.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.showLoading("");

        client.post(this, AppPrefs.missionInfoUrl, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {

                AppUtils.logError(TAG, "response=" + response.toString());

                loadingDialog.hideLoading("");

                // A status of false leaves the screen as onCreate filled it.
                try {
                    boolean status = response.getBoolean("status");
                    if (status) {

                        JSONObject missionInfo = response.getJSONObject("mission_info");

                        AppUtils.logError(TAG, "missionInfo=" + missionInfo.toString());

                        // All of these reads happen before any view or field is touched. Each
                        // getString, getBoolean or getInt throws JSONException for a missing key,
                        // so one absent key skips the whole update and lands in the catch below.
                        String vendor_v_id = missionInfo.getString("vendor_v_id");

                        String parent_m_id = missionInfo.getString("parent_m_id");
                        String id =  missionInfo.getString("id");
                        String type =  missionInfo.getString("type");
                        boolean runnable = missionInfo.getBoolean("runnable");
                        int goldpoint = missionInfo.getInt("goldpoint");
                        int silverpoint = missionInfo.getInt("silverpoint");
                        String barcode =  missionInfo.getString("barcode");
                        String name =  missionInfo.getString("name");
                        String icon_url =  missionInfo.getString("icon_url");
                        String content_url =  missionInfo.getString("content_url");
                        String style =  missionInfo.getString("style");
                        boolean is_full =  missionInfo.getBoolean("is_full");
                        String gotoString =  missionInfo.getString("goto");
                        String executive =  missionInfo.getString("executive");
                        String more =  missionInfo.getString("more");
                        String infoString =  missionInfo.getString("info");
                        String lon =  missionInfo.getString("lon");
                        String lat =  missionInfo.getString("lat");

                        boolean isQanda = missionInfo.getBoolean("is_qanda");

                        // Kept for CommonGiftInfoActivity, which is opened by the details button
                        // and by the upward fling.
                        info = missionInfo.getString("info");

                        // The content image is cached in memory and on disk, scaled exactly to the
                        // view and drawn with corners rounded by 20 pixels.
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading((Drawable) null).showImageForEmptyUri(null).cacheInMemory(true)
                                .cacheOnDisk(true)
                                .considerExifParams(true)
                                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
                                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                                .build();

                        AppUtils.logError(TAG, "url=" + content_url);
                        imageLoader.displayImage(content_url, contentImage, options);

                        goldText.setText(goldpoint + "");
                        silverText.setText(silverpoint + "");

                        discoverText.setText(name);
                        gotoText.setText(gotoString);
                        executeText.setText(executive);

                        // The extra section is made visible only for a non-empty more text, and
                        // nothing here hides it again.
                        if (!more.equals("")) {
                            moreLayout.setVisibility(View.VISIBLE);

                            moreText.setText(more);
                        }

                        // Only a runnable mission updates the quiz flags, missionType and the
                        // beacon or barcode fields. For a non-runnable mission they keep their
                        // previous values.
                        if (runnable) {

                            if (isQanda) {
                                qandaFlag = 1;

                                // The quiz type string becomes both the local switch value and
                                // qandaType. Types 1 and 4 carry a resource object; any other type
                                // carries a resource string.
                                JSONObject qanda = missionInfo.getJSONObject("qanda");

                                String typeV = qanda.getString("type");
                                int typeInt = Integer.valueOf(typeV);

                                qandaType = Integer.valueOf(typeV);

                                if (typeInt == 1) {
                                    JSONObject resource = qanda.getJSONObject("resource");

                                } else if (typeInt == 4) {

                                    // For type 4 the quiz settings and every question's id, text,
                                    // answers and correct value are read. A missing key throws and
                                    // stops parsing before missionType and the beacon or barcode
                                    // are stored.
                                    JSONObject resource = qanda.getJSONObject("resource");
                                    String answer_rule = resource.getInt("num") + "";
                                    String retry_times = resource.getInt("retryTimes") + "";
                                    String quiz_type = resource.getInt("type") + "";
                                    String quiz_level = resource.getInt("level") + "";

                                    JSONArray array = resource.getJSONArray("questions");
                                    if (array.length() > 0) {

                                        for (int i=0; i < array.length(); i++){

                                            String id2 = array.getJSONObject(i).getString("id");
                                            String question2 = array.getJSONObject(i).getString("question");
                                            JSONArray answers = array.getJSONObject(i).getJSONArray("answer");
                                            String correct2 = array.getJSONObject(i).getString("correct");

                                            String[] answer = new String[answers.length()];
                                            for (int j=0; j < answers.length(); j++) {
                                                answer[j] = answers.getString(j);
                                            }

                                        }

                                    }

                                } else {


                                    String resource = qanda.getString("resource");

                                }

                            } else {

                                qandaFlag = 0;
                                qandaType = 0;
                            }

                            missionType = type;
                            // Type "1" missions are beacon based: major and minor arrive as
                            // strings and are parsed to ints, and the whole beacon_message object
                            // is kept as a string. Type "2" missions are scan based and store the
                            // barcode for onActivityResult.
                            if (type.equals("1")) {


                                JSONObject beacon_message = missionInfo.getJSONObject("beacon_message");

                                String beaconId = beacon_message.getString("id");
                                String proximity_uuid = beacon_message.getString("proximity_uuid");

                                String major = beacon_message.getString("major");
                                String minor = beacon_message.getString("minor");

                                beaconMajor = Integer.valueOf(major);
                                beaconMinor = Integer.valueOf(minor);
                                beaconMessage = beacon_message.toString();

                            } else if (type.equals("2")) {

                                // Qualified because the local barcode read from the response
                                // shadows the field.
                                BrandNameOpenActivity.this.barcode = barcode;
                            }
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // An array-shaped success body is only logged, and the dialog still closes.
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray timeline) {
                AppUtils.logError(TAG, "timeline=" + timeline.toString());

                loadingDialog.hideLoading("");
            }

            // An object-shaped error body is logged when it is non-empty; nothing is shown to the
            // user.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                loadingDialog.hideLoading("");
                if (errorResponse != null) {
                    try {
                        if (errorResponse.length() != 0) {
                            AppUtils.logError(TAG, "onFailure=" + errorResponse.toString());
                            boolean status = errorResponse.getBoolean("status");
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray errorResponse) {
                AppUtils.logError(TAG, "onFailure Arrary=" + errorResponse.toString());
                loadingDialog.hideLoading("");
            }
        });
    }

    /**
     * Reports the scanned mission to the play URL. It turns the reward counts in the reply into a
     * toast, mission log entries and a StarActivity launch. Unlike loadMissionDetail, it shows no
     * loading dialog.
     */
    private void reportMissionScan() {

        AsyncHttpClient client = new AsyncHttpClient();

        JSONObject json = new JSONObject();
        try {

            json.put("user_access_token", AppPrefs.getToken(this));
            json.put("mission_id", missionId);
            // major and minor are always sent as "0" from this scan path.
            json.put("major", String.valueOf(0));
            json.put("minor", String.valueOf(0));

            // An empty answer field is added only for a quiz mission with a non-zero quiz type,
            // using the flags set by loadMissionDetail.
            if (qandaFlag == 1) {
                if (qandaType != 0) {
                    json.put("answer", "");
                }
            }

            // authcode is the MD5 of missionId, the stored user id, today's date as yyyy-MM-dd in
            // the device's default time zone, and apiKey, concatenated without separators. For
            // missionId "12" and user id "34" the hashed text starts with "1234" and then the
            // date. If MD5 is unavailable, authcode is left out.
            Date day = new Date();
            SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
            String date = dateFormater.format(day);

            json.put("authcode", AppUtils.md5(missionId + AppPrefs.getUserId(this) + date + AppPrefs.apiKey));

        } catch (JSONException e) {

            e.printStackTrace();

        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        }

        StringEntity entity = null;

        try {

            entity = new StringEntity(json.toString());
            entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        client.post(this, AppPrefs.missionPlayUrl, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {

                AppUtils.logError(TAG, "response=" + response.toString());

                try {
                    boolean status = response.getBoolean("status");
                    if (status) {

                        // The log is one string of entries, each made of a title, a semicolon, the
                        // Unix time in seconds and a colon. showMorePopup splits it back on those
                        // separators.
                        String missionLog = AppPrefs.getMissionLog(BrandNameOpenActivity.this);
                        if (missionLog == null) {
                            missionLog = "";
                        }

                        // notiCount adds new redeems, new coupons and new normal missions;
                        // unlocked quiz missions are passed on but not counted. For example, 2
                        // redeems, 0 coupons and 1 normal mission give 3, with log and toast lines
                        // only for the two non-zero kinds.
                        int notiCount = 0;
                        String message = response.getString("message");

                        JSONArray newRedeems = response.getJSONArray("new_redeems");

                        notiCount += newRedeems.length();

                        for (int i=0; i < newRedeems.length(); i++){

                            String id = newRedeems.getJSONObject(i).getString("id");
                            String name = newRedeems.getJSONObject(i).getString("name");
                        }

                        if (newRedeems.length() > 0) {
                            missionLog = missionLog + "取得" + newRedeems.length() + "個權限;" + System.currentTimeMillis() / 1000 + ":";
                            message = message + "\n取得" + newRedeems.length() + "個權限;";
                        }

                        int newCoupons = response.getInt("new_coupons");
                        notiCount += newCoupons;

                        if (newCoupons > 0) {
                            missionLog = missionLog + "取得" + newCoupons + "個優惠券;" + System.currentTimeMillis() / 1000 + ":";
                            message = message + "\n取得" + newCoupons + "個優惠券;";
                        }

                        Intent intent = new Intent(BrandNameOpenActivity.this, StarActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The points are read back from the text views, so StarActivity gets the
                        // values last shown by onCreate or loadMissionDetail.
                        intent.putExtra("gold", Integer.valueOf(goldText.getText().toString()));
                        intent.putExtra("silver", Integer.valueOf(silverText.getText().toString()));

                        // new_kid_missions is optional. The mission id and the two id arrays are
                        // put on the intent only when it is present.
                        if (response.has("new_kid_missions")) {

                            JSONObject newKidMissions = response.getJSONObject("new_kid_missions");

                            JSONArray normal = newKidMissions.getJSONArray("normal");
                            JSONArray qanda = newKidMissions.getJSONArray("qanda");

                            String[] normalMissionId = new String[normal.length()];
                            for (int i=0; i < normal.length(); i++){

                                normalMissionId[i] = normal.getString(i);
                            }

                            String[] qandaMissionId = new String[qanda.length()];
                            for (int i=0; i < qanda.length(); i++){

                                qandaMissionId[i] = qanda.getString(i);
                            }

                            intent.putExtra("mission_id", missionId);
                            intent.putExtra("normal", normalMissionId);
                            intent.putExtra("qanda", qandaMissionId);

                            notiCount += normalMissionId.length;

                            if (normalMissionId.length > 0) {
                                missionLog = missionLog + "解鎖" + normalMissionId.length + "個任務;" + System.currentTimeMillis() / 1000 + ":";
                                message = message + "\n解鎖" + normalMissionId.length + "個任務;";

                            }
                        }

                        // Only when something was gained is the toast shown, the log saved and the
                        // unread flag set to "true". updateMoreMenuIcon then shows the unread
                        // icon.
                        if (notiCount > 0) {

                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                            AppPrefs.setMissionLog(BrandNameOpenActivity.this, missionLog);
                            AppPrefs.setNotificationReadFlag(BrandNameOpenActivity.this, String.valueOf(true));
                            updateMoreMenuIcon(true);
                        }
                        // StarActivity opens for every successful report, with or without gains.
                        startActivity(intent);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray timeline) {
                AppUtils.logError(TAG, "timeline=" + timeline.toString());
            }

            // A server reply with status false shows its message in a dialog; other error bodies
            // are only logged.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppUtils.logError(TAG, "onFailure=" + errorResponse);

                if (errorResponse != null) {
                    try {
                        boolean status = errorResponse.getBoolean("status");
                        String message = errorResponse.getString("message");

                        if (!status) {
                            AppPrefs.showDialog(BrandNameOpenActivity.this, "訊息", message, getString(R.string.dialog_ok), null, null, null);
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray errorResponse) {
                AppUtils.logError(TAG, "onFailure Arrary=" + errorResponse.toString());
            }
        });
    }

    /**
     * Swaps the menu item's action view between the unread and plain layouts and, when the layout
     * has the more button, wires that button. Each call replaces the view, so the listeners are
     * attached to the new button every time.
     */
    void updateMoreMenuIcon(boolean hasNewNotification) {

        if(hasNewNotification){
            menuItem.setActionView(R.layout.menu_item_more_show);
        } else {
            menuItem.setActionView(R.layout.menu_item_more);

        }

        if(menuItem.getActionView().findViewById(R.id.ib_menu_item_more) != null){

            final ImageButton imageButton_unread = (ImageButton)menuItem.getActionView().findViewById(R.id.ib_menu_item_more);
            imageButton_unread.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    imageButton_unread.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int[] location = new int[2];
                    imageButton_unread.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                }
            });
            // A tap marks news as read, swaps back to the plain icon and opens the popup at the
            // position captured in onWindowFocusChanged.
            imageButton_unread.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AppPrefs.setNotificationReadFlag(BrandNameOpenActivity.this, String.valueOf(false));
                    updateMoreMenuIcon(false);
                    showMorePopup(BrandNameOpenActivity.this, moreButtonLocation);
                }
            });
        }
    }

    /**
     * Builds a list popup of the mission log, newest first after a fixed first row, and shows it
     * near point p, offset below the action bar.
     */
    private void showMorePopup(Activity context, Point p) {

        // Get display width and height
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The width is two thirds of the screen width; a 1080-pixel-wide screen gives 720.
        int POPUP_WIDTH = width*2/3;
        int POPUP_HEIGHT  = height*2/5;

        // Inflate the popup_layout.xml
        RelativeLayout viewGroup = (RelativeLayout) context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater)context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        popupListView = (ListView) layout.findViewById(R.id.lv_popup);

        int allHeight = 0;
        List<String> missionKindList = new ArrayList<String>();

        // Add items
        missionKindList.add("coin");

        // Entries are split on ':' and then on ';', and added from last to first. For "A;t1:B;t2:"
        // the split on ':' gives "A;t1" and "B;t2", because Java drops the trailing empty piece,
        // so the list becomes "coin", "B", "A". Each entry needs the title;time shape that
        // reportMissionScan writes.
        String missionLog = AppPrefs.getMissionLog(this);
        if (missionLog != null) {

            String[] missionMessage = missionLog.split(":");
            for (int i = missionMessage.length - 1; i >= 0; i--) {

                String[] text = missionMessage[i].split(";");
                String title = text[0];
                String time = text[1];

                AppUtils.logError(TAG, "title=" + title);
                AppUtils.logError(TAG, "time=" + time);

                missionKindList.add(title);
            }
        }

        // The height is 60dp per row, capped at four rows. Two rows give 120dp, while six rows
        // still give 240dp and the list scrolls.
        if (missionKindList.size() < 4) {
            allHeight = Math.round(AppUtils.dpToPx(60, this) * missionKindList.size());
        } else {
            allHeight = Math.round(AppUtils.dpToPx(60, this) * 4);
        }

        PopupListAdapter popupListAdapter = new PopupListAdapter(this, missionKindList);
        popupListView.setAdapter(popupListAdapter);

        // Creating the PopupWindow
        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(POPUP_WIDTH);
        popup.setHeight(allHeight);
        popup.setFocusable(true);

        TypedValue tv = new TypedValue();
        // 60 pixels is the fallback when the theme has no action bar size; otherwise the resolved
        // size is used as the downward offset.
        int actionBarHeight = 60;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Some offset to align the popup a bit to the right, and a bit down, relative to button's position.
        int xOffset = 60;
        int yOffset = actionBarHeight;

        // Clear the default translucent background
        popup.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup at the specified location, + offsets.
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + xOffset, p.y + yOffset);
    }

    /**
     * Treats a long, mostly vertical fling as a gesture when horizontal drift is under 100 pixels,
     * vertical speed is at least 100 pixels per second and vertical travel is at least 600 pixels.
     * yDistance is positive upward, so a fling from y 1200 to y 500 with 40 pixels of drift gives
     * 700 and opens the details with a slide-in from the bottom.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            float xDistance = (e2.getX() - e1.getX());
            float yDistance = (e1.getY() - e2.getY());
            boolean result = false;

            // A mostly vertical fling; an upward one opens the gift details
            if (Math.abs(xDistance) < 100 && Math.abs(velocityY) >= 100 && Math.abs(yDistance) >= 600) {

                if (yDistance > 0) {
                    Intent i = new Intent();
                    i.putExtra("info", info);
                    i.setClass(BrandNameOpenActivity.this, CommonGiftInfoActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
                }

                // A qualifying downward fling is also reported as handled, though it starts
                // nothing.
                result = true;
            }

            return result;
        }
    }
}
