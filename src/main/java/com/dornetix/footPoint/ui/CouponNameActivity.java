/*
 * Shows one coupon's details from the server, lets the user unlock the coupon with a password to
 * reveal its code as a barcode, and offers a history popup from the toolbar. onCreate reads the
 * coupon id from the launching Intent, wires views and listeners, then calls loadCouponDetail,
 * whose success handler fills the text views, loads the banner image and starts the beacon
 * service. The use button opens showPasswordDialog, which sends the typed text through
 * verifyPassword; a true status there leads to showBarcode, which encodes the returned code as
 * CODE_39, draws it and reads it back into the number text. Every touch on the window passes
 * through a GestureDetector, so a long upward fling opens the shop detail screen, as the details
 * button does, and showPopupMenu places its popup at the menu button position stored in
 * touchPoint.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.entity.StringEntity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.WriterException;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.service.FootPointBeaconService;
import com.dornetix.footPoint.ui.widget.LoadingDialog;
import com.dornetix.footPoint.ui.widget.PopupListAdapter;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a single coupon. Most fields hold views found in onCreate or values copied from the
 * detail response, so they stay null or at their defaults until that response has been handled.
 */
public class CouponNameActivity extends BaseActivity {
    private static final String TAG = CouponNameActivity.class.getSimpleName();

    /**
     * Shared ImageLoader singleton; onCreate initialises it before the banner is displayed in the
     * detail response handler.
     */
    private ImageLoader imageLoader;

    private Context context;

    private Activity activity;

    private ImageView contentImage;

    private ImageView useButton;

    private ImageView detailsButton;

    private RelativeLayout buttonLayout;

    private RelativeLayout barcodeLayout;

    private ImageView barcodeImage;

    private TextView numberText;

    private TextView shopNameText;

    private MenuItem menuItem;

    private Point touchPoint;

    private GridView gridView = null;

    Messenger messenger = null;

    private String password = "";

    /**
     * Raw JSON of the last couponInfo object, set only when the detail response has status true.
     */
    private String couponInfoJson;
    // tracker
    private Tracker tracker;

    /**
     * Null until the detail response arrives; both the details button and the upward fling pass it
     * as the "vendor_id" extra, so either one used before then sends a null extra.
     */
    private String vendorId;

    private ListView popupListView;

    /**
     * Kept as a String because it goes straight into the JSON request bodies. It stays "1" when
     * the Intent has no extras at all.
     */
    String couponId = "1";

    private String emptyText = "";

    private boolean pendingFlag = false;

    // Gesture detection
    private GestureDetector gestureDetector = null;

    private int requestCount = 0;

    private int retryCount = 0;

    /**
     * Copied from "has_password" in the detail response; the response handler has a local of the
     * same name, so it writes this field through CouponNameActivity.this.
     */
    private boolean hasPassword = false;

    /**
     * Static, so one value is shared by every instance of this activity; onResume sets it back to
     * false.
     */
    private static boolean pendingRefresh = false;

