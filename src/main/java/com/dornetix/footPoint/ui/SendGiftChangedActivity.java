/*
 * Shows a redeemed gift from the intent extras (title, name, receiver, phone, address, first
 * serial number and a background image), then opens a confirmation dialog built from the gift
 * message. The toolbar back button closes the screen. The info button and an upward fling both
 * open CommonGiftInfoActivity with the same text held in the info field. onCreate also posts the
 * stored access token to the user-info endpoint. When the reply's status is true, it refreshes the
 * point balances kept in AppPrefs. The result is set to OK before the user does anything, so the
 * caller always gets RESULT_OK when this screen closes.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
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

/**
 * Detail screen for a gift that has been changed or redeemed. All view state is filled once in
 * onCreate from the launching intent's extras.
 */
public class SendGiftChangedActivity extends BaseActivity {

    private static final String TAG = SendGiftChangedActivity.class.getSimpleName();

    private Tracker tracker;

    private ImageView giftImage;
    private ImageView infoButton;

    private TextView nameView;
    private TextView receiverView;
    private TextView phoneView;
    private TextView addressView;
    private TextView numberView;

    private TextView titleView;

    private String emptyText = "";

    /**
     * Text forwarded to CommonGiftInfoActivity. It starts empty and is replaced by the "info"
     * extra when extras exist; if that key is absent, Bundle.getString gives null and null is
     * forwarded.
     */
    private String info = "";
    View touchLayout;

