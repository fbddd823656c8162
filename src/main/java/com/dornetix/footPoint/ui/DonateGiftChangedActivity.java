/*
 * Shows a gift that has just been donated or changed, filling its views from the launching
 * intent's extras, then pops an explanatory dialog and refreshes the user's point balances from
 * the server. onCreate sets up the toolbar, image loader and views, copies the extras into them,
 * installs a gesture detector and starts loadUserInfo, whose asynchronous reply writes the gold,
 * silver and expiring point counts into AppPrefs. The "info" extra is kept in a field and passed
 * to CommonGiftInfoActivity either by the redeem-method button or by an upward fling, so both
 * routes open the same screen with the same data.
 */
package com.dornetix.footPoint.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.entity.StringEntity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonateGiftChangedActivity extends BaseActivity {

    private static final String TAG = DonateGiftChangedActivity.class.getSimpleName();

    private TextView toolbarGoldTitle;
    private TextView toolbarSilverTitle;

    View contentLayout;
    private TextView giftNameView;
    private TextView giftSerialView;
    private TextView giftTimeView;
    private ImageView giftImage;
    private ImageView redeemMethodButton;

    ImageLoader imageLoader;

    private Tracker tracker;
    private String note = "";
    /**
     * Holds the "info" extra so that both the button listener and FlingListener can forward it; it
     * stays the empty string when the intent carries no extras.
     */
    private String info = "";

    private int flag = 0;
    /**
     * Created in onCreate and fed from both dispatchTouchEvent and the content layout's touch
     * listener.
     */
    private GestureDetector gestureDetector = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_gift_changed);
        AppUtils.logError(TAG, "onCreate");

        // The tracker comes from the application object and is used at the end of onCreate to send
        // the screen-view hit.
        BeaconApplication application = (BeaconApplication) getApplication();
        tracker = application.getTracker();

        // toolbar is not declared in this class, so it is the field inherited from BaseActivity.
        toolbar = (Toolbar) findViewById(R.id.toolbar_gold);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        imageLoader = ImageLoader.getInstance();
        // The shared ImageLoader is configured here, before loadBackground uses it below;
        // HashCodeFileNameGenerator names disk-cache files by the hash code of the image URL.
        ImageLoaderConfiguration con = new ImageLoaderConfiguration
            .Builder(this)
            .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
            .build();
        imageLoader.init(con);


        giftImage = (ImageView) findViewById(R.id.gift_image_common_gift_change);
        redeemMethodButton = (ImageView) findViewById(R.id.redeemmethodt_common_gift_change);
        // Opens the same info screen as an upward fling, but without the slide-in animation that
        // the fling path adds.
        redeemMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("info", info);
                intent.setClass(DonateGiftChangedActivity.this, CommonGiftInfoActivity.class);
                startActivity(intent);
            }
        });

        giftNameView = (TextView) findViewById(R.id.gift_name_common_gift_change);
        giftSerialView = (TextView) findViewById(R.id.gift_serial_common_gift_change);
        giftTimeView = (TextView) findViewById(R.id.gift_time_common_gift_change);

        toolbarGoldTitle = (TextView) findViewById(R.id.gold_toolbar_title);
        toolbarSilverTitle = (TextView) findViewById(R.id.gold_toolbar_title_silver);

        // Only the first entry of "arrSerial" is shown; with an empty array the serial view keeps
        // its layout text. The array itself must be present.
        Bundle bundle = getIntent().getExtras();
        String strMessage = "";
        if (bundle != null) {
            String name = bundle.getString("name");
            String gold_point = bundle.getString("gold_point");
            String silver_point = bundle.getString("silver_point");
            String content_url = bundle.getString("content_url");
            String donorName = bundle.getString("donate");
            String[] arrSerialAlias = bundle.getStringArray("arrSerialAlias");
            String[] arrSerial = bundle.getStringArray("arrSerial");
            strMessage = bundle.getString("message");

            info = bundle.getString("info");

            AppUtils.loadBackground(imageLoader, content_url, giftImage);
            // The toolbar shows the point strings passed in by the caller; the fresh counts
            // fetched by loadUserInfo go only to AppPrefs and do not update these views.
            toolbarGoldTitle.setText(gold_point);
            toolbarSilverTitle.setText(silver_point);
            giftNameView.setText(name);
            if (arrSerial.length > 0)
                giftSerialView.setText(arrSerial[0]);
            // The "donate" extra is what goes into giftTimeView.
            giftTimeView.setText(donorName);
        }
        gestureDetector = new GestureDetector(this, new FlingListener());
        contentLayout = findViewById(R.id.relativeLayout_common_gift_change);
        // Returning true keeps this layout receiving the move and up events of a gesture after its
        // down event, so the detector can see a whole fling.
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // The request runs asynchronously, so the dialog below appears without waiting for its
        // reply.
        loadUserInfo();

        // The explanation text is appended after the caller's "message" extra; with no extras at
        // all strMessage starts as the empty string.
        strMessage += getString(R.string.explain_changed_gift);
        AppPrefs.showDialog(this, getString(R.string.title_changed_gift), strMessage, "確定", null, null, null);

        // RESULT_OK is set during creation, so the caller gets it however this screen is left.
        setResult(RESULT_OK, new Intent());
        tracker.setScreenName("Gift-Gift Detail");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Normal dispatch runs first, then the same event is fed to the gesture detector, so flings
     * are seen even when a child view consumes the touch; the detector's answer, not super's, is
     * returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }


    /**
     * Posts {"user_access_token": token} as a JSON body to AppPrefs.userInfoUrl and, on a true
     * status, stores the returned point counts in AppPrefs.
     */
    private void loadUserInfo() {
        String userInfoUrl = AppPrefs.userInfoUrl;
        Resources res = getResources();

        final Context context = this;

        AsyncHttpClient client = new AsyncHttpClient();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("user_access_token", AppPrefs.getToken(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If building the entity throws, entity stays null and is still passed to post below.
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString());
            entity.setContentType(
                new cz.msebera.android.httpclient.message.BasicHeader(
                    "Content-Type", "application/json"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // JsonHttpResponseHandler calls the JSONObject or the JSONArray overload depending on the
        // top-level JSON type of the reply.
        client.post(
            context, userInfoUrl, entity, "application/json",
            new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(
                    int statusCode,
                    cz.msebera.android.httpclient.Header[] headers,
                    JSONObject response) {

                    AppUtils.logError(TAG, "response=" + response.toString());
                    try {
                        // status must be a JSON boolean; a missing or mistyped key throws
                        // JSONException, caught below, and the stored points keep their old
                        // values.
                        boolean bStatus = response.getBoolean("status");
                        AppUtils.logError(TAG, "status=" + bStatus);

                        if (bStatus == true) {
                            // Every field below is read with a strict getter, so any missing key
                            // throws and skips the point setters, although setPermission on the
                            // next line has already run by then.
                            JSONObject infoObj = response.getJSONObject("info");

                            AppUtils.logError(TAG, "info=" + infoObj.toString());

                            AppPrefs.setPermission(DonateGiftChangedActivity.this, AppPrefs.oneValue);

                            String id = infoObj.getString("id");
                            String cellphone = infoObj.getString("cellphone");
                            boolean cellphone_valided = infoObj.getBoolean("cellphone_valided");
                            String email = infoObj.getString("email");
                            boolean email_valided = infoObj.getBoolean("email_valided");
                            boolean has_set_pwd = infoObj.getBoolean("hasSetPwd");
                            String nick_name = infoObj.getString("nick_name");
                            String first_name = infoObj.getString("first_name");
                            String middle_name = infoObj.getString("middle_name");
                            String last_name = infoObj.getString("last_name");
                            int birthday = infoObj.getInt("birthday");
                            String gender = infoObj.getString("gender");
                            String from_u_id = infoObj.getString("from_u_id");
                            Integer reg_time_unix = new Integer(infoObj.getInt("reg_time"));
                            Integer last_login_unix = new Integer(infoObj.getInt("last_login"));
                            String last_ip = infoObj.getString("last_ip");
                            String affiliate_code = infoObj.getString("affiliate_code");
                            int goldpoint = infoObj.getInt("goldpoint");
                            int silverpoint = infoObj.getInt("silverpoint");
                            int expire_goldpoint = infoObj.getInt("expire_goldpoint");
                            int expire_silverpoint = infoObj.getInt("expire_silverpoint");
                            int donated_goldpoint = infoObj.getInt("donated_goldpoint");
                            int donated_silverpoint = infoObj.getInt("donated_silverpoint");
                            String fb_connected = infoObj.getString("fb_id");
                            int mission_count = infoObj.getInt("mission_count");
                            int mission_stars = infoObj.getInt("mission_stars");
                            int gift_count = infoObj.getInt("gift_count");
                            int gift_stars = infoObj.getInt("gift_stars");
                            int invited_count = infoObj.getInt("invited_count");
                            int invited_stars = infoObj.getInt("invited_stars");
                            boolean isour = infoObj.getBoolean("isour");
                            AppUtils.formatDate(reg_time_unix.longValue());

                            // Only these four counts are kept, stored as decimal strings; for
                            // example goldpoint 1250 becomes "1250".
                            AppPrefs.setGoldPoint(DonateGiftChangedActivity.this, String.format("%d", goldpoint));
                            AppPrefs.setSilverPoint(DonateGiftChangedActivity.this, String.format("%d", silverpoint));
                            AppPrefs.setExpireGoldPoint(
                                DonateGiftChangedActivity.this, String.format("%d", expire_goldpoint));
                            AppPrefs.setExpireSilverPoint(
                                DonateGiftChangedActivity.this, String.format("%d", expire_silverpoint));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onSuccess(
                    int statusCode,
                    cz.msebera.android.httpclient.Header[] headers,
                    JSONArray timeline) {

                    // An array reply is only logged; nothing is stored.
                    AppUtils.logError(TAG, "timeline=" + timeline.toString());
                }

                // Failure callbacks do nothing, so the previously stored points remain.
                @Override
                public void onFailure(
                    int statusCode,
                    cz.msebera.android.httpclient.Header[] headers,
                    Throwable throwable,
                    JSONObject errorResponse) {

                }

                @Override
                public void onFailure(
                    int statusCode,
                    cz.msebera.android.httpclient.Header[] headers,
                    Throwable throwable,
                    JSONArray errorResponse) {

                }

            });
    }

    /**
     * An inner class, so it can read info and start activities from the enclosing activity.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {

        // A long, fast, mostly vertical upward swipe opens the gift info screen
        @Override
        public boolean onFling(
            MotionEvent e1,
            MotionEvent e2,
            float velocityX,
            float velocityY) {

            boolean bReturn = false;

            float distanceX = e2.getX() - e1.getX();
            // Screen Y grows downward, so distanceY is positive when the finger moves up; for
            // example, down at y=1500 and up at y=800 gives 700.
            float distanceY = e1.getY() - e2.getY();

            // With that example, a horizontal drift under 100 px and a vertical speed of at least
            // 100 px/s pass all three tests, since 700 is at least 600.
            if (Math.abs(distanceX) < 100 &&
                Math.abs(velocityY) >= 100 &&
                Math.abs(distanceY) >= 600) {

                // A downward swipe of the same size is still consumed (true is returned) but opens
                // nothing.
                if (distanceY > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("info", info);

                    intent.setClass(DonateGiftChangedActivity.this, CommonGiftInfoActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
                }
                bReturn = true;
            }
            return bReturn;
        }
    }
}