    View rootView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_coupon_name);
        context = this;
        activity = this;

        tracker = ((BeaconApplication) getApplication()).getTracker();

        // toolbar and toolbarTitle are not declared in this class, so they are inherited from
        // BaseActivity.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.v2_bt_return);
        // The built-in title is blanked; the coupon name is written into toolbarTitle once the
        // detail response arrives.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        // Get couponId from Intent for accessing API.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getLong returns 0 when the key is absent, so extras without "coupon_id" give
            // "0", not the default "1". Concatenating "" turns the long into text, e.g. 42L
            // becomes "42".
            couponId = bundle.getLong("coupon_id") + "";
        }

        imageLoader = ImageLoader.getInstance();

        // Cached disk files are named by hash code, and a fresh configuration is passed to init
        // each time the activity is created.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator()).build();
        imageLoader.init(config);

        contentImage = (ImageView) findViewById(R.id.content_image_coupon_name);
        useButton = (ImageView) findViewById(R.id.iv_use_coupon_name);
        useButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // check password here
                showPasswordDialog();
            }
        });

        detailsButton = (ImageView) findViewById(R.id.moredetails_coupon_name);
        detailsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("vendor_id", vendorId);
                intent.setClass(CouponNameActivity.this,
                        MoreShopDetailActivity.class);
                startActivity(intent);

            }
        });

        // get coupon detail from server.
        loadCouponDetail();

        gestureDetector = new GestureDetector(this, new FlingListener());

        rootView = findViewById(R.id.relativeLayout_coupon_name);
        // Returning true claims every touch that reaches the root view, after the event has been
        // fed to the fling detector.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });


        // GAの送信
        tracker.setScreenName("Coupon-Detail");
        // Sends one screen-view hit under the screen name set just above, once per creation of the
        // activity.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        buttonLayout = (RelativeLayout) findViewById(R.id.rl_btn_coupon_name);
        barcodeLayout = (RelativeLayout) findViewById(R.id.rl_barcode_coupon_name);
        barcodeImage = (ImageView) findViewById(R.id.iv_barcode_coupon_name);
        numberText = (TextView) findViewById(R.id.tv_number_coupon_name);
        shopNameText = (TextView) findViewById(R.id.tv_shop_name_coupon_name);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach the receiver. onDestroy unregisters it.
        intentFilter.addAction("android.intent.action.DetectBeacon");
        localBroadcastManager.registerReceiver(couponUpdateReceiver, intentFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the shared flag each time any instance resumes.
        if (pendingRefresh) {
            pendingRefresh = false;
        }

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the broadcast manager keeps a
        // reference to the receiver and, through it, to this activity after it is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(couponUpdateReceiver);
        AppUtils.logError(TAG, "onDestroyView");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppUtils.logError(TAG, "onActivityResult");
        // parseActivityResult returns null when the request code is not the scanner's, in which
        // case nothing is logged.
        com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(
                requestCode, resultCode, intent);
        if (scanResult != null) {
            String scanContent = scanResult.getContents();
            String scanFormat = scanResult.getFormatName();
            AppUtils.logError(TAG, "scanContent = " + scanContent);
            AppUtils.logError(TAG, "scanFormat = " + scanFormat);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The superclass still dispatches the event to the views first, but its result is dropped;
        // the detector's result is what the activity reports as handled.
        super.dispatchTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news, menu);
        menuItem = menu.findItem(R.id.action_news);
        menuItem.setActionView(R.layout.menu_item_more);
        if (menuItem.getActionView().findViewById(R.id.ib_menu_item_more) != null) {
            ImageButton imageButton = (ImageButton) menuItem.getActionView()
                    .findViewById(
                            R.id.ib_menu_item_more);
            imageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppUtils.logError(TAG, "onClick");

                }
            });
        }
        // The flag is stored as text: null is first saved as "false" and shown unhighlighted,
        // exactly "false" is unhighlighted, and any other stored text, such as "true", highlights
        // the button.
        String flag = AppPrefs
                .getNotificationReadFlag(this);
        if (flag != null) {
            if (flag.equals("false"))
                updateMenuItem(false);
            else
                updateMenuItem(true);
        } else {
            AppPrefs.setNotificationReadFlag(this, String.valueOf(false));
            updateMenuItem(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        AppUtils.logError(TAG, "id=" + id);
        AppUtils.logError(TAG, "R.id.action_news=" + R.id.action_news);

        // Only the news item is handled here; it opens the settings screen, and every other item
        // falls through to the superclass.
        if (id == R.id.action_news) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * RestAPIC Request
     */
    private void loadCouponDetail() {
        // Http Client
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();

        // パラメータ
        JSONObject parameter = new JSONObject();
        try {
            // A JSONException is only printed, so the request still goes out with whatever fields
            // were put before it.
            parameter.put("user_access_token", AppPrefs.getToken(this));
            parameter.put("coupon_id", couponId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            AppUtils.logError(TAG,
                    "coupon_id=" + couponId);
            // If building the entity fails, entity stays null and the post below is still made
            // with that null body.
            entity = new StringEntity(parameter.toString());
            entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        // The dialog is shown before posting, and each of the four response handlers below hides
        // it.
        loadingDialog.showLoading("");
        client.post(this,
                AppPrefs.couponInfoUrl, entity, "application/json",
                new JsonHttpResponseHandler() {

                    // Success
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                            JSONObject response) {
                        AppUtils.logError(TAG, "response="
                                + response.toString());
                        loadingDialog.hideLoading("");
                        boolean status;
                        try {
                            // Both "status" and "couponInfo" must be present even when status is
                            // false; a missing one throws, jumps to the catch and skips starting
                            // the service below.
                            status = response.getBoolean("status");
                            response.getJSONObject("couponInfo");
                            if (status) {
                                JSONObject jsonObject = response
                                        .getJSONObject("couponInfo");
                                couponInfoJson = jsonObject.toString();
                                AppUtils.logError(TAG, "couponInfo="
                                        + jsonObject.toString());
                                String shop_name = jsonObject
                                        .getString("vendor_name");
                                String coupon_id = jsonObject.getString("id");
                                String img_url = jsonObject.getString("banner_url");
                                String description = jsonObject.getString("info");
                                String title = jsonObject.getString("name");
                                String category = jsonObject.getString("tips");
                                // Each getString, getInt and getBoolean throws on a missing key,
                                // so one absent field abandons the whole display and the service
                                // start. Both times are passed to AppUtils.formatDate as longs.
                                Integer date1 = new Integer(jsonObject.getInt("start_time"));
                                Integer date2 = new Integer(jsonObject.getInt("end_time"));
                                String vendor_id = jsonObject.getString("vendor_id");
                                String notice = jsonObject.getString("notice");

                                boolean isFull = jsonObject.getBoolean("is_full");
                                boolean hasPassword = jsonObject.getBoolean("has_password");

                                String date1s = AppUtils
                                        .formatDate((long) date1);
                                String date2s = AppUtils
                                        .formatDate((long) date2);

                                TextView titleText = (TextView) findViewById(R.id.tv_name_coupon_name);
                                TextView dateText = (TextView) findViewById(R.id.tv_date_coupon_name);
                                TextView infoText = (TextView) findViewById(R.id.tv_info_coupon_name);
                                TextView noticeText = (TextView) findViewById(R.id.tv_notice_coupon_name);

                                // Saved for the details button and the upward fling, which both
                                // pass it on to the shop detail screen.
                                vendorId = vendor_id;

                                toolbarTitle.setText(title);
                                shopNameText.setText(shop_name);
                                titleText.setText(title);
                                // Shows the range as the two formatted times joined by " ~ ".
                                dateText.setText(date1s + " ~ " + date2s);
                                infoText.setText(description);
                                noticeText.setText(notice);

                                // No placeholder while loading or for an empty URL; the image is
                                // cached in memory and on disk, scaled exactly to the view and
                                // drawn with corners rounded by 20.
                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .showImageOnLoading((Drawable) null) // resource
                                                // or
                                                // drawable
                                        .showImageForEmptyUri(null) // resource or
                                                // drawable
                                        .cacheInMemory(true) // default
                                        .cacheOnDisk(true) // default
                                        .considerExifParams(true) // default
                                        .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20)) // default
                                        .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                                        .build();

                                imageLoader
                                        .displayImage(img_url, contentImage, options);


                                // The field is set last, so any exception above leaves its
                                // previous value in place.
                                CouponNameActivity.this.hasPassword = hasPassword;
                            }

                            // Reached whenever parsing did not throw, so the beacon service starts
                            // whether status was true or false.
                            Intent intent = new Intent(CouponNameActivity.this, FootPointBeaconService.class);
                            startService(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // Success
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                            JSONArray response) {
                        // An array response is only logged, and the loading dialog is closed.
                        AppUtils.logError(TAG, "timeline=" + response.toString());
                        loadingDialog.hideLoading("");
                    }

                    // Failure
                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {

                        // The dialog is hidden first so it never stays open after a failed
                        // request.
                        loadingDialog.hideLoading("");

                        boolean status;
                        try {
                            // A null or empty error body skips parsing, and control goes straight
                            // to starting the service.
                            if ((errorResponse != null)) {
                                if (errorResponse.length() != 0) {
                                    AppUtils.logError(TAG,
                                            "onFailure=" + errorResponse.toString());

                                    status = errorResponse.getBoolean("status");
                                    if (status) {

                                    }
                                }
                            }

                            // Started after any JSON-object failure whose body parsed without
                            // throwing, including a null body.
                            Intent intent = new Intent(CouponNameActivity.this, FootPointBeaconService.class);
                            startService(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                            Throwable throwable, JSONArray errorResponse) {
                        AppUtils.logError(TAG,
                                "onFailure Arrary=" + errorResponse.toString());
                        // Closes the dialog for a failure that came back as a JSON array.
                        loadingDialog.hideLoading("");
                    }

                });
    }

    /**
     * Listens for the action registered in onCreate and checks the action of each received Intent
     * against it.
     */
    private BroadcastReceiver couponUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //若不是对应的Action则不做处理
            if (intent.getAction().equals("android.intent.action.DetectBeacon")) {


            }
        }
    };


    /**
     * RestAPIC Request
     */
    private void verifyPassword(String password) {

        // Http Client
        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();

        // パラメータ
        JSONObject parameter = new JSONObject();
        try {
            parameter.put("user_access_token", AppPrefs.getToken(this));
            parameter.put("coupon_id", couponId);
            parameter.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.logError(TAG, "coupon_id=" + couponId);
        // The body is encoded explicitly as UTF-8 here, so a password with non-Latin characters is
        // sent intact. An empty password is sent as well.
        StringEntity entity = new StringEntity(parameter.toString(), "UTF-8");
        entity.setContentType(new cz.msebera.android.httpclient.message.BasicHeader("Content-Type", "application/json"));

        // Unlike the detail request, no loading dialog is shown while this request runs.
        client.post(this,
                AppPrefs.couponPlayUrl, entity, "application/json",
                new JsonHttpResponseHandler() {

                    // Success
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                            JSONObject response) {
                        AppUtils.logError(TAG, "response="
                                + response.toString());
                        boolean status;
                        try {
                            status = response.getBoolean("status");
                            AppUtils.logError(TAG, "status=" + status);
                            // On true status, both "message" and "code" must be present; a missing
                            // "message" throws before any toast, and a missing "code" throws after
                            // the toast but before the barcode is shown.
                            if (status) {
                                // コード公開

                                String message = response
                                        .getString("message");
                                showToast(message);

                                String code = response.getString("code");
                                showBarcode(code);

                                Intent intent = new Intent();
                                intent.putExtra("coupon_update", true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // Success
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                            JSONArray response) {
                        AppUtils.logError(TAG, "timeline=" + response.toString());

                    }

                    // Failure
                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        // The catch of Exception also covers a null error body or a missing
                        // "message", so in those cases no toast appears.
                        AppUtils.logInfo(TAG, "onFailure=" + errorResponse);
                        try {
                            String message = errorResponse.getString("message")
                                    .toString();
                            showToast(message);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                            Throwable throwable, JSONArray errorResponse) {
                        AppUtils.logInfo(TAG, errorResponse.toString());
                    }
                });

    }

    /**
     * show Barcode
     */
    private void showBarcode(String code) {
        try {

            // The action buttons are swapped for the barcode area in the same layout.
            buttonLayout.setVisibility(View.INVISIBLE);
            barcodeLayout.setVisibility(View.VISIBLE);

            // Requests a 400 by 70 pixel CODE_39 image of the code returned by the password check.
            Bitmap bitmap = encodeBarcode(code, com.google.zxing.BarcodeFormat.CODE_39, 400, 70);

            barcodeImage.setImageBitmap(bitmap);

            // バーコードの結果を読み込む
            String result = decodeBarcode(getDrawnBitmap(barcodeImage));
            numberText.setText(result);

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private void showToast(String msg) {
        // Uses the application context, so the toast is not tied to this activity's window.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for the coupon password and verifies it with the server.
     */
    public void showPasswordDialog() {

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this);
        // パスワード
        View dialogview = inflater.inflate(R.layout.dialog_password, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this);
        builder.setView(dialogview);
        final EditText dialogEditText = (EditText) dialogview
                .findViewById(R.id.user_input);

        // Back presses and outside taps cannot close the dialog. The button labelled "OK" is
        // registered as the negative button and submits the text, while the button labelled
        // "Cancel" is the positive one and only dismisses.
        builder.setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        // The text is sent as typed, including an empty string.
                        String result = dialogEditText.getText().toString();
                        verifyPassword(result);
                    }
                })
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private Bitmap getDrawnBitmap(ImageView view_source) {
        // Assumes the view holds a BitmapDrawable; that holds after showBarcode has called
        // setImageBitmap with a non-null bitmap.
        return ((BitmapDrawable) view_source.getDrawable()).getBitmap();
    }

    private String decodeBarcode(Bitmap barcodeBmp) {
        String result = null;
        // One int per pixel in row-major order, e.g. a 400 by 70 image needs 28000 entries.
        int[] pixels = new int[barcodeBmp.getWidth()
                * barcodeBmp.getHeight()];
        barcodeBmp.getPixels(pixels, 0, barcodeBmp.getWidth(), 0,
                0, barcodeBmp.getWidth(), barcodeBmp.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(barcodeBmp.getWidth(),
                barcodeBmp.getHeight(), pixels);
        // HybridBinarizer turns the luminance source into black and white modules, and
        // MultiFormatReader tries each format it supports.
        com.google.zxing.BinaryBitmap bitmap = new com.google.zxing.BinaryBitmap(new HybridBinarizer(source));
        Reader reader = new com.google.zxing.MultiFormatReader();
        try {
            // NotFound, Checksum and Format errors are only printed, so a failed decode returns
            // null.
            result = reader.decode(bitmap).getText();
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (com.google.zxing.ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Bitmap encodeBarcode(String contents, com.google.zxing.BarcodeFormat type,
                                       int width, int height) throws WriterException {
        Bitmap result = null;
        Map<EncodeHintType, String> hints = null;
        String encoding = null;
        // Empty contents skip encoding entirely and the method returns null.
        if (contents.length() != 0) {
            // Any character above 255 adds a UTF-8 character-set hint; e.g. U+00E9 is 233 and adds
            // no hint, while U+3042 is 12354 and adds one. Without such a character, hints stays
            // null.
            for (int i = 0; i < contents.length(); i++) {
                if (contents.charAt(i) > 255) {
                    encoding = "UTF-8";
                    break;
                }
            }
            if (encoding != null) {
                // Initial capacity 2 is enough for the single hint stored.
                hints = new HashMap<EncodeHintType, String>(
                        2);
                hints.put(EncodeHintType.CHARACTER_SET,
                        encoding);
            }
            com.google.zxing.common.BitMatrix bitMatrix = new com.google.zxing.MultiFormatWriter()
                    .encode(contents, type, width, height, hints);
            // The matrix may not match the requested size, so the bitmap is sized from the matrix,
            // not from width and height.
            int resultWidth = bitMatrix.getWidth();
            int resultHeight = bitMatrix.getHeight();
            int[] pixels = new int[resultWidth * resultHeight];
            for (int y = 0; y < resultHeight; y++) {
                // Row y starts at y times the width, e.g. row 2 of a 400-wide matrix starts at
                // index 800; each module becomes one pixel, and set and clear modules take two
                // fixed colour values.
                int offset = y * resultWidth;
                for (int x = 0; x < resultWidth; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? -16777216
                            : -1;
                }
            }
            // ARGB_8888 stores each pixel as one full 32-bit colour int, matching the array filled
            // above.
            result = Bitmap.createBitmap(resultWidth, resultHeight,
                    Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, resultWidth, 0, 0, resultWidth,
                    resultHeight);
        }
        return result;
    }

    /**
     * Detects a long upward fling and opens the shop detail screen with the stored vendor id.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MAX_OFF_PATH = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            boolean result = false;

            // differenceY is start minus end, so it is positive when the finger moved up, since
            // screen y grows downward.
            float differenceX = e2.getX() - e1.getX();
            float differenceY = e1.getY() - e2.getY();

            // Accepts a fling whose horizontal drift is under 100 px, whose vertical speed is at
            // least 100 px per second and whose vertical travel is at least 600 px. E.g. y from
            // 1200 to 500 with x drifting 30 gives differenceY 700 and qualifies.
            if (Math.abs(differenceX) < SWIPE_MAX_OFF_PATH
                    && Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY
                    && Math.abs(differenceY) >= 600) {
                // bottom to top
                result = true;
                // Only upward flings navigate; a downward fling of the same size still returns
                // true without opening anything.
                if (differenceY > 0) {

                    Intent intent = new Intent();
                    intent.putExtra("vendor_id", vendorId);
                    intent.setClass(CouponNameActivity.this,
                            MoreShopDetailActivity.class);
                    startActivity(intent);
                    // Applies the two animation resources as the enter and exit transitions of
                    // this screen change.
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
                }
            }

            return result;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Requires menuItem to be set by onCreateOptionsMenu first. The button's screen position
        // is stored in touchPoint for showPopupMenu to anchor its popup.
        int[] location = new int[2];
        ImageButton imageButton = (ImageButton) menuItem.getActionView()
                .findViewById(
                        R.id.ib_menu_item_more);
        imageButton.getLocationOnScreen(location);
        // get int position of button on screen
        touchPoint = new Point();
        touchPoint.x = location[0];
        touchPoint.y = location[1];
    }

    void updateMenuItem(final boolean highlighted) {
        // Replacing the action view creates a new button, so the click listener below has to be
        // attached again on every call.
        if (highlighted == true) {
            menuItem.setActionView(R.layout.menu_item_more_show);
        } else {
            menuItem.setActionView(R.layout.menu_item_more);
        }
        if (menuItem.getActionView().findViewById(R.id.ib_menu_item_more) != null) {
            final ImageButton moreButton = (ImageButton) menuItem
                    .getActionView().findViewById(
                            R.id.ib_menu_item_more);
            ViewTreeObserver vto = moreButton.getViewTreeObserver();
            // The listener removes itself on its first callback, so it runs for one layout pass
            // only.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    moreButton.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                    int[] location = new int[2];
                    moreButton.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // change to off state
                    AppPrefs.setNotificationReadFlag(
                            CouponNameActivity.this, String.valueOf(false));
                    updateMenuItem(false);
                    showPopupMenu(CouponNameActivity.this, touchPoint);
                }
            });
        }
    }

    private void showPopupMenu(Activity context, Point point) {

        android.view.Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Two thirds of the screen width, e.g. a 1080-pixel-wide display gives a 720-pixel popup.
        int popUp_width = width * 2 / 3;
        int popUp_height = height * 2 / 5;
        // inflate the layout of the popup window
        RelativeLayout viewGroup = (RelativeLayout) context
                .findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Inflates into the activity's R.id.popup container; when that is null the inflated root
        // itself is returned.
        View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        // get list view
        popupListView = (ListView) layout.findViewById(R.id.lv_popup);
        List<String> items = new ArrayList<String>();
        // "coin" is always the first row, ahead of any history entries.
        items.add("coin");
        // get Read Date list
        String historyList = AppPrefs.getMissionLog(this);

        if (null != historyList) {
            // Entries are separated by ':' and each must hold "title;date", or reading
            // titleDate[1] throws. They are added last to first, so "A;d1:B;d2" gives rows coin,
            // B, A.
            String[] item = historyList.split(":");
            for (int i = item.length - 1; i >= 0; i--) {
                String[] titleDate = item[i].split(";");
                String title = titleDate[0];
                String readDate = titleDate[1];
                AppUtils.logError(TAG, "title=" + title);
                AppUtils.logError(TAG, "time=" + readDate);
                items.add(title);
            }
        }

        int popupHeight = 0;
        // Each row is given 60 dp, capped at four rows; e.g. 3 items give 180 dp, while 6 items
        // give 240 dp and the list scrolls.
        if (items.size() < 4) {
            popupHeight = Math.round(AppUtils.dpToPx(60.0f, this)
                    * items.size());
        } else {
            popupHeight = Math.round(AppUtils.dpToPx(60.0f, this)
                    * (float) 4.0);
        }

        PopupListAdapter adapter = new PopupListAdapter(this, items);
        popupListView.setAdapter(adapter);

        final PopupWindow changeSortPopUp = new PopupWindow(context);
        changeSortPopUp.setContentView(layout);
        changeSortPopUp.setWidth(popUp_width);
        changeSortPopUp.setHeight(popupHeight);
        changeSortPopUp.setFocusable(true);
        // Falls back to 60 px when the theme does not resolve actionBarSize.
        int actionbarHeight = 60;
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(
                android.R.attr.actionBarSize, typedValue, true)) {
            actionbarHeight = TypedValue.complexToDimensionPixelSize(
                    typedValue.data, getResources().getDisplayMetrics());
        }
        // Clear the default translucent background
        changeSortPopUp.setBackgroundDrawable(new BitmapDrawable());
        // NO_GRAVITY makes the offsets absolute screen coordinates; e.g. a button at (900, 50)
        // with a 168 px action bar shows the popup at (960, 218).
        changeSortPopUp.showAtLocation(layout, Gravity.NO_GRAVITY,
                60 + point.x, actionbarHeight + point.y);

    }

}