    private int spareCount = 0;
    /**
     * Built in onCreate and fed both by dispatchTouchEvent and by the touch listener on
     * touchLayout; its FlingListener decides whether a vertical swipe opens the info screen.
     */
    private GestureDetector gestureDetector = null;

    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_gift_changed);
        // The analytics tracker comes from the application object; the screen-view hit is sent at
        // the end of onCreate.
        tracker = ((BeaconApplication) getApplication()).getTracker();

        // The toolbar title is blanked because the gift name goes into the separate toolbar_title
        // text view further down.
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageLoader = ImageLoader.getInstance();
        // Configures the shared ImageLoader singleton used by loadImage below. Disk cache file
        // names come from hash codes of the image URLs.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();
        imageLoader.init(config);

        giftImage = (ImageView)this.findViewById(R.id.gift_image_common_gift_change);
        infoButton = (ImageView)this.findViewById(R.id.redeemmethodt_common_gift_change);
        // Opens the info screen with the current info field, the same extra the upward fling
        // sends.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("info", info);
                intent.setClass(SendGiftChangedActivity.this, CommonGiftInfoActivity.class);
                startActivity(intent);
            }
        });

        nameView = (TextView)this.findViewById(R.id.gift_name_common_gift_change);
        receiverView = (TextView)this.findViewById(R.id.gift_receive_common_gift_change);
        phoneView = (TextView)this.findViewById(R.id.gift_phone_common_gift_change);
        addressView = (TextView)this.findViewById(R.id.gift_address_common_gift_change);
        numberView = (TextView)this.findViewById(R.id.gift_number_common_gift_change);

        titleView = (TextView)this.findViewById(R.id.toolbar_title);

        // Without extras every text view keeps its layout text, no image is loaded, and the dialog
        // message is just the explanation string.
        Bundle bundle = getIntent().getExtras();
        String giftMessage = "";
        if (bundle != null) {
            String name = bundle.getString("name");
            String goldPoint = bundle.getString("gold_point");
            String contentUrl = bundle.getString("content_url");
            String[] aliases = bundle.getStringArray("arrSerialAlias");
            String[] arrSerial = bundle.getStringArray("arrSerial");
            giftMessage = bundle.getString("message");
            info = bundle.getString("info");

            String receive = bundle.getString("receive");
            String phone = bundle.getString("phone");
            String address = bundle.getString("address");

            // Loads the image at content_url into giftImage using the ImageLoader singleton
            // initialised just above, so the init call must stay before this line.
            AppUtils.loadBackground(imageLoader, contentUrl, giftImage);

            // The gift name fills both the toolbar title and the name field.
            titleView.setText(name);
            nameView.setText(name);

            receiverView.setText(receive);
            phoneView.setText(phone);
            addressView.setText(address);

            // Only the first serial number is displayed. When no serial array was passed, or an
            // empty one, a fixed string resource is shown instead.
            if (arrSerial == null || arrSerial.length == 0) {
                numberView.setText(getString(R.string.send_gift_number));
            } else {
                numberView.setText(arrSerial[0]);
            }

        }

        // Detector and listener are set after the views are filled; dispatchTouchEvent relies on
        // gestureDetector being non-null once touches arrive.
        gestureDetector = new GestureDetector(this, new FlingListener());
        touchLayout = findViewById(R.id.relativeLayout_common_gift_change);
        touchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                // Returning true makes the layout consume every touch it receives, so the detector
                // sees the full down-move-up sequence it needs to recognise a fling.
                return true;
            }
        });

        // The request is asynchronous; the dialog below appears at once and does not wait for the
        // balances to refresh.
        fetchUserInfo();

        // The gift message extra is placed in front of the fixed explanation string to form the
        // dialog body.
        String message = giftMessage + getString(R.string.explain_changed_gift);
        String gitfTitle =  getString(R.string.title_changed_gift);
        AppPrefs.showDialog(this, gitfTitle, message, "確定", null, null, null);
        // Setting the result here, not on a button press, means the caller gets RESULT_OK however
        // the user leaves, including the toolbar back button.
        setResult(Activity.RESULT_OK, new Intent());

        tracker.setScreenName("Gift-Gift Detail");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super runs first so buttons and other views still get every event; the value returned is
        // the detector's answer, not the views'.
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    //swipe Up and Down
    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts only when it is nearly vertical, fast enough and long enough; only an
            // upward one opens the info screen. Example: start (300, 1500), end (340, 800) with
            // velocityY -2500 gives deltaX 40 < 100, |velocityY| 2500 >= 100 and deltaY 700 >=
            // 600, so the info screen slides in from the bottom.
            boolean result = false;
            float startX = e1.getX();
            float startY = e1.getY();
            float endX  = e2.getX();
            float endY = e2.getY();

            float deltaX = endX - startX;
            // Screen Y grows downward, so start minus end is positive when the finger moves up.
            float deltaY = startY - endY;

            //give the max margin of swipe Right and Left
            int MaxMarginX = 100;
            //give the min velocity of swipe Up and Down
            int MinVelocityY = 100;
            //give the min distance of swipe Up and Down
            int MinDistanceY = 600;

            // A matching downward fling (deltaY <= -600) also returns true but opens nothing.
            if((Math.abs(deltaX) < MaxMarginX) && (Math.abs(velocityY) >= MinVelocityY)
                    && (Math.abs(deltaY) >= MinDistanceY)){
                if(deltaY > 0){
                    Intent intent = new Intent();
                    intent.putExtra("info", info);
                    intent.setClass(SendGiftChangedActivity.this, CommonGiftInfoActivity.class);
                    startActivity(intent);
                    // The new screen slides in from the bottom while this one uses the "nothing"
                    // animation, so it appears to stay in place underneath.
                    overridePendingTransition(R.anim.slide_in_from_bottom,
                            R.anim.nothing);
                }
                //swipe up or down
                result = true;
            }
            return result;
        }
    }

    /**
     * Posts {"user_access_token": token} as JSON to AppPrefs.userInfoUrl. Only a JSON object reply
     * with status true changes stored state; array replies are just logged and failures are
     * ignored.
     */
    private void fetchUserInfo() {

        Resources resources = getResources();

        // Creating a new HTTP Client
        AsyncHttpClient client = new AsyncHttpClient();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user_access_token", AppPrefs.getToken(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the entity cannot be built it stays null and is still handed to client.post.
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonParams.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JsonHttpResponseHandler timelinePostHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                // An array reply is only logged; nothing is stored from it.
                AppUtils.logError(TAG, "timeline=" + timeline.toString());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray timeline) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppUtils.logError(TAG, "response=" + response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    AppUtils.logError(TAG, "status=" + status);
                    if (status) {
                        // This local info is the user record from the reply; it shadows the
                        // activity's info field, which is left untouched.
                        JSONObject info = response.getJSONObject("info");
                        AppUtils.logError(TAG, "info=" + info.toString());

                        // Permission is saved before any user field is read, so it stays saved
                        // even if a later field is missing and the JSONException skips the point
                        // updates.
                        AppPrefs.setPermission(SendGiftChangedActivity.this, AppPrefs.oneValue);

                        // Each getString/getInt/getBoolean throws JSONException when its key is
                        // absent or of the wrong type. A failure on any of these keys jumps to the
                        // catch before the four point balances are written.
                        String userId = info.getString("id");
                        String cellphone = info.getString("cellphone");
                        boolean cellPhoneValidate = info.getBoolean("cellphone_valided");
                        String email = info.getString("email");
                        boolean emailValidate = info.getBoolean("email_valided");
                        boolean pwdValidate = info.getBoolean("hasSetPwd");
                        String nickName = info.getString("nick_name");
                        String firstName = info.getString("first_name");
                        String middleName = info.getString("middle_name");
                        String lastName = info.getString("last_name");
                        int birthDay = info.getInt("birthday");
                        String gender = info.getString("gender");
                        String fromUserId = info.getString("from_u_id");
                        Integer registerTime = new Integer(info.getInt("reg_time"));
                        Integer lastLogin = new Integer(info.getInt("last_login"));
                        String lastIp = info.getString("last_ip");
                        String affiliateCode = info.getString("affiliate_code");

                        int goldPoint = info.getInt("goldpoint");
                        int silvePoint = info.getInt("silverpoint");

                        int expireGoldPoint = info.getInt("expire_goldpoint");
                        int expireSilverPoint = info.getInt("expire_silverpoint");

                        int donatedGold = info.getInt("donated_goldpoint");
                        int donatedSilver = info.getInt("donated_silverpoint");

                        String faceBookId = info.getString("fb_id");
                        int missionCount = info.getInt("mission_count");
                        int missionStars = info.getInt("mission_stars");
                        int giftCount = info.getInt("gift_count");
                        int giftStars = info.getInt("gift_stars");
                        int invitedCount = info.getInt("invited_count");
                        int invitedStars = info.getInt("invited_stars");

                        boolean isOur = info.getBoolean("isour");
                        // reg_time is passed to AppUtils.formatDate as a long; the resulting
                        // string is not shown on this screen.
                        String registerDate = AppUtils.formatDate(registerTime.longValue());

                        // Balances are stored as decimal strings, for example goldpoint 1250
                        // becomes "1250". Expiring amounts are read from the expire_goldpoint and
                        // expire_silverpoint keys.
                        AppPrefs.setGoldPoint(SendGiftChangedActivity.this, String.format("%d", goldPoint));
                        AppPrefs.setSilverPoint(SendGiftChangedActivity.this, String.format("%d", silvePoint));
                        AppPrefs.setExpireGoldPoint(SendGiftChangedActivity.this, String.format("%d", expireGoldPoint));
                        AppPrefs.setExpireSilverPoint(SendGiftChangedActivity.this, String.format("%d", expireSilverPoint));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        };
        // Passing this activity as the context ties the request to it in the async client.
        client.post(this,
                AppPrefs.userInfoUrl,
                entity,
                "application/json",
                timelinePostHandler);
    }
}
