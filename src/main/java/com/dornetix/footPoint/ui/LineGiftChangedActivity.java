/*
 * Shows the details of a redeemed gift, taken from the launching intent's extras: its image, name,
 * serial, optional password, expiry time, and a point value in the toolbar title. The serial and
 * password can be copied to the clipboard. onCreate wires the views, fills them from the extras,
 * shows a dialog built from the passed message, sets the result to OK and starts a background
 * request for the member's account info. An upward fling or a tap on the info icon opens
 * CommonGiftInfoActivity with the same info string. A successful response saves the returned point
 * balances through AppPrefs and flags that points were updated.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineGiftChangedActivity extends BaseActivity {

    private static final String TAG = LineGiftChangedActivity.class.getSimpleName();
    /**
     * Shared ImageLoader singleton, configured with a weak-reference memory cache in onCreate
     * before the gift image is loaded.
     */
    ImageLoader imageLoader;
    View rootLayout;

    private ImageView giftImageView;
    private ImageView infoButton;

    private TextView nameTextView;
    private TextView serialTextView;
    private TextView passwordTextView;
    private TextView timeTextView;
    private TextView titleTextView;

    private TextView copySerialButton;
    private TextView copyPasswordButton;

    private String message = "";
    /**
     * Text handed to CommonGiftInfoActivity under the "info" extra by both the info button and the
     * upward fling. It stays empty unless the launching bundle supplies it.
     */
    private String info = "";
    private int pendingCount = 0;

    /**
     * Created in onCreate. Both the root layout's touch listener and dispatchTouchEvent feed it
     * events, and it reports flings to FlingGestureListener.
     */
    private GestureDetector gestureDetector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_line_gift_changed);

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar_gold);

        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 建立 ImageLoader 的設定檔
        imageLoader = ImageLoader.getInstance();

        // The configuration has to be applied through init before loadBackground uses the loader
        // below.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .memoryCache(new WeakMemoryCache())
                .build();

        // 套用 ImageLoader 的設定
        imageLoader.init(configuration);

        giftImageView = (ImageView) findViewById(R.id.gift_image_common_gift_change);

        infoButton = (ImageView) findViewById(R.id.redeemmethodt_common_gift_change);
        // Tapping the info icon opens the same screen as an upward fling, but with the default
        // transition instead of the slide-in animation.
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.putExtra("info", info);

                intent.setClass(LineGiftChangedActivity.this, CommonGiftInfoActivity.class);
                startActivity(intent);
            }
        });

        nameTextView = (TextView) findViewById(R.id.gift_name_common_gift_change);
        serialTextView = (TextView) findViewById(R.id.gift_serial_common_gift_change);
        passwordTextView = (TextView) findViewById(R.id.gift_password_common_gift_change);

        copySerialButton = (TextView) findViewById(R.id.gift_copy_serial_common_gift_change);
        copyPasswordButton = (TextView) findViewById(R.id.gift_copy_password_common_gift_change);

        timeTextView = (TextView) findViewById(R.id.gift_time_common_gift_change);
        titleTextView = (TextView) findViewById(R.id.gold_toolbar_title);

        // Every field is filled only when extras exist. arrSerial must then be non-empty, because
        // index 0 is read without a check.
        Bundle bundle = this.getIntent().getExtras();
        String giftMessage = "";
        if (bundle != null)
        {
            String name = bundle.getString("name");
            String gold_point = bundle.getString("gold_point");
            String content_url = bundle.getString("content_url");
            String expire_time = bundle.getString("expire_time");
            String[] arrSerialAlias = bundle.getStringArray("arrSerialAlias");
            String[] arrSerial = bundle.getStringArray("arrSerial");
            giftMessage = bundle.getString("message");
            info = bundle.getString("info");

            // 讀取領取後的圖片 => content_url
            AppUtils.loadBackground(imageLoader, content_url, giftImageView);

            titleTextView.setText(gold_point);
            nameTextView.setText(name);
            // Element 0 is the serial. A second element, when present, is the password; otherwise
            // the password view keeps whatever text the layout gives it.
            serialTextView.setText(arrSerial[0]);
            if (arrSerial.length > 1)
                passwordTextView.setText(arrSerial[1]);
            timeTextView.setText(expire_time);
        }

        // 監聽滑動事件 => 查看 活已使用說明
        gestureDetector = new GestureDetector(this, new FlingGestureListener());

        rootLayout = findViewById(R.id.relativeLayout_common_gift_change);
        // Returning true claims every touch on the root layout, so the detector sees the whole
        // gesture from down to up and can recognise a fling.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Runs asynchronously; the screen is usable before the response arrives.
        requestUserInfo();  // 取得會員點數, APP刷新點數

        // The dialog text is the passed message followed by the fixed explanation string. With no
        // extras, only the explanation is shown.
        String explain = giftMessage;
        explain += getString(R.string.explain_changed_gift);
        AppPrefs.showAlertDialog(this, getString(R.string.title_changed_gift), explain, getString(R.string.dialog_ok), null, null, null);

        Intent intent = new Intent();
        // The result is set up front, so the caller receives RESULT_OK however this screen is
        // left, whether by the toolbar arrow or the back key.
        LineGiftChangedActivity.this.setResult(Activity.RESULT_OK, intent);  // 回前一頁

        // 複製序號
        copySerialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the serial view currently shows, so this depends on the text set
                // from arrSerial[0] in onCreate.
                String getGiftSerial = serialTextView.getText().toString();

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", getGiftSerial);
                clipboard.setPrimaryClip(clip);

                // After writing the clip, its first item is read back as text and shown in a
                // toast, so the user sees exactly what was copied.
                ClipData primaryClip = clipboard.getPrimaryClip();
                if (primaryClip != null && primaryClip.getItemCount() > 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    String text = item.coerceToText(LineGiftChangedActivity.this).toString();
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // 複製密码（序號密碼）
        copyPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the serial copy, but it reads the password view filled from
                // arrSerial[1].
                String getGiftSerial = passwordTextView.getText().toString();

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", getGiftSerial);
                clipboard.setPrimaryClip(clip);

                ClipData primaryClip = clipboard.getPrimaryClip();
                if (primaryClip != null && primaryClip.getItemCount() > 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    String text = item.coerceToText(LineGiftChangedActivity.this).toString();
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    // every touch also goes to the gesture detector
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The normal dispatch runs first so child views still get their touches. The method then
        // returns the detector's verdict, which is true for a recognised fling.
        super.dispatchTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }

    // 滑動事件 - 監聽器
    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Pixel and pixels-per-second thresholds: horizontal drift must stay under 100,
            // vertical speed must be at least 100, and vertical travel must be at least 600.
            final int FLING_MAX_OFF_PATH = 100, FLING_MIN_VELOCITY = 100;

            final int SLIDE_UP_MIN_DISTANCE = 600;
            // Positive when the finger moved up, since screen Y grows downward. For example, a
            // start at y=1200 and an end at y=500 gives 700.
            float sliding_up_length = e1.getY() - e2.getY();
            float sliding_y_length = e2.getY() - e1.getY();
            float sliding_x_length = Math.abs(e1.getX() - e2.getX());

            // Worked example: a start at (300,1200) and an end at (350,500) gives an X drift of
            // 50, under 100, and a vertical travel of 700, at least 600. With enough speed it
            // passes. An X drift of 120 fails no matter how long the swipe is.
            if (sliding_x_length < FLING_MAX_OFF_PATH &&
                    Math.abs(velocityY) >= FLING_MIN_VELOCITY &&
                    Math.abs(sliding_y_length)>= SLIDE_UP_MIN_DISTANCE) {
                // Only upward flings open the info screen. A downward fling that meets the same
                // thresholds is still consumed but does nothing.
                if (sliding_up_length > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("info", info);

                    intent.setClass(LineGiftChangedActivity.this, CommonGiftInfoActivity.class);
                    startActivity(intent);

                    // Must follow startActivity so the new screen slides in from the bottom while
                    // this one stays put.
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);

                }
                return true;
            }

            return false;
        }
    }

    // 取得會員資訊
    private void requestUserInfo() {
        Resources res = getResources();

        // 查詢會員資料
        AsyncHttpClient httpClient = new AsyncHttpClient();

        // The request body is a JSON object whose only key is the stored user access token.
        JSONObject json = new JSONObject();
        try {

            json.put("user_access_token", AppPrefs.getUserAccessToken(this));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If encoding fails, entity remains null and the post is still sent.
        StringEntity entity = null;
        try {
            AppUtils.log(TAG, "json keys="+json.names());
            entity = new StringEntity(json.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Posts JSON to the user-info endpoint. Only a JSONObject response with status true
        // changes any state; both failure callbacks do nothing.
        httpClient.post(this, AppPrefs.userInfoUrl, entity, "application/json",
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                        AppUtils.log(TAG, "response="+response.toString());

                        try {
                            // A missing or non-boolean "status" throws JSONException. It is caught
                            // below, so nothing is stored.
                            boolean status = response.getBoolean("status");
                            AppUtils.log(TAG, "status="+status);
                            if (status == true) {
                                JSONObject data = response.getJSONObject("info");
                                AppUtils.log(TAG, "info="+data.toString());

                                // The refresh flag is set before the fields are parsed, so it
                                // stays set even if a later field read throws and the point values
                                // are never saved.
                                AppPrefs.setRefreshState(LineGiftChangedActivity.this, AppPrefs.STATE_POINTS_UPDATED);

                                // Each getString, getBoolean and getInt throws when its key is
                                // missing or has the wrong type. The first failure skips every
                                // read and store after it, including the point updates below.
                                String id = data.getString("id");
                                String cellphone = data.getString("cellphone");
                                boolean cellphone_valided = data.getBoolean("cellphone_valided");
                                String email = data.getString("email");
                                boolean email_valided = data.getBoolean("email_valided");
                                boolean hasSetPwd = data.getBoolean("hasSetPwd");
                                String nickname = data.getString("nick_name");
                                String first_name = data.getString("first_name");
                                String middle_name = data.getString("middle_name");
                                String last_name = data.getString("last_name");
                                int birthday = data.getInt("birthday");
                                String gender = data.getString("gender");
                                String from_u_id = data.getString("from_u_id");
                                Integer reg_time = new Integer(data.getInt("reg_time"));
                                Integer last_login = new Integer(data.getInt("last_login"));
                                String last_ip = data.getString("last_ip");
                                String affiliate_code = data.getString("affiliate_code");
                                int gp = data.getInt("goldpoint");
                                int sp = data.getInt("silverpoint");
                                int egp = data.getInt("expire_goldpoint");
                                int esp = data.getInt("expire_silverpoint");
                                int donated_goldpoint = data.getInt("donated_goldpoint");
                                int donated_silverpoint = data.getInt("donated_silverpoint");
                                String fb_id = data.getString("fb_id");
                                int mission_count = data.getInt("mission_count");
                                int mission_stars = data.getInt("mission_stars");
                                int gift_count = data.getInt("gift_count");
                                int gift_stars = data.getInt("gift_stars");
                                int invited_count = data.getInt("invited_count");
                                int invited_stars = data.getInt("invited_stars");
                                boolean isour = data.getBoolean("isour");

                                // The formatted registration time is not kept.
                                AppUtils.formatTime(reg_time.longValue());
                                // Balances are stored as decimal strings. For example, a goldpoint
                                // of 1500 is saved as "1500". Only the gold, silver and two
                                // expiring balances are persisted; the other parsed fields go no
                                // further than local variables.
                                AppPrefs.setGoldPoint(LineGiftChangedActivity.this, String.format("%d", gp));
                                AppPrefs.setSilverPoint(LineGiftChangedActivity.this, String.format("%d", sp));
                                AppPrefs.setExpireGoldPoint(LineGiftChangedActivity.this, String.format("%d", egp));
                                AppPrefs.setExpireSilverPoint(LineGiftChangedActivity.this, String.format("%d", esp));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {

                    }

                    // JsonHttpResponseHandler picks this overload when the body parses as a JSON
                    // array. The array is only logged.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONArray response) {
                        AppUtils.log(TAG, "timeline="+response.toString());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray errorResponse) {

                    }
                });

    }

}
